package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.QuadChar;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public interface FMBinaryInterface
{
	public List getStreamTypes();
	
	public QuadChar getBestQuadChar();
	
	public InputStream getBestInputStream();
	
	public String asString();
	
	public InputStream getStreamForType(QuadChar type);

	public long getTotalSize();

	/**
	 * Sets or replaces the sound data; this is equivalent
	 * to calling:
	 * <blockquote>
	 * fmBinary.addDataStream(data, QuadChar.Sound)
	 * </blockquote>
	 * @param data byte[] to add; must be valid encoded sound data
	 */
	public void setSoundData(byte[] data);
	
	/**
	 * setSoundData is documented as equal to calling this with QuadChar.Sound, so implementations
	 * must keep both paths consistent.
	 */
	public void addDataStream(byte[] data, QuadChar type);
	
	public String getFileName();
	
	public short getWidth();

	public short getHeight();

	public boolean isReference();
	
	/**
	 * Callers must handle FileNotFoundException, which this method is declared to throw when the
	 * data's file cannot be found.
	 */
	public InputStreamInfo getInputStreamInfo(PluginContext context)
	throws FileNotFoundException;
	
}
