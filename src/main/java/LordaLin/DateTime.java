/*
 * Wraps a mutable count of milliseconds since the epoch: parse and addDays change it in place,
 * while fromText and fromTimestamp create new instances. Parsing, adding days and formatting use
 * the system default zone, whereas unitsAfter measures in UTC. Text is read as ISO when it starts
 * with a digit and has a dash, and as a mail date otherwise.
 */
package LordaLin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

import jakarta.mail.internet.MailDateFormat;

/**
 * A point in time.
 */
public class DateTime {
	private long millis;

	/** The current time. */
	public DateTime() {
		this(System.currentTimeMillis());
	}

	/** @param millis milliseconds since 1970-01-01 UTC */
	public DateTime(long millis) {
		this.millis = millis;
	}

	/** @return the time of a unix timestamp, in seconds when seconds is set, else in milliseconds */
	public static DateTime fromTimestamp(long time, boolean seconds) {
		// Example: 5 with seconds set becomes 5000 ms; a seconds value beyond about 9.2e15 wraps
		// around in the multiplication.
		return new DateTime(seconds ? time * 1000 : time);
	}

	/**
	 * Parses a mail date (RFC 822, as in a Date header) or an ISO date such as 2026-12-01 or
	 * 2026-12-01T10:00:00 or 2026-12-01 10:00 (local time unless it has an offset).
	 */
	public static DateTime fromText(String text) {
		String value = text.trim();
		if (Character.isDigit(value.charAt(0)) && value.indexOf('-') > 0) {
			// Replacing the space lets a date, a space and a time parse as an ISO date-time.
			value = value.replace(' ', 'T');
			try {
				// The offset form is tried first: a trailing Z or +hh:mm gives the exact instant.
				return new DateTime(OffsetDateTime.parse(value).toInstant().toEpochMilli());
			} catch (RuntimeException notOffset) {
				// Without an offset, a 'T' means date and time, and otherwise a bare date taken at
				// midnight; both are placed in the system zone. A failure here throws
				// DateTimeParseException, not the IllegalArgumentException of the mail branch.
				LocalDateTime local = value.indexOf('T') > 0 ? LocalDateTime.parse(value) : LocalDate.parse(value).atStartOfDay();
				return new DateTime(local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
			}
		}
		// A new formatter per call keeps concurrent calls from sharing SimpleDateFormat state,
		// which is not thread-safe.
		SimpleDateFormat format = new MailDateFormat();
		try {
			return new DateTime(format.parse(value).getTime());
		} catch (ParseException exception) {
			// Unparseable mail text is rethrown unchecked, with the original text in the message.
			throw new IllegalArgumentException("Not a date: " + text, exception);
		}
	}

	/** Sets this to the date in text, read as fromText reads it. */
	public DateTime parse(String text) {
		millis = fromText(text).millis;
		return this;
	}

	/** Adds calendar days in the local time zone. */
	public void addDays(int days) {
		// Adding through the zoned date-time keeps the wall-clock time across a daylight-saving
		// change, so a day may last 23 or 25 hours.
		millis = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).plusDays(days).toInstant().toEpochMilli();
	}

	/** @return this time in the local time zone, written with a DateTimeFormatter pattern such as yyyy/MM/dd */
	public String format(String pattern) {
		// The pattern is parsed on every call; an invalid one throws IllegalArgumentException.
		return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}

	/** @return a negative number, zero or a positive number as this is before, at or after other */
	public int compareTo(DateTime other) {
		return Long.compare(millis, other.millis);
	}

	/**
	 * @param field Calendar.YEAR, Calendar.MONTH or Calendar.DATE
	 * @return how many whole years, months or days this is after other (negative when before)
	 */
	public long unitsAfter(DateTime other, int field) {
		// Any field other than YEAR or MONTH counts days.
		ChronoUnit unit = field == Calendar.YEAR ? ChronoUnit.YEARS : field == Calendar.MONTH ? ChronoUnit.MONTHS : ChronoUnit.DAYS;
		// between counts whole units only and truncates toward zero: one year and eleven months
		// later gives 1 year.
		return unit.between(other.utc(), utc());
	}

	private OffsetDateTime utc() {
		// UTC keeps the counts independent of the system zone.
		return Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC);
	}
}
