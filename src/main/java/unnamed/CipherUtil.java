/*
 * Runs byte arrays through a padded block cipher and hashes byte arrays into ByteData. process
 * always passes false as the init flag. One lazily made CryptoRandom and one RandomBytePadding are
 * shared across calls, while a fresh cipher is built for each call.
 */
package unnamed;

public class CipherUtil {
   private static CryptoRandom buffer;
   private static Key key = new Key("1");  
   
   private static RandomBytePadding cache = null;
   
   private static CryptoRandom getBuffer() {
      if (buffer == null) buffer = new CryptoRandom();
      return buffer;
   }
   
   public static byte[] process(byte[] data, Chainable mode) {
      return transform(data, 0, data.length, mode, false);
   }   

   
   private static byte[] transform(byte[] data, int offset, int length, Chainable mode, boolean encrypt) {
      if (cache == null) {
         cache = new RandomBytePadding();
      }
      Cipher cipher = new PaddedCipher(new BlockMode(new BlockCore()), cache);
      cipher.init(encrypt, new LinkedPair(mode, getBuffer()));
      // Sizes the buffer from outputSize, then trims it to the bytes that update and doFinal
      // actually wrote: 32 allocated and 27 written gives a 27-byte copy.
      byte[] output = new byte[cipher.outputSize(length)];
      int written = cipher.update(data, offset, length, output, 0);
      int total;
      try {
         total =  written + cipher.doFinal(output, written);
      } catch (Exception e) {
         // A failure in doFinal yields null rather than an exception, so callers must check for
         // it.
         return null;
      }
      if (total < output.length) {
         byte[] trimmed = new byte[total];
         System.arraycopy(output, 0, trimmed, 0, trimmed.length);
         return trimmed;
      }
      return output;
   }
   
   public static ByteData computeHash(byte[] data) {
      Sha1Digest hash;      
      hash = new Sha1Digest();
      hash.update(data, 0, data.length);
      byte[] digest = new byte[32];
      hash.finish(digest, 0);
      hash = null;
      
      return new ByteData(digest);
   }
}
