/*
 * Computes SHA-1 on top of BlockDigest. Each processBlock call packs four bytes into one
 * big-endian word, and at sixteen words finishBlock expands them to eighty and folds them into the
 * chaining values h0 to h4. appendLength puts the 64-bit bit length into words 14 and 15. finish
 * writes the five values out as 20 bytes and resets the object for reuse.
 */
package unnamed;

/**
 * Implementation of the Secure Hash Algorithm (SHA-1) based on the standards
 * set out in NIST FIPS 180-1, Federal Information Processing Standard (FIPS)
 * Publication 180-1 : Secure Hash Standard.
 */
public class Sha1Digest
    extends BlockDigest
{
    private int           h0, h1, h2, h3, h4;
    private int[]  words = new int[80];
    private int  wordCount;
    
    /**
     * Standard constructor
     */
    public Sha1Digest()
    {
        reset();
    }
    
    /**
     * Return the size in bytes of the digest.
     *
     * @return byte length of this digest.
     */
    public int getDigestLength()
    {
        return 20;
    }
    
    public void processBlock(byte[] in, int inOff)
    {
        // Bytes 0x61, 0x62, 0x63, 0x80 become the word 0x61626380; each call consumes exactly four
        // bytes.
        words[wordCount++] = (int)((in[inOff] & 0xff) << 24)
                        | (int)((in[inOff + 1] & 0xff) << 16)
                        | (int)((in[inOff + 2] & 0xff) << 8)
                        | (int)((in[inOff + 3] & 0xff));
        
        // Sixteen words make one 512-bit block, which is compressed at once.
        if (wordCount == 16)
        {
            finishBlock();
        }
    }
    
    private void writeInt(int n, byte[] bytes, int off)
    {
        // Most significant byte first: 0x67452301 gives 67 45 23 01.
        bytes[off++] = (byte)(n >>> 24);
        bytes[off++] = (byte)(n >>> 16);
        bytes[off++] = (byte)(n >>> 8);
        bytes[off++] = (byte)(n);
    }
    
    public void appendLength(long bitLength)
    {
        // With 15 words buffered there is no room for the two length words, so that block is
        // compressed first and the length goes into a fresh zeroed block.
        if (wordCount > 14)
        {
            finishBlock();
        }
        
        words[14] = (int)(bitLength >>> 32);
        // The int cast keeps the low 32 bits for word 15.
        words[15] = (int)(bitLength & 0xffffffff);
    }
    
    /**
     * Close the digest, producing the final digest value. The call
     * leaves the digest reset.
     * Return the size in bytes of the digest.
     *
     * @param out the array the digest is to be copied into.
     * @param outOff the offset into the out array the digest is to start at.
     */
    public int finish(byte[] out, int outOff)
    {
        finish();
        
        // out needs room from outOff to outOff + 19.
        writeInt(h0, out, outOff);
        writeInt(h1, out, outOff + 4);
        writeInt(h2, out, outOff + 8);
        writeInt(h3, out, outOff + 12);
        writeInt(h4, out, outOff + 16);
        
        // Leaves the object ready for the next message.
        reset();
        
        return 20;
    }
    
    /**
     * reset the chaining variables
     */
    public void reset()
    {
        super.reset();
        
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;
        
        wordCount = 0;
        // All 80 words are cleared, so nothing from an earlier message survives.
        for (int i = 0; i != words.length; i++)
        {
            words[i] = 0;
        }
    }
    
    /*
    * rotate int x left n bits.
    */
    private int rotate(int x, int n)
    {
        // Meant for n from 1 to 31; with 30 it equals a right rotation by 2.
        return (x << n) | (x >>> (32 - n));
    }
    
    private int f1(int u, int v, int w)
    {
        // Choose: each bit comes from v where u is 1 and from w where u is 0.
        return ((u & v) | ((~u) & w));
    }
    
    private int f2(int u, int v, int w)
    {
        return (u ^ v ^ w);
    }
    
    private int f3(int u, int v, int w)
    {
        // Majority: a bit is 1 when at least two of the three inputs have it.
        return ((u & v) | (u & w) | (v & w));
    }
    
    public void finishBlock()
    {
        // expand the 16 message words to 80
        for (int i = 16; i < 80; i++)
        {
            // XOR of the words 3, 8, 14 and 16 places back, then rotated left by one bit.
            int t = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            words[i] = t << 1 | t >>> 31;
        }
        
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        
        int idx = 0;
        
        // Rounds 0 to 19 as four passes of five steps. The steps rename a to e rather than
        // shifting them, so the roles are back in place after each pass, and idx walks words 0 to
        // 79 over the four loops.
        for (int j = 0; j < 4; j++)
        {
            e += rotate(a, 5) + f1(b, c, d) + words[idx++] + 0x5a827999;
            b = rotate(b, 30);
            
            d += rotate(e, 5) + f1(a, b, c) + words[idx++] + 0x5a827999;
            a = rotate(a, 30);
            
            c += rotate(d, 5) + f1(e, a, b) + words[idx++] + 0x5a827999;
            e = rotate(e, 30);
            
            b += rotate(c, 5) + f1(d, e, a) + words[idx++] + 0x5a827999;
            d = rotate(d, 30);
            
            a += rotate(b, 5) + f1(c, d, e) + words[idx++] + 0x5a827999;
            c = rotate(c, 30);
        }
        
        for (int j = 0; j < 4; j++)
        {
            e += rotate(a, 5) + f2(b, c, d) + words[idx++] + 0x6ed9eba1;
            b = rotate(b, 30);
            
            d += rotate(e, 5) + f2(a, b, c) + words[idx++] + 0x6ed9eba1;
            a = rotate(a, 30);
            
            c += rotate(d, 5) + f2(e, a, b) + words[idx++] + 0x6ed9eba1;
            e = rotate(e, 30);
            
            b += rotate(c, 5) + f2(d, e, a) + words[idx++] + 0x6ed9eba1;
            d = rotate(d, 30);
            
            a += rotate(b, 5) + f2(c, d, e) + words[idx++] + 0x6ed9eba1;
            c = rotate(c, 30);
        }
        
        for (int j = 0; j < 4; j++)
        {
            e += rotate(a, 5) + f3(b, c, d) + words[idx++] + 0x8f1bbcdc;
            b = rotate(b, 30);
            
            d += rotate(e, 5) + f3(a, b, c) + words[idx++] + 0x8f1bbcdc;
            a = rotate(a, 30);
            
            c += rotate(d, 5) + f3(e, a, b) + words[idx++] + 0x8f1bbcdc;
            e = rotate(e, 30);
            
            b += rotate(c, 5) + f3(d, e, a) + words[idx++] + 0x8f1bbcdc;
            d = rotate(d, 30);
            
            a += rotate(b, 5) + f3(c, d, e) + words[idx++] + 0x8f1bbcdc;
            c = rotate(c, 30);
        }
        
        // Rounds 60 to 79; j <= 3 gives the same four passes as j < 4.
        for (int j = 0; j <= 3; j++)
        {
            e += rotate(a, 5) + f2(b, c, d) + words[idx++] + 0xca62c1d6;
            b = rotate(b, 30);
            
            d += rotate(e, 5) + f2(a, b, c) + words[idx++] + 0xca62c1d6;
            a = rotate(a, 30);
            
            c += rotate(d, 5) + f2(e, a, b) + words[idx++] + 0xca62c1d6;
            e = rotate(e, 30);
            
            b += rotate(c, 5) + f2(d, e, a) + words[idx++] + 0xca62c1d6;
            d = rotate(d, 30);
            
            a += rotate(b, 5) + f2(c, d, e) + words[idx++] + 0xca62c1d6;
            c = rotate(c, 30);
        }
        
        // int additions wrap modulo 2^32, as SHA-1 requires.
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        
        //
        // reset the offset and clean out the word buffer.
        //
        wordCount = 0;
        // Words 16 to 79 are recomputed for every block, so only 0 to 15 need zeroing; any word
        // not written before the next compression then reads as zero.
        for (int i = 0; i < 16; i++)
        {
            words[i] = 0;
        }
    }
}
