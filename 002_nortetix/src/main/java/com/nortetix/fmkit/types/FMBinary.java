package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.unicode.Compress;
import com.nortetix.fmkit.unicode.EndOfInputException;
import com.nortetix.fmkit.unicode.Expand;
import com.nortetix.fmkit.unicode.IllegalInputException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class FMBinary extends FMType implements FMBinaryInterface
{
    public String getAsString()
    {
        return super.toString();
    }

    public static FMBinary fmBinaryForFile( File f )
                                    throws IOException
    {
        log.log( Level.INFO, "Creating container for file " + f );

        return fmBinaryForData( fileBytes( f ), f.getName() );
    }

    private static byte[] fileBytes( File f ) throws IOException
    {
        byte[] data = new byte[ ((int) f.length()) ];
        FileInputStream in = new FileInputStream(f );
        
        in.read( data );

        in.close();

        return data;
    }

    public static FMType fmBinaryForUrl( URL url ) throws IOException
    {
        InputStreamInfo info = PluginUtils.getInputStreamInfoForUrl( url );
        InputStream in = new BufferedInputStream(info.getStream());
        ByteArrayOutputStream out;

        try
        {
            if( info.getLength() > 0 )
            {
                out = new ByteArrayOutputStream((int) info.getLength());
            } else
            {
                out = new ByteArrayOutputStream();
            }

            final byte buffer[] = new byte[1024];
            int lastBytesRead;
            while( ( lastBytesRead = in.read(buffer) ) != -1 )
            {
                out.write(buffer, 0, lastBytesRead );
            }

            out.flush();

            return fmBinaryForData( out.toByteArray(), info.getName(), info.getContentType() );
        } finally
        {
            in.close();
        }
    }

    public static FMBinary fmBinaryForData( byte[] data, String filename )
                                throws IOException
    {
        return fmBinaryForData( data, filename, null );
    }

    public static FMBinary fmBinaryForData( byte[] data, String filename, String optionalContentType )
                                throws IOException
    {
        FMBinary result = new FMBinary();

        QuadChar quadChar = null;
        if( optionalContentType != null )
            quadChar = QuadChar.forMimeType( optionalContentType );

        if( quadChar == null )
            quadChar = QuadChar.forFilename( filename );
            
        BufferedImage img = null;
        if( quadChar.isImage() )
            img = ImageIO.read( new ByteArrayInputStream( data ) );

        if( img != null )
        {
            log.log( Level.FINE, "Returning " + quadChar + " image with dimensions " +
                                img.getWidth() + "x" + img.getHeight() );

            result.addImageData( data, (short) img.getWidth(), (short) img.getHeight(), quadChar );

            if( quadChar != QuadChar.ImageJPEG && quadChar != QuadChar.ImageGIF )
            {
                log.log( Level.FINE, "Adding additional image data by converting from " + quadChar + " to JPEG" );

                BufferedImage jpgVersion = new BufferedImage( img.getWidth(), img.getHeight(),
                                                                        BufferedImage.TYPE_INT_RGB );
                Graphics gfx = jpgVersion.getGraphics();
                gfx.setColor( Color.WHITE );
                gfx.fillRect( 0,0, jpgVersion.getWidth(), jpgVersion.getHeight() );

                gfx.drawImage( img, 0, 0, null );
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);

                ImageIO.write( jpgVersion, "jpg", baos );
                result.addImageData( baos.toByteArray(), (short) img.getWidth(), (short) img.getHeight(),
                                            QuadChar.ImageJPEG );
                gfx.dispose();
            }
        } else
        {
            if( quadChar == QuadChar.ImagePICT )
            {
                result.addDataStream( data, QuadChar.ImagePICT );
            } else
            {
                result.addDataStream( data, QuadChar.FileData );
            }
        }

        result.setFileName( filename );

        return result;
    }

    public static FMBinary fmBinaryForImage( BufferedImage image, String filename )
                                throws IOException
    {
        if( image == null ) return null;

        if( image.getWidth() > Short.MAX_VALUE || image.getHeight() > Short.MAX_VALUE )
            throw new IllegalArgumentException( "Image dimension(s) exceed maximum of " + Short.MAX_VALUE + " pixels" );

        if( filename == null || filename.length() == 0 )
            filename = "image";

        if( filename.indexOf('.') == -1 )
            filename = filename + ".jpg";

        FMBinary result = new FMBinary();
        result.setFileName( filename );

        QuadChar qc = QuadChar.forFilename( filename );

        if( !qc.isImage() )
            throw new IllegalArgumentException( "File " + filename + " is not an image" );

        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);

        ImageIO.write( image, filename.substring(filename.lastIndexOf('.') + 1), baos );
        result.addImageData( baos.toByteArray(), (short) image.getWidth(), (short)image.getHeight(), qc );

        if( qc != QuadChar.ImageJPEG && qc != QuadChar.ImageGIF )
        {
            BufferedImage jpgVersion = new BufferedImage( image.getWidth(), image.getHeight(),
                                                                    BufferedImage.TYPE_INT_RGB );
            Graphics gfx = jpgVersion.getGraphics();
            gfx.setColor( Color.WHITE );
            gfx.fillRect( 0,0, jpgVersion.getWidth(), jpgVersion.getHeight() );

            gfx.drawImage( image, 0, 0, null );

            baos.reset();

            ImageIO.write( jpgVersion, "jpg", baos );
            result.addImageData( baos.toByteArray(), (short) image.getWidth(), (short) image.getHeight(),
                                        QuadChar.ImageJPEG );
            gfx.dispose();
        }

        return result;
    }

    public List getStreamTypes()
    {
        if( streamTypes == null )
        {
            streamTypes = new LinkedList();

            int cStreams = _getStreamCount( cToken );

            for( int i = 0; i < cStreams; i++ )
            {
                String typeString = _getTypeForIndex( cToken, i );

                streamTypes.add( new QuadChar(typeString) );
            }
        }

        return streamTypes;
    }

    public QuadChar getBestQuadChar()
    {
        QuadChar result = null;

        if( getStreamTypes().size() == 0 )
            return null;

        if( getStreamTypes().contains( QuadChar.ImageTIFF ) )
        {
            return QuadChar.ImageTIFF;
        }

        if( getStreamTypes().contains( QuadChar.ImagePDF ) )
        {
            return QuadChar.ImagePDF;
        }

        if( getStreamTypes().contains( QuadChar.ImagePICT ) )
        {
            return QuadChar.ImagePICT;
        }

        if( getStreamTypes().contains( QuadChar.ImageGIF ) )
        {
            return QuadChar.ImageGIF;
        }

        if( getStreamTypes().contains( QuadChar.ImagePng ) )
        {
            return QuadChar.ImagePng;
        }

        if( getStreamTypes().contains( QuadChar.FileData ) )
        {
            return QuadChar.FileData;
        }

        if( getStreamTypes().contains( QuadChar.ImageJPEG ) )
        {
            return QuadChar.ImageJPEG;
        }

        for( Iterator iterator = streamTypes.iterator(); iterator.hasNext(); )
        {
            QuadChar eachQ = (QuadChar) iterator.next();

            if( eachQ.equals( QuadChar.FileName ) || eachQ.equals( QuadChar.ResourceFork ) )
                continue;

            return eachQ;
        }

        return null;
    }

    public InputStream getBestInputStream()
    {
        if( fmData == null || fmData.isEmpty() ) return null;

        QuadChar bestQ = getBestQuadChar();

        return bestQ != null ? getStreamForType( bestQ ) : null;
    }

    public String asString()
    {
        try
        {
            Converter converter = converterForClass( String.class );

            return (String) converter.convertData(fmData, String.class);
        } catch( UnsupportedTypeConversionException e )
        {
            throw new RuntimeException( e );
        }
    }

    public InputStream getStreamForType( QuadChar type )
    {
        return new FMContainerInputStream( getStreamTypes().indexOf( type ) );
    }

    public final class FMContainerInputStream extends InputStream
    {
        private FMContainerInputStream( int i )
        {
            whichStream = i;
            length = _getSize( cToken, whichStream );
        }


        public int read()
        {
            int readResult = read( oneByte, 0, 1 );
            if( readResult != 1 ) return readResult;

            return oneByte[0] & 0xff;
        }

        public int available()
        {
            return length - streamPosition;
        }


        public synchronized int read( byte b[], int off, int len )
        {
            if( ( b == null ) || ( off < 0 ) || ( len < 0 ) )
                throw new IllegalArgumentException( "Unable to read binary data." );

            if( b.length == 0 ) return -1;

            if( streamPosition >= length ) return -1;

            if( streamPosition + len > length )
            {
                len = length - streamPosition;
            }

            if( len <= 0 ) return 0;

            _getData( cToken, whichStream, streamPosition, len, b );
            streamPosition += len;

            return len;
        }

        public synchronized long skip( long n )
        {
            if( n < 0 ) return 0;

            if( n > available() ) n = available();

            streamPosition += n;

            return n;
        }


        public synchronized void reset() throws IOException
        {
            streamPosition = 0;
        }

        public int getLength()
        {
            return length;
        }


        private final int whichStream;
        private final byte oneByte[] = new byte[1];
        private final int length;
        private int streamPosition = 0;
    }

    private native int _getStreamCount( long cToken );
    private native long _getTotalSize( long cToken );
    private native String _getTypeForIndex( long cToken, int i );
    private native void _getData( long cToken, int streamNumber, int start, int length, byte b[] );
    private native void _addStream( long cToken, String type, int len, byte data[] );
    private native void _removeStream( long cToken, String type );
    private native void _removeAllStreams( long cToken );
    private native int _getSize( long cToken, int whichStream );

    long cToken()
    {
        return cToken;
    }

    public long getTotalSize()
    {
        return _getTotalSize( cToken );
    }

    public void addImageData( byte[] data, short width, short height, QuadChar imageType )
    {
        addDataStream( data, imageType );
        if( width > 0 && height > 0 )
            _addSizeData( width, height );
    }

    private void _addSizeData( short width, short height )
    {
        byte[] sizeData = new byte[4];
        sizeData[0] = (byte) ((width >> 8) & 0xff);
        sizeData[1] = (byte) (width & 0xff);
        sizeData[2] = (byte) ((height >> 8) & 0xff);
        sizeData[3] = (byte) (height & 0xff);

        addDataStream( sizeData, QuadChar.ImageSize );
    }

    public short getWidth()
    {
        try
        {
            InputStream stream = getStreamForType( QuadChar.ImageSize );
            if( stream == null ) return -1;

            try
            {
                byte sizeData[] = new byte[4];
                stream.read( sizeData );
                int result;
                result = (sizeData[0] << 8);
                result |= (sizeData[1] & 0xFF);

                return (short) result;
            } finally
            {
                stream.close();
            }
        } catch( IOException e )
        {
            throw new RuntimeException( e );
        }
    }

    public short getHeight()
    {
        try
        {
            InputStream stream = getStreamForType( QuadChar.ImageSize );

            if( stream == null ) return -1;

            try
            {
                byte sizeData[] = new byte[4];
                stream.read( sizeData );
                int result;
                result = (sizeData[2] << 8);
                result |= (sizeData[3] & 0xFF);

                return (short) result;
            } finally
            {
                stream.close();
            }
        } catch( IOException e )
        {
            throw new RuntimeException( e );
        }
    }

    public FMBinary()
    {
        super();
        cToken = _createBinary();
    }

    public boolean isReference()
    {
        return false;
    }

    public InputStreamInfo getInputStreamInfo( PluginContext context )
                                    throws FileNotFoundException
    {
        FMContainerInputStream bestInputStream = (FMContainerInputStream) getBestInputStream();

        long streamSize = bestInputStream.getLength();

        String fileName = getFileName();

        if( fileName == null )
        {
            fileName = "Untitled.jpg";

            try
            {
                QuadChar qc = getBestQuadChar();

                String mimeType = qc.getMimeType();
                fileName = "Untitled." + mimeType.substring(mimeType.indexOf('/')+1);

                log.log( Level.INFO, "Unknown filename, using " + fileName );
            } catch( Throwable e )
            {
                log.log( Level.WARNING, "Unable to assign name for file, using " + fileName );
            }
        }
        
        return new InputStreamInfo( bestInputStream, fileName, streamSize );
    }


    public FMBinary( long containerToken, FMData fmData )
    {
        cToken = containerToken;
        this.fmData = fmData;
    }

    public void setSoundData( byte[] data )
    {
        addDataStream( data, QuadChar.Sound );
    }

    public void addDataStream( byte[] data, QuadChar type )
    {
        if( getStreamTypes().contains( type ) )
        {
            _removeStream( cToken, type.toString() );
        }

        _addStream( cToken, type.toString(), data.length, data );

        streamTypes = null;
    }

    private native long _createBinary();

    public static boolean canConvertTo( Class targetClass )
    {
        return targetClass == FMBinary.class;
    }

    public void writeToData( FMData fmData )
    {
        fmData.setFMBinary( this );
    }

    protected static void registerConverters()
    {
        addConverter( new FMBinaryConverter() );
    }

    public String getFileName()
    {
        InputStream fnamStream = getStreamForType( QuadChar.FileName );

        try
        {
            try
            {
                String fnamData = getFileNameFromBinary( fnamStream );

                return fnamData;
            }
            finally
            {
                fnamStream.close();
            }
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private String getFileNameFromBinary( InputStream fnamStream ) throws IOException
    {
        byte[] fnamData = new byte[fnamStream.available()];

        if (fnamData.length == 0)
        {
            return null;
        }

        fnamStream.read(fnamData);

        byte[] xored = new byte[fnamData.length];


        // Undo the XOR obfuscation; a resulting 0x80 stands for a slash
        for (int n = 0; n < fnamData.length; n++)
        {
            xored[n] = (byte) (fnamData[n] ^ 0x5a);

            if (xored[n] == (byte) 0x80)
            {
                xored[n] = (byte) '/';
            }
        }

        Expand expander = new Expand();

        int startMark = 4;
        int protocolLength = (int) fnamData[startMark];

        startMark = startMark + protocolLength + 1;

        int pathLength = (int) fnamData[startMark];

        startMark++;

        // the path is extracted by working from the back of the binary data and moving backwards
        // to find the last slash.

        int lastSlash = xored.length;
        while( lastSlash >= startMark )
        {
            lastSlash--;
            if( xored[lastSlash] == '/' )
                break;
        }

        String fileString = null;

        try
        {

            byte[] pathData = new byte[lastSlash - startMark + 1];
            System.arraycopy(xored, startMark, pathData, 0, pathData.length);
            expander.expand(pathData);

            startMark = lastSlash + 2;


            int fileLength = xored.length - startMark;
            byte[] fileNameData = new byte[fileLength];
            System.arraycopy(xored, startMark, fileNameData, 0, fileNameData.length);

            fileString = expander.expand( fileNameData );
        } catch( IllegalInputException e )
        {
            throw new RuntimeException( e );
        } catch( EndOfInputException e )
        {
            throw new RuntimeException( e );
        }

        return fileString;
    }

    public void setFileName( String name )
    {
        _addfnamdata( cToken, name );
    }

    private void _addfnamdata( long cToken, String name )
    {
        setFileNameForBinary( "file", "", name );
    }

    private void setFileNameForBinary( String protocol, String folder, String file )
    {
        Compress compressor = new Compress();
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            out.write(new byte[]{0,0,0,1});

            out.write( protocol.length() );
            out.write( protocol.getBytes() );

            out.write( folder.length() );
            out.write( xor( compressor.compress(folder) ) );

            out.write( file.length() );
            out.write( xor( compressor.compress(file) ) );

            addDataStream( out.toByteArray(), QuadChar.FileName );

            out.close();
        } catch( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    private byte[] xor( byte[] bytes )
    {
        for( int i = 0; i < bytes.length; i++ )
        {
            byte aByte = bytes[i];

            if( aByte == (byte) '/' )
                continue;

            bytes[i] = (byte)(bytes[i] ^ 0x5a);
        }

        return bytes;
    }

    private static class FMBinaryConverter implements Converter
    {
        public boolean canConvertTo( Class targetClass )
        {
            return FMBinary.class == targetClass ||
                    FMBinaryInterface.class == targetClass ||
                    FileReference.class == targetClass;
        }

        public Object convertData( FMData param, Class targetClass )
        {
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

    private static byte magicCookie = 90;

    private List streamTypes;
    protected long cToken;

    private FMData fmData;

    private static final Logger log = Logger.getLogger(FMBinary.class.getName());
}
