/*
 * Wraps a byte stream as a Reader whose charset is taken from a byte order mark at the start of
 * the stream, or else from the given fallback name, or from the platform default when that name is
 * null. Nothing is read until the first read() or close(). Both call initDecoder(), which peeks at
 * up to four bytes, pushes back those after the mark and builds the InputStreamReader that serves
 * every later call.
 */
package de.taldevan.marinenavigator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public class EncodingDetectingReader extends Reader
{
    PushbackInputStream stream;
    InputStreamReader decoder = null;
    String fallbackCharset;
    
    public EncodingDetectingReader(InputStream in, String fallback) {
        // Four bytes of pushback is the most initDecoder() ever returns, which happens when no
        // mark is found.
        stream = new PushbackInputStream(in, 4);
        fallbackCharset = fallback; 
    }
    
    // detects the charset from a byte order mark, skipping the mark itself
    protected void initDecoder() throws IOException {
        if (decoder != null)
            return;
        byte[] buffer = new byte[4];
        int read;
        int length = 0;
        String encoding;
        
        // A stream may return fewer bytes than asked, so it is read until four bytes or its end.
        read = 0;
        while (read < 4 && (length = stream.read(buffer, read, 4 - read)) > 0)
            read += length;
        length = read;
        if (buffer[0] == 0 && buffer[1] == 0 && buffer[2] == (byte)0xfe && buffer[3] == (byte)0xff) {
            encoding = "UTF-32BE";
            length -= 4;
        } else if (read == 4 && buffer[0] == (byte)0xff && buffer[1] == (byte)0xfe && buffer[2] == 0 && buffer[3] == 0) {
            encoding = "UTF-32LE";
            length -= 4;
        }
        else if (buffer[0] == (byte)0xef && buffer[1] == (byte)0xbb && buffer[2] == (byte)0xbf) {
            encoding = "UTF-8";
            length -= 3;
        }
        else if (buffer[0] == (byte)0xfe && buffer[1] == (byte)0xff) {
            encoding = "UTF-16BE";
            length -= 2;
        }
        else if (buffer[0] == (byte)0xff && buffer[1] == (byte)0xfe) {
            encoding = "UTF-16LE";
            length -= 2;
        }
        else
            encoding = fallbackCharset;
        
        // Only the bytes after the mark go back; e.g. a UTF-8 mark followed by '<' reads four
        // bytes, leaves length 1 and unreads buffer[3].
        if (length > 0)
            stream.unread(buffer, read - length, length);
        
        if (encoding == null)
            decoder = new InputStreamReader(stream);
        else
            decoder = new InputStreamReader(stream, encoding);
    }
    
    @Override
    public void close() throws IOException {
        // The decoder is built first so it is never null here, which consumes up to four bytes of
        // a stream that was never read.
        initDecoder();
        decoder.close();
    }

    @Override
    public int read(char[] buf, int off, int len) throws IOException {
        initDecoder();
        return decoder.read(buf, off, len);
    }
}
