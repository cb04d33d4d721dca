package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ScriptCatalogTest {
	@Test
	void providersAnswerFromTheirOwnTables() throws Exception {
		ScriptCatalog gmail = ScriptCatalog.getGmail();
		assertEquals(4, gmail.getScriptNames().length);
		assertTrue(gmail.hasScript("sys_extensionColumns.rsd"));
		assertFalse(gmail.hasScript("sys_data.rsd"));

		ScriptCatalog imap = ScriptCatalog.getProvider("imap");
		ScriptCatalog rest = ScriptCatalog.getProvider("Rest");
		assertEquals(21, imap.getScriptNames().length);
		assertEquals(21, rest.getScriptNames().length);
		assertTrue(Arrays.asList(imap.getScriptNames()).contains("SYS_DATA.RSD"));
		assertTrue(imap.getScript("sys_connect.rsd").contains("sys_connect"));
		assertNotEquals(imap.getScript("SYS_DATA.RSD"), rest.getScript("SYS_DATA.RSD"));
		assertTrue(rest.hasScript("labels.rsd"));
		assertFalse(imap.hasScript("labels.rsd"));
		assertNull(imap.getScript("missing.rsd"));
	}

	@Test
	void unknownProviderGivesAnEmptyCatalog() throws Exception {
		assertTrue(ScriptCatalog.hasProvider("gmail"));
		assertTrue(ScriptCatalog.hasProvider("IMAP"));
		assertFalse(ScriptCatalog.hasProvider("pop"));
		ScriptCatalog unknown = ScriptCatalog.getProvider("pop");
		assertEquals(0, unknown.getScriptNames().length);
		assertFalse(unknown.hasScript("SYS_DATA.RSD"));
		assertNull(unknown.getScript("SYS_DATA.RSD"));
	}
}
