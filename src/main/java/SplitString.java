/*
 * Splits a string on one separator char into an array, keeping a field that starts with a double
 * quote whole even when it holds commas; the quotes stay in the field.
 */
import java.util.Vector;

public class SplitString {

    public SplitString() {
    }

    /**
     * Takes one field at a time off the front of s until no separator, or only a last quoted field,
     * is left. The remainder is always added last, so an empty string gives one empty field and a
     * trailing separator gives a trailing empty field.
     */
    public String[] Split(String s, char c) {
        // searches for the char, c, within the string, s
        // uses that result to create a vector filled with results.
        Vector newStr = new Vector();
        int i;
        String tempString;
        while ((i = s.indexOf(c)) != -1) {
            // The quoted field ends at the next '"' after the opening one. For the text "a,b",c
            // with its quotes, afterOpeningQuote is 1, afterClosingQuote is 4 and quotedLength is
            // 5, giving the field "a,b" with quotes and the remainder c.
            if (s.startsWith("\"")) {  // Check For Commas Within String
                tempString = s;
                int afterOpeningQuote = 1;
                tempString = tempString.substring(afterOpeningQuote, tempString.length());
                int afterClosingQuote = tempString.indexOf('"') + 1;
                int quotedLength = afterOpeningQuote + afterClosingQuote;
                // a quoted field that ends the string is the last field: the remainder below adds it
                if (quotedLength >= s.length()) break;
                newStr.addElement(s.substring(0, quotedLength));
                // skip the quoted element and the separator after it
                s = new String(s.substring(quotedLength + 1, s.length()));
            } else {
                newStr.addElement(s.substring(0, i));
                s = new String(s.substring(i + 1, s.length()));
            }
        }
        newStr.addElement(s);
        // Copies the Vector into a String array in the same order.
        String[] result = new String[newStr.size()];

        int j;
        for (j = 0; j < result.length; j++) {
            result[j] = (String) newStr.elementAt(j);
        }
        return result;
    }

}
