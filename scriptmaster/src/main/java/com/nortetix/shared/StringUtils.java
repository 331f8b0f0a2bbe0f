package com.nortetix.shared;

/**
 * Static helpers for text.
 */
public class StringUtils {

    /**
     * Appends the text to out with XML's special characters escaped, for use in element
     * content and attribute values.
     *
     * @param text the text to escape
     * @param out the buffer to append to
     */
    public static void escapeXMLString(String text, StringBuffer out) {
        // A null text throws NullPointerException before anything is appended. Each char is
        // handled alone, so surrogate pairs and control characters are copied unchanged.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;

                case '<':
                    out.append("&lt;");
                    break;

                case '>':
                    out.append("&gt;");
                    break;

                case '"':
                    out.append("&quot;");
                    break;

                case '\'':
                    out.append("&apos;");
                    break;

                default:
                    out.append(c);
            }
        }
    }
}
