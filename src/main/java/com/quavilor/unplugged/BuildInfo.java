/*
 * Reads key=value pairs from a build.properties resource once, when the class is initialised, into
 * a shared map. The version and build id are then looked up from that map, and "<dev>" is returned
 * when a key or the whole resource is absent. The static block does all parsing by hand; after it
 * finishes, log() and the getters only read the map. A read failure leaves whatever entries were
 * already stored and is otherwise ignored.
 */
package com.quavilor.unplugged;

import com.quavilor.unplugged.logging.ILog;
import com.quavilor.unplugged.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class BuildInfo {
    private static final Map<String,String> info = new HashMap<String, String>();

    static {
        // A relative name, so the resource is looked up in the same package as BuildInfo.
        InputStream is = BuildInfo.class.getResourceAsStream("build.properties");

        if(is != null){
            try {
                InputStreamReader reader = new InputStreamReader(is);
                StringBuffer sb = new StringBuffer();
                char[] buf = new char[4096];
                int count = 0;
                while(-1 != (count = reader.read(buf))){
                    sb.append(buf, 0, count);
                }
                char[] data = sb.toString().toCharArray();
                StringBuffer name = new StringBuffer();
                StringBuffer value = new StringBuffer();
                boolean mode = false; // true means collecting a value
                for(char c : data){
                    // A name is the text before the first '=' on a line, and the value is the text
                    // after it. Later '=' characters are dropped, so "A=b=c" stores A as "bc".
                    // Lines without '=' store nothing, and both parts are trimmed.
                    switch(c){
                        case '\r':
                        case '\n':
                            if(mode){
                                info.put(name.toString().trim(), value.toString().trim());
                                mode = false;
                            }
                            // Resetting on every line break stops text from a line without '='
                            // from being carried into the next name.
                            name = new StringBuffer();
                            value = new StringBuffer();
                            break;
                        case '=':
                            if(!mode){
                                mode = true;
                                value = new StringBuffer();
                            }
                            break;
                        default:
                            if(mode){
                                value.append(c);
                            } else {
                                name.append(c);
                            }
                            break;
                    }
                }
                // last entry may not end with a line break
                if(mode){
                    info.put(name.toString().trim(), value.toString().trim());
                }

            } catch(IOException e) {
                // build info is optional; fall back to defaults
            } finally {
                // Closed in finally so the stream is released even when reading fails.
                StreamUtils.close(is);
            }
        }
    }


    public static void log(){
        ILog log = LogFactory.getLog("Unplugged");
        log.info("Unplugged v" + getVersion() + " (" + getBuildId() + ")");
        log.release();
    }

    public static String getVersion(){
        String answer = info.get("UNPLUGGED_VERSION");
        return answer == null ? "<dev>" : answer;
    }

    public static String getBuildId(){
        String answer = info.get("BUILD_NODE");
        return answer == null ? "<dev>" : answer;
    }

    private BuildInfo(){

    }
}
