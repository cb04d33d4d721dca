/*
 * An abstract registry bound to one database url and login; subclasses implement granting and
 * lookup by user name. Both grant overloads add an unknown user rather than fail. What the bits of
 * the mode form mean is left to subclasses.
 */
package LordaLin;

/**
 * The connection a user registry belongs to, and the operations a registry offers.
 */
public abstract class DbUserRegistryBase implements Cloneable {
	/**
	 * All three are fixed at construction, and there are no setters.
	 */
	private final String url;
	private final String username;
	private final String password;

	protected DbUserRegistryBase(String url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	/** @return the url */
	public String getUrl() {
		return url;
	}

	/** @return the user name */
	public String getUsername() {
		return username;
	}

	/** @return the password */
	public String getPassword() {
		return password;
	}

	/** Grants the privileges of the mode bits to the user, adding the user when new. */
	public abstract void grant(String userName, int mode) throws Exception;

	/** Grants one privilege to the user, adding the user when new. */
	public abstract void grant(String userName, Privilege privilege) throws Exception;

	/** @return whether the user holds the privilege */
	public abstract boolean hasPrivilege(String userName, Privilege privilege) throws Exception;

	/** @return the user names */
	public abstract String[] getUserNames();
}
