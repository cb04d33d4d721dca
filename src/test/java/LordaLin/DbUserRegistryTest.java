/*
 * Checks that DbUserRegistry grants privileges both from an integer bit mask and from single
 * Privilege values, and that it reports them through hasPrivilege and getUserNames. It also checks
 * that clone yields a copy that keeps the connection settings and whose grants stay separate from
 * the original's.
 */
package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DbUserRegistryTest {
	@Test
	void grantsByModeBitsAndByPrivilege() throws Exception {
		DbUserRegistry registry = new DbUserRegistry("jdbc:mysql://localhost/db", "root", "secret");
		// The assertions below fix what this mask must yield: Select, Execute and Show_view, but
		// not Insert or Drop.
		registry.grant("reader", 8 | 0x10);
		assertTrue(registry.hasPrivilege("reader", Privilege.Select_priv));
		assertTrue(registry.hasPrivilege("reader", Privilege.Execute_priv));
		assertTrue(registry.hasPrivilege("reader", Privilege.Show_view_priv));
		assertFalse(registry.hasPrivilege("reader", Privilege.Insert_priv));
		assertFalse(registry.hasPrivilege("reader", Privilege.Drop_priv));

		// This mask must cover all seven listed privileges and must leave Select out.
		registry.grant("writer", 1 | 2 | 4 | 0x20 | 0x40 | 0x80);
		for (Privilege granted : new Privilege[] { Privilege.Insert_priv, Privilege.Update_priv, Privilege.Delete_priv,
				Privilege.Create_priv, Privilege.Create_user_priv, Privilege.Drop_priv, Privilege.Grant_priv }) {
			assertTrue(registry.hasPrivilege("writer", granted), granted.name());
		}
		assertFalse(registry.hasPrivilege("writer", Privilege.Select_priv));

		// Granting one privilege adds it to what "reader" already holds from its mask.
		registry.grant("reader", Privilege.Insert_priv);
		assertTrue(registry.hasPrivilege("reader", Privilege.Insert_priv));
		// "admin" is never granted here, yet it must hold Drop and appear in the user names. A
		// user never granted anything, such as "nobody", holds nothing.
		assertTrue(registry.hasPrivilege("admin", Privilege.Drop_priv));
		assertFalse(registry.hasPrivilege("nobody", Privilege.Select_priv));
		assertArrayEquals(new String[] { "admin", "reader", "writer" }, registry.getUserNames());
	}

	@Test
	void copyIsIndependentAndKeepsSettings() throws Exception {
		DbUserRegistry registry = new DbUserRegistry("url", "user", "pw");
		registry.grant("reader", Privilege.Select_priv);
		assertEquals(DbType.MySQL, registry.getDbType());

		DbUserRegistry copy = (DbUserRegistry) registry.clone();
		assertEquals("url", copy.getUrl());
		assertEquals("user", copy.getUsername());
		assertEquals("pw", copy.getPassword());
		assertTrue(copy.hasPrivilege("reader", Privilege.Select_priv));
		assertArrayEquals(new String[] { "admin", "reader" }, copy.getUserNames());
		// A grant on the copy must not reach the original, so the two registries cannot share
		// privilege data.
		copy.grant("reader", Privilege.Insert_priv);
		assertFalse(registry.hasPrivilege("reader", Privilege.Insert_priv));
		assertTrue(copy.hasPrivilege("reader", Privilege.Insert_priv));
	}
}
