package com.nortetix.fmkit.types;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;

public class FMNumber extends FMType {
    
    private Object value;
    
    public FMNumber(Number number) {
	this.value = number;
    }
    
    public FMNumber(int number) {
	this.value = new Integer(number);
    }
    
    public FMNumber(long number) {
	this.value = new Long(number);
    }
    
    public FMNumber(boolean value) {
	this.value = value;
    }
    
    public void writeToData(FMData destination) {
	String stringValue = this.value == null ? "" : this.value.toString();
	if (this.value instanceof Boolean) {
	    stringValue = ((Boolean) this.value).booleanValue() ? "1" : "0";
	}
	destination.setStringData(stringValue);
    }
    
    protected static void registerConverters() {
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
    
    private static class IntegerConverter implements Converter {
	
	public boolean canConvertTo(Class toType) {
	    return Integer.class == toType || int.class == toType;
	}
	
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
    
    private static class LongConverter implements Converter {
	
	public boolean canConvertTo(Class toType) {
	    return Long.class == toType || long.class == toType;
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
    
    private static class BigDecimalConverter implements Converter {
	
	public boolean canConvertTo(Class toType) {
	    return BigDecimal.class == toType;
	}
	
	public Object convertData(FMData param, Class toType) {
	    double doubleData = param.getDoubleData();
	    if (doubleData == 0) {
		if (param.getStringData().length() == 0) {
		    return null;
		}
	    }
	    return new BigDecimal(doubleData);
	}
    }
    
    private static class DoubleConverter implements Converter {
	
	public boolean canConvertTo(Class toType) {
	    return Double.class == toType || double.class == toType;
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
    
    private static class FloatConverter implements Converter {
	
	public boolean canConvertTo(Class toType) {
	    return Float.class == toType || float.class == toType;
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
    
    private static class ShortConverter implements Converter {
	
	public boolean canConvertTo(Class toType) {
	    return Short.class == toType || short.class == toType;
	}
	
	public Object convertData(FMData param, Class toType) {
	    long longData = param.getLongData();
	    if (longData == 0 && param.getStringData().length() == 0) {
		return toType == short.class ? new Short((short) 0) : null;
	    }
	    return new Short((short) longData);
	}
    }
    
    private static class BigIntegerConverter implements Converter {
	
	public boolean canConvertTo(Class toType) {
	    return BigInteger.class == toType;
	}
	
	public Object convertData(FMData param, Class toType) {
	    long longData = param.getLongData();
	    if (longData == 0 && param.getStringData().length() == 0) {
		return toType == long.class ? new Long(0) : null;
	    }
	    return new BigInteger(String.valueOf(longData));
	}
    }
    
    private static class ByteConverter implements Converter {
	
	public boolean canConvertTo(Class toType) {
	    return Byte.class == toType || byte.class == toType;
	}
	
	public Object convertData(FMData param, Class toType) {
	    long longData = param.getLongData();
	    if (longData == 0 && param.getStringData().length() == 0) {
		return toType == byte.class ? new Byte((byte) 0) : null;
	    }
	    return new Byte((byte) longData);
	}
    }
    
    private static class GenericNumberConverter implements Converter {
	
	public boolean canConvertTo(Class toType) {
	    return Number.class.isAssignableFrom(toType);
	}
	
	public Object convertData(FMData param, Class toType) {
	    try {
		String stringData = param.getStringData();
		
		if (stringData.length() == 0) {
		    return null;
		}
		Constructor constructor = toType.getConstructor(String.class);
		return constructor.newInstance(stringData);
	    } catch (Exception e) {
		
		throw new RuntimeException(e);
	    }
	}
    }
    
    private static class BooleanConverter implements Converter {
	
	public boolean canConvertTo(Class toType) {
	    return Boolean.class == toType
	    || toType == boolean.class;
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
    
    public String getAsString() {
	return this.value == null ? null : this.value.toString();
    }
    
    public String toString() {
	return this.getAsString();
    }
}
