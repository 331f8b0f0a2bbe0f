/*
 * Holds a Java Number that writes itself into an FMData as text, and registers converters from
 * FileMaker data to Java numeric and boolean types. Each numeric converter reads the value through
 * getLongData or getDoubleData. A zero whose string form is empty counts as an empty field:
 * primitive targets get zero and boxed targets get null. Integer, Short and Byte narrow the long
 * with a cast, while the BigDecimal and generic converters keep decimal digits. Every converter
 * calls FMData getters that check the thread, so conversion must run on the thread that FMData
 * accepts.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;

public class FMNumber extends FMType
{
  private Number value;

  public FMNumber(Number value)
  {
    this.value = value;
  }

  public FMNumber(int value)
  {
    this.value = value;
  }

  public FMNumber(long value)
  {
    this.value = value;
  }

  public FMNumber(boolean value)
  {
    // true is stored as Integer 1 and false as Integer 0, so writeToData writes "1" or "0".
    this.value = value ? 1 : 0;
  }

  public void writeToData(FMData destination)
  {
    // The number is always written as its toString text, for example a Double 2.5 as "2.5"; a null
    // value is written as an empty string.
    String stringValue = (value == null) ? "" : value.toString();
    destination.setStringData(stringValue);
  }

  public Number getAsNumber()
  {
    return value;
  }

  /**
   * Register the number and boolean converters
   */
  protected static void registerConverters()
  {
    // GenericNumberConverter accepts any Number subclass, including the classes handled by the
    // converters listed before it, and is added after all of them.
    FMType.addConverter(new IntegerConverter());
    FMType.addConverter(new LongConverter());
    FMType.addConverter(new BigDecimalConverter());
    FMType.addConverter(new DoubleConverter());
    FMType.addConverter(new FloatConverter());
    FMType.addConverter(new ShortConverter());
    FMType.addConverter(new BigIntegerConverter());
    FMType.addConverter(new ByteConverter());
    FMType.addConverter(new GenericNumberConverter());
    FMType.addConverter(new BooleanConverter());
  }

  private static class IntegerConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      return Integer.class == targetClass || int.class == targetClass;
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      long longData = data.getLongData();
      // The string check tells a real 0 apart from an empty field, since both read as 0 from
      // getLongData.
      if (longData == 0 && data.getStringData().length() == 0)
          return (targetClass == int.class) ? new Integer(0) : null;
      // The cast keeps the low 32 bits, so a long of 4294967297 becomes 1.
      return new Integer((int) longData);
    }

	/**
	 * Gives the same result as the three-argument form, with the two checks nested.
	 */
	public Object convertData(FMData param, Class toType) {
	    long longData = param.getLongData();
	    if (longData == 0) {
		if (param.getStringData().length() == 0) {
		    return toType == int.class ? new Integer(0) : null;
		}
	    }
	    return new Integer((int) longData);
	}
  }

  private static class LongConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      return Long.class == targetClass || long.class == targetClass;
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      long longData = data.getLongData();
      if (longData == 0 && data.getStringData().length() == 0)
          return (targetClass == long.class) ? new Long(0) : null;
      return new Long(longData);
    }

	public Object convertData(FMData param, Class toType) {
	    long longData = param.getLongData();
	    if (longData == 0) {
		if (param.getStringData().length() == 0) {
		    return toType == long.class ? new Long(0) : null;
		}
	    }
	    return new Long(longData);
	}
  }

  private static class BigDecimalConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      return BigDecimal.class == targetClass;
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      double doubleData = data.getDoubleData();
      if (doubleData == 0 && data.getStringData().length() == 0)
          return null;
      // A whole number uses the exact BigDecimal(double) constructor, so 3.0 becomes 3. A fraction
      // uses valueOf, which goes through Double.toString, so 0.1 becomes 0.1 rather than the long
      // binary expansion of the double.
      return doubleData == Math.rint(doubleData) ? new BigDecimal(doubleData) : BigDecimal.valueOf(doubleData);   // a fraction as its decimal digits
    }

	public Object convertData(FMData param, Class toType) {
	    double doubleData = param.getDoubleData();
	    if (doubleData == 0) {
		if (param.getStringData().length() == 0) {
		    return null;
		}
	    }
	    return doubleData == Math.rint(doubleData) ? new BigDecimal(doubleData) : BigDecimal.valueOf(doubleData);
	}
  }

  private static class DoubleConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      return Double.class == targetClass || double.class == targetClass;
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      double doubleData = data.getDoubleData();
      if (doubleData == 0 && data.getStringData().length() == 0)
          return (targetClass == double.class) ? new Double(0) : null;
      return new Double(doubleData);
    }

	public Object convertData(FMData param, Class toType) {
	    double doubleData = param.getDoubleData();
	    if (doubleData == 0) {
		if (param.getStringData().length() == 0) {
		    return toType == double.class ? new Double(0) : null;
		}
	    }
	    return new Double(doubleData);
	}
  }

  private static class FloatConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      return Float.class == targetClass || float.class == targetClass;
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      double doubleData = data.getDoubleData();
      if (doubleData == 0 && data.getStringData().length() == 0)
          return (targetClass == float.class) ? new Float(0) : null;
      // Narrows the double to float precision.
      return new Float(doubleData);
    }

	public Object convertData(FMData param, Class toType) {
	    double doubleData = param.getDoubleData();
	    if (doubleData == 0) {
		if (param.getStringData().length() == 0) {
		    return toType == float.class ? new Float(0) : null;
		}
	    }
	    return new Float(doubleData);
	}
  }

  private static class ShortConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      return Short.class == targetClass || short.class == targetClass;
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      long longData = data.getLongData();
      if (longData == 0 && data.getStringData().length() == 0)
          return (targetClass == short.class) ? new Short((short) 0) : null;
      // The cast keeps the low 16 bits, so 70000 becomes 4464.
      return new Short((short) longData);
    }

	public Object convertData(FMData param, Class toType) {
	    long longData = param.getLongData();
	    if (longData == 0 && param.getStringData().length() == 0) {
		return toType == short.class ? new Short((short) 0) : null;
	    }
	    return new Short((short) longData);
	}
  }

  private static class BigIntegerConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      return BigInteger.class == targetClass;
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      long longData = data.getLongData();
      if (longData == 0 && data.getStringData().length() == 0)
          return (targetClass == long.class) ? new Long(0) : null;
      // Built from the long's decimal text, so the range is that of getLongData. Empty input
      // returns null here, because canConvertTo admits only BigInteger.
      return new BigInteger(String.valueOf(longData));
    }

	public Object convertData(FMData param, Class toType) {
	    long longData = param.getLongData();
	    if (longData == 0 && param.getStringData().length() == 0) {
		return toType == long.class ? new Long(0) : null;
	    }
	    return new BigInteger(String.valueOf(longData));
	}
  }

  private static class ByteConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      return Byte.class == targetClass || byte.class == targetClass;
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      long longData = data.getLongData();
      if (longData == 0 && data.getStringData().length() == 0)
          return (targetClass == byte.class) ? new Byte((byte) 0) : null;
      // The cast keeps the low 8 bits, so 300 becomes 44.
      return new Byte((byte) longData);
    }

	public Object convertData(FMData param, Class toType) {
	    long longData = param.getLongData();
	    if (longData == 0 && param.getStringData().length() == 0) {
		return toType == byte.class ? new Byte((byte) 0) : null;
	    }
	    return new Byte((byte) longData);
	}
  }

  private static class GenericNumberConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      // Accepts any Number subclass but never a primitive class, since int.class and the like are
      // not assignable to Number.
      return Number.class.isAssignableFrom(targetClass);
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      try
      {
        String stringData = data.getStringData();
        if (stringData.length() == 0)
            return null;
        // Needs a public constructor that takes a String. A class without one, or text that the
        // constructor rejects, ends as a RuntimeException wrapping the cause; for example, "42"
        // works for Integer but "abc" throws.
        return targetClass.getConstructor(new Class[] {String.class}).
            newInstance(new Object[] {stringData});
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

	public Object convertData(FMData param, Class toType) {
	    try {
		String stringData = param.getStringData();
		
		if (stringData.length() == 0) {
		    return null;
		}
		// Uses the same lookup as the three-argument form, and failures are wrapped the same way.
		Constructor constructor = toType.getConstructor(String.class);
		return constructor.newInstance(stringData);
	    } catch (Exception e) {
		
		throw new RuntimeException(e);
	    }
	}
  }

  private static class BooleanConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      return targetClass == Boolean.class || targetClass == boolean.class;
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      // Any nonzero long gives TRUE, so 2 and -1 both count as true. Zero gives FALSE for the
      // primitive type; for Boolean it gives null when the field is empty and FALSE otherwise.
      long longData = data.getLongData();
      if (longData != 0)
          return Boolean.TRUE;
      else if (targetClass == boolean.class)
          return Boolean.FALSE;
      else
          return data.isEmpty() ? null : Boolean.FALSE;
    }

	public Object convertData(FMData param, Class toType) {
	    long longData = param.getLongData();
	    if (longData == 0) {
		if (toType == boolean.class) {
		    return Boolean.FALSE;
		}
		
		return param.isEmpty() ? null : Boolean.FALSE;
	    }
	    return Boolean.TRUE;
	}
  }

  /**
   * Returns null, not the text "null", when no value is held; toString passes this through, so it
   * can also return null.
   */
  public String getAsString()
  {
    return value == null ? null : value.toString();
  }

  public String toString()
  {
    return getAsString();
  }
}
