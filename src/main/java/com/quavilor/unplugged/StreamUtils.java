package com.quavilor.unplugged;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    private StreamUtils(){}

    /**
     * Closes quietly; a null stream is skipped.
     */
    public static void close(Closeable c) {
        if(c != null){
            try {
                c.close();
            } catch(IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Reads to the end of the stream and closes it.
     */
    public static byte[] readFully(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int count;
            while(-1 != (count = is.read(buf))){
                out.write(buf, 0, count);
            }
            return out.toByteArray();
        } finally {
            close(is);
        }
    }
}
