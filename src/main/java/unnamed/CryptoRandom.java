/*
 * Replaces java.util.Random output with bytes from a pluggable ByteWriter, by default a
 * CounterModeWriter over Sha1Digest; nextInt and next build their ints from those bytes.
 */
package unnamed;

import java.util.Random;

public class CryptoRandom extends Random {

	public ByteWriter generator;
	
	private static CryptoRandom shared = new CryptoRandom(new CounterModeWriter(new Sha1Digest()));
	
	public CryptoRandom() {
		super(0L);
		generator = new CounterModeWriter(new Sha1Digest());
		setSeed(System.currentTimeMillis());
	}
	
	public CryptoRandom(ByteWriter g) {
		super(0L);
		this.generator = g;
	}
	
	public void fillBytes(byte[] b) {
		generator.writeBytes(b);
	}
	
	public void setSeed(long seed) {
		// A zero seed is ignored, and any other seed is fed to generator through writeLong.
		if (seed != 0) {
			generator.writeLong(seed);
		}
	}
	
	public int nextInt() {
		byte[] b = new byte[4];
		this.fillBytes(b);
		int x = 0;
		for (int j = 0; j < 4; j++) {
			x = (x << 8) + (b[j] & 0xff);
		}
		return x;
	}
	
	public final int next(int n) {
		int byteLen = (n + 7) / 8;
		byte[] bytes = new byte[byteLen];
		this.fillBytes(bytes);
		int x = 0;
		for (int j = 0; j < byteLen; j++) {
			x = (x << 8) + (bytes[j] & 0xff);
		}
		// Keeps the low n bits. For example, n = 12 reads the 2 bytes 0xAB 0xCD, and 0xABCD &
		// 0xFFF gives 0xBCD.
		return (x & ((1 << n) - 1));
	}
	
}
