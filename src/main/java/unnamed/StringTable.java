/*
 * Parses key=value lines from a stream into parallel keys and values arrays, and reads integer
 * lists from the values by key.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class StringTable {
  // Fields declaration
  public String [] values;
  public String []keys;
  // End of fields declaration

  public StringTable(InputStream in) throws IOException {
    int chunkSize=512;
    StringBuffer buf=new StringBuffer();
    byte chunk []=new byte[chunkSize];
    int z=-1;
    int linesCount=0;
    // Each byte becomes one char, so text is read byte by byte with no charset decoding. The
    // stream is read to its end and then closed.
    while((z=in.read())!=-1) {
      buf.append((char)z);
      if (((byte)z)=='\n') {
        linesCount++;
      }
    }
    // A last line without a trailing newline counts one more than the newlines; a trailing
    // newline adds no empty final line.
    if (buf.length()>0 && buf.charAt(buf.length()-1)!='\n') {
      linesCount++;
    }
    in.close();
    int pos=0;
    int oldPos=0;
    String fullText=buf.toString();
    String line=null;
    keys=new String [linesCount];
    values=new String [linesCount];
    for (z=0; z<linesCount; z++) {
      if (z!=linesCount-1) {
        pos=pos+1;
        pos=fullText.indexOf("\n", pos);
        pos=pos+1;
        line=fullText.substring(oldPos, pos);
      } else {
        line=fullText.substring(oldPos, fullText.length());
      }
      // Each line needs an '='. The key is the text before the first one and the value is the
      // rest, both trimmed, which also drops the line's newline.
      keys[z]=line.substring(0, line.indexOf('=')).trim();
      values[z]=line.substring(line.indexOf('=')+1).trim();
      oldPos=pos;
    }
  }

  public int[] getIntArray(String name) {
    int arId=0;
    while(arId<keys.length) {
      if (name.equals(keys[arId])) {
        break;
      }
      arId++;
    }
    // The name must be present in keys. totalComma ends up as the number of commas, so the array
    // holds one more number than that: "1, 2,3" has two commas and gives 1, 2 and 3. A value
    // without commas returns a single number.
    int totalComma=1;
    int commaPos=-1;
    int posFrom=-1;
    String curValue=values[arId];
    if ((posFrom=curValue.indexOf(","))==-1) {
      return new int [] {Integer.parseInt(curValue)};
    }
    while((posFrom=curValue.indexOf(",", posFrom+1))!=-1) {
      totalComma++;
    }
    int resArray []=new int [totalComma+1];
    posFrom=-1;
    int i=0;
    for (i=0; i<totalComma; i++) {
      commaPos=posFrom;
      posFrom=curValue.indexOf(",", posFrom+1);
      resArray[i]=Integer.parseInt((curValue.substring(commaPos+1, posFrom).trim()));
    }
    resArray[i]=Integer.parseInt((curValue.substring(posFrom+1).trim()));
    return resArray;
  }
}
