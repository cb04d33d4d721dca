/*
 * Wraps an input stream so that a header block and then the source bytes are returned to the
 * reader while being fed to a message digest. The constructor digests the header and puts it in
 * the internal buffer. Read calls drain that buffer and refill it from the source through
 * fillBuffer, which digests each chunk. When the source reports its end, finishDigest runs once,
 * stores the digest and, if setMdnData gave a folder, writes the verification file. getDigest,
 * getDigestBase64 and getMicHeader therefore yield values only after the stream has been read to
 * its end, and setMdnData must be called before then.
 */
package LordaLin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * A MIC (Message Integrity Check) input stream computes a message digest over
 * the header block given to the constructor and all data read through it.
 * <p>
 * When an MDN folder is set with setMdnData, the async MDN verification data
 * is written to a file in that folder once the end of the stream is reached;
 * otherwise only the message digest is calculated.
 * <p>
 * The calculated MIC value is returned in the form
 * &lt;base64 digest&gt;&lt;comma&gt;&lt;space&gt;&lt;digest algorithm&gt;
 */

public class MicInputStream extends InputStream {

    /**
     * Set once in the constructor; it picks the hash and also names it in the MIC header.
     */
    private int digestAlgorithm = 0;

    /**
     * readPos and bufferLen mark the unread part of buffer; a bufferLen of 0 or less after a
     * refill means the source is exhausted.
     */
    private int readPos;
    private int bufferLen = 0;

    /**
     * Guards finishDigest so the digest is finished and the file written only once, although every
     * read at the end of the stream calls it again.
     */
    private boolean finished = false;
    /**
     * Holds the header block at first, so the header must fit in its 65536 bytes or the copy in
     * the constructor throws.
     */
    private byte[] buffer = new byte[65536];

    private byte[] digestValue = null;
    private String mdnDir = "";
    private String originalMdnOptions = "";
    private String mdnFileName = "";
    private String customData = "";

    private InputStream source = null;

    /**
     * Stays null when no hash is chosen or md5 is disabled; every digest step then does nothing
     * and digestValue stays null.
     */
    private Digester digest = null;

    /**
     * The constructor sets up the class and determines what message digest
     * algorithm (if any) will be used to create the MIC header.
     * <p>
     * 
     * @param in The source stream to wrap and calculate the MIC on
     * @param msh When not an empty string, header data that is returned and
     *        digested before the data of the source stream
     * @param iDigestAlgorithm The hash to use: 1 sha1, 2 md5, 3 sha-224,
     *        4 sha-256, 5 sha-384, 6 sha-512; any other value computes no MIC
     * 
     * @exception ProcessException
     */
    public MicInputStream( InputStream in, String msh, int iDigestAlgorithm ) {
        super();

        source = in;
        this.digestAlgorithm = iDigestAlgorithm;

        initDigest();

        // A non-empty header is made to end with a blank line: "A: b" becomes "A: b\r\n\r\n" and
        // "A: b\r\n" gets one more "\r\n". An empty header adds nothing.
        if ( msh.length() > 0 ) {
            if ( msh.endsWith( "\r\n\r\n" ) == false ) {
                if ( msh.endsWith( "\r\n" ) == true ) {
                    msh += "\r\n";
                } else {
                    msh += "\r\n\r\n";
                }
            }
        }

        byte sxData[] = ByteUtil.getBytes( msh );
        // The header is digested here, not in fillBuffer, so it is counted once even though the
        // first reads return it from the buffer.
        updateDigest( sxData );

        System.arraycopy( sxData, 0, this.buffer, 0, sxData.length );
        // readPos stays 0, so the next read returns the header before any source data.
        bufferLen = sxData.length;
    }

    /**
     * When set, the async MDN verification data file will be written out to
     * the MDN folder at the end of the stream.
     * 
     * @param sMdnDir the folder the file is written to
     * @param sOriginalMdnOptions the original MDN options written to the file
     * @param sMdnFileName the name of the file on the disk
     * @param customData optional custom data written to the file
     */
    public void setMdnData( String sMdnDir, String sOriginalMdnOptions, String sMdnFileName, String customData ) {

        this.mdnDir = sMdnDir;
        this.originalMdnOptions = sOriginalMdnOptions;
        this.mdnFileName = sMdnFileName;
        this.customData = customData;
    }

    /**
     * Get the calculated message digest
     * 
     * @return the binary value of the digest or null if no digest
     */
    public byte[] getDigest() {

        return this.digestValue;
    }

    /**
     * Get the calculated MIC header usable for MDNs
     * <p>
     * 
     * @return the MIC header value
     */
    public String getMicHeader() {
        String sxReturn = "";

        if ( digestValue != null ) {
            sxReturn += StringUtil.trim( getDigestBase64() );

            // With algorithm 4 the value is the trimmed base64 digest followed by ", sha-256\r\n".
            // The result is empty when no digest was computed, which includes any algorithm number
            // outside 1 to 6.
            if ( digestAlgorithm == 2 ) {
                sxReturn += ", md5\r\n";
            } else if ( digestAlgorithm == 1 ) {
                sxReturn += ", sha1\r\n";
            } else if ( digestAlgorithm == 4 ) {
                sxReturn += ", sha-256\r\n";
            } else if ( digestAlgorithm == 5 ) {
                sxReturn += ", sha-384\r\n";
            } else if ( digestAlgorithm == 6 ) {
                sxReturn += ", sha-512\r\n";
            } else if ( digestAlgorithm == 3 ) {
                sxReturn += ", sha-224\r\n";
            }
        }

        return sxReturn;
    }

    /**
     * Get the calculated message digest in base64-encoded form.
     * 
     * @return the base64 encoded form of getDigest()
     */
    public String getDigestBase64() {

        return this.digestValue == null ? null : ByteUtil.base64Encode( this.digestValue, false );
    }

    /**
     * Needed for streaming
     * <p>
     * 
     * @exception IOException
     */
    @Override
    public int read() throws IOException {

        // A consumed buffer is refilled from the source before the end check, so the end of the
        // stream is seen only when a refill returns nothing.
        if ( readPos >= bufferLen ) {
            fillBuffer();
        }

        if ( bufferLen <= 0 ) {
            return -1;
        }

        // The mask keeps byte values 128 to 255 from coming back as negatives, which would clash
        // with -1.
        return ((int) buffer[readPos++]) & 0xff;
    }

    /**
     * Needed for streaming
     * <p>
     * 
     * @exception IOException
     */
    @Override
    public int read( byte[] sxData ) throws IOException {
        return read( sxData, 0, sxData.length );
    }

    /**
     * Needed for streaming
     * <p>
     * 
     * @exception IOException
     */
    @Override
    public int read( byte[] sxData, int start, int count ) throws IOException {

        // A zero count returns 0 without reading, even at the end of the stream.
        if ( count == 0 ) {
            return 0;
        }

        // The first byte goes through read() so that -1 is returned only when nothing at all is
        // left; after that, a short count means the source ended partway.
        int aByte = read();
        if ( aByte == -1 ) {
            return -1;
        }

        sxData[start] = (byte) aByte;

        int pos = 1;

        while ( pos < count ) {

            if ( readPos >= bufferLen ) {
                fillBuffer();
            }

            if ( bufferLen <= 0 ) {
                break;
            }

            // transfer as many bytes as we can, or as are left...
            int readCount = Math.min( count - pos, bufferLen - readPos );
            // Copies the smaller of the space left in the caller's array and the bytes left in the
            // buffer; with count 100 and 30 bytes buffered it copies 30, refills, then copies up
            // to 70.
            System.arraycopy( buffer, readPos, sxData, start + pos, readCount );
            pos += readCount;
            readPos += readCount;
        }
        return pos;
    }

    /**
     * Needed for streaming
     * <p>
     * 
     * @exception IOException
     */
    @Override
    public int available() throws IOException {
        // Reports only the source's count; bytes still waiting in this buffer, such as the header,
        // are not included.
        return source.available();
    }

    /**
     * Needed for streaming
     * <p>
     * 
     * @exception IOException
     */
    @Override
    public void close() throws IOException {
        // Closing does not finish the digest; a stream closed before its end leaves getDigest
        // returning null.
        source.close();
    }

    private void fillBuffer() throws IOException {

        // Overwriting the buffer loses nothing, because this is called only once readPos has
        // reached bufferLen.
        bufferLen = source.read( buffer, 0, buffer.length );
        readPos = 0;

        if ( bufferLen <= 0 ) {
            // At the end of the source the digest is finished instead of updated.
            finishDigest();
        } else {
            updateDigestRange( buffer, 0, bufferLen );
        }
    }

    /**
     * This method inits the MIC digest algorithm
     * <p>
     * 
     * @exception ProcessException
     */
    private void initDigest() throws ProcessException {
        try {
            // 1 sha1, 2 md5, 3 sha-224, 4 sha-256, 5 sha-384, 6 sha-512
            if ( (this.digestAlgorithm == 2) && !Settings.md5Disabled ) {
                digest = new Digester( "md5" );
            }
            if ( this.digestAlgorithm == 1 ) {
                digest = new Digester( "sha1" );
            }
            if ( this.digestAlgorithm == 4 ) {
                digest = new Digester( "sha-256" );
            }
            if ( this.digestAlgorithm == 5 ) {
                digest = new Digester( "sha-384" );
            }
            if ( this.digestAlgorithm == 6 ) {
                digest = new Digester( "sha-512" );
            }
            if ( this.digestAlgorithm == 3 ) {
                digest = new Digester( "sha-224" );
            }

            if ( digest != null ) {
                digest.init();
            }

        } catch ( Exception e ) {
            // Any failure creating or starting the hash is reported as error 10220.
            throw new ProcessException( 10220, "Unknown crypto error: " + ExceptionUtil.getMessage( e ) );
        }
    }

    /**
     * Update the message digest with the given bytes
     * <p>
     * 
     * @param sxData byte array to add to the digest
     * 
     * @exception ProcessException
     */
    private void updateDigest( byte[] sxData ) throws ProcessException {

        if ( digest != null ) {
            digest.update( sxData );
        }
    }

    /**
     * Update the message digest with the given bytes, from an offset, for a
     * specific length
     * <p>
     * 
     * @param sxData byte array to add to the digest
     * @param start start offset of array to add to digest
     * @param count length of bytes from start to update the digest with
     * 
     * @exception ProcessException
     */
    private void updateDigestRange( byte[] sxData, int start, int count ) throws ProcessException {

        if ( digest != null ) {

            digest.updateRange( sxData, start, count );
        }
    }

    /**
     * Finishes the digest once the source is exhausted and, when an MDN
     * folder is set, writes the async MDN verification data file
     * <p>
     * 
     * @exception ProcessException
     */
    private void finishDigest() throws ProcessException {

        // If we have finished the digest, bail out
        if ( finished ) {
            return;
        }
        finished = true;

        if ( digest != null ) {
            digestValue = digest.finish();
        }

        // The file is written only when a folder was given; getMicHeader runs after digestValue is
        // set, so the file holds the final MIC with its trailing line break.
        if ( !mdnDir.equals( "" ) ) {
            //
            // xml file holding the data needed to verify the async mdn
            //
            StringBuffer sbMdnData = new StringBuffer();

            sbMdnData.append( "<AsyncMDNVerificationData>\n" );

            sbMdnData.append( "<OriginalContentMIC>" + this.getMicHeader() + "</OriginalContentMIC>\n" );

            sbMdnData.append( "<OriginalMDNOptions>" + this.originalMdnOptions + "</OriginalMDNOptions>\n" );

            if ( !StringUtil.isEmpty( this.customData ) ) {
                sbMdnData.append( "<CustomData>" + this.customData + "</CustomData>\n" );
            }

            sbMdnData.append( "</AsyncMDNVerificationData>\n" );

            File outputFile = new File( mdnDir, mdnFileName );
            byte[] csxData = ByteUtil.getBytes( sbMdnData.toString() );

            FileOutputStream fos = null;
            try {
                // The file at mdnDir/mdnFileName is created or replaced; a write failure is raised
                // as error 10614, and the file stream is closed either way.
                fos = new FileOutputStream( outputFile );
                fos.write( csxData, 0, csxData.length );
            } catch ( IOException e ) {
                throw new ProcessException( e, 10614, ExceptionUtil.getMessage( e ) );
            } finally {
                try {
                    if ( fos != null ) {
                        fos.close();
                    }
                } catch ( IOException e ) {}
            }
        }
    }
}
