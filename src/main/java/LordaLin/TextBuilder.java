/*
 * Holds one mutable character buffer that setText replaces wholesale, while lastIndexOf, keepRange
 * and append search, trim or extend it in place.
 */
package LordaLin;

/**
 * Text edited in place.
 */
class TextBuilder {
	private final StringBuilder text = new StringBuilder();

	void setText(String value) {
		text.setLength(0);
		text.append(value);
	}

	String getText() {
		return text.toString();
	}

	/** @return the index of the last occurrence of the character, or -1 */
	int lastIndexOf(char c) {
		return text.lastIndexOf(String.valueOf(c));
	}

	/** Keeps the characters from start (inclusive) to end (exclusive) and drops the rest. */
	void keepRange(int start, int end) {
		// Truncating at end before deleting the first start characters keeps both indexes valid;
		// deleting first would shift end. Example: "abcdef" with keepRange(1, 4) becomes "abcd",
		// then "bcd".
		text.setLength(end);
		text.delete(0, start);
	}

	void append(String value) {
		text.append(value);
	}
}
