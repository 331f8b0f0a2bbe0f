package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to work with text taken from FileMaker Pro text fields. Use this if you need to perform
 * operations like adding, removing or finding text in a field value.
 * <br>
 * To read the text out of an FMText object call FMText.getAsString(). For large blocks of text you may want to use
 * an FMTextReader which provides a java.io.Reader for the text.
 */
public class FMText extends FMType {

	/**
	 * Logs the start and end of Reader input at FINE, and conversion failures at SEVERE.
	 */
	private static final Logger log = Logger.getLogger(FMText.class.getName());
	
	/**
	 * FMText encoding: the native encoding for the platform. You probably shouldn't use this for exchanging data with other
	 * systems as it varies from platform to platform.
	 */
	public static final int Encoding_Native            = 0;
	
	/** FMText encoding: Unicode mode UTF8 */
	public static final int Encoding_UTF8              = 1;
	
	/** FMText encoding: ASCII DOS code page */
	public static final int Encoding_ASCII_DOS         = 2;
	
	/** FMText encoding: ASCII Windows code page */
	public static final int Encoding_ASCII_Windows     = 3;
	
	/** FMText encoding: ASCII Macintosh code page */
	public static final int Encoding_ASCII_Mac         = 4;
	
	/** FMText encoding: ISO 8859-1 code page */
	public static final int Encoding_ISO_8859_1        = 5;
	
	/** FMText encoding: Shift JIS code page for Macintosh */
	public static final int Encoding_ShiftJIS_Mac      = 6;
	
	/** FMText encoding: Shift JIS code page for Windows */
	public static final int Encoding_ShiftJIS_Win      = 7;
	
	/** FMText encoding: Korean Macintosh */
	public static final int Encoding_Korean_Mac        = 8;
	
	/** FMText encoding: Korean Windows */
	public static final int Encoding_Korean_Win        = 9;
	
	/** FMText encoding: Korean Johab */
	public static final int Encoding_Korean_Johab      = 10;
	
	/** FMText encoding: Chinese (Traditional) Macintosh */
	public static final int Encoding_ChineseTrad_Mac   = 11;
	
	/** FMText encoding: Chinese (Traditional) Windows */
	public static final int Encoding_ChineseTrad_Win   = 12;
	
	/** FMText encoding: Chinese (Simplified) Macintosh */
	public static final int Encoding_ChineseSimp_Mac   = 13;
	
	/** FMText encoding: Chinese (Simplified) GB-2312 Windows */
	public static final int Encoding_ChineseSimp_Win   = 14;
	
	/** FMText encoding: Cyrillic Macintosh */
	public static final int Encoding_Cyrillic_Mac      = 15;
	
	/** FMText encoding: Cyrillic Windows */
	public static final int Encoding_Cyrillic_Win      = 16;
	
	/** FMText encoding: ISO 8859-5 */
	public static final int Encoding_ISO_8859_5        = 17;
	
	/** FMText encoding: Central Europe Macintosh */
	public static final int Encoding_CentralEurope_Mac = 18;
	
	/** FMText encoding: Eastern Europe Windows */
	public static final int Encoding_EasternEurope_Win = 20;
	
	/** FMText encoding: ISO 8859-2 */
	public static final int Encoding_ISO_8859_2        = 21;
	
	/** FMText encoding: Turkish Macintosh */
	public static final int Encoding_Turkish_Mac       = 22;
	
	/** FMText encoding: Turkish Windows */
	public static final int Encoding_Turkish_Win       = 23;
	
	/** FMText encoding: ISO 8859-3 */
	public static final int Encoding_ISO_8859_3        = 24;
	
	/** FMText encoding: ISO 8859-9 */
	public static final int Encoding_ISO_8859_9        = 25; 
	
	/** FMText encoding: Baltic Windows */
	public static final int Encoding_Baltic_Win        = 26;

	/** FMText encoding: ISO 8859-4 */
	public static final int Encoding_ISO_8859_4        = 27;
	
	/** FMText encoding: Arabic Macintosh */
	public static final int Encoding_Arabic_Mac        = 28;
	
	/** FMText encoding: Arabic Windows */
	public static final int Encoding_Arabic_Win        = 29;
	
	/** FMText encoding: ISO 8859-6 */
	public static final int Encoding_ISO_8859_6        = 30;
	
	/** FMText encoding: Greek Macintosh */
	public static final int Encoding_Greek_Mac         = 31;
	
	/** FMText encoding: Greek Windows */
	public static final int Encoding_Greek_Win         = 32;
	
	/** FMText encoding: ISO 8859-7 */
	public static final int Encoding_ISO_8859_7        = 33;
	
	/** FMText encoding: Hebrew Macintosh */
	public static final int Encoding_Hebrew_Mac        = 34;
	
	/** FMText encoding: Hebrew Windows */
	public static final int Encoding_Hebrew_Win        = 35;
	
	/** FMText encoding: ISO 8859-8 */
	public static final int Encoding_ISO_8859_8        = 36;
	
	/** FMText encoding: ISO 8859-15 */
	public static final int Encoding_ISO_8859_15       = 37;
    
    /** FMText Style Size: signals that this style has an invalid size. */
    public static final int Size_Invalid = 0xfffffff;
    
    /** FMText Style Size: signals that this style extends till the end of text. */
    public static final int Size_End = -1;


    /**
     * Handle to the native text; every text operation passes it to a native method.
     */
    private long cToken;
    /**
     * Set by the native-resource constructor or on the first getAsString call. Once set,
     * getAsString reads from it and does not write the native text again.
     */
    private FMData fmData;
    /**
     * Set only by the String constructors.
     */
    private String stringValue;

    /**
     * Creates a new FMText without converting line breaks.
     * @param value the String value
     */
    public FMText( String value ) {
        this( value, false );
    }

    /**
     * Creates a new FMText with an optional newline-to-return conversion facility.
     * @param value the String value
     * @param convertNewlines set to <code>true</code> to convert UNIX, Dos and Macintosh line breaks
     * into FileMaker line breaks (set to <code>false</code> to make this constructor behave the same as {@link #FMText(String)}).
     */
    public FMText( String value, boolean convertNewlines ) {
        if ( convertNewlines ) {
            value = PluginUtils.convertLineBreaksToFileMaker( value );
        }
        // A null value becomes empty text, so the native side always receives a String.
        if ( value == null ) {
            value = "";
        }
        this.stringValue = value;
        cToken = _createText( value );
    }

    /**
     * Creates a new FMText from the given Reader. When reading lines the reader will replace
     * any Unix or Java newlines with as FileMaker newline.
     * @param source the reader to read from - it is closed when the text has been fully read or
     * an error occurs
     */
    public FMText( Reader source ) throws IOException {
        if ( source == null ) {
            throw new IllegalArgumentException( "You cannot supply a null reader" );
        }
		log.fine( "Started reading" );
        try {
        	cToken = _createEmptyText();
        	// Both buffers hold 524288 chars. The converted buffer can be the same size because
        	// conversion never adds characters: each LF either becomes a CR or is dropped after a
        	// CR.
        	char readBuffer[] = new char[524288];
        	char convertedBuffer[] = new char[524288];
        	int charsRead;
        	boolean foundCarriageReturn = false;   // a CR that ends one chunk pairs with the LF that starts the next
        	while ( (charsRead = source.read( readBuffer ) ) != -1 ) {
        		int destIndex = 0;
        		for ( int n = 0; n < charsRead; n++ ) {
        			char c = readBuffer[n];
        			// A CR is kept, an LF right after a CR is dropped, and a lone LF becomes CR.
        			// For example, "a\r\nb\nc" becomes "a\rb\rc".
        			if ( c == '\r' ) {
        				foundCarriageReturn = true;
        				convertedBuffer[destIndex++] = c;
        			} else if ( c == '\n' ) {
        				if ( foundCarriageReturn == false ) {
        					convertedBuffer[destIndex++] = '\r';
        				}
        				foundCarriageReturn = false;
        			} else {
        				convertedBuffer[destIndex++] = c;
        				foundCarriageReturn = false;
        			}        			
        		}
        		// Each chunk is appended as soon as it is converted, so only one chunk is held in
        		// Java at a time.
        		_appendCharArray( cToken, convertedBuffer, 0, destIndex );
        	}
        } finally {
            // The reader is closed on success and failure alike, so callers must not reuse it.
            source.close();
        }
		log.fine( "Finished reading" );
    }

    /**
     * Creates a new FMText that refers to an existing native resource. This is meant
     * for use within FMKit only.
     */
    public FMText( long cToken, FMData fmData ) {
        this.cToken = cToken;
        this.fmData = fmData;
    }

    public String toString() {
        // Text built from a String or a Reader has no fmData, so it prints as Object.toString()
        // and is not fetched from the native side.
        if ( fmData == null ) {
            return super.toString();
        }
        try {
            return getAsString();
        } catch ( final ThreadDeath td ) {
			log.log( Level.SEVERE, "Received ThreadDeath: " + td.toString(), td );
            throw td;
        } catch ( final Throwable th ) {
			log.log( Level.SEVERE, "Could not convert to String", th );
            return super.toString();
        }
    }

    /**
     * Retrieves a string representation of this FM Text.
     */
    public String getAsString() {
        // The first call writes the native text into a new FMData and keeps it; later calls reuse
        // that copy.
        if ( fmData == null ) {
            fmData = new FMData();
            writeToData( fmData );
        }
        return fmData.getStringData();
    }

    public void writeToData( FMData destination ) {
        // Copies the native text into the destination's native storage, handle to handle.
        _writeToData( cToken, destination.getCToken() );
    }

    /*
     * Called from FMType's static initializer to register the text converters.
     */
    protected static void registerConverters() {
        FMType.addConverter( new FMTextConverter() );
        FMType.addConverter( new StringConverter() );
        FMType.addConverter( new ReaderConverter() );
    }

    private native long _createEmptyText();
    private native void _appendCharArray( long token, char toAppend[], int offset, int length );
    private native long _createText( String value );
    private native void _writeToData( long token, long destinationToken );

    private static class FMTextConverter implements Converter {
        public boolean canConvertTo( Class targetClass ) {
            return FMText.class == targetClass;
        }

        public Object convertData( FMData data, Class targetClass, PluginContext context ) {
			return data.getFMText();
        }
    }

    private static class StringConverter implements Converter {
        public boolean canConvertTo( Class targetClass ) {
            return String.class == targetClass;
        }

        public Object convertData( FMData data, Class targetClass, PluginContext context ) {
            // Null or empty data gives null, never "".
            if ( data == null || data.isEmpty() ) {
                return null;
            }
            String stringData;
			final FMText fmText = data.getFMText();
            // Large texts are read through a buffer; smaller ones are
			// retrieved directly into a String via getStringData().
			if ( fmText != null && fmText.getTextLength() > 100000 ) {
				// The length is a long, while the StringBuffer capacity below is an int, so larger
				// texts are rejected before the cast.
				if ( fmText.getTextLength() > Integer.MAX_VALUE ) {
					throw new RuntimeException( "Text is too large: " + fmText.getTextLength() + " chars" );
				}
                try {
                    final FMTextReader reader = new FMTextReader( fmText );
                    final char buffer[] = new char[65536];
                    final StringBuffer toAppendTo = new StringBuffer( (int) fmText.getTextLength() );
                    int charsRead;
                    while ( (charsRead = reader.read( buffer ) ) != -1 ) {
						for ( int i = 0; i < charsRead; i++ ) {
							// Each FileMaker CR becomes a Java LF, so "a\rb" is returned as
							// "a\nb". The direct path below applies the same mapping.
							if ( buffer[i] == '\r' ) {
								buffer[i] = '\n';
							}
						}
                        toAppendTo.append( buffer, 0, charsRead );
                    }
                    stringData = toAppendTo.toString();
					return stringData.length() == 0 ? null : stringData;
                } catch ( IOException e ) {
					log.log( Level.SEVERE, "Could not read FMText into String", e );
					// try the native method...
                }
            }
			// Reached for texts of 100000 chars or fewer, for data without an FMText, and after a
			// failed buffered read. In the last case, the partial buffer is discarded.
			stringData = data.getStringData();
            stringData = stringData.replace( '\r', '\n' );
            // Text that is empty after conversion gives null.
            return ( stringData != null && stringData.length() != 0 ) ? stringData : null;
        }
    }

    private static class ReaderConverter implements Converter {
        public boolean canConvertTo( Class targetClass ) {
            // Only exactly Reader or FMTextReader match; other Reader subclasses go to later
            // converters.
            return targetClass == Reader.class || targetClass == FMTextReader.class;
        }

        public Object convertData( FMData data, Class targetClass, PluginContext context ) {
            return new FMTextReader( data.getFMText() );
        }
    }
    
    /**
     * Retrieves the length of the text.
     * @return the length of the text
     */
    public long getTextLength() {
        return _getTextLength( cToken );
    }
    
    /**
     * Retrieves part of the text into an array that you supply.
     * @param pointer the 0-based position in the text to start reading at
     * @param cbuf the char array to put the characters in
     * @param off the position in the cbuf array to start putting content at 
     * @param len the number of characters 
     */
    public void readCharArray( long pointer, char cbuf[], int off, int len ) {
        // The pointer is a 0-based char position. No bounds are checked on the Java side.
        _getCharArray( cToken, pointer, cbuf, off, len );
    }
    
    private native long _getTextLength( long token );
    private native void _getCharArray( long token, long pointer, char buffer[], int offset, int length );
    private native void jni_assign( long token, String text, int encoding );
    public void assign( String text, int encoding ) {
        jni_assign( cToken, text, encoding );
    }
    private native void jni_assignWide( String text );
    public void assignWide( String text ) {
        jni_assignWide( text );
    }
    private native void jni_assignUnicode( String text );
    public void assignUnicode( String text ) {
        jni_assignUnicode( text );
    }
    
    private native void jni_AssignWithLength( String text, long strLength, int encoding );
    public void assignWithLength( String text, long strLength, int encoding ) {
        jni_AssignWithLength( text,  strLength, encoding );
    }
    private native void jni_AssignWideWithLength( String text, long strLength );
    public void assignWideWithLength( String text, long strLength ) {
        jni_AssignWideWithLength( text,  strLength );
    }
    private native void jni_assignUnicodeWithLength( String text, long strLength );
    public void assignUnicodeWithLength(String text, long strLength){
        jni_assignUnicodeWithLength( text,  strLength );
    }
    private native void jni_setText( String text );
    public void setText( String text ) {
        jni_setText( text );
    }
    private native void jni_appendText( long token, long otherToken );
    public void appendText( FMText text ) {
        // Passes the other text's native handle, so a null text throws NullPointerException.
        jni_appendText( cToken, text.cToken );
    }
    private native void jni_insertText( String text, long position );
    public void insertText( String text, long position ) {
        jni_insertText( text, position );
    }
    private native void jni_deleteText( long position );
    public void deleteText( long position ) {
        jni_deleteText( position );
    }
    private native long jni_find( String text, long position );
    public long find( String text, long position ) {
        return jni_find(text, position);
    }
    private native long jni_findPrev( String text, long position );
    public long findPrev( String text, long position ) {
        return jni_findPrev(text, position);
    }
    private native long jni_findIgnoringCase( String text, int position );
    public long findIgnoringCase( String text, int position) {
        return jni_findIgnoringCase(text, position);
    }
    private native long jni_findPrevIgnoringCase( String text, int position );
    public long findPrevIgnoringCase( String text, int position) {
        return jni_findPrevIgnoringCase(text, position);
    }
    private native void jni_uppercase();
    public void uppercase(){
        jni_uppercase();
    }
    private native void jni_lowercase();
    public void lowercase(){
        jni_lowercase();
    }
    
    /**
     * Applies a character style to part of this FMText object.
     */
    public void setStyle( FMCharacterStyle style, long position, long length ){
        // Uses the style's native handle; a null style throws NullPointerException.
        jni_setStyle( cToken, style.cToken, position, length );   
    }
    private native void jni_setStyle( long token, long styleToken, long position, long length );

    /**
     * Returns a new character style object describing the style
     * of the text starting at <code>position</code>.
     */
    public FMCharacterStyle getStyle( long position ){
        // Each call wraps a new native handle in a new style object.
        return new FMCharacterStyle( jni_getStyle( cToken, position ) );        
    }
    private native long jni_getStyle( long token, long position );
    
    public FMData getFmData() {
        return fmData;
    }
    
    /**
     * Returns the default FMText style.
     */
    public FMCharacterStyle getDefaultStyle(){
        return new FMCharacterStyle( jni_getDefaultStyle( cToken ) );
    }
    private native long jni_getDefaultStyle(long token);
}
