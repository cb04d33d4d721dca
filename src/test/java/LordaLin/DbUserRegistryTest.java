package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DbUserRegistryTest {
	@Test
	void grantsByModeBitsAndByPrivilege() throws Exception {
		DbUserRegistry registry = new DbUserRegistry("jdbc:mysql://localhost/db", "root", "secret");
		registry.a("reader", 8 | 0x10);
		assertTrue(registry.b("reader", Privilege.Select_priv));
		assertTrue(registry.b("reader", Privilege.Execute_priv));
		assertTrue(registry.b("reader", Privilege.Show_view_priv));
		assertFalse(registry.b("reader", Privilege.Insert_priv));
		assertFalse(registry.b("reader", Privilege.Drop_priv));

		registry.a("writer", 1 | 2 | 4 | 0x20 | 0x40 | 0x80);
		for (Privilege granted : new Privilege[] { Privilege.Insert_priv, Privilege.Update_priv, Privilege.Delete_priv,
				Privilege.Create_priv, Privilege.Create_user_priv, Privilege.Drop_priv, Privilege.Grant_priv }) {
			assertTrue(registry.b("writer", granted), granted.name());
		}
		assertFalse(registry.b("writer", Privilege.Select_priv));

		registry.a("reader", Privilege.Insert_priv);
		assertTrue(registry.b("reader", Privilege.Insert_priv));
		assertTrue(registry.b("admin", Privilege.Drop_priv));
		assertFalse(registry.b("nobody", Privilege.Select_priv));
		assertArrayEquals(new String[] { "admin", "reader", "writer" }, registry.b());
	}

	@Test
	void copyIsIndependentAndKeepsSettings() throws Exception {
		DbUserRegistry registry = new DbUserRegistry("url", "user", "pw");
		registry.a("reader", Privilege.Select_priv);
		assertEquals(DbType.MySQL, registry.getDbType());

		DbUserRegistry copy = (DbUserRegistry) registry.clone();
		assertEquals("url", copy.d());
		assertEquals("user", copy.e());
		assertEquals("pw", copy.f());
		assertTrue(copy.b("reader", Privilege.Select_priv));
		assertArrayEquals(new String[] { "admin", "reader" }, copy.b());
		copy.a("reader", Privilege.Insert_priv);
		assertFalse(registry.b("reader", Privilege.Insert_priv));
		assertTrue(copy.b("reader", Privilege.Insert_priv));
	}
}
