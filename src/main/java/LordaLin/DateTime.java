package LordaLin;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

/**
 * A point in time, kept as milliseconds since 1970-01-01 UTC; dates without an offset are read and written in UTC.
 */
public class DateTime {
	/** A date (yyyy-MM-dd or yyyy/MM/dd), optionally with a time (HH:mm[:ss[.SSS]]) and an offset. */
	private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
			.appendPattern("yyyy[-][/]MM[-][/]dd[['T'][' ']HH:mm[:ss][.SSS][XXX]]")
			.parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
			.parseDefaulting(ChronoField.OFFSET_SECONDS, 0)
			.toFormatter();

	private long millis;

	/** The current time. */
	public DateTime() {
		this.millis = System.currentTimeMillis();
	}

	/** Sets this to the date in text; a text that is no date throws DateTimeParseException. */
	public DateTime parse(String text) {
		millis = OffsetDateTime.parse(text.trim(), PARSER).toInstant().toEpochMilli();
		return this;
	}

	public void addDays(int days) {
		millis += days * 86400000L;
	}

	/** This time in UTC written with a DateTimeFormatter pattern such as yyyy/MM/dd. */
	public String format(String pattern) {
		return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
	}
}
