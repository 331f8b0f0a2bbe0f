package com.nortetix.fmkit.types;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Logger;

public class FMData {
    
    private static final int kDTInvalid = 0;
    private static final int kDTText = 1;
    private static final int kDTNumber = 2;
    private static final int kDTDate = 3;
    private static final int kDTTime = 4;
    private static final int kDTTimeStamp = 5;
    private static final int kDTBinary = 6;
    private static final int kDTBoolean = 7;
    
    private long cDataToken;
    
    protected static void registerConverters() {
	FMType.addConverter(new FMDataConverter());
    }
    
    public FMData(long cDataToken) {
	this.cDataToken = cDataToken;
    }
    
    public FMData() {
	this.cDataToken = this._createEmptyData();
    }
    
    private native long _createEmptyData();
    
    public long getLongData() {
	return this._getLongData(this.cDataToken);
    }
    
    private native long _getLongData(long dataToken);
    
    public double getDoubleData() {
	return this._getDoubleData(this.cDataToken);
    }
    
    private native double _getDoubleData(long dataToken);
    
    public long getCToken() {
	return this.cDataToken;
    }
    
    public void setStringData(String value) {
	if (value == null) {
	    value = "";
	}
	this._setStringData(this.cDataToken, value);
    }
    
    private native void _setStringData(long dataToken, String value);
    
    public String getStringData() {
	return this._getStringData(this.cDataToken);
    }
    
    public String toString() {
	return super.toString();
    }
    
    private native String _getStringData(long dataToken);
    
    private native long _getDateValue(long dataToken);
    
    private static long FM_EPOCH_OFFSET = 62135683200000L;
    
    public long getDateTimeValue() {
	//_getDateTimeValue returns a value
	//in seconds since FM epoch Jan 1 1 00:00:00
	long secondsSinceFmEpoch = this._getDateTimeValue(this.cDataToken);
	if (secondsSinceFmEpoch == 0l) {
	    //undefined date is represented as 0 in filemaker
	    //should be respected when ever possible
	    return 0l;
	}
	long millisSinceFmEpoch = secondsSinceFmEpoch * 1000L;
	long millisSinceUnixEpoch = millisSinceFmEpoch - FM_EPOCH_OFFSET;
	long result = millisSinceUnixEpoch - TimeZone.getDefault().getOffset(millisSinceUnixEpoch);
	return result;
    }
    
    private native long _getDateTimeValue(long dateToken);
    
    public void setDateTimeValue(long millis_since_unix_epoch) {
	
	Calendar sharedCalendar = Calendar.getInstance();
	sharedCalendar.setTimeInMillis(millis_since_unix_epoch);
	
	int year = sharedCalendar.get(Calendar.YEAR);
	//Calendar.MONTH is 0-based, the native side is not.
	int month = sharedCalendar.get(Calendar.MONTH) + 1;
	int day_of_month = sharedCalendar.get(Calendar.DATE);
	
	int hour_of_day = sharedCalendar.get(Calendar.HOUR_OF_DAY);
	int minutes = sharedCalendar.get(Calendar.MINUTE);
	int seconds = sharedCalendar.get(Calendar.SECOND);
	
	this._setDateValue(this.cDataToken, year, month, day_of_month, hour_of_day, minutes, seconds);
    }
    
    private native void _setDateValue(long dataToken,
	int year,
	int month,
	int dayOfMonth,
	int hourOfDay,
	int minutes,
	int seconds);
    
    public FMText getFMText() {
	FMText newText = new FMText(this._getFMText(this.cDataToken), this);
	return newText;
    }
    
    private native long _getFMText(long dataToken);
    
    public FMBinaryInterface getFMBinary() {
	String stringData = this.getStringData();
	if (stringData != null
	    &&
	    FileReference.isValidReferenceString(stringData)) {
	    log.fine("stringData " + stringData + " is a REFERENCE");
	    return new FileReference(stringData);
	}
	log.fine("stringData " + stringData + " is a STORED CONTAINER");
	return new FMBinary(this._getFMBinary(this.cDataToken), this);
    }
    private native long _getFMBinary(long data);
    
    public void setFMBinary(FMBinary binary) {
	this._setFMBinary(this.cDataToken, binary.cToken());
    }
    
    private native void _setFMBinary(long dataToken, long binaryToken);
    
    public boolean isEmpty() {
	return this._isEmpty(this.cDataToken);
    }
    
    private native boolean _isEmpty(long cDataToken);
    
    private native int _getNativeType();
    
    public Object getFMType() {
	int nativeType = kDTText;
	switch (nativeType) {
	    case kDTInvalid:
		throw new IllegalStateException("Invalid data type");
	    case kDTText:
		return this.getFMText();
	    case kDTNumber:
		return new FMNumber(new Double(this.getDoubleData()));
	    case kDTDate:
		throw new AbstractMethodError("FMDate generic type is not supported yet.");
	    case kDTTime:
		throw new AbstractMethodError("FMTime generic type is not supported yet.");
	    case kDTTimeStamp:
		throw new AbstractMethodError("FMTimestamp generic type is not supported yet.");
	    case kDTBinary:
		return this.getFMBinary();
	    case kDTBoolean:
		throw new AbstractMethodError("Boolean type is not currently supported");
	    default:
		throw new IllegalStateException("Unsupported type");
	}
    }
    
    private static class FMDataConverter implements Converter {
	
	public boolean canConvertTo(Class toType) {
	    return toType == FMData.class;
	}
	
	public Object convertData(FMData param, Class toType) {
	    
	    return param.isEmpty() ? null : param;
	}
    }
    private static final Logger log = Logger.getLogger(FMData.class.getName());
}
