/*
 * Wraps a native FileMaker data value addressed by cDataToken. It reads the value out as a long,
 * double, string, date-time, text or binary, and writes string, date-time and binary values into
 * it. Each instance records the thread it was created on, or the thread it was given, and most
 * getters call assertFileMakerThread first, so reads must happen on that thread. getFMType picks a
 * wrapper from the native type code, and the nested converter hands the FMData itself to callers
 * that ask for that type.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Logger;

public class FMData
{
  private static final Logger log = Logger.getLogger(FMData.class.getName());
  
  public static final int kDTInvalid = 0;
  public static final int kDTText = 1;
  public static final int kDTNumber = 2;
  public static final int kDTDate = 3;
  public static final int kDTTime = 4;
  public static final int kDTTimeStamp = 5;
  public static final int kDTBinary = 6;
  public static final int kDTBoolean = 7;
  
  /**
   * Thread on which calls back into FileMaker are allowed; assertFileMakerThread compares it by
   * identity.
   */
  private Thread mainThread;
  
  /**
   * Register all the converters for the built-in FM data
   * types.
   */
  protected static void registerConverters()
  {
    // Adds the pass-through converter to the registry held by FMType.
    FMType.addConverter(new FMDataConverter());
  }

  private static long FM_EPOCH_OFFSET = 62135683200000L;

  private long cDataToken;

  public FMData(long cDataToken, Thread mainThread)
  {
    this.cDataToken = cDataToken;
    this.mainThread = mainThread;
  }

    public FMData(long cDataToken) {
	this.cDataToken = cDataToken;
	// Takes the calling thread as the permitted one, so this constructor must run on the thread
	// that FileMaker called in on.
	this.mainThread = Thread.currentThread();
    }

  public FMData()
  {
    cDataToken = _createEmptyData();
    mainThread = Thread.currentThread();
  }
  
  private native long _createEmptyData();

  public long getLongData()
  {
    assertFileMakerThread();
    
    return _getLongData(cDataToken);
  }

  private native long _getLongData(long cDataToken);

  public double getDoubleData()
  {
    assertFileMakerThread();
    
    return _getDoubleData(cDataToken);
  }

  private native double _getDoubleData(long cDataToken);

  public long getCToken()
  {
    return cDataToken;
  }

  public void setStringData(String data)
  {
    // A null is stored as an empty string.
    if (data == null)
        data = "";
    _setStringData(cDataToken, data);
  }

  private native void _setStringData(long cDataToken, String data);

  public String getStringData()
  {
    return getStringData(true);
  }

  /**
   * Passing false skips the thread check; getFMBinary uses this.
   */
  public String getStringData(boolean checkFmThread)
  {
    if (checkFmThread)
        assertFileMakerThread();
    return _getStringData(cDataToken);
  }
  
  private void assertFileMakerThread()
  {
    // Throws IllegalStateException on any other thread, before the native call is reached.
    if (mainThread != Thread.currentThread())
    {
      throw new IllegalStateException("FileMaker called plugin on thread: " + mainThread + 
                                      "; but plugin is trying to call back to FileMaker on a different thread: " +
                                      Thread.currentThread() + ". This is not allowed.");
    }
  }
  
  public String toString()
  {
    return super.toString();
  }

  private native String _getStringData(long cDataToken);

  private native long _getDateValue(long cDataToken);

  public long getDateTimeValue()
  {
    assertFileMakerThread();
    
	//_getDateTimeValue returns a value
	//in seconds since FM epoch Jan 1 1 00:00:00
    long secondsSinceFmEpoch = _getDateTimeValue(cDataToken);
    
    if (secondsSinceFmEpoch == 0)
	    //undefined date is represented as 0 in filemaker
	    //should be respected when ever possible
        return 0;

    // Example: a native value of 62135683200 seconds becomes 62135683200000 ms, and subtracting
    // FM_EPOCH_OFFSET gives 0, the Unix epoch.
    long millisSinceFmEpoch = secondsSinceFmEpoch * 1000;
    long millisSinceUnixEpoch = millisSinceFmEpoch - FM_EPOCH_OFFSET;
    // The native value is treated as local wall-clock time, so the default zone's offset at that
    // instant is subtracted. In a zone one hour ahead of UTC, the example above returns -3600000.
    return millisSinceUnixEpoch - TimeZone.getDefault().getOffset(millisSinceUnixEpoch);

  }

  private native long _getDateTimeValue(long cDataToken);

  public void setDateTimeValue(long date)
  {
    // Fields are taken in the default time zone, matching the shift in getDateTimeValue. Only
    // whole seconds are passed on, so milliseconds are dropped.
    Calendar calendar = Calendar.getInstance();

    calendar.setTimeInMillis(date);
    int year = calendar.get(Calendar.YEAR);
	//Calendar.MONTH is 0-based, the native side is not.
    int month = calendar.get(Calendar.MONTH)+1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    int second = calendar.get(Calendar.SECOND);
    _setDateValue(cDataToken, year, month, day, hour, minute, second);

  }
  private native void _setDateValue(long cDataToken, int year, int month, int day, int hour, int minute, int second);
  

  public FMText getFMText()
  {
    assertFileMakerThread();
    
    return new FMText(_getFMText(cDataToken), this);
  }

  private native long _getFMText(long cDataToken);

  public FMBinaryInterface getFMBinary()
  {
    // Read without the thread check. A string that FileReference accepts as a reference yields a
    // FileReference; anything else is read as a stored container through the native binary token.
    String stringData = getStringData(false);
    if (stringData != null && FileReference.isValidReferenceString(stringData))
    {
      log.fine("stringData " + stringData + " is a REFERENCE");
      return new FileReference(stringData);
    }
    else
    {
      log.fine("stringData " + stringData + " is a STORED CONTAINER");
      return new FMBinary(_getFMBinary(cDataToken), this);
    }
  }

  private native long _getFMBinary(long cDataToken);

  public void setFMBinary(FMBinary binary)
  {
    // Passes only the binary's native token, so binary must be non-null.
    _setFMBinary(cDataToken, binary.cToken());
  }

  private native void _setFMBinary(long cDataToken, long binaryToken);

  public boolean isEmpty()
  {
    return _isEmpty(cDataToken);
  }

  private native boolean _isEmpty(long cDataToken);

  private native int _getNativeType(long cDataToken);

    private native int _getNativeType();

  public int getNativeType()
  {
    assertFileMakerThread();
    return _getNativeType(cDataToken);
  }

  public Object getFMType()
  {
    assertFileMakerThread();
    
    int nativeType = _getNativeType(cDataToken);
    // Text and binary get their own wrappers, and numbers become an FMNumber built from the double
    // value. Every other nonzero code, including date, time, timestamp and boolean, falls to
    // default and is returned as FMText.
    switch(nativeType)
    {
      case kDTInvalid:
        throw new IllegalStateException("Invalid data type");

      case kDTText:
        return getFMText();

      case kDTNumber:
        return new FMNumber(getDoubleData());

      case kDTBinary:
        return getFMBinary();

      default:
        return getFMText();
    }
  }

  /** 
   * Passes an FMData through unchanged, or null when it is empty
   */
  private static class FMDataConverter implements Converter
  {
    public boolean canConvertTo(Class targetClass)
    {
      // Only FMData itself matches; subclasses and supertypes are not accepted.
      return targetClass == FMData.class;
    }

    public Object convertData(FMData data, Class targetClass, PluginContext context)
    {
      return data.isEmpty() ? null : data;
    }

	/**
	 * Gives the same result as the three-argument form without using a context.
	 */
	public Object convertData(FMData param, Class toType) {
	    
	    return param.isEmpty() ? null : param;
	}
  }
}
