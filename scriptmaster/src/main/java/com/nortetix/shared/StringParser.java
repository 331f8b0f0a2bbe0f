package com.nortetix.shared;

import com.nortetix.io.IOUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Allows for a <code>String</code> based tokenizer object to iterate
 * though a body of text using the <code>StringParser</code> interface.
 *
 */
public class StringParser {
    /**
     * <code>StringParser</code> tokenizes the body of text that was set in the constructor method.
     *
     * @param   theText String holder for the body of text.
     *
     * @see StringParser#StringParser(java.lang.String)
     */
    public StringParser(String theText) {
        this.theText = theText;
    }

    // members used in the parsing
    protected String theText;
    protected String lowercaseText;
    /**
     * This is compared by reference, so any reassignment of theText rebuilds the lowercase copy,
     * even when the new text has the same content.
     */
    private String lowercaseTextOf;   // the text lowercaseText was made from
    protected int currentMarker = 0;
    protected int tokenStart = 0;
    protected int tokenEnd = 0;

    /**
     * Removes all html/xml tags and returns a String
     *
     * @param   input original String possibly containing tags
     * @return  original String less any tags
     */
    public static String stripTags(String input) {
        // An unmatched '>' is dropped and an unclosed '<' drops the rest of the input. Example:
        // "a<b>c" gives "ac", and "1 > 0" gives "1  0".
        if (input == null) {
            return null;
        }

        StringBuffer out = new StringBuffer();
        char[] chars = input.toCharArray();
        boolean omit = false;

        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '<':
                    omit = true;
                    break;

                case '>':
                    omit = false;
                    break;

                default:
                    if (!omit) {
                        out.append(chars[i]);
                    }
            }
        }

        return out.toString();
    }

    // used internally to hold a lowercase version of theText
    protected String lowercaseText() {
        if (lowercaseText == null || lowercaseTextOf != theText) {
            lowercaseText = theText.toLowerCase();
            lowercaseTextOf = theText;
        }
        return lowercaseText;
    }

    /**
     * This method will return a substring that starts with the specified <code>startMark</code>.
     * Similar in functionality to <code>getStringBetween</code>
     *
     * @see com.nortetix.shared.StringParser#getStringBetween(java.lang.String,java.lang.String,boolean)
     *
     * @return  String resulting from parse
     */
    public String getStringAfter(String startMark, boolean includeMarkers) {
        return getStringAfter(currentMarker, startMark, includeMarkers);
    }

    /**
     * This method will return a substring that starts with the specified <code>startMark</code>.
     * Similar in functionality to <code>getStringBetween</code>
     *
     * @see com.nortetix.shared.StringParser#getStringBetween(int,java.lang.String,java.lang.String,boolean)
     *
     * @return  String resulting from parse
     */
    public String getStringAfter(int startFrom, String startMark, boolean includeMarkers) {
        return getStringBetween(startFrom, startMark, null, includeMarkers);
    }

    /**
     * This is a convenience function that will handle a lot of common parsing.
     * Similar in functionality to <code>getStringBetween</code>
     *
     * @see com.nortetix.shared.StringParser#getStringBetween(int,java.lang.String,java.lang.String,boolean)
     *
     * @return  String resulting from parse
     */
    public String getStringBetween(String startMark, String endMark, boolean includeMarkers) {
        return getStringBetween(currentMarker, startMark, endMark, includeMarkers);
    }

    /**
     * Parse the string
     * Template
     *
     * @param       startFrom        The beginning of the body of text in which to parse
     * @param       startMark        The marker which defines the beginning of the tag to be parsed
     * @param       endMark          The marker which defines the end of the tag to be parsed
     * @param       includeMarkers   Set to true if wanting to include the endMarkers and StartMarkers in the string that is returned
     * @see         java.lang.String#indexOf(java.lang.String,int)
     * @return      String between <code>startMark</code> and <code>endMark</code>
     */
    public String getStringBetween(int startFrom, String startMark, String endMark, boolean includeMarkers) {
        // This lets a failed indexOf result (-1) be passed straight in, giving null.
        if (startFrom == -1) {
            return null;
        }
        // Searches in this method are always case-insensitive.
        boolean caseSensitive = false;

        int endCursor = -1;
        int tempMarker = 0;
        int startMarkLength = 0;
        int endMarkLength = 0;

        int startCursor;

        if (startMark == null) {
            startCursor = startFrom;
        } else {
            startCursor = indexOf(startMark, startFrom, caseSensitive);
            startMarkLength = startMark.length();
        }

        if (startCursor != -1) {
            tempMarker = startCursor + startMarkLength;
            if (endMark == null) {
                // With no end mark, the result runs to the end of the text.
                endCursor = theText.length();
            } else {
                endCursor = indexOf(endMark, tempMarker, caseSensitive);
                endMarkLength = endMark.length();
            }
        }

        if ((startCursor != -1) && (endCursor != -1)) {
            if (endMark == null) {
                // With no end mark, the marker advances only past the start mark, not to the end
                // of the text.
                currentMarker = tempMarker;
            } else {
                currentMarker = endCursor + endMarkLength;
            }
            // Example: in "a[b]c" with "[" and "]" from 0, the result is "b", or "[b]" when
            // markers are included. Either way currentMarker becomes 4.
            if (includeMarkers) {
                endCursor += endMarkLength;
            } else {
                startCursor = tempMarker;
            }
            return theText.substring(startCursor, endCursor);
        } else {
            return null;
        }
    }

    /**
     * Always returns true; the search string is not examined.
     *
     * @param       searchString String containing token to find
     * @return      true
     */
    public boolean hasMoreTokens(String searchString) {
        return true;
    }

    /**
     * Searches for starting and stopping tokens
     *
     * @param       startString String containing the starting token to find
     * @param       endString String containing the ending token to find
     * @return      true if both tokens were found / false otherwise
     */
    public boolean hasMoreTokens(String startString, String endString) {
        // The search is case-insensitive and starts at currentMarker. On failure, currentMarker is
        // left unchanged, but tokenStart may already be -1.
        tokenStart = indexOf(startString, currentMarker);
        if (tokenStart == -1)
            return false;

        int endIndex = indexOf(endString, tokenStart + startString.length());
        if (endIndex == -1)
            return false;
        // The token spans both markers. Example: in "x<a>y" with "<" and ">", tokenStart is 1 and
        // tokenEnd is 4, so nextToken() gives "<a>".
        tokenEnd = endIndex + endString.length();

        currentMarker = tokenEnd;
        return true;
    }

    /**
     * Returns a String with the substring based on data set from <code>hasMoreTokens</code>
     *
     * @return      String substring created from theText based on tokenStart and tokenEnd
     * @see         com.nortetix.shared.StringParser#hasMoreTokens
     */
    public String nextToken() {
        // This is meaningful only after hasMoreTokens(start, end) has returned true.
        return theText.substring(tokenStart, tokenEnd);
    }

    /**
     * Returns the place in <code>theText</code> where the substring starts
     * @return      substring starting point
     */
    public int tokenStart() {
        return tokenStart;
    }

    /**
     * Returns the place in <code>theText</code> where the substring stops
     * @return      substring stopping point
     */
    public int tokenEnd() {
        return tokenEnd;
    }

    /**
     * This method replaces all occurances of the search char in theText with the replaceString.
     *
     * @param   searchChar char representing the token to replace
     * @param   replaceString String to replace seachChar with
     * @return  number of replacements made
     */
    public int findAndReplace(char searchChar, String replaceString) {
        int occurrences = 0;
        int currentPosition = 0;

        // Example: "a,b," with ',' replaced by ";" gives "a;b;" and returns 2. With no match,
        // theText is left as it is.
        if ((currentPosition = theText.indexOf(searchChar)) != -1) {
            int textLength = theText.length();
            int previousMarker = 0;
            StringBuffer tempBuffer = new StringBuffer(textLength + replaceString.length());

            do {
                tempBuffer.append(theText.substring(previousMarker, currentPosition) + replaceString);
                previousMarker = currentPosition + 1;
                occurrences++;
            } while (previousMarker < textLength && (currentPosition = theText.indexOf(searchChar, previousMarker)) != -1);

            // The test skips the tail when the search character was the last character of the
            // text.
            if (previousMarker < textLength) {
                tempBuffer.append(theText.substring(previousMarker));
            }

            theText = tempBuffer.toString();
        }
        return occurrences;
    }

    /**
     * Convience method to search theText for the desired token
     * @param       searchString String to search for
     * @return      index
     * @see         java.lang.String#indexOf
     */
    public int indexOf(String searchString) {
        return indexOf(searchString, 0, false);
    }

    /**
     * Convience method to search theText for the desired token
     * @param       searchString String to search for
     * @param       caseSensitive If false, search will be performed without caring about case
     * @return      index
     * @see         java.lang.String#indexOf
     */
    public int indexOf(String searchString, boolean caseSensitive) {
        return indexOf(searchString, 0, caseSensitive);
    }

    /**
     * Convience method to search theText for the desired token
     * @param       searchString String to search for
     * @param       startPoint Index to start the search
     * @return      index where the token was found or -1
     * @see         java.lang.String#indexOf
     */
    public int indexOf(String searchString, int startPoint) {
        return indexOf(searchString, startPoint, false);
    }

    /**
     * Convience method to search theText for the desired token
     * @param       caseSensitive If false, search will be performed without caring about case
     * @param       searchString String to search for
     * @param       startPoint Index to start the search
     * @return      index where the token was found or -1
     * @see         java.lang.String#indexOf
     */
    public int indexOf(String searchString, int startPoint, boolean caseSensitive) {
        if (caseSensitive) {
            return theText.indexOf(searchString, startPoint);
        }
        return lowercaseText().indexOf(searchString.toLowerCase(), startPoint);
    }

    /**
     * Returns the body of text being parsed
     * @return      theText
     * @see         java.lang.String#String
     */
    public String toString() {
        return theText;
    }

    /**
     * Returns the currentMarker position in the body of text being parsed
     * @return      currentMarker
     * @see         java.lang.String#String
     */
    public int currentMarker() {
        return currentMarker;
    }

    /**
     * modifies the currentMarker position in the body of text being parsed
     * @see         java.lang.String#String
     */
    public void setCurrentMarker(int newMarker) {
        this.currentMarker = newMarker;
    }

    /**
     * adds increments the currentMarker position in the body of text being parsed
     * @see         java.lang.String#String
     */
    public void incrementCurrentMarker(int increment) {
        this.currentMarker += increment;
    }

    /**
     * Returns the main String being manipulated by this class
     * @return      String data in object
     */
    public String getString() {
        return theText;
    }

    /**
     * URL-encodes theText for use in a file URL, using %20 for spaces and keeping slashes
     * @return      the encoded String
     */
    public String encodeFileURL() {
        if (theText == null) {
            return null;
        }
        theText = IOUtils.encode(theText);
        return translate(new String []{"+", "%2F"}, new String []{"%20", "/"});
    }

    /**
     * Removes any of the specified characters from both ends of theText String
     * @param       characterList String containing characters to remove
     * @return      String trimmed of the specified characters
     */
    public String trim(String characterList) {
        // Both calls replace theText, and the result of the second is returned. If every character
        // is in the list, the text becomes "".
        rtrim(characterList);
        return ltrim(characterList);
    }

    public String ltrim(String characterList) {
        if (theText == null) {
            return null;
        }
        int i;

        for (i = 0; i < theText.length(); i++) {
            char c = theText.charAt(i);

            if (characterList.indexOf(c) == -1) {
                break;
            }
        }

        // Every character was in the list.
        if (i == theText.length()) {
            theText = "";
        } else if (i != 0) {
            theText = theText.substring(i);
        }
        return theText;
    }

    public String rtrim(String characterList) {
        if (theText == null) {
            return null;
        }
        int i;

        for (i = theText.length() - 1; i >= 0; i--) {
            char c = theText.charAt(i);

            if (characterList.indexOf(c) == -1) {
                break;
            }
        }

        // Every character was in the list.
        if (i == -1) {
            theText = "";
        } else if (i != theText.length() - 1) {
            theText = theText.substring(0, i + 1);
        }
        return theText;
    }

    /**
     * Converts multiple characters to other values.
     * @param from - array of string of input values to replace
     * @param to - array of string of input values
     * @return translated string (warning: not the same object)
     */
    public String translate(String[] from, String[] to) {
        String in = theText;

        if ((in == null) || (in.length() == 0)) {
            return in;
        }

        if (from.length != to.length) {
            throw new IllegalArgumentException("The length of the from array must equal the length of the to array");
        }

        StringBuffer out = new StringBuffer(in.length() + 32);

        // Store each entry of "from" as a char array
        char[][] patterns = new char[from.length][];

        int len = 0;

        // At each position, patterns are tried in array order and the first full match wins. A
        // pattern must come before any shorter pattern that is its prefix. Example: {"+", "%2F"}
        // to {"%20", "/"} turns "a+b%2Fc" into "a%20b/c".
        for (int i = 0; i < from.length; i++) {
            patterns[i] = from[i].toCharArray();
        }

        int lastMatch = 0;
        int length = in.length();
        int patternsLength = patterns.length;

        // Iterate each char from input theText
        for (int i = 0; i < length; i++) {

            // Try to find a case
            int patternIndex = 0;

            nextPattern:
            while (patternIndex < patternsLength) {

                // Validate one case
                for (int letter = 0; letter < patterns[patternIndex].length; letter++) {
                    if (i + letter >= length || patterns[patternIndex][letter] != in.charAt(i + letter)) {
                        patternIndex++;
                        continue nextPattern;
                    }
                }

                // Replace sequence because all matches
                out.append(in.substring(lastMatch, i));
                out.append(to[patternIndex]);
                // This skips past the matched characters, so replacement text is never rescanned.
                i += patterns[patternIndex].length - 1;
                lastMatch = i + 1;

                break;
            }
        }

        // there are not matches, then return the same input
        if (lastMatch == 0) {
            // When nothing matched, theText is left unchanged.
            return in;
        }

        // Append pending theText of input not matched
        out.append(in.substring(lastMatch));
        theText = out.toString();
        return theText;
    }

    /**
     * Removes all tags from theText except the allowed ones.
     * @param allowedTags array of strings of allowed HTML tags
     * @return the stripped string
     */
    public String stripTags(String[] allowedTags) {
        // The caller's array is sorted in place, as binarySearch requires. Names are compared
        // against the lowercased text, so they must be given in lowercase.
        Arrays.sort(allowedTags);

        String raw = theText.toLowerCase();
        StringBuffer out = new StringBuffer(raw.length());
        int index = 0;
        int match = 0;
        int tmpMatch = 0;

        while (true) {
            match = raw.indexOf("<", index);

            if (match == -1) {
                out.append(theText.substring(index));
                break;
            }

            out.append(theText.substring(index, match));

            index = match + 1;
            match = raw.indexOf(">", index);

            // A '<' with no closing '>' drops everything from that '<' on.
            if (match == -1) {
                break;
            }

            String aTag = raw.substring(index, match);

            // A closing tag is matched by the same name as its opening tag.
            if (aTag.startsWith("/")) {
                aTag = aTag.substring(1);
            }

            tmpMatch = aTag.indexOf(" ");

            // Anything after the first space, such as attributes, is ignored for matching.
            if (tmpMatch > 0) {
                aTag = aTag.substring(0, tmpMatch);
            }

            System.out.println("Found a tag: " + aTag);

            if (Arrays.binarySearch(allowedTags, aTag) >= 0) {
                // An allowed tag is copied from the original text, keeping its case and brackets.
                out.append(theText.substring(index - 1, match + 1));
            }

            index = match + 1;
        }

        theText = out.toString();

        return theText;
    }

    /**
     * Takes a string and splits it based on the separator
     * @return      List of Strings
     */
    public List split(String separator) {
        if (theText == null || separator == null) {
            return null;
        }

        List out = new LinkedList();
        int begin = 0;
        int end = 0;

        // Example: "a,,b," split on "," gives ["a", "", "b", ""]. A text without the separator
        // gives a single element.
        for (end = theText.indexOf(separator); end >= 0; end = theText.indexOf(separator, begin)) {
            out.add(theText.substring(begin, end));
            begin = end + Math.max(separator.length(), 1);
        }

        // The remainder after the last separator is always added, even when it is empty.
        out.add(theText.substring(begin));
        return out;
    }
}
