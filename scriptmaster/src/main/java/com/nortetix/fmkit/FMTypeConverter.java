package com.nortetix.fmkit;

import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMDate;
import com.nortetix.fmkit.types.FMNumber;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMTime;
import com.nortetix.fmkit.types.FMTimestamp;
import com.nortetix.fmkit.types.FMType;

import java.util.Date;

/**
 *
 * Does type conversions between FileMaker data and Java types.
 * The underscore-prefixed conversion functions are implemented in native code.
 */
public class FMTypeConverter implements Converter {

    /**
     * Given a cell of native data, obtain it as a Java type.
     * Send any FileMaker data cell and it will be converted to String, Date or FMText.
     * 
     * @param whichClass The class to get the data cell as.
     * <table border='1'>
     * <tr><td>Class</td><td>Description</td></tr>
     * <tr><td>String.class</td><td>The data will be converted to the most reasonable string format</td></tr>
     * <tr><td>Date.class</td><td>The data will be converted to a Date format</td></tr>
     * <tr><td>FMText.class</td><td>The data will be converted to FMText</td></tr>
     * </table>
     * @param nativeData The native data as obtained from the server
     * @param position The position of the cell to get in the repetition (0..n)
     * @return The data formatted as a Java type, or null for any other class.
     */
    public static Object getAsJavaType(Class whichClass, Object nativeData, int position) {        
        // Only String, Date and FMText are handled; any other class yields null. Classes compare
        // by identity, so subclasses do not match.
        Object result = null;
        if (whichClass == String.class)
            result = _getAsText(nativeData, position).getAsString();
        else if (whichClass == Date.class) {
            result = _getAsDate(nativeData, position).getAsDate();
        } else if (whichClass == FMText.class)
            result = _getAsText(nativeData, position);
        return result;
    }

    /**
     * Converts the Java Object to a FileMaker data type.  Java strings, numbers and dates
     * are mapped to text, number and timestamp; anything else becomes text via toString().
     * @param o A Java object
     * @return A FileMaker data object
     */
    public static FMType getAsFMType(Object o) {
        FMType result = null;
        // Checks run in order. A Date subclass such as java.sql.Timestamp still becomes an
        // FMTimestamp, and any other type becomes text from its toString().
        if (o instanceof String)
            result = new FMText((String) o);
        else if (o instanceof Number)
            result = new FMNumber((Number) o);
        else if (o instanceof Date)
            result = new FMTimestamp((Date) o);
        else result = new FMText(o.toString());
        return result;    
    }   
    
    /**
     * Implemented in native code; position picks the repetition, counted from 0.
     */
    public static native FMText _getAsText(Object cellData, int position);
    public static native FMNumber _getAsNumber(Object cellData, int position);
    public static native FMDate _getAsDate(Object cellData, int position);
    public static native FMTime _getAsTime(Object cellData, int position);
    public static native FMTimestamp _getAsTimestamp(Object cellData, int position);
    public static native boolean _getAsBoolean(Object cellData, int position);
    public static native FMBinary _getAsBinary(Object cellData, int position);

    public boolean canConvertTo(Class targetClass) {
        // Only an exact FMType.class target is accepted; subclasses such as FMText are not.
        return targetClass == FMType.class;
    }

    public Object convertData(FMData param, Class targetClass, PluginContext context) {
        // targetClass and context are ignored; the result is the parameter's own FMType.
        return param.getFMType();
    }
}
