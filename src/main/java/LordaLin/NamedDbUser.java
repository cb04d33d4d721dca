/*
 * A concrete DbUser adding nothing to the inherited name and privilege states, which start at NO.
 */
package LordaLin;

/**
 * A user added to the registry of the database at a url, holding only the privileges granted to it.
 */
public class NamedDbUser extends DbUser {
	public NamedDbUser(String url, String name) {
		super(name);
	}
}
