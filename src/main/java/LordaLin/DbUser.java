/*
 * Holds a name and an EnumMap of privilege states; privileges never set read as NO. clone copies
 * the map, so a copy's privileges change independently of the original's.
 */
package LordaLin;

import java.util.EnumMap;

/**
 * A database user: a name and the state of each privilege (NO unless set).
 */
public abstract class DbUser implements Cloneable {
	private final String name;
	private EnumMap<Privilege, PrivilegeState> privileges = new EnumMap<>(Privilege.class);

	protected DbUser(String name) {
		this.name = name;
	}

	/** @return the user name */
	public String getName() {
		return name;
	}

	/** @return the state of the privilege */
	public PrivilegeState getPrivilege(Privilege privilege) {
		return privileges.getOrDefault(privilege, PrivilegeState.NO);
	}

	/** Sets the state of the privilege. */
	public void setPrivilege(Privilege privilege, PrivilegeState state) {
		privileges.put(privilege, state);
	}

	@Override
	public Object clone() {
		try {
			// The shallow copy shares the name, which is an immutable String, and would share the
			// map too without the next line.
			DbUser copy = (DbUser) super.clone();
			copy.privileges = new EnumMap<>(privileges);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Unreachable, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
