/*
 * An immutable pair of the folder's delimiter and its flags, both kept as the raw strings given.
 */
package LordaLin;

/**
 * A folder reported by the IMAP client: its hierarchy delimiter and flags.
 */
public class FolderEntry {
	public final String delimiter;
	public final String flags;

	public FolderEntry(String delimiter, String flags) {
		this.delimiter = delimiter;
		this.flags = flags;
	}
}
