package com.nortetix.fmkit.types;

/**
 * FMType.converterForClass picks one of these per Java class, and callers may pass convertData a
 * null context.
 */
public interface Converter {

  /**
   * return true to indicate that this converter can convert
   * FMData to the given JavaType.
   */
  public boolean canConvertTo ( Class javaType ) ;

  /**
   * Returns the javaType version of the given FM Data. If this converter 
   * returns true for a previous call of canConvertTo (javaType), with the same type, 
   * then this method may be called to convert the value and should return an object of that type.
   */
  public Object convertData ( FMData value , Class javaType , com.nortetix.fmkit.PluginContext context );

}
