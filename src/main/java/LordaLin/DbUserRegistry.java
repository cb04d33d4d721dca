/*
 * Keeps an in-memory list of database users for one connection URL and records which privileges
 * each user has. The list starts with a RootUser named "admin". Both grant overloads look a user
 * up by name, ignoring case, and append a NamedDbUser when there is no match, so granting also
 * creates users. hasPrivilege reads the flags back, and a user with All_priv set to YES passes
 * every check. copy() and clone() build a new registry with the same URL, credentials and DbType,
 * whose list holds a clone of each user.
 */
package LordaLin;

import java.util.ArrayList;
import java.util.List;

final class DbUserRegistry extends DbUserRegistryBase {
	public final String name;
	private final List<DbUser> users;
	/**
	 * Created once per registry and added to the list in the constructor, so "admin" is present
	 * before any grant call.
	 */
	private final RootUser adminUser = new RootUser("admin");//默认admin对象首先加入
	private DbType dbType = DbType.MySQL;

	public DbUserRegistry(String url, String username, String password) {
		super(url,username,password);
		this.name = url;
		users = new ArrayList<>();
		users.add(adminUser);
	}

	/**
	 * Linear scan that returns the first case-insensitive match, or null when no user has that
	 * name; grant relies on the null to decide whether to add a user.
	 */
	private DbUser findUser(String name) {
		DbUser foundUser = null;
		for (int i = 0; i < users.size(); i++) {
			DbUser user = users.get(i);
			if (StringUtil.equalsIgnoreCase(user.getName(), name)) {
				foundUser = user;
				break;
			}
		}
		return foundUser;
	}

	public DbType getDbType() {
		return dbType;
	}

	public void setDbType(DbType dbType) {
		this.dbType = dbType;
	}

	@Override
	public void grant(String userName, int mode) throws Exception {
		DbUser user = findUser(userName);
		if (null == user) {
			user = new NamedDbUser(getUrl(), userName);
			users.add(user);
		}

		if ((mode & 0x20) > 0) {
			user.setPrivilege(Privilege.Create_priv, PrivilegeState.YES);
			user.setPrivilege(Privilege.Create_user_priv, PrivilegeState.YES);
		}
		if ((mode & 0x40) > 0) {
			user.setPrivilege(Privilege.Drop_priv, PrivilegeState.YES);
		}
		if ((mode & 0x80) > 0) {
			user.setPrivilege(Privilege.Grant_priv, PrivilegeState.YES);
		}
		if ((mode & 1) > 0) {
			user.setPrivilege(Privilege.Insert_priv, PrivilegeState.YES);
		}
		if ((mode & 2) > 0) {
			user.setPrivilege(Privilege.Update_priv, PrivilegeState.YES);
		}
		if ((mode & 4) > 0) {
			user.setPrivilege(Privilege.Delete_priv, PrivilegeState.YES);
		}
		if ((mode & 8) > 0) {
			user.setPrivilege(Privilege.Select_priv, PrivilegeState.YES);
			user.setPrivilege(Privilege.Execute_priv, PrivilegeState.YES);
		}
		if ((mode & 0x10) > 0) {
			user.setPrivilege(Privilege.Show_db_priv, PrivilegeState.YES);
			user.setPrivilege(Privilege.Show_view_priv, PrivilegeState.YES);
		}
	}

	@Override
	public void grant(String userName, Privilege priv) throws Exception {
		DbUser user = findUser(userName);
		if (null == user) {
			user = new NamedDbUser(getUrl(), userName);
			users.add(user);
		}
		user.setPrivilege(priv, PrivilegeState.YES);
	}

	@Override
	public boolean hasPrivilege(String userName, Privilege priv) throws Exception {
		DbUser user = findUser(userName);
		if (null == user) {
			return false;
		} else if (PrivilegeState.YES == user.getPrivilege(Privilege.All_priv)) {
			return true;
		} else {
			return PrivilegeState.YES == user.getPrivilege(priv);
		}
	}

	@Override
	public String[] getUserNames() {
		List<String> names = new ArrayList<String>();
		for (DbUser user : users) {
			names.add(user.getName());
		}

		return names.toArray(new String[0]);
	}

	public DbUserRegistry copy() {
		DbUserRegistry newRegistry = new DbUserRegistry(name, getUsername(), getPassword());
		newRegistry.dbType = dbType;
		// The constructor has already added a new admin, so the list is cleared first; otherwise
		// the copy would hold two admin entries.
		newRegistry.users.clear();
		for (DbUser user : users) {
			newRegistry.users.add((DbUser) user.clone());
		}

		return newRegistry;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
