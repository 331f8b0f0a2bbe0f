/*
 * Adds a converter that turns a FileMaker value into a java.sql.Time, built from the millisecond
 * value that FMData.getDateTimeValue returns.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.sql.Time;

/**
 * Represents a pure FileMaker time value.
 */
public class FMTime extends FMType {

    protected static void registerConverters() {
        FMType.addConverter( new SqlTimeConverter() );
    }
    
    public void writeToData( FMData destination ) {
        throw new AbstractMethodError();
    }
    


    private static class SqlTimeConverter implements Converter {

        public boolean canConvertTo(Class targetClass) {
            return Time.class == targetClass;
        }

        public Object convertData(FMData data, Class targetClass,
                PluginContext context) {
            // There is no zero check here, so a zero value gives a Time at 0 ms rather than the
            // null that the Date converters return.
            long timeLong = data.getDateTimeValue();
            return new Time( timeLong );
        }        
    }

    public String getAsString() {
        throw new AbstractMethodError( "This feature has not been implemented yet." );
    }

}
