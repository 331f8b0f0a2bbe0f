/*
 * Holds a text style (face bits, font ID, size and RGBA color) that is mirrored on a native
 * character-style object identified by cToken. Each setter stores its value in a Java field and
 * then pushes it to the native object. The face, font ID and size getters read back from the
 * native side rather than from those fields. Face values are bit masks, with the consolidated bits
 * in the high byte and the extended bits in the low byte, so one int carries both kinds; setFaces
 * builds such a mask from style names or numbers through the static name table.
 */
package com.nortetix.fmkit.types;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * A class representing the style information for a FileMaker Text field.
 * </p>
 */
public class FMCharacterStyle
{
  /**
   * Plain is zero, so ORing it into a mask changes nothing; "plain" in a style string adds no
   * bits.
   */
  public static final int Face_Plain            = 0x0000;
    //consolidated face bit    
  public static final int Face_Bold             = 0x0100;
  public static final int Face_Italic           = 0x0200;
  public static final int Face_Underline        = 0x0400;
  public static final int Face_Outline          = 0x0800;
  public static final int Face_Shadow           = 0x1000;
  public static final int Face_Condense         = 0x2000;
  public static final int Face_Extend           = 0x4000;

    //extended face bit
  public static final int Face_Strikethrough    = 0x0001;
  public static final int Face_SmallCaps        = 0x0002;
  public static final int Face_Superscript      = 0x0004;
  public static final int Face_Subscript        = 0x0008;
  public static final int Face_Uppercase        = 0x0010;
  public static final int Face_Lowercase        = 0x0020;
  /**
   * Titlecase is the OR of the uppercase and lowercase bits, so a mask holding both of those reads
   * as titlecase.
   */
  public static final int Face_Titlecase        = 0x0030;
  public static final int Face_WordUnderline    = 0x0040;
  public static final int Face_DoubleUnderline  = 0x0080;
    //used to get all styles
  public static final int Face_AllStyles        = 0x7fff;
  
    //mapping between text style string representation(english only)
    //with its integer constant value
  private static HashMap<String,Integer> textStylesByName = new HashMap<String, Integer>();
  /**
   * Keys are lowercase because parseStyles lowercases each token before the lookup, so any new
   * name must be added in lowercase to be found.
   */
  static
  {
    textStylesByName.put("plain", Face_Plain);
    
    textStylesByName.put("strikethrough", Face_Strikethrough);
    textStylesByName.put("smallcaps", Face_SmallCaps);
    textStylesByName.put("superscript", Face_Superscript);
    textStylesByName.put("subscript", Face_Subscript);
    textStylesByName.put("uppercase", Face_Uppercase);
    textStylesByName.put("lowercase", Face_Lowercase);
    textStylesByName.put("titlecase", Face_Titlecase);
    textStylesByName.put("wordunderline", Face_WordUnderline);
    textStylesByName.put("doubleunderline", Face_DoubleUnderline);
  
    textStylesByName.put("bold", Face_Bold);
    textStylesByName.put("italic", Face_Italic);
    textStylesByName.put("underline", Face_Underline);
    textStylesByName.put("condense", Face_Condense);
    textStylesByName.put("extend", Face_Extend);
    textStylesByName.put("outline", Face_Outline);
    
    textStylesByName.put("shadow", Face_Shadow);
    // Two names map to the shadow bit, so "highlight" and "shadow" produce the same mask.
    textStylesByName.put("highlight", Face_Shadow); // allow synonyms
  }
  
  /**
   * Java-side copies of the values last passed to the setters.
   */
  private int face;
  private int fontID;
  private int fontSize;
  private int red, green, blue, alpha;

  /**
   * Handle of the native style; every jni_ call passes it, and it is package-visible.
   */
  long cToken;
  private static final Logger log = Logger.getLogger(FMCharacterStyle.class.getName());

  public FMCharacterStyle()
  {
    // Allocates a fresh native style; the cached fields stay zero until a setter runs.
    cToken = _createCharacterStyle();
  }

  public FMCharacterStyle(int fontID, int face, int fontSize)
  {
    // this() must run first so that cToken exists before the setters push values to it.
    this();
    setFontID(fontID);
    setFace(face);
    setFontSize(fontSize);
  }

  /**
   * Wraps an existing native style without creating one; the Java-side fields stay zero, so
   * toString shows a zero color until setColor is called.
   */
  public FMCharacterStyle(long cToken)
  {
    this.cToken = cToken;
  }

  private native long _createCharacterStyle();

  public void setFace(int face)
  {
    this.face = face;
    jni_setface(cToken, face);
  }
  
  /**
   * A null string is treated as empty and yields Face_Plain, which replaces the previous face
   * rather than adding to it.
   */
  public void setFaces(String styles)
  {
    if (styles == null)
        styles = "";
    setFace(parseStyles(styles));
  }

  /**
   * Has the same effect as setFontSize.
   */
  public void setSize(int fontSize)
  {
    this.fontSize=fontSize;
    jni_setFontSize(cToken, fontSize);
  }

  private native void jni_setface(long cToken, int face);

  public void setFontID(int fontID)
  {
    this.fontID = fontID;
    jni_setFontID(cToken, fontID);
  }

  private native void jni_setFontID(long cToken, int fontID);

  public void setFontSize(int fontSize)
  {
    this.fontSize=fontSize;
    jni_setFontSize(cToken, fontSize);
  }

  private native void jni_setFontSize(long cToken, int fontSize);

  public void setColor(int red, int green, int blue, int alpha)
  {
    this.red = red;
    this.green = green;
    this.blue = blue;
    this.alpha = alpha;
    jni_setColor(cToken, red, green, blue, alpha);
  }

  private native void jni_setColor(long cToken, int red, int green, int blue, int alpha);

  /**
   * Reads the face from the native object, so the result reflects the native state.
   */
  public int getFace()
  {
    return jni_getFace(cToken);
  }

  private native int jni_getFontID(long cToken);

  public int getFontID()
  {
    return jni_getFontID(cToken);
  }

  private native int jni_getFace(long cToken);

  public int getFontSize()
  {
    return jni_getFontSize(cToken);
  }

  private native int jni_getFontSize(long cToken);

  /**
   * Splits on runs of '+' or spaces and ORs each token's bits. For example, "Bold+Italic" gives
   * 0x0100 | 0x0200 = 0x0300, and "bold 4" gives 0x0100 | 0x0004 = 0x0104.
   */
  private int parseStyles(String styleNames)
  {
    int styles = 0;
    
    if (styleNames != null && styleNames.length() > 0)
    {
      // Cheesy parsing routine; let's do something more robust at some point
      String [] styleList = styleNames.split("[\\+ ]+");
  
      for (String styleName : styleList)
      {
        // Names match case-insensitively; a token not in the table is tried as a decimal integer.
        Integer styleValue = textStylesByName.get(styleName.toLowerCase());
        try
        {
          if (styleValue == null)
              styles |= Integer.valueOf(styleName);      // numeric style values are accepted too
          else
              styles |= styleValue;
        }
        catch (NumberFormatException nfe)
        {
          // A token that is neither a known name nor a decimal number is logged and skipped, and
          // the other tokens still apply. A leading separator produces an empty first token, which
          // also ends up here.
          log.log(Level.WARNING, "Invalid style: " + styleName);
        }
      }
    }
    return styles;
  }
  
  public String toString()
  {
    // Face, font ID and size come from the native getters, while the color comes from the cached
    // fields.
    return "FMCharacterStyle{" +
           "face=" + getFace() +
           ", fontID=" + getFontID() +
           ", fontSize=" + getFontSize() +
           ", red=" + red +
           ", green=" + green +
           ", blue=" + blue +
           ", alpha=" + alpha +
           ", cToken=" + cToken +
           '}';
  }
}
