/*
 * Parses XML-like text incrementally and reports it to a handler. readChunk pulls bytes from the
 * stream and feeds them one by one to processChar, a state machine that collects text, tag names
 * and attributes in shared buffers. Text goes to handler.characters when a '<' begins a tag, and
 * each tag ends in reportTag, which calls startElement and endElement. Text and attribute values
 * pass through decodeEntities, which decodes UTF-8 byte sequences and named entities. Callers
 * repeat readChunk until it returns -1, and stop makes later errors silent.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

public class XmlStreamParser {
  /**
   * States: 0 text, 1 after '<', 2 tag name, 3 between attributes, 4 attribute name, 5 waiting for
   * '=', 6 after '=', 7 and 8 inside double- and single-quoted values, 10 waiting for the '>' that
   * ends the tag.
   */
  private int state;
  private InputStream input;
  private Logger   handler;

  private StringBuffer text;
  private StringBuffer tagName;
  private boolean      closing;
  private boolean      selfClosing;
  private StringBuffer attrName;
  private StringBuffer attrValue;
  /**
   * Holds the TextPair entries of the current tag. It is cleared at the next '<', so a handler
   * that keeps it sees it emptied.
   */
  private Vector       attributes;
  private boolean      stopped;

  public XmlStreamParser(InputStream input, Logger handler) {
    state = 0;
    text = new StringBuffer();
    tagName = new StringBuffer();
    closing = false;
    selfClosing = false;
    attrName = new StringBuffer();
    attrValue = new StringBuffer();
    attributes = new Vector();
    stopped = false;
    this.input = input;
    this.handler = handler;
  }

  public void stop() {
    stopped = true;
  }

  public int readChunk() {
    int totalRead = 0;
    int chunkSize = 128;
    try {
      byte[] chunk = new byte[chunkSize];
      // Reads up to 128 bytes that are already available. Otherwise it blocks on a single read,
      // where end of stream (-1) masks to 0xFF and returns -1.
      int avail = input.available();
      if (avail > 0) {
        int bytesRead;
        int toRead = avail > chunk.length ? chunk.length : avail;
        bytesRead = input.read(chunk, 0, toRead);

        if (bytesRead > 0) {
          for (int i = 0; i < bytesRead; i++) {
            processChar((char)chunk[i]);
          }
          totalRead += bytesRead;
        } else
          return totalRead;
      } else {
        int c = 0xFF & input.read();
        if (c == 0xFF)
          return -1;
        processChar((char) c);
        totalRead++;
      }
      Thread.yield();
    } catch (Throwable e) {
      // Any failure, including one thrown from processChar, ends with -1. The handler hears of it
      // only if stop was not called.
      if (!stopped)
        handler.onError(e);
      totalRead = -1;
    }
    return totalRead;
  }

  private void ignoreChar(char ch) {
  }

  private void flushText() {
    if (text.length() > 0) {
      try {
        // Exceptions from the handler are swallowed here and in reportTag, so parsing continues.
        handler.characters(decodeEntities(text.toString()));
      } catch (Throwable e) {
      }
    }
    text = new StringBuffer();
  }

  private void reportTag() {
    // Tag names are lowercased. A self-closing tag produces a start event and an end event.
    String tag = tagName.toString().toLowerCase();

    try {
      if (selfClosing) {
        handler.startElement(tag, attributes);
        handler.endElement(tag);
      } else if (closing) {
        handler.endElement(tag);
      } else
        handler.startElement(tag, attributes);
    } catch (Throwable e) {
    }
    state = 0;
  }

  private void addAttribute() {
    attributes.addElement(new TextPair(attrName.toString(), decodeEntities(attrValue.toString())));
  }

  private void processChar(char c) {
    switch (state) {
      case 0:
        if (c == '<') {
          state = 1;
          closing = false;
          selfClosing = false;
          tagName = new StringBuffer();
          attributes.removeAllElements();
          flushText();
        } else
          text.append(c);
        break;
      case 1:
        // A '/' right after '<' marks an end tag. Characters before the first letter, such as '?',
        // are skipped.
        if (c == '/' && !closing)
          closing = true;
        else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
          tagName.delete(0, tagName.length());
          tagName.append(c);
          state = 2;
        } else if (c == '?') {
        } else
          ignoreChar(c);
        break;
      case 2:
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
            || (c >= '0' && c <= '9') || c == ':' || c == '_' || c == '-')
          tagName.append(c);
        else if (c == '/') {
          selfClosing = true;
          state = 10;
        } else if (c == '>') {
          reportTag();
          state = 0;
        } else
          state = 3;
        break;
      case 3:
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
            || (c >= '0' && c <= '9') || c == ':' || c == '_') {
          attrName = new StringBuffer();
          attrName.append(c);
          state = 4;
        } else if (c == '/') {
          selfClosing = true;
          state = 10;
        } else if (c == '>') {
          reportTag();
          state = 0;
        }
        break;
      case 4:
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
            || (c >= '0' && c <= '9') || c == ':' || c == '_' || c == '-')
          attrName.append(c);
        else if (c == '=')
          state = 6;
        else
          state = 5;
        break;
      case 5:
        if (c == '=')
          state = 6;
        break;
      case 6:
        // Only quoted values are collected; other characters before the opening quote are skipped.
        if (c == '"') {
          attrValue = new StringBuffer();
          state = 7;
        } else if (c == '\'') {
          attrValue = new StringBuffer();
          state = 8;
        } else if (c == '/') {
          selfClosing = false;
          state = 10;
        } else if (c == '?') {
          state = 10;
        } else if (c == '>') {
          reportTag();
          state = 0;
        } else
          ignoreChar(c);
        break;
      case 7:
        // The other quote kind is kept inside the value. The closing quote stores the attribute
        // and returns to state 3.
        if (c == '"') {
          addAttribute();
          state = 3;
        } else
          attrValue.append(c);
        break;
      case 8:
        if (c == '\'') {
          addAttribute();
          state = 3;
        } else
          attrValue.append(c);
        break;
      case 10:
        if (c == '>') {
          reportTag();
          state = 0;
        } else
          ignoreChar(c);
        break;
    }
  }

  private String decodeEntities(String text) {
    StringBuffer sb = new StringBuffer();
    StringBuffer current = new StringBuffer();
    boolean insideEntity = false;

    int unicodeBuffer = 0;
    char decodedCh;
    int additionalBytes = 0;

    for (int i = 0; i < text.length(); i++) {
      decodedCh = 0;
      char ch = text.charAt(i);

      // Only the low eight bits are tested, so sign-extended bytes from the chunk path decode the
      // same as the masked single bytes. Each continuation byte adds six bits, and the char is
      // emitted when the sequence completes: C3 A9 gives (0x03<<6)|0x29 = 0xE9.
      if ((ch & 0xC0) == 0x80) {
        unicodeBuffer = (unicodeBuffer << 6) | (ch & 0x3F);
        if (--additionalBytes == 0)
          decodedCh = (char) unicodeBuffer;
      } else if ((ch & 0x80) == 0)
        decodedCh = ch;

      else if ((ch & 0xE0 /* 1110 0000 */ ) == 0xC0 /* 1100 0000 */) {
        unicodeBuffer = (ch & 0x1F /* 0001 1111 */);
        additionalBytes = 1;
      } else if ((ch & 0xF0 /* 1111 0000 */ ) == 0xE0 /* 1110 0000 */) {
        unicodeBuffer = (ch & 0x0F /* 0000 1111 */);
        additionalBytes = 2;
      } else if ((ch & 0xF8 /* 1111 1000 */ ) == 0xF0 /* 1111 0000 */) {
        unicodeBuffer = (ch & 0x07 /* 0000 0111 */);
        additionalBytes = 3;
      } else if ((ch & 0xFC /* 1111 1100 */ ) == 0xF8 /* 1111 1000 */) {
        unicodeBuffer = (ch & 0x03 /* 0000 0011 */);
        additionalBytes = 4;
      } else {
        unicodeBuffer = (ch & 0x01 /* 0000 0001 */);
        additionalBytes = 5;
      }

      if (decodedCh != 0) {
        // Entity names are collected from '&' to ';'. lt, gt, quot, amp and apos are replaced,
        // other names give '?', and text after an '&' with no later ';' is not emitted.
        if (decodedCh == '&')
          insideEntity = true;
        else if (decodedCh == ';') {
          insideEntity = false;
          if (current.toString().equals("lt"))
            sb.append('<');
          else if (current.toString().equals("gt"))
            sb.append('>');
          else if (current.toString().equals("quot"))
            sb.append('"');
          else if (current.toString().equals("amp"))
            sb.append('&');
          else if (current.toString().equals("apos"))
            sb.append('\'');
          else if (current.length() > 0)
            sb.append('?');
          else
            // lone semicolon
            sb.append(';');
          current.delete(0, current.length());
        } else if (insideEntity)
          current.append(decodedCh);
        else
          sb.append(decodedCh);
      }
    }
    return sb.toString();
  }
}
