/*
 * Static helpers: a per-channel colour blend between two colours, and a loader that turns a
 * key=value text stream into a Hashtable with backslash escapes in values resolved.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

public class Utilities {
    /**
     * Blends c1 toward c2 per channel, reaching c2 at i = maxSteps-1, e.g. blue 0 to 255 over 5
     * steps gives 127 at i = 2; alpha is added as a pre-shifted top byte such as 0xFF000000.
     */
    public static int interpolateColor(int i, int maxSteps, int c1, int c2, int alpha) {
        
        //Fix for devices that support only two alpha levels
        Display d = StyleSheetLoader.getDisplay();
        
        // Displays with two or fewer alpha levels get a fully opaque result regardless of alpha.
        if (d != null && d.numAlphaLevels() <= 2) {
            alpha = 0xFF000000;
        }
        
        // With fewer than two steps there is nothing to blend, and maxSteps-1 would be zero or
        // negative.
        if (maxSteps < 2) {            
            return ((c1 & 0x00FFFFFF) + alpha);
        } else {        
            return (((c1 & 0xFF)
                + ((((c2 & 0xFF) - (c1 & 0xFF) ) * i) / (maxSteps-1))) //blue
                + ((((c1>>8 & 0xFF)
                + ((((c2>>8 & 0xFF) - (c1>>8 & 0xFF) ) * i) / (maxSteps-1))) << 8)) //green
                + ((((c1>>16 & 0xFF)
                + ((((c2>>16 & 0xFF) - (c1>>16 & 0xFF) ) * i) / (maxSteps-1))) << 16)) //red
                + alpha);
        }
        
    }
    
    
    
    
    /**
     * A quick and dirty property loading function.
     * @param in The input stream.
     * @return A hashtable filled with the properties specified as
     *         parameters of the file.
     */
    public static Hashtable loadProperties(InputStream in) {
        String line;
        String val;
        int pos;
        
        Hashtable ret = new Hashtable();
        
        try {
            String text = "";
            
            byte[] buffer = new byte[256];
            int len = 0;
            
            // The whole stream is read into one String in 256-byte reads, decoded with the
            // platform default encoding.
            while((len = in.read(buffer)) != -1) {
                text += new String(buffer, 0, len);
            }
            
            do {
                // Splits on newline; a trailing carriage return is removed by trim, lines without
                // '=' are skipped and a repeated key keeps its last value.
                line = (text.indexOf("\n") != -1)? text.substring(0, text.indexOf("\n")) : text;
                text = (text.indexOf("\n") != -1)? text.substring(text.indexOf("\n")+1) : "";
                
                // Only the first '=' splits, so values may contain further '=' signs.
                if ((pos = line.indexOf("=")) != -1) {
                    val = line.substring(pos+1).trim();
                    
                    ret.put(line.substring(0, pos).trim(), Utilities.unescape(val));
                }
            } while (text.length()!=0);
        } catch(Throwable ex) {
            
            // Any failure, including a malformed escape, is printed and the entries read so far
            // are returned.
            System.out.println("Failed to load Joker properties.");
            ex.printStackTrace();
        }
        
        return ret;
    }
    
    
    
    /*
     * Resolves backslash escapes, including \\uxxxx sequences.
     */
    public static String unescape( String value ) {
        int length = value.length();
        StringBuffer buffer = new StringBuffer( length );
        
        for( int i = 0; i < length; i++ ) {
            char c = value.charAt( i );
            
            if( c == '\\' ) {
                i++;
                c = value.charAt( i );
                
                if( c == 'u' ) {
                    int xx = 0x0000;
                    
                    for( int j = 0; j < 4; j++ ) {
                        i++;
                        char ch = value.charAt( i );
                        // Each hex digit shifts the total left four bits; the raw character code
                        // is added here and its offset subtracted below.
                        xx = ( xx << 4 ) + ch;
                        
                        if( '0' <= ch && ch <= '9' ) {
                            xx -= '0';
                        } else if( 'a' <= ch && ch <= 'f' ) {
                            xx -= 'a' - 10;
                        } else if( 'A' <= ch && ch <= 'F' ) {
                            xx -= 'A' - 10;
                        } else {
                            throw new IllegalArgumentException( "Malformed \\uxxxx encoding." );
                        }
                    }
                    c = (char) xx;
                } else if( c == 't' ) {
                    c = '\t';
                } else if( c == 'r' ) {
                    c = '\r';
                } else if( c == 'n' ) {
                    c = '\n';
                } else if( c == 'f' ) {
                    c = '\f';
                } else if( c == 's' ) {
                    c = ' ';
                } else if( c == '\\' ) {
                    c = '\\';
                }
            }
            
            buffer.append( c );
        }
        
        return buffer.toString();
    }
}
