/*
 * A DbUser whose constructor sets All_priv to YES, so every new instance starts with it.
 */
package LordaLin;

/**
 * The administrator: holds All_priv.
 */
public class RootUser extends DbUser {
	public RootUser(String name) {
		super(name);
		setPrivilege(Privilege.All_priv, PrivilegeState.YES);
	}
}
