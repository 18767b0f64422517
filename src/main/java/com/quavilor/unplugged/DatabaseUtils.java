package com.quavilor.unplugged;

import java.io.IOException;
import java.io.InputStream;

public class DatabaseUtils {
    private DatabaseUtils(){}

    /**
     * The bytes of a class-path resource, or null when there is none.
     */
    public static byte[] getResourceAsBytes(String path) {
        InputStream is = DatabaseUtils.class.getResourceAsStream(path);
        if(is == null){
            return null;
        }
        try {
            return StreamUtils.readFully(is);
        } catch(IOException e) {
            return null;
        }
    }
}
