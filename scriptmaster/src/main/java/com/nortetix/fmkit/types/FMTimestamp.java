/*
 * Wraps a java.util.Date as a FileMaker timestamp and registers two converters that read FMData's
 * millisecond date-time value back into Date objects. TimestampConverter answers only for Date
 * itself, while GenericDateConverter covers Date and any subclass by calling that class's long
 * constructor. Because converterForClass returns the first match and TimestampConverter is added
 * first, plain Date goes to TimestampConverter.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.lang.reflect.Constructor;
import java.util.Date;

/**
 * Represents a FileMaker timestamp value backed by a java.util.Date.
 */
public class FMTimestamp extends FMType {

    private final Date date;

    public FMTimestamp( Date date ) {
        this.date = date;
    }
    
    public String getAsString() {
        return date == null ? null : date.toString();
    }

    public void writeToData( FMData destination ) {
        // A null date writes nothing and leaves the destination unchanged.
        if ( date != null ) {
            destination.setDateTimeValue( date.getTime() );
        }
    }
    
    protected static void registerConverters() {
        FMType.addConverter( new TimestampConverter() );
        FMType.addConverter( new GenericDateConverter() );
    }
    
    private static class TimestampConverter implements Converter {

        public boolean canConvertTo( Class targetClass ) {
            return Date.class == targetClass;
        }

        public Object convertData(FMData data, Class targetClass,
                PluginContext context) {
            long dateLong = data.getDateTimeValue();
            // A zero value is treated as empty and returned as null.
            if ( dateLong == 0 ) {
                return null;
            }
            return new Date( dateLong );
        }
        
    }
    
    private static class GenericDateConverter implements Converter {

        public boolean canConvertTo( Class targetClass ) {
            return Date.class.isAssignableFrom( targetClass );
        }

        @SuppressWarnings("unchecked")
		public Object convertData( FMData data, Class targetClass, PluginContext context ) {
            long dateLong = data.getDateTimeValue();
            if ( dateLong == 0 ) {
                return null;
            }
            try {
                // This needs a public constructor that takes a primitive long, as
                // java.sql.Timestamp has; any reflection failure is rethrown as an unchecked
                // exception.
                Constructor constructor = targetClass.getConstructor( Long.TYPE );
                return constructor.newInstance( new Long( dateLong) );
            } catch ( Exception e ) {
                throw new RuntimeException( e );
            }
        }
        
    }
}
