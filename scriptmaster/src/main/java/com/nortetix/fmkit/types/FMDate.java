/*
 * Registers a converter that turns a FileMaker date-time value into a java.sql.Date, using
 * FMData's millisecond conversion.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.sql.Date;

public class FMDate extends FMType
{
  public void writeToData(FMData destination)
  {
    // not implemented
  }

  public String getAsString()
  {
    throw new AbstractMethodError("This feature has not been implemented yet.");
  }

  public Date getAsDate()
  {
    throw new AbstractMethodError("This feature has not been implemented yet.");
  }

  /**
   * Register all the converters for the built-in FM data
   * types.
   */
  protected static void registerConverters()
  {
    FMType.addConverter(new SqlDateConverter());
  }

  private static class SqlDateConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      // Requires an exact class match, so a request for java.util.Date does not select this
      // converter.
      return Date.class == targetClass;
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      // getDateTimeValue checks the thread. A result of 0 marks an undefined date and becomes null
      // rather than the Unix epoch.
      long dateLong = data.getDateTimeValue();
      if (dateLong == 0)
          return null;
      return new Date(dateLong);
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
