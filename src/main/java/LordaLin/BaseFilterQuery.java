/*
 * While applyOperator runs, subclasses fill the shared filters and errors; buildQueryParams must
 * then assign requestUrl, which buildRequestUrl returns as is, so the result is null if it never
 * does. Keys of filters and insertValues are lower-cased so that buildUrl can match path
 * placeholders without regard to case. The base visitFilterGroup handles a single comparison only.
 * It passes the column as the left item and the literal as the right, never flipped.
 */
package LordaLin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a query on a table into a REST request. The WHERE tree is visited: each comparison is offered to
 * checkFilterField and applyOperator, which translate it into filters; then buildQueryParams makes the
 * request URL of the filters. buildRequestUrl runs it all.
 */
public abstract class BaseFilterQuery {
	/**
	 * Matches a {name} placeholder together with an optional leading slash, so a dropped parameter
	 * leaves no doubled or trailing slash; group 1 is the name.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("/?\\{(\\w+)\\}");

	protected final SearchConfig config;
	protected final QueryContext table;
	/**
	 * Read once from the query at construction.
	 */
	protected final Mode mode;
	/** The request's parameters by lower-case name */
	protected final Map<String, FilterValue> filters = new LinkedHashMap<String, FilterValue>();
	/** The insert values by lower-case column name */
	protected final Map<String, FilterValue> insertValues = new LinkedHashMap<String, FilterValue>();
	/** What the request leaves to the caller, such as filters the service applies only in part */
	protected final List<ParseError> errors = new ArrayList<ParseError>();
	/**
	 * Null until buildQueryParams sets it.
	 */
	protected String requestUrl;

	public BaseFilterQuery(SearchConfig config, QueryContext data) {
		this.config = config;
		this.table = data;
		this.mode = data.getMode();
		// Each insert value keeps its original-case name for output but is keyed in lower case, so
		// a later name differing only in case replaces the earlier entry; EQUAL marks a plain
		// assignment.
		for (Map.Entry<String, String> value : data.getInsertValues().entrySet()) {
			insertValues.put(value.getKey().toLowerCase(), new FilterValue(value.getKey(), value.getValue(), Operator.EQUAL, data.getColumn(value.getKey())));
		}
	}

	/** Visits the WHERE tree, builds the request and returns its URL. */
	public String buildRequestUrl() throws ConnectorException {
		// A query without a WHERE adds no filters and goes straight to building the URL.
		if (table.getWhere() != null) {
			// The top call starts with an empty clause list and no enclosing NOT.
			visitFilterGroup(table.getWhere(), new ArrayList<FilterValue>(), false);
		}
		buildQueryParams();
		return requestUrl;
	}

	/** Whether a column may be filtered on at all. */
	public boolean checkFilterField(FilterField field) {
		// Every column is accepted unless a subclass overrides this.
		return true;
	}

	/** Translates one comparison; false when the service can't apply it. */
	public abstract boolean applyOperator(Operator op, FilterItem leftItem, FilterItem rightItem, boolean flipped) throws ConnectorException;

	/** Makes requestUrl of the filters. */
	protected abstract void buildQueryParams() throws ConnectorException;

	/** Visits one comparison of the WHERE tree; a subclass visits the compound ones. */
	public boolean visitFilterGroup(QueryValue item, ArrayList<FilterValue> clauses, boolean notClause) throws ConnectorException {
		FilterField field = item.getField();
		// A rejected column stops the translation and reports false before applyOperator can add
		// anything.
		if (!checkFilterField(field)) {
			return false;
		}
		// The left item carries the column name and its metadata from the table; the right carries
		// the literal with no metadata, and flipped is false because the column is always on the
		// left here.
		return applyOperator(item.getOperator(), new FilterItem(field.getName(), table.getColumn(field.getName())), new FilterItem(item.getValue(), null), false);
	}

	/**
	 * The base URL, the resource path with each {name} filled from the parameter of that name (or dropped
	 * when there is none), then the other parameters as a query string.
	 */
	protected String buildUrl(Map<String, FilterValue> params, String resourcePath, boolean encode, boolean skipEmpty) {
		// Works on a copy, so placeholders the path consumes are removed without changing the
		// caller's map; the copy keeps insertion order for the query string.
		Map<String, FilterValue> query = new LinkedHashMap<String, FilterValue>(params);
		StringBuilder url = new StringBuilder(config.getBaseUrl()).append('/');
		Matcher m = PLACEHOLDER.matcher(resourcePath);
		while (m.find()) {
			// Placeholder names are lower-cased to match the keys; a used parameter is removed so
			// it doesn't also appear in the query string.
			FilterValue value = query.remove(m.group(1).toLowerCase());
			// quoteReplacement stops $ or \ in a value from being read as group references.
			// Example: path items/{id} with id=42 gives base/items/42, and with no id it gives
			// base/items.
			m.appendReplacement(url, value == null ? "" : Matcher.quoteReplacement("/" + urlPart(value.getValue(), encode)));
		}
		m.appendTail(url);
		// The first parameter written gets '?' and every later one '&', so skipped empty values
		// never leave a stray separator.
		char separator = '?';
		for (FilterValue value : query.values()) {
			// With skipEmpty set, parameters whose value is empty are left out.
			if (!skipEmpty || !StringUtil.isEmpty(value.getValue())) {
				url.append(separator).append(urlPart(value.getName(), encode)).append('=').append(urlPart(value.getValue(), encode));
				separator = '&';
			}
		}
		return url.toString();
	}

	private static String urlPart(String text, boolean encode) {
		// Encoding turns spaces into '+' and reserved characters into %XX escapes of their UTF-8
		// bytes; without it the text goes in as is.
		return encode ? URLEncoder.encode(text, StandardCharsets.UTF_8) : text;
	}
}
