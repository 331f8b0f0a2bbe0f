package com.nortetix.fmkit.types;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FMCharacterStyle {
    public static final int Face_Plain = 0x00;
    //consolidated face bit    
    public static final int Face_Bold = 0x0100; //0000000100000000
    public static final int Face_Italic = 0x0200; //0000001000000000 
    public static final int Face_Underline = 0x0400; //0000010000000000
    public static final int Face_Outline = 0x0800; //0000100000000000
    public static final int Face_Shadow = 0x1000; //0001000000000000
    public static final int Face_Condense = 0x2000; //0010000000000000
    public static final int Face_Extend = 0x4000; //0100000000000000
    //extended face bit
    public static final int Face_Strikethrough = 0x01; //0000000000000001
    public static final int Face_SmallCaps = 0x02; //0000000000000010
    public static final int Face_Superscript = 0x04; //0000000000000100
    public static final int Face_Subscript = 0x08; //0000000000001000
    public static final int Face_Uppercase = 0x10; //0000000000010000
    public static final int Face_Lowercase = 0x20; //0000000000100000
    public static final int Face_Titlecase = 0x30; //0000000000110000
    public static final int Face_WordUnderline = 0x40; //0000000001000000
    public static final int Face_DoubleUnderline = 0x80; //0000000010000000
    //used to get all styles
    public static final int Face_AllStyles = 0x7FFF; //0111111111111111
    //mapping between text style string representation(english only)
    //with its integer constant value
    private static HashMap textStylesByName = new HashMap();
    private int face;
    private int fontID;
    private int fontSize;
    private int red;
    private int green;
    private int blue;
    private int alpha;
    long cToken;

    static {
	textStylesByName.put("plain", new Integer(Face_Plain));
	textStylesByName.put("strikethrough", new Integer(Face_Strikethrough));
	textStylesByName.put("smallcaps", new Integer(Face_SmallCaps));
	textStylesByName.put("superscript", new Integer(Face_Superscript));
	textStylesByName.put("subscript", new Integer(Face_Subscript));
	textStylesByName.put("uppercase", new Integer(Face_Uppercase));
	textStylesByName.put("lowercase", new Integer(Face_Lowercase));
	textStylesByName.put("titlecase", new Integer(Face_Titlecase));
	textStylesByName.put("wordunderline", new Integer(Face_WordUnderline));
	textStylesByName.put("doubleunderline", new Integer(Face_DoubleUnderline));
	textStylesByName.put("bold", new Integer(Face_Bold));
	textStylesByName.put("italic", new Integer(Face_Italic));
	textStylesByName.put("underline", new Integer(Face_Underline));
	textStylesByName.put("condense", new Integer(Face_Condense));
	textStylesByName.put("extend", new Integer(Face_Extend));
	textStylesByName.put("outline", new Integer(Face_Outline));
	textStylesByName.put("shadow", new Integer(Face_Shadow));
    }

    public FMCharacterStyle() {
	this.cToken = this._createCharacterStyle();
    }

    public FMCharacterStyle(int fontID, int face, int size) {
	this.cToken = this._createCharacterStyle();
	this.setFontID(fontID);
	this.setFace(face);
	this.setFontSize(size);
    }

    public FMCharacterStyle(long cToken) {
	this.cToken = cToken;
    }

    private native long _createCharacterStyle();

    public void setFace(int face) {
	this.face = face; //java side;

	this.jni_setface(this.cToken, face); //c side
    }

    public void setFaces(String str) {
	if (str == null) {
	    str = "";
	}
	this.setFace(this.parseStyles(str));
    }

    public void setSize(int size) {
	this.fontSize = size; //java side;
	this.jni_setFontSize(this.cToken, size); //c side
    }

    private native void jni_setface(long cToken, int face);

    public void setFontID(int id) {
	this.fontID = id; //java side;
	this.jni_setFontID(this.cToken, id); //c side
    }

    private native void jni_setFontID(long cToken, int id);

    public void setFontSize(int size) {
	this.fontSize = size; //java side;
	this.jni_setFontSize(this.cToken, size); //c side
    }

    private native void jni_setFontSize(long cToken, int size);

    public void setColor(int r, int g, int b, int a) {
	this.red = r; //java side;
	this.green = g; //java side;
	this.blue = b; //java side;
	this.alpha = a; //java side;

	this.jni_setColor(this.cToken, r, g, b, a); //c side
    }

    private native void jni_setColor(long cToken, int r, int g, int b, int a);

    public int getFace() {
	return this.jni_getFace(this.cToken);
    }

    private native int jni_getFontID(long cToken);

    public int getFontID() {
	return this.jni_getFontID(this.cToken);
    }

    private native int jni_getFace(long cToken);

    public int getFontSize() {
	return this.jni_getFontSize(this.cToken);
    }

    private native int jni_getFontSize(long cToken);

    private int parseStyles(String str) {
	int results = 0;
	if (str != null && str.length() > 0) {
	    String[] styles = str.split("[\\+ ]+");
	    for (int i = 0; i < styles.length; i++) {

		Integer value = (Integer) textStylesByName.get(styles[i].toLowerCase());

		try {
		    if (value == null) {
			//the style might be expressed as constants
			results += Integer.valueOf(styles[i]).intValue();
		    } else {
			results += value.intValue();
		    }
		} catch (NumberFormatException nfe) {
		    log.log(Level.WARNING, "Invalid style: " + styles[i]);

		}
	    }
	}
	return results;
    }

    public String toString() {
	StringBuffer buff = new StringBuffer();

	buff.append("FMCharacterStyle{");
	buff.append("face=").append(this.getFace());
	buff.append(", fontID=").append(this.getFontID());
	buff.append(", fontSize=").append(this.getFontSize());
	buff.append(", red=").append(this.red);
	buff.append(", green=").append(this.green);
	buff.append(", blue=").append(this.blue);
	buff.append(", alpha=").append(this.alpha);
	buff.append(", cToken=").append(this.cToken);
	buff.append('}');

	return buff.toString();
    }

    private static final Logger log = Logger.getLogger(FMCharacterStyle.class.getName());
}
