/*
 * Checks that each ParseOptions flag test reads its own int field, and that copy and clone carry
 * every public field into a separate object.
 */
package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class ParseOptionsTest {
	@Test
	void flagChecksTestTheirOwnBits() {
		ParseOptions options = new ParseOptions();
		// Only optionFlags is set, so the display and match results depend on those fields'
		// initial values.
		options.optionFlags = 4;
		assertTrue(options.hasDisplayFlag(2));
		assertFalse(options.hasDisplayFlag(4));
		assertTrue(options.hasMatchFlag(8));
		assertFalse(options.hasMatchFlag(1));
		assertFalse(options.hasSearchFlag(1));
		assertTrue(options.hasOptionFlag(4));
		assertFalse(options.hasOptionFlag(2));
	}

	@Test
	void copyAndCloneCarryEveryFieldAndAreIndependent() throws Exception {
		ParseOptions options = new ParseOptions();
		// Each public field gets a value chosen by its type, and a field of any other type must
		// accept a String array.
		for (Field field : ParseOptions.class.getFields()) {
			Class<?> type = field.getType();
			if (type == int.class) {
				field.setInt(options, field.getName().hashCode());
			} else if (type == boolean.class) {
				field.setBoolean(options, !field.getBoolean(options));
			} else if (type == String.class) {
				field.set(options, field.getName());
			} else {
				field.set(options, new String[] { "v" });
			}
		}
		for (ParseOptions copy : new ParseOptions[] { options.copy(), (ParseOptions) options.clone() }) {
			assertNotSame(options, copy);
			for (Field field : ParseOptions.class.getFields()) {
				assertEquals(field.get(options), field.get(copy), field.getName());
			}
			// Changing the copy must leave the original's fields as they were set above.
			copy.displayFlags = 0;
			copy.label = "other";
			assertTrue(options.hasDisplayFlag(options.displayFlags));
			assertEquals("label", options.label);
		}
	}
}
