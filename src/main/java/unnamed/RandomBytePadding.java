/*
 * Pads a block from a given offset with random bytes, or zeros when no random source is set, and
 * stores the pad length in the last byte; decoding reads that length back.
 */
package unnamed;

public class RandomBytePadding implements BlockCodec
{
	public CryptoRandom random = null;

	public void setConfig(CryptoRandom random)
		throws IllegalArgumentException
	{
		this.random=random;
      
	}

	public int encodeBlock(byte[] block,int offset)
	{
		// E.g. a 16-byte block at offset 10: pad length 6, bytes 10 to 14 filled, byte 15 set to
		// 6.
		byte val = (byte)(block.length - offset);
		while (offset < block.length - 1)
		{
            if (random == null) block[offset++] = 0;
			else block[offset++] = (byte)random.nextInt();   
			
		}
		
		block[offset] = val;
		return val;
	}

	public int decodeBlock(byte[] block)
		throws AppException
	{
		int val = block[block.length - 1]&0xFF;
		
		if (val > block.length)
		{
			 throw new AppException("pad block corrupted");
		}
        
		return val;
	}
}
