/*
 * Checks that SplitString.Split cuts a line at the given separator but keeps a double-quoted field
 * whole, with its quotes, and that empty input or a trailing separator gives an empty field.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class SplitStringTest {
    @Test
    void splitKeepsQuotedFieldsWhole() {
        SplitString split = new SplitString();
        assertArrayEquals(new String[] {"a", "b", "c"}, split.Split("a,b,c", ','));
        assertArrayEquals(new String[] {"\"a,b\"", "c"}, split.Split("\"a,b\",c", ','));
        assertArrayEquals(new String[] {"\"ab\"", "c"}, split.Split("\"ab\",c", ','));
        assertArrayEquals(new String[] {"x", "\"a,b\""}, split.Split("x,\"a,b\"", ','));
        assertArrayEquals(new String[] {"\"a;b\"", "c"}, split.Split("\"a;b\";c", ';'));
        assertArrayEquals(new String[] {""}, split.Split("", ','));
        assertArrayEquals(new String[] {"a", ""}, split.Split("a,", ','));
    }
}
