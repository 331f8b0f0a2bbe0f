package com.nortetix.fmkit.types;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Simple wrapper that holds onto discrete pieces of information about an
 * InputStream = the filename, the length, an optional content type, and the
 * InputStream itself.
 */
public class InputStreamInfo {
  private InputStream stream;
  private String name;
  private long length;
  private String contentType;

  public InputStreamInfo(File file) throws FileNotFoundException {
    this(new FileInputStream(file), file.getName(), file.length());
  }

  public InputStreamInfo(InputStream stream, String name, long length) {
    this(stream, name, length, null);
  }

  public InputStreamInfo(InputStream stream, String name, long length,
      String optionalContentType) {
    this.stream = stream;
    this.name = name;
    this.length = length;
    this.contentType = optionalContentType;
  }

  public InputStream getStream() {
    return stream;
  }

  public String getName() {
    return name;
  }

  /** Set the name of the stream. **/
  public void setName(final String input) {
    this.name = input;
  }

  public long getLength() {
    return length;
  }

  public String getContentType() {
    return contentType;
  }
}
