package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginBridge;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.unicode.Compress;
import com.nortetix.fmkit.unicode.EndOfInputException;
import com.nortetix.fmkit.unicode.Expand;
import com.nortetix.fmkit.unicode.IllegalInputException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Wraps a native binary container reached through cToken. Streams are keyed by QuadChar type, and
 * addDataStream keeps at most one stream per type.
 */
public class FMBinary extends FMType implements FMBinaryInterface 
{
	protected long cToken;
	private static byte magicCookie=(byte)'Z';

	private FMData fmData;

	/** Constructs a new, empty native binary object
	 */
	public FMBinary()
	{
		cToken = _createBinary();
	}
	
	/** Constructs an already initialized FMBinary object, using the
	 * passed pointer
	 * @param cToken the C token
	 */
	public FMBinary(long cToken, FMData fmData)
	{
		// fmData is kept for the empty check in getBestInputStream and for asString. Binaries
		// created through the no-argument constructor have none.
		this.cToken=cToken;
		this.fmData = fmData;
	}
	
	public String getAsString()
	{
		return super.toString();
	}
	
	/**
	 * Creates and populates an FMBinary instance. The binary's
	 * encoding will be determined by the filename extension.
	 * @param file File The file from which to read
	 */
	public static FMBinary fmBinaryForFile(File file)
	throws IOException
	{
		return fmBinaryForFile(file, file.getName());
	}

	/**
	 * Creates and populates an FMBinary instance. The binary's
	 * encoding will be determined by the filename extension.
	 * @param file File The file from which to read
	 * @param filename String The file display name
	 */
	public static FMBinary fmBinaryForFile(File file, String filename)
	throws IOException
	{
		// A null display name falls back to the file's own name.
		if (filename==null) filename = file.getName();
		log.log(Level.INFO,"Creating container for file "+file);
		FileInputStream in = new FileInputStream(file);
		try { 
			// The file length is passed as the expected size so the bytes are read into one array.
			// An empty file gives 0, which switches to reading until end of stream.
			return fmBinaryForData(in, filename, (int)file.length());
		}
		finally { in.close(); }		
	}

    private static byte[] fileBytes( File f ) throws IOException
    {
        byte[] data = new byte[ ((int) f.length()) ];
        FileInputStream in = new FileInputStream(f );
        
        in.read( data );

        in.close();

        return data;
    }
	
	/**
	 * Creates an FMBinary instance from the data read
	 * from the specified URL.
	 * @param url URL The file's source
	 * @return An FMBinary instance with the appropriate data
	 */
	public static FMType fmBinaryForUrl(URL url) throws IOException
	{		
		InputStreamInfo info = PluginUtils.getInputStreamInfoForUrl(url);
		InputStream in = new BufferedInputStream(info.getStream());
		try {
			// The URL's content type is passed along and takes precedence over the name's
			// extension when choosing the type.
			return fmBinaryForData(in, info.getName(), info.getContentType(), (int)info.getLength());
		}
		finally { in.close(); }
	}
	
	/**
	 * Creates and populates an FMBinary instance. The binary's
	 * encoding will be determined by the filename extension.
	 * @param data InputStream The raw data
	 * @param filename String The filename
	 * @return an FMBinary instance with the binary data
	 */
	public static FMBinary fmBinaryForData(InputStream data, String filename)
	throws IOException
	{
		// Size 0 means unknown, so the stream is read to its end.
		return fmBinaryForData(data, filename, 0);
	}

	/**
	 * Creates and populates an FMBinary instance. The binary's
	 * encoding will be determined by the filename extension.
	 * @param data InputStream The raw data
	 * @param filename String The filename
	 * @param size int size of data
	 * @return an FMBinary instance with the binary data
	 */
	public static FMBinary fmBinaryForData(InputStream data, String filename, int size)
	throws IOException
	{
		return fmBinaryForData(data, filename, null, size);
	}

	/**
	 * Creates and populates an FMBinary instance
	 * @param data InputStream The raw data
	 * @param filename String The filename
	 * @param optionalContentType The optional content type
	 * @param size int size of data
	 * @return an FMBinary instance with the binary data
	 */
	public static FMBinary fmBinaryForData(InputStream data, String filename, String optionalContentType, int size)
	throws IOException
	{
		// getInputStreamAsBytes closes the stream in every case.
		return fmBinaryForData(getInputStreamAsBytes(data, size), filename, optionalContentType);
	}

    public static FMBinary fmBinaryForData( byte[] data, String filename )
                                throws IOException
    {
        return fmBinaryForData( data, filename, null );
    }
	
	/**
	 * Creates and populates an FMBinary instance
	 * @param bytes byte[] The raw data
	 * @param filename String The filename
	 * @param optionalContentType The optional content type
	 * @return an FMBinary instance with the binary data
	 */
	public static FMBinary fmBinaryForData(byte[] bytes, String filename, String optionalContentType)
	throws IOException
	{
		QuadChar quadChar = getQuadChar(filename, optionalContentType);
		FMBinary result = new FMBinary();
		Dimension dimension = null;
		// Dimensions are only tried for image types. A decoding failure is logged and handled like
		// an image with no dimensions.
		if (quadChar.isImage())
		{
			try { dimension = getImageDimensions(bytes); }
			catch (IOException _ioe) 
			{
				log.log(Level.WARNING,"Could not calculate image dimensions for "+filename, _ioe);
			}
		}
		
		if (dimension != null)
		{
			log.log(Level.FINE,"Returning "+quadChar+" image with dimensions "+dimension.getWidth()+"x"+dimension.getHeight());
			// A width above Short.MAX_VALUE wraps negative in this cast, e.g. 40000 becomes
			// -25536, and addImageData then adds no size stream.
			result.addImageData(null, 
					bytes, 
					(short)dimension.getWidth(), 
					(short)dimension.getHeight(), 
					quadChar);
		}
		else if (quadChar == QuadChar.ImagePICT)
		{
			// PICT data without known dimensions is still stored under the PICT type; everything
			// else goes in as FileData.
			result.addDataStream(bytes, QuadChar.ImagePICT);
		}
		else
			result.addDataStream(bytes, QuadChar.FileData);
	
		// The name is always stored as a FileName stream, images included.
		result.setFileName(filename);
		return result;
	}

	/**
	 * Takes a byte buffer and attempts to decode its
	 * dimensions. This method will throw an exception if the
	 * buffer could not be decoded.
	 * @param bytes Byte buffer from which to decode the image
	 * @return null if no reader handles the data, or the decoded image's height/width
	 * @throws IOException
	 */
	private static Dimension getImageDimensions(byte[] bytes)
	throws IOException
	{
		log.log(Level.INFO,"Calculating dimensions for image with length "+bytes.length);
		PluginBridge.initAwt();
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		ImageInputStream in = ImageIO.createImageInputStream(bais);
		try
		{
			// The first reader found decides the result. If it throws, later readers are not
			// tried. Each reader is disposed either way.
			for (Iterator readers = ImageIO.getImageReaders(in); readers.hasNext();)
			{
				ImageReader reader = (ImageReader) readers.next();
				try
				{
					reader.setInput(in);
					return new Dimension(reader.getWidth(0), reader.getHeight(0));
				}
				finally 
				{
					reader.dispose();
				}
			}
			// If we got here, nothing was found
			return null;
		}
		finally
		{
			bais.close();
			// ImageIO.createImageInputStream returns null when no stream provider fits, hence the
			// check.
			if (in!= null) in.close();
		}
	}

	/**
	 * Returns a best-guess QuadChar from the specified filename and content type
	 * @param filename The specified filename
	 * @param optionalContentType The specified content type (or null)
	 * @return the best-guess QuadChar
	 */
	private static QuadChar getQuadChar(String filename, String optionalContentType)
	{
		QuadChar quadChar = null;
		if (optionalContentType!=null)
			quadChar = QuadChar.forMimeType(optionalContentType);
		if (quadChar==null)
			quadChar = QuadChar.forFilename(filename);
		return quadChar;
	}
	
	/**
	 * Creates an FMBinary instance from the specified image.
	 * @param image The source image.
	 * @param filename The desired image name.
	 * @return FMBinary a new binary object containing image data.
	 * @exception IllegalArgumentException if the filename is not
	 *            an image filename.
	 */
	public static FMBinary fmBinaryForImage(BufferedImage image, String filename)
	throws IOException
	{
		if (image == null)
			return null;
		
		// The size stream holds each dimension in a signed short, which sets this limit.
		if (image.getWidth() > Short.MAX_VALUE || image.getHeight() > Short.MAX_VALUE)
			throw new IllegalArgumentException("Image dimension(s) exceed maximum of "+Short.MAX_VALUE+" pixels");
		
		if (filename == null || filename.length() == 0)
			filename = "image";
		
		if (filename.indexOf('.') == -1)
			filename = filename+(image.getColorModel().hasAlpha() ? ".png" : ".jpg");   // JPEG has no alpha channel
		
		FMBinary result = new FMBinary();
		result.setFileName(filename);
		
		QuadChar qc = QuadChar.forFilename(filename);
		if (!qc.isImage())
			throw new IllegalArgumentException("File "+filename+" is not an image");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		// The ImageIO format is the text after the last dot, e.g. "photo.png" gives "png". write
		// returns false when no writer exists for it.
		if (!ImageIO.write(image, filename.substring(filename.lastIndexOf('.')+1), baos))
			throw new IOException("No image writer for "+filename);
		// Passing the image itself spares addImageData from decoding the bytes again for its JPEG
		// copy.
		result.addImageData(image, baos.toByteArray(), (short)image.getWidth(), (short)image.getHeight(), qc);
		return result;
	}
	
	/**
	 * The list of available stream types
	 */
	private List streamTypes;
	
	/**
	 * Returns the list of stream types
	 * @return List The typed streams
	 */
	public List getStreamTypes()
	{
		// Built lazily from the native side and reset by addDataStream. A type's position in this
		// list is its native stream index, which getStreamForType depends on.
		if (streamTypes == null)
		{
			streamTypes = new LinkedList();
			int streamCount = _getStreamCount(cToken);
			for (int i=0; i < streamCount; i++)
			{
				String typeString = _getTypeForIndex(cToken, i);
				streamTypes.add(new QuadChar(typeString));
			}
		}
		return streamTypes;
	}
	
	/**
	 * Returns the <code>QuadChar</code> most suitable for
	 * viewing / editing the binary's contents. The following
	 * criteria are used (in order of highest to lowest
	 * priority):
	 * <ol>
	 * <li>TIFF image</li>
	 * <li>PDF</li>
	 * <li>PICT image</li>
	 * <li>GIF image</li>
	 * <li>PNG image</li>
	 * <li>File data</li>
	 * <li>JPEG image</li>
	 * <li>Anything except file name and resource fork</li>
	 * </ol>
	 * @return the most important <code>QuadChar</code>
	 */
	public QuadChar getBestQuadChar()
	{
		// Returns null when there are no streams, or when only FileName and ResourceFork streams
		// exist.
		QuadChar result = null;
		if (getStreamTypes().size()==0)
			return null;
		if (getStreamTypes().contains(QuadChar.ImageTIFF)) 
			result = QuadChar.ImageTIFF;
		else if (getStreamTypes().contains(QuadChar.ImagePDF))
			result = QuadChar.ImagePDF;
		else if (getStreamTypes().contains(QuadChar.ImagePICT))
			result = QuadChar.ImagePICT;
		else if (getStreamTypes().contains(QuadChar.ImageGIF)) 
			result = QuadChar.ImageGIF;
		else if (getStreamTypes().contains(QuadChar.ImagePng)) 
			result = QuadChar.ImagePng;
		else if (getStreamTypes().contains(QuadChar.FileData)) 
			result = QuadChar.FileData;
		else if (getStreamTypes().contains(QuadChar.ImageJPEG))
			result = QuadChar.ImageJPEG;
		else
		{
			// Reading streamTypes directly is fine here, because getStreamTypes() above has
			// already filled it.
			for (Object eachObject : streamTypes) 
			{
				QuadChar eachQ = (QuadChar) eachObject;
				if (eachQ.equals(QuadChar.FileName))
					continue;
				if (eachQ.equals(QuadChar.ResourceFork))
					continue;
				result = eachQ;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns an InputStream corresponding to the binary's
	 * "best" QuadChar, as returned from getBestQuadChar()
	 */
	public InputStream getBestInputStream()
	{
		// An empty FMData gives null without querying the native streams. A null fmData skips this
		// check.
		if (fmData != null && fmData.isEmpty())
			return null;
		else
		{
			QuadChar bestQ = getBestQuadChar();
			if (bestQ != null)
				return getStreamForType(bestQ);
			else
				return null;
		}
	}

	public String asString()
	{
		try
		{
			Converter converter = FMType.converterForClass(String.class);
			// Converts the wrapped FMData, not the streams, using the String converter with no
			// context.
			return (String)converter.convertData(fmData, String.class, null);
		}
		catch (UnsupportedTypeConversionException _utce)
		{
			throw new RuntimeException(_utce);
		}
	}
	
	/**
	 * Returns true if *this* binary is actually a reference
	 */
	public boolean isReference() { return false; }
	
	/**
	 * Returns an InputStream corresponding to the specified 
	 * <code>QuadChar</code>
	 */
	public InputStream getStreamForType(QuadChar type)
	{
		int streamIndex = getStreamTypes().indexOf(type);
		return streamIndex == -1 ? null : new FMContainerInputStream(streamIndex);
	}
  
  private native int _getStreamCount(long token);

	private native long _getTotalSize(long token);

	private native String _getTypeForIndex(long token, int streamIndex);

	private native void _getData(long token, int streamIndex, int offset, int length, byte[] data);

  private native void _addStream(long token, String type, int length, byte[] data);

	private native void _removeStream(long token, String type);
  
  private native void _removeAllStreams(long token);
  
  private native int _getSize(long token, int streamIndex);
  
  long cToken() { return cToken; }
  /**
	 * Returns the total size of all streams in the binary 
	 */
  public long getTotalSize()
	{
		return _getTotalSize(cToken);
	}
	
  /**
	 * Adds image data of the specified type, along with a
   * size stream when width and height are positive. Images
   * other than JPEG and GIF also get a JPEG version added.
	 */
 	public void addImageData(BufferedImage img, byte[] data, short width, short height, QuadChar imageType) 
  throws IOException
  {
		  // Order matters: first the main stream, then the size stream, then a JPEG copy. The
		  // recursive call passes ImageJPEG, which stops the recursion, and its own size stream
		  // replaces the earlier one with the same values.
		  addDataStream(data, imageType);
      if (width>0 && height>0)
        _addSizeData(width, height);
      if (imageType != QuadChar.ImageJPEG &&
          imageType != QuadChar.ImageGIF)
      {
      	// Also add a JPEG version of the image
      	if (img == null)
      		img = ImageIO.read(new ByteArrayInputStream(data));
      	// ImageIO.read returns null when no reader handles the bytes; then only a warning is
      	// logged and no JPEG is added.
      	if (img != null)
      	{
      		log.log(Level.FINE,"Adding additional image data by converting from "+imageType+" to JPEG");
      		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
      		try
      		{
	  				// The canvas is filled with white before drawing, so transparent areas come
	  				// out white in the JPEG.
	  				BufferedImage jpgVersion = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
	  				Graphics graphics = jpgVersion.getGraphics();
	  				graphics.setColor(Color.WHITE);
	  				graphics.fillRect(0, 0, jpgVersion.getWidth(), jpgVersion.getHeight());
	  				graphics.drawImage(img, 0, 0, null);
	  				graphics.dispose();
	  				ImageIO.write(jpgVersion, "jpg", baos);
      		}
      		catch (OutOfMemoryError oome)
      		{
      			// If the RGB copy cannot be allocated, the source image is written as JPEG
      			// directly, without the white background.
      			ImageIO.write(img, "jpg", baos);
      		}
      		addImageData(img, baos.toByteArray(), (short)img.getWidth(), (short)img.getHeight(), QuadChar.ImageJPEG);
      	}
      	else
      		log.log(Level.WARNING,"Unable to generate JPEG representation of image "+imageType);
      }
	}

    /**
     * This overload adds no JPEG copy and throws no IOException.
     */
    public void addImageData( byte[] data, short width, short height, QuadChar imageType )
    {
        addDataStream( data, imageType );
        if( width > 0 && height > 0 )
            _addSizeData( width, height );
    }
	
	private static byte[] getInputStreamAsBytes(InputStream in, int size)
	throws IOException
	{
		try
		{
			// Below 1 the size is unknown, and the stream is read to its end in 8192-byte chunks.
			// Otherwise exactly size bytes are allocated. If the stream ends early the tail stays
			// zero, and bytes past size are never read.
			if (size < 1)
			{
				// Unknown; make a byte array from the stream
				ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
				byte[] buffer = new byte[8192];
				int lastBytesRead;
				while ((lastBytesRead = in.read(buffer)) !=  -1)
				{
					out.write(buffer, 0, lastBytesRead);
				}
				out.flush();
				return out.toByteArray();
			}
			else
			{
				byte[] result = new byte[size];
				int offset = 0;
				int bytesRead;
				while (offset!=result.length && (bytesRead=in.read(result, offset, result.length-offset)) != -1)
				{
					offset += bytesRead;
				}
				return result;
			}
		}
		finally
		{ 
			in.close(); 
		}
		
	}

  /**
	 * Assigns a 4-byte size stream representing the specified
   * width/height of this binary object.
	 */
  private void _addSizeData(short width, short height) 
  {
    // Big-endian, two bytes per dimension. For example, 640 x 480 becomes 0x02 0x80 0x01 0xE0.
    byte data[] = {(byte)((width>>8)&0xff),(byte)(width&0xff),
                   (byte)((height>>8)&0xff),(byte)(height&0xff)};
		addDataStream(data, QuadChar.ImageSize);
	} 

	/**
	 * Returns the binary's intrinsic width, or -1
	 * if it could not be determined. This value does
   * not exist unless the original data contained an
   * image stream, or came from an image added by
   * addImageData().
	 * @return short image width in pixels
  */
	public short getWidth()  
  {		
		try
		{
			InputStream stream = getStreamForType(QuadChar.ImageSize);
			// A binary without a size stream reports -1.
			if (stream==null) return -1;
			try
			{
				byte data[] = new byte[4];
				stream.read(data);
				// The high byte is not masked. The cast to short drops the sign extension, so 0x02
				// 0x80 reads as 640.
				int result = (data[0]<<8);
				result|= (data[1] & 0xff);
				return (short)result;
			}
			finally
			{
				stream.close();
			}
		}
		catch (IOException _ioe)
		{
			throw new RuntimeException(_ioe);
		}
	}
  
  /**
  	 * Returns the binary's intrinsic height, or -1
	 * if it could not be determined. 
	 * @return short image height in pixels
  */
	public short getHeight() 
	{
		try
		{
			InputStream stream = getStreamForType(QuadChar.ImageSize);
			if (stream==null) return -1;
			try
			{
				byte data[] = new byte[4];
				stream.read(data);
				int result = (data[2]<<8);
				result|= (data[3] & 0xff);
				return (short)result;
			}
			finally
			{
				stream.close();
			}
		}
		catch (IOException _ioe)
		{
			throw new RuntimeException(_ioe);
		}
	} 
	
	
	/**
	 * Returns an <code>InputStreamInfo</code> wrapping the specified binary stream
	 */
	public InputStreamInfo getInputStreamInfo(PluginContext context) 
	{
		FMContainerInputStream bestInputStream = (FMContainerInputStream)getBestInputStream();
		long streamSize = bestInputStream.getLength();
		String fileName = getFileName();
		if (fileName==null)
		{
			// Used when the best type gives no MIME type. Otherwise the subtype becomes the
			// extension, e.g. "image/png" gives "Untitled.png".
			fileName = "Untitled.jpg";
			// No name... try to assign one based on the content
			try
			{
				QuadChar qc = getBestQuadChar();
				String mimeType = qc.getMimeType();
				fileName = "Untitled."+mimeType.substring(mimeType.indexOf('/')+1);
				log.log(Level.INFO,"Unknown filename, using "+fileName);
			}
			catch (Exception _ex)
			{
				log.log(Level.WARNING,"Unable to assign name for file, using "+fileName);
			}
		}
		return new InputStreamInfo(bestInputStream, fileName, streamSize);
	}
	
	/**
	 * Sets the specified sound data
	 * @param data byte[] The sound data to assign
	 */
	public void setSoundData(byte[] data)
	{
		addDataStream(data, QuadChar.Sound);
	}
	
	/**
	 * Adds the specified data stream of the specified <code>QuadChar</code> type
	 */
	public void addDataStream(byte[] data, QuadChar type)
  {
  	// Drop old stream of the same type
  	if (getStreamTypes().contains(type))
  		_removeStream(cToken, type.toString());
    _addStream(cToken, type.toString(), data.length, data);
  	streamTypes = null; // Forces reloading stream types
	}
  
  	private native long _createBinary();
	
	/**
	 * A contiguous InputStream to a container file for a specified type
	 */
	public final class FMContainerInputStream extends InputStream
	{
		private final int whichStream; 
		private final byte[] oneByte = new byte[1];
		private final int length;
		private int streamPosition = 0;
		
		/**
		 * Create an FMContainerInputStream for the specified streamIndex
		 * @param streamIndex int The stream's index in the container
		 */
		private FMContainerInputStream(int streamIndex)
		{
			this.whichStream = streamIndex;
			// The length is fixed when the stream is opened.
			length = _getSize(cToken, streamIndex);
		}
		
		public int read() 
		{
			// Returns the byte as 0 to 255, or -1 at the end.
			int readResult = read(this.oneByte, 0, 1);
			if (readResult != 1) return readResult;
			return this.oneByte[0] & 0xff;
		}
		
		public int available() 
  		{
  			return length - streamPosition;
  		}
  		
		/**
		 * len is clipped to the bytes left, e.g. length 100, position 90 and len 20 read 10. An
		 * empty b returns -1.
		 */
		public synchronized int read(byte[] b, int off, int len)
		{
			if (b == null || off < 0 || len < 0)
				throw new IllegalArgumentException("Unable to read binary data.");
			if (b.length == 0)
				return -1;
			if (streamPosition >= length)
				return -1;
			
			if (streamPosition+len > length)
				len = length - streamPosition;
			
			if (len <= 0) return 0;
			// _getData takes no destination offset, so a nonzero off goes through a temporary
			// buffer.
			if (off == 0)
			{
				// Pass it through directly
				_getData(cToken, whichStream, streamPosition, len, b);
			}
			else
			{
			 // Buffer it through offset variable
			 byte[] tmpBuffer = new byte[len];
			 _getData(cToken, whichStream, streamPosition, len, tmpBuffer);
  	     System.arraycopy(tmpBuffer, 0, b, off, len); 
			}
			streamPosition+= len;
  	 return len;
		} 
		
		public synchronized long skip(long n)
		{
			// A negative n skips nothing, and n is clamped to the bytes left.
			if (n < 0) return 0L;
			if (n > available()) n = available();
  		streamPosition+= n;
  		return n;	
		}
		
		public synchronized void reset() throws IOException
  		{
  			// Rewinds to the start; no mark position is kept.
  			streamPosition = 0;
  		}
		
		/**
		 * Returns the length of the stream 
		 * @return int length in bytes
		 */
		public int getLength() { return length; }	
	}
	
	public static boolean canConvertTo(Class targetClass)
	{
		return targetClass == FMBinary.class;
	}

	public void writeToData(FMData destination)
	{
		destination.setFMBinary(this);
	}
	
	protected static void registerConverters()
	{
		FMType.addConverter(new FMBinaryConverter());
	}
	
	/**
	 * Serves FMBinary, FMBinaryInterface and FileReference targets.
	 */
	private static class FMBinaryConverter implements Converter
	{
		public boolean canConvertTo(Class targetClass)
		{
			return FMBinary.class == targetClass ||
				FMBinaryInterface.class == targetClass ||
				FileReference.class == targetClass;
		}
		
		public Object convertData(FMData param, Class targetClass, PluginContext context)
		{
			// Empty data converts to null for every target.
			if (param.isEmpty())
				return null;
			FMBinaryInterface result = null;
			if (targetClass == FMBinary.class || targetClass == FMBinaryInterface.class)
				result = param.getFMBinary();
			// Fall back to a FileReference built from the text data
			try
			{
				// For FMBinaryInterface or FileReference, a missing or stream-less binary falls
				// back to a FileReference built from the text. For FMBinary the result can be null
				// or a binary with no streams.
				if ((result == null || result.getStreamTypes().isEmpty()) 
					&& 
					(targetClass == FMBinaryInterface.class || targetClass == FileReference.class))
				{
					String stringData = param.getStringData();
					if (stringData != null && stringData.length() > 0)
						result = new FileReference(stringData);
				}
			}
			catch (Exception _e)
			{
				// After a failure the result so far is returned, which may be null.
				log.log(Level.SEVERE,"Could not extract FileReference", _e);
			}
			return result;
		}

        public Object convertData( FMData param, Class targetClass )
        {
            // Applies the same rules as the three-argument form.
            if( param.isEmpty() ) return null;

            FMBinaryInterface result = null;

            if( targetClass == FMBinary.class ||
                targetClass == FMBinaryInterface.class )
            {
                result = param.getFMBinary();
            }

            try
            {
                if( result == null || result.getStreamTypes().isEmpty() )
                {
                    if( targetClass == FMBinaryInterface.class ||
                        targetClass == FileReference.class )
                    {
                        String stringData = param.getStringData();
                        if( stringData != null && stringData.length() > 0 )
                            result = new FileReference( stringData );
                    }
                }
            } catch( Exception e )
            {
                FMBinary.log.log(Level.SEVERE, "Could not extract FileReference", e);
            }

            return result;
        }
	}
	/**
	 * Returns the filename corresponding to this
	 * FMBinary, or null if a filename could not be
	 * determined.
	 * @return String a filename
	 */
	public String getFileName()
  	{
		// Returns null when there is no FileName stream.
		InputStream fnamStream = getStreamForType(QuadChar.FileName);
		if (fnamStream == null) return null;
  		try
  		{
  			try
  			{
  				return getFileNameFromBinary(fnamStream);
  			}
  			finally
  			{
  				fnamStream.close();
  			}
  		}
  		catch (IOException _ioe)
  		{
  			throw new RuntimeException(_ioe);
  		}
  	}

	private String getFileNameFromBinary(InputStream in) 
	throws IOException
	{
		// The stream is freshly opened, so available() is the whole stream length.
		byte[] rawBytes = new byte[in.available()];
		if (rawBytes.length == 0)
			return null;
		in.read(rawBytes);
	    byte[] xorBytes = new byte[rawBytes.length];
	    for (int n=0; n < rawBytes.length; n++)
	    {
	      // Every byte is XORed with magicCookie, and any result of -128 is read as '/'.
	      xorBytes[n] = (byte)(rawBytes[n] ^ magicCookie);
	      if (xorBytes[n] == -128) 
	        xorBytes[n] = '/';
	    }
	    int startMark = 4;          // 0x0000000<version>
	    int protocolLength = rawBytes[startMark];
	    // This skips the 4 version bytes, the protocol length byte, the protocol and the folder
	    // length byte. With "file" and an empty folder, startMark is 4+1+4+1 = 10.
	    startMark = startMark + 1 + protocolLength + 1;
	    // ...scan for last slash
	    int lastSlash = xorBytes.length;
	    // Scans back for the last '/' no earlier than startMark. Without one the scan stops at
	    // startMark - 1, e.g. 9.
	    while (lastSlash >= startMark && xorBytes[--lastSlash] != '/')
	      ;
	    try
	    {
	    	// Steps past the slash and the file length byte, so in the example above the name
	    	// starts at 11.
	    	lastSlash++;
	    	lastSlash++;
		    byte[] fileBytes = new byte[xorBytes.length - lastSlash];
		    System.arraycopy(xorBytes, lastSlash, fileBytes, 0, fileBytes.length);
	    	// Expand reverses the Compress step applied in setFileNameForBinary.
	    	return new Expand().expand(fileBytes);
	    }
	    catch (IllegalInputException _iie)
	    {
	    	throw new RuntimeException(_iie);
	    }
	    catch (EndOfInputException _eof)
	    {
	    	throw new RuntimeException(_eof);
	    }
	}
	
	private void setFileNameForBinary(String protocol, String folder, String file)
	{
		Compress compressor = new Compress();		
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    // Layout: version, then length-prefixed protocol, folder and file name
		try {
			out.write(new byte[] {0,0,0,1});			// version
			// Each length is written as a single byte, so only its low 8 bits are stored. It is
			// the character count, not the compressed byte count.
			out.write(protocol.length());
			out.write(protocol.getBytes());
			out.write(folder.length());
			// xor works in place on the compressed bytes and leaves '/' bytes as they are.
			out.write(xor(compressor.compress(folder)));
			out.write(file.length());
			out.write(xor(compressor.compress(file)));
			addDataStream(out.toByteArray(), QuadChar.FileName);
			out.close();
		}
		catch (Exception _ex)
		{
			throw new RuntimeException(_ex);
		}		
	}
	
	private byte[] xor(byte[] bytes)
  	{
  		for (int i=0; i < bytes.length; i++)
  		{
  			byte aByte = bytes[i];
  			if (aByte==(byte)'/') 
  				continue;
  			bytes[i] = (byte)(aByte ^ magicCookie);
  		}
  		return bytes;
  	}
	
	public void setFileName(String name)
  	{
		// Always stores protocol "file" with an empty folder, replacing any earlier FileName
		// stream.
		_addfnamdata(cToken, name);
  	}
	
	private void _addfnamdata(long ctoken, String name)
  	{
  		setFileNameForBinary("file","",name);
  	}
	
	
	private static final Logger log = Logger.getLogger(FMBinary.class.getName());
}
