package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Empty, or whitespace only. */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }

    /** The text without the prefix, or unchanged when it does not start with it. */
    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /** The parts between any of the delimiters, empty parts included. */
    public static List<String> split(String text, char[] delimiters) {
        String delimiterSet = new String(delimiters);
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (delimiterSet.indexOf(text.charAt(i)) >= 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** The part after the last delimiter, or missing when there is none. */
    public static String substringAfterLast(String text, char delimiter, String missing) {
        int index = text.lastIndexOf(delimiter);
        return index < 0 ? missing : text.substring(index + 1);
    }

    /** The text without the given characters at its start. */
    public static String trimStart(String text, char... characters) {
        String trimSet = new String(characters);
        int start = 0;
        while (start < text.length() && trimSet.indexOf(text.charAt(start)) >= 0) start++;
        return text.substring(start);
    }
}
