package com.nortetix.fmkit.types;

import com.nortetix.fmkit.FMException;
import com.nortetix.fmkit.FMTypeConverter;
import com.nortetix.fmkit.PluginBridge;
import com.nortetix.fmkit.PluginContext;

import java.awt.Color;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Represents a FileMaker type.
 */
public abstract class FMType {

    /**
     * Converters in registration order; converterForClass returns the first that accepts a class.
     */
    private static List converters = new LinkedList();
	private static final Logger log = Logger.getLogger( FMType.class.getName() );
    
    static {
        // The order of these calls sets converter priority: earlier classes win for any target
        // that several converters accept. All run once, when FMType is initialized.
        FMNumber.registerConverters();

        FMText.registerConverters();

        FMTimestamp.registerConverters();

        FMBinary.registerConverters();

        FMDictConverter.registerConverters();

        FMData.registerConverters();

        FMType.registerConverters();
        
        FileConverter.registerConverters();
        
        InputStreamInfo.registerConverters();
    }

    /*
     * Registers the converters that belong to FMType itself.
     */
    private static void registerConverters() {
        FMType.addConverter( new FMTypeConverter() );
        FMType.addConverter( new ColorConverter() );
    }
    
    public abstract void writeToData( FMData destination );
    
    public abstract String getAsString();
    
    /**
     * Adds a converter to the list of available converters. Please ensure that your converter does not throw any Throwable
     * when it receives an object of a class it cannot convert: return false instead.
     * @param theConverter the converter to add
     */
    public static void addConverter( Converter theConverter ) {
        // Appended at the end, so a converter added later never overrides an earlier one for the
        // same target. Duplicates are kept.
        converters.add( theConverter );
    }
    
    /**
     * Retrieves the first registered converter that can convert to the given class.
     * @param targetClass the class that the data needs to be converted to
     * @throws UnsupportedTypeConversionException if no registered converter supports the class
     */
    public static Converter converterForClass( Class targetClass ) throws UnsupportedTypeConversionException {
        // Linear scan in registration order; the exception is thrown only when no converter
        // matches.
        Iterator it = converters.iterator();
        while ( it.hasNext() ) {
            Converter eachConverter = (Converter) it.next();
            if ( eachConverter.canConvertTo( targetClass ) ) {
                return eachConverter;
            }
        }
        throw new UnsupportedTypeConversionException( targetClass );
    }
    
    /**
     * Determines which Java class maps to a given FileMaker field type name
     * (text, number, date, time, timestamp or container).
     */
    public static Class classForFMType( String typeName ) {
        if ( typeName == null ) {
            throw new NullPointerException( "typeName must not be null." );
        }
        // Matching ignores case, so "Number" maps the same as "number".
        typeName = typeName.toLowerCase();
        if ( "text".equals( typeName ) ) {
            return String.class;
        } else if ( "number".equals( typeName ) ) {
            return BigDecimal.class;
        } else if ( "date".equals( typeName )
                || "time".equals( typeName )
                || "timestamp".equals( typeName ) ) {
            // Date, time and timestamp all map to Date, so they share the Date converter.
            return Date.class;
        } else if ( "container".equals( typeName ) ) {
            return FMData.class;            	
        } else {
            throw new IllegalArgumentException( "Unknown FM type '" + typeName + "'" );
        }
    }
    
	/**
	 * Determines the best <code>FMType</code> for the given <code>java.lang.Object</code>. Objects of unknown
	 * types are converted to text using <code>String.valueOf()</code>.
	 * @param in the object to convert
	 * @return the best <code>FMType</code> for the given object, or <code>null</code> if <code>in</code> is <code>null</code>
	 */
	public static FMType bestTypeForJavaObject( Object in ) {
		if ( in == null ) {
			return null;
		}
		FMType result = null;
		Class inClass = in.getClass();
		// FMType instances are returned unchanged. The checks below run in order, and the first
		// match decides.
		if ( in instanceof FMType ) {
			result = (FMType) in;
		} else if ( String.class == inClass ) {
			result = new FMText( (String) in );
		} else if ( in instanceof Reader ) {
            try {
                // Reads the whole reader into native text and closes it.
                return new FMText( (Reader) in );
            } catch ( IOException e ) {
                throw new RuntimeException( e );
            }
		} else if ( Number.class.isAssignableFrom( inClass ) ) {
			result = new FMNumber( (Number) in );
		} else if ( in instanceof Boolean ) {
			// true gives 1 and false gives 0. The result is returned directly, without the FINER
			// log.
			return ((Boolean) in).booleanValue() ? new FMNumber( 1 ) : new FMNumber( 0 );
		} else if ( in instanceof File ) {
            try {
    			result = FMBinary.fmBinaryForFile( (File) in );
            } catch ( IOException e ) {
            	log.log( Level.WARNING, "Unable to convert file {0} to FMBinary", e );
                throw new RuntimeException( e );
            }
		} else if ( in instanceof URL ) {
            try {
    			result = FMBinary.fmBinaryForUrl( (URL) in );
            } catch ( IOException e ) {
                throw new RuntimeException( e );
            }
		} else if ( in instanceof Color ) {
			final Color color = (Color) in;
			// For example, "RGB(255,0,128)". Alpha is dropped, and ColorConverter parses this form
			// back.
			result = new FMText( "RGB(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")" );
		} else if ( in instanceof RenderedImage ) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
			    // Images with an alpha channel are written as PNG, everything else as JPEG
                final String format;
                // PNG keeps the alpha channel, which JPEG cannot store.
                if ( ( (RenderedImage) in ).getColorModel().hasAlpha() ) {
                    format = "png";
                } else {
                    format = "jpg";
                }
                ImageIO.write( (RenderedImage) in, format, baos );
				final byte bytes[] = baos.toByteArray();
				// Named "image.png" or "image.jpg". If writing fails, result stays null and the
				// object falls through to String.valueOf below.
				result = FMBinary.fmBinaryForData( bytes, "image." + format, null );
			} catch ( IOException e ) {
				// Should never happen, but just in case...
				log.log( Level.INFO, "Unable to convert " + in + " to byte array", e );
			}
		} else if ( in instanceof Object[] ) {
            // Elements become CR-separated rows, and nested arrays become tab-separated columns,
            // so {{"a","b"},"c"} gives "a\tb\rc". Primitive arrays are not Object[] and fall
            // through to String.valueOf.
            String stringValue = arrayToString( (Object[]) in );
			result = new FMText( stringValue );
		} else if ( in instanceof Collection ) {
			StringBuffer sb = new StringBuffer();
			for ( Iterator iterator = ( (Collection) in ).iterator(); iterator.hasNext(); ) {
				// The separator depends on the text built so far, so leading elements that print
				// as "" add no CR: ["", "x"] gives "x".
				if ( sb.length() != 0 ) {
					sb.append( '\r' );
				}
				sb.append( iterator.next() );
			}
			result = new FMText( sb.toString() );
		} else if ( in instanceof Date ) {
			return new FMTimestamp( (Date) in );
		}
		// Covers every unmatched type, as well as an image that could not be written.
		if ( result == null ) {
			log.log( Level.FINE, "Unknown object type {0}, will use String.valueOf()", in.getClass().getName() );
			result = new FMText( String.valueOf( in ) );
		}
		log.log( Level.FINER, "best type for {0} \"{1}\" is {2}", new Object[] {
		        in.getClass().getName(), in, result } );
		return result;
	}
	
	private static String arrayToString( Object[] array ) {
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < array.length; i++ ) {
			if ( i != 0 ) {
				sb.append( '\r' );
			}
			Object eachValue = array[i];
			if ( eachValue instanceof Object[] ) {
				Object[] subArray = (Object[]) eachValue;
				for ( int j = 0; j < subArray.length; j++ ) {
					Object eachSubValue = subArray[j];
					if ( j != 0 ) {
						sb.append( '\t' );
					}
					sb.append( eachSubValue );
				}
			} else {
				sb.append( eachValue );
			}
		}
		return sb.toString();
	}

	public static class UnsupportedTypeConversionException extends FMException {
	    public UnsupportedTypeConversionException( Class whichClass ) {
	        // Reported with error code -2.
	        super( (short) -2, "No conversion capability for class " + whichClass.getName() );
	    }
	}
	
	static class ColorConverter implements Converter {

		public boolean canConvertTo(Class targetClass) {
			return targetClass == Color.class;
		}

		public Object convertData(FMData data, Class targetClass,
				PluginContext context) {
			if ( data.isEmpty() ) {
				return null;
			}
			return convertString( data.getStringData() );
		}

		/**
		 * Translates a textual colour description into a java.awt.Color object.
		 * The function can translate HTML style #FF00FF formats, CSS style RGB()
		 * and the names of the colour constants in java.awt.Color like black, white, gray, blue, etc.
		 *
		 * @param stringData the colour represented as a String
		 * @return the Color that represented
		 */
		Object convertString(String stringData) {
			PluginBridge.initAwt();
			final String upperStringData = stringData == null ? null : stringData.toUpperCase();
			
			if (stringData == null || stringData.length() == 0) {
				return null;
			} else if (stringData.charAt(0) == '#' || Character.isDigit(stringData.charAt(0))) {
				try {
					return Color.decode(stringData);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(stringData + " is not a valid color format", e);
				}
			} else if (stringData.toLowerCase().startsWith("rgb")) {
				// See if it's CSS-style "rgb( 12, 11, 10 )
				String parts[] = stringData.split("[^0-9]+");
				return new Color(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
			} else {
				// Now check for standard, pre-defined java.awt.Color colours
				final Field fields[] = Color.class.getFields();
				for (int i = 0; i < fields.length; i++) {
					final Field eachField = fields[i];
					if (eachField.getType() == Color.class 
							&& Modifier.isStatic(eachField.getModifiers()) 
							&& eachField.getName().equals(upperStringData)) {
						try {
							return eachField.get(Color.class);
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						}
					}
				}
				throw new IllegalArgumentException("Unable to convert '" + stringData + "' to a Color");
			}
		}
		
	}
}
