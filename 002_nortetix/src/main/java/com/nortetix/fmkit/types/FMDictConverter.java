package com.nortetix.fmkit.types;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

public class FMDictConverter implements Converter {
    
    public static void registerConverters() {
	FMType.addConverter(new FMDictConverter());
    }
    
    public boolean canConvertTo(Class toType) {
	return Map.class.isAssignableFrom(toType);
    }
    
    public Object convertData(FMData param, Class toType) {
	if (param.isEmpty()) {
	    return Collections.EMPTY_MAP;
	}
	Properties result = new Properties();
	try {
	    result.load(new ByteArrayInputStream(param.getStringData().getBytes()));
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
	return result;
    }
}
