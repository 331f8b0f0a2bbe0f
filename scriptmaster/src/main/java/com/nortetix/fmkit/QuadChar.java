package com.nortetix.fmkit;

/**
 * Represents some of the container contents supported by the container field in FileMaker.  Use of this data type will associate an MimeType and file extension with the represented data.
 */
public final class QuadChar {

    /**
     * Codes are compared as exact four-character strings and are case-sensitive, so 'GIFf' and
     * 'GIFF' are different types. Trailing spaces are part of the code.
     */
    public static final QuadChar FileName = new QuadChar('F', 'N', 'A', 'M');

    public static final QuadChar ImageJPEG = new QuadChar('J', 'P', 'E', 'G', "image/jpeg");
    public static final QuadChar ImageTIFF = new QuadChar('T', 'I', 'F', 'F');
    public static final QuadChar ImageGIF = new QuadChar('G', 'I', 'F', 'f', "image/gif");
    public static final QuadChar ImagePng = new QuadChar('P', 'N', 'G', 'f', "image/png");
    public static final QuadChar ImageEPS = new QuadChar('E', 'P', 'S', ' ', "image/eps");
    public static final QuadChar ImagePICT = new QuadChar('P', 'I', 'C', 'T', "image/pict");
    public static final QuadChar ImageMETA = new QuadChar('M', 'E', 'T', 'A', "image/meta");
    public static final QuadChar ImageBMP = new QuadChar('B', 'M', 'P', ' ', "image/bmp");
    public static final QuadChar ImagePDF = new QuadChar('P', 'D', 'F', ' ', "application/pdf");

    public static final QuadChar ImageSize = new QuadChar('S', 'I', 'Z', 'E');
    public static final QuadChar FileData = new QuadChar('F', 'I', 'L', 'E');
    public static final QuadChar ResourceFork = new QuadChar('F', 'O', 'R', 'K');

    // ??? TODO QuickTime formats?
    public static final QuadChar Sound = new QuadChar('s', 'n', 'd', ' ');
    /**
     * equals and hashCode use only this string, so two QuadChars with the same code but different
     * mime types are equal.
     */
    private final String typeString;
    /**
     * This is never null after construction. Both constructors fall back to "application/unknown".
     */
    private String mimeType;

    public QuadChar(char one, char two, char three, char four) {
        this(one, two, three, four, null);
    }

    public QuadChar(char one, char two, char three, char four, String mimeType) {
        this.typeString = new String(new char[]{one, two, three, four});
        if (mimeType == null) {
            mimeType = "application/unknown";
        }
        this.mimeType = mimeType;
    }

    public QuadChar(String typeString) {
        // Only the length is checked. A null string throws NullPointerException here.
        if (typeString.length() != 4) {
            throw new IllegalArgumentException("You tried to create a QuadChar with a string of length: " + typeString.length());
        }
        this.typeString = typeString;
        this.mimeType = "application/unknown";
    }

    public String toString() {
        return this.typeString;
    }

    @Override
    public int hashCode() {
        return typeString.hashCode();
    }

    public boolean equals(Object obj) {
        return obj instanceof QuadChar && typeString.equals(((QuadChar) obj).typeString);
    }

    /**
     * @return true if this QuadChar represents some type of image
     */
    public boolean isImage() {
        // TIFF, EPS, META and PDF are not counted as images here, even though their constants are
        // named Image.
        return equals(ImageJPEG) || equals(ImageGIF) || equals(ImagePng) || equals(ImagePICT) || equals(ImageBMP);
    }

    /**
     * Get a QuadChar for a file name.  File names could have an extension associated with them, but any
     * other type of data will typically be stored as a file resource.
     * @param filename The file name to inspect; must not be null
     * @return The type of resource to pass as the QuadChar
     */
    public static QuadChar forFilename(String filename) {
        if (filename == null) {
            throw new NullPointerException("filename must not be null.");
        }
        // Matching ignores case and uses bare suffixes with no dot. For example, "A.JPG" gives
        // ImageJPEG and "logo.eps" matches "ps" and gives ImageEPS.
        String low = filename.toLowerCase();
        if (low.endsWith("jpg") || low.endsWith("jpeg")) {
            return ImageJPEG;
        } else if (low.endsWith("gif")) {
            return ImageGIF;
        } else if (low.endsWith("pdf")) {
            return ImagePDF;
        } else if (low.endsWith("png")) {
            return ImagePng;
        } else if (low.endsWith("bmp")) {
            return ImageBMP;
        } else if (low.endsWith("pict")) {
            return ImagePICT;
        } else if (low.endsWith("ps")) {
            return ImageEPS;
        }
        // Any name with no matching suffix, including an empty one, is treated as plain file data.
        return FileData;
    }

    /**
     * Return a known mime type associated with this field type, application/unknown if none was given
     * @return The known mime type
     */
    public String getMimeType() {
        return this.mimeType;
    }

    public static QuadChar forMimeType(String mimeType) {
        // The slash becomes a dot so the suffix rules apply. For example, "image/png" becomes
        // "image.png" and gives ImagePng, and "text/plain" gives FileData. Null or slashless input
        // gives null.
        if (mimeType != null && mimeType.indexOf('/') != -1) {
            return forFilename(mimeType.replace('/', '.'));
        }
        return null;
    }
}
