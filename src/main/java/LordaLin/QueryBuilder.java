/*
 * Turns a mode and a table name into a Gmail API path: any non-insert mode on Messages gives
 * users/me/messages/{id}, and INSERT gives users/me/messages.
 */
package LordaLin;

/**
 * Builds the parts of a Gmail REST request.
 */
public class QueryBuilder {
	/**
	 * The path of a table in the Gmail API, under the signed-in user. Except for an insert it ends
	 * with an {id} placeholder, filled from an id filter or dropped when there is none.
	 */
	public static String getResourcePath(Mode mode, String table) {
		return "users/me/" + table.toLowerCase() + (mode == Mode.INSERT ? "" : "/{id}");
	}
}
