package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Converts an <code>FMData</code> instance to a 
 * <code>java.util.Map</code>
 */
public class FMDictConverter implements Converter
{
  public static void registerConverters()
  {
    FMType.addConverter(new FMDictConverter());
  }
  /**
   * Return true if this converter can convert
   * <b>any</b> data to the given target class.
   *
   * @param targetClass   the class to convert data to
   * @return true if this converter can convert to the targetClass; false otherwise.
   */
  public boolean canConvertTo(Class targetClass)
  {
    return Map.class.isAssignableFrom(targetClass);
  }

  /**
   * Converts the data in the FMData instance, and returns
   * an instance of the data. The instance will always be
   * of the class that can be returned by the <code>canConvertTo</code>
   * method.
   *
   * @param data   the FMData instance
   * @param targetClass  the class to convert to
   * @param context    the context of the plugin
   * @return an instance of an object of the given class that can
   * takes the values from the FMData instance.
   */
  public Object convertData(FMData data, Class targetClass, PluginContext context)
  {
    // Empty data returns the shared immutable empty map, not a Properties, so callers must not
    // modify the result.
    if (data.isEmpty())
        return Collections.EMPTY_MAP;
    
    // This mostly works for now
    Properties result = new Properties();
    try
    {
      // The text is parsed with Properties rules: one key=value or key:value pair per line, with
      // \r, \n or \r\n ending a line. Lines starting with # or ! are skipped, and a repeated key
      // keeps its last value.
      result.load(new StringReader(data.getStringData()));
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);    // this can't really happen in this case
    }
    return result;
  }

    /**
     * Same result as the three-argument form; no plugin context is needed.
     */
    public Object convertData(FMData param, Class toType) {
	if (param.isEmpty()) {
	    return Collections.EMPTY_MAP;
	}
	Properties result = new Properties();
	try {
	    result.load(new StringReader(param.getStringData()));
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
	return result;
    }
}
