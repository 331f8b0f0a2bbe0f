package com.nortetix.fmkit.types;

import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileReference implements FMBinaryInterface {
  private short width;
  private short height;
  private String genericPath;
  private String macPath;
  private String winPath;
  private int type;
  private File file;

  public static final int TYPE_FILE = 0;
  public static final int TYPE_IMAGE = 1;
  public static final int TYPE_MOVIE = 2;
  private static final String[] TYPE_CODES = { "file", "image", "movie" };
  private static final Logger log =
      Logger.getLogger(com.nortetix.fmkit.types.FileReference.class.getName());

  /**
   *
   * @param referenceInfo
   *          a <code>String</code> value
   */
  public FileReference(String referenceInfo) {
    if (referenceInfo == null)
      throw new NullPointerException("referenceInfo must not be null.");
    this.referenceInfo = referenceInfo;

    Properties props = new Properties();
    try {
      props.load(new ByteArrayInputStream(referenceInfo.getBytes()));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    String size = props.getProperty("size");
    if (size != null) {
      int comma = size.indexOf(',');
      if (comma != -1) {
        width = Short.parseShort(size.substring(0, comma));
        height = Short.parseShort(size.substring(comma + 1));
      }
    }

    extractPathInfo(props);

    if (type != -1) {
      streamTypes = Collections.singletonList(QuadChar.FileData);
    } else
      streamTypes = Collections.EMPTY_LIST;
  }

  private void extractPathInfo(Properties props) {
    for (int i = 0; i < TYPE_CODES.length; i++) {
      String eachType = TYPE_CODES[i];

      genericPath = props.getProperty(eachType);
      if (genericPath != null) {
        macPath = props.getProperty(eachType + "mac");
        winPath = props.getProperty(eachType + "win");
        type = i;

        /*
         * If the FileReference string is from the path part - we should
         * decode it.
         */
        if (this.referenceInfo != null
            && this.referenceInfo.startsWith("file:")) {
          if (!(macPath != null || winPath != null)) {
            try {
              String tmpPath = URLDecoder.decode(genericPath, "UTF8");
              if (!genericPath.equals(tmpPath)) {
                log.log(Level.INFO, "URLDecoding genericPath '" + genericPath
                    + "' to '" + tmpPath + "'");
                genericPath = tmpPath;
              }
            } catch (UnsupportedEncodingException e) {
              log.log(Level.SEVERE, "Unable to URLDecode file path "
                  + genericPath, e);
            }
          }
        }
        return;
      }

      type = -1;
    }
  }

  /**
   *
   * @return the width of the image, or 0 if no size was given.
   */
  public short getWidth() {
    return width;
  }

  /**
   *
   * @return the height of the image, or 0 if no size was given.
   */
  public short getHeight() {
    return height;
  }

  public boolean isReference() {
    return true;
  }

  /**
   * Get an InputStreamInfo for the file referenced by this FileReference as long
   * as the PluginContext reveals some hints on where it might be found.
   * 
   * @param ctx
   *          a <code>PluginContext</code> value
   * @return an <code>InputStreamInfo</code> value
   * @exception FileNotFoundException
   *              if the referenced file cannot be found.
   */
  public InputStreamInfo getInputStreamInfo(PluginContext ctx)
      throws FileNotFoundException {
    File file = getFile(ctx);
    if (file == null || !file.exists())
      throw new FileNotFoundException("File not found");
    
    if (file.isDirectory())
      throw new IllegalStateException("File "+file+" is a directory");

    return new InputStreamInfo(file);
  }

  /**
   *
   * @return one of TYPE_FILE, TYPE_IMAGE, or TYPE_MOVIE, or -1 if none applies.
   */
  public int getType() {
    return this.type;
  }

  public File getFile() {
    if (this.file == null) {
      File result = null;

      final boolean isMac = PluginUtils.isMac();

      if (genericPath != null && genericPath.startsWith("/")) {
        result = new File(genericPath);
        if (isMac && !result.exists()) {
          result = new File("/Volumes" + genericPath);
        }
      }

      if (result == null || !result.exists()) {
        if (isMac && macPath != null && macPath.startsWith("/")) {
          result = new File(macPath);
          if (!result.exists()) {
            result = new File("/Volumes" + macPath);
          }
        } else if (!isMac && winPath != null && winPath.startsWith("//")) {
          result = new File(winPath.replace('/', '\\'));
        }
      }
      if (result == null || !result.exists()) {
        log.log(Level.WARNING, "FileReference is for non-existent file: {0}",
            result);
      }
      this.file = result;
    }
    return this.file;
  }

  public File getFile(PluginContext ctx) {
    File result = getFile();

    if (result == null || !result.exists()) {
      String dbFilePath;
      try {
        dbFilePath = ctx.evaluateExpression("Get(FilePath)").getStringData();
        if (dbFilePath == null || !dbFilePath.startsWith("file:"))
          return null;
        dbFilePath = dbFilePath.substring(5);
        if (PluginUtils.isMac())
          dbFilePath = "/Volumes" + dbFilePath;

        File dbDir = new File(dbFilePath).getParentFile();
        result = new File(dbDir, genericPath);

        log
            .log(
                Level.FINE,
                "Resolving file reference using dbFilePath {0} and relative path {1}, result is {2}",
                new Object[] { dbFilePath, genericPath, result });
      } catch (FmCalculationException e) {
        throw new RuntimeException(e);
      }
    }

    return result;
  }

  public List getStreamTypes() {
    return streamTypes;
  }

  public QuadChar getBestQuadChar() {
    return ((QuadChar) (streamTypes.isEmpty() ? null : streamTypes.get(0)));
  }

  public InputStream getBestInputStream() {
    File file = getFile();
    try {
      return (file == null) ? null : new FileInputStream(file);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public String asString() {
    return referenceInfo;
  }

  public InputStream getStreamForType(QuadChar type) {
    // All we can provide is the controlling file
    return getBestInputStream();
  }

  public long getTotalSize() {
    File file = getFile();
    return (file == null) ? 0 : file.length();
  }

  public void setSoundData(byte[] soundData) {
    throw new AbstractMethodError(
        "com.nortetix.fmkit.types.FileReference.setSoundData method not implemented.");
  }

  public void addDataStream(byte[] data, QuadChar type) {
    throw new AbstractMethodError(
        "com.nortetix.fmkit.types.FileReference.addDataStream method not implemented.");
  }

  public String getFileName() {
    File file = getFile();
    return (file == null) ? null : file.getName();
  }

  private List streamTypes = null;
  private String referenceInfo;

  /**
   * Returns a boolean indicating whether or not the given string is
   * parse-able.
   */
  public static boolean isValidReferenceString(final String referenceInfo) {
    if (referenceInfo == null || referenceInfo.length() < 5)
      return false;

    if (referenceInfo.startsWith("size:"))
      return true;
    for (int i = 0; i < FileReference.TYPE_CODES.length; i++) {
      String eachCode = FileReference.TYPE_CODES[i];
      if (referenceInfo.startsWith(eachCode + ":")
          || referenceInfo.startsWith(eachCode + "mac:")
          || referenceInfo.startsWith(eachCode + "win:"))
        return true;
    }
    return false;
  }
}
