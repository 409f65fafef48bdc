/*
 * Holds an immutable string key and value, each copied on construction, so a null argument throws
 * NullPointerException.
 */
package unnamed;

public class TextPair
{

    //---------------------------------------------------
    // Declare class-level variables
    //---------------------------------------------------
    private String key;
    private String value;
 
    //---------------------------------------------------
    // Initialization methods
    //---------------------------------------------------
    public TextPair(String k, String val)
    {
      key = new String(k);
      value = new String(val);
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}
