package com.nortetix.fmkit.types;

import java.sql.Date;

public class FMDate extends FMType {

    public void writeToData(FMData destination) {
    }

    protected static void registerConverters() {
        FMType.addConverter(new SqlDateConverter());
    }

    public String getAsString() {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    private static class SqlDateConverter implements Converter {

        public boolean canConvertTo(Class toType) {
            return Date.class == toType;
        }

        public Object convertData(FMData param, Class toType) {
            long dateLong = param.getDateTimeValue();
            if (dateLong == 0) {
                return null;
            } else {
                return new Date(dateLong);
            }
        }
    }
}
