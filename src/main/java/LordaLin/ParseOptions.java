/*
 * Holds a flat set of public parsing and display options with their defaults, tests bits in its
 * four flag fields, and makes field-by-field copies. The flag fields are bit masks, and every
 * other field is plain data read directly by callers.
 */
package LordaLin;

public class ParseOptions {

    /**
     * A bit mask read by hasDisplayFlag; the default 3 sets bits 1 and 2.
     */
    public int displayFlags = 3;
    public int searchFlags = 0;
    /**
     * The default 58 has bits 2, 8, 16 and 32 set, so hasMatchFlag(2) is true and hasMatchFlag(1)
     * is false.
     */
    public int matchFlags = 58;
    public boolean ignoreCase = false;
    public int startIndex = 0;
    public int maxResults = 100;
    public int limit = -1;
    public int timeout = 300;
    public String prefix = null;
    public String suffix = null;
    public boolean allowEmpty = false;
    public int lineLimit = -1;
    public boolean strict = true;
    public int depth = 1;
    public boolean verbose = false;
    public boolean trimOutput = true;
    public int maxDepth = -1;
    public int level = 1;
    public boolean enabled = true;
    public String label = null;
    public int optionFlags = 0;
    public boolean hidden = false;
    public String header = null;
    public String footer = null;
    public boolean wrap = false;
    public String separator = null;
    public boolean quoted = false;
    public int offset = 0;
    public boolean first = true;
    public boolean last = true;
    public boolean escaped = false;
    public boolean filtered = false;
    public boolean sorted = false;
    public boolean visible = true;
    public String name;
    public int index = 0;
    public int count = -1;
    public int position = 0;
    public String[] values;
    public boolean nullable = false;
    public boolean required = true;
    public String sortKey = null;
    public boolean keepOrder = false;
    public boolean closed = false;
    
    public boolean hasDisplayFlag(int flag) {
        // True when any bit of the mask is set in the field: with displayFlags 3, a mask of 6
        // gives 3 & 6 = 2, so true, while a mask of 4 gives 0, so false.
        return (this.displayFlags & flag) > 0;
    }

    public boolean hasMatchFlag(int flag) {
        return (this.matchFlags & flag) > 0;
    }

    public boolean hasSearchFlag(int flag) {
        return (this.searchFlags & flag) > 0;
    }

    public boolean hasOptionFlag(int flag) {
        return (optionFlags & flag) > 0;
    } 

    /**
     * Every field is copied by assignment, so the copy can be changed without touching this
     * object, except values: both objects then refer to the same array, and changing one of its
     * elements shows in both.
     */
    public ParseOptions copy() {
        ParseOptions result = new ParseOptions();
        result.displayFlags = this.displayFlags;
        result.searchFlags = this.searchFlags;
        result.matchFlags = this.matchFlags;
        result.ignoreCase = this.ignoreCase;
        result.startIndex = this.startIndex;
        result.maxResults = this.maxResults;
        result.limit = this.limit;
        result.timeout = this.timeout;
        result.prefix = this.prefix;
        result.suffix = this.suffix;
        result.allowEmpty = this.allowEmpty;
        result.lineLimit = this.lineLimit;
        result.strict = this.strict;
        result.depth = this.depth;
        result.verbose = this.verbose;
        result.trimOutput = this.trimOutput;
        result.maxDepth = this.maxDepth;
        result.count = this.count;
        result.level = this.level;
        result.enabled = this.enabled;
        result.label = this.label;
        result.optionFlags = this.optionFlags;
        result.hidden = this.hidden;
        result.header = this.header;
        result.footer = this.footer;
        result.wrap = this.wrap;
        result.separator = this.separator;
        result.quoted = this.quoted;
        result.offset = this.offset;
        result.first = this.first;
        result.last = this.last;
        result.escaped = this.escaped;
        result.filtered = this.filtered;
        result.sorted = this.sorted;
        result.visible = this.visible;
        result.name = this.name;
        result.index = this.index;
        result.position = this.position;
        result.nullable = this.nullable;
        result.required = this.required;
        result.sortKey = this.sortKey;
        result.keepOrder = this.keepOrder;
        result.values = this.values;
        result.closed = this.closed;
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns copy() instead of calling super.clone(), so no CloneNotSupportedException is
        // thrown even though the class does not implement Cloneable.
        return copy();
    }
}
