package unnamed;

/**
 * Buffered block cipher with padding. update keeps the last block back; doFinal pads it when
 * encrypting and strips the padding when decrypting.
 */
public class PaddedCipher implements Cipher {
	private BlockCipher cipher;
	private BlockCodec padding;
	private byte[] buf;
	private int bufOff;
	private boolean encrypting;

	public PaddedCipher(BlockCipher cipher, BlockCodec padding) {
		this.cipher = cipher;
		this.padding = padding;
		// Holds one block of pending input; bufOff counts its filled bytes, from 0 up to the block
		// size.
		buf = new byte[cipher.getBlockSize()];
	}

	/**
	 * A LinkedPair gives the padding its random source and the cipher the rest of the chain.
	 */
	public void init(boolean encrypt, Chainable params) throws IllegalArgumentException {
		encrypting = encrypt;
		bufOff = 0;
		if (params instanceof LinkedPair) {
			LinkedPair pair = (LinkedPair) params;
			padding.setConfig(pair.getHead());
			cipher.init(encrypt, pair.getNext());
		} else {
			padding.setConfig(new CryptoRandom());
			cipher.init(encrypt, params);
		}
	}

	/**
	 * Bytes that update and doFinal together may write for length more input bytes.
	 */
	public int outputSize(int length) {
		// With 16-byte blocks, 20 more bytes plus 4 buffered make 24, leftOver 8, result 32. With
		// 28 more bytes the total is 32 and leftOver 0, giving 48 when encrypting (one whole
		// padding block) and 32 when decrypting.
		int total = length + bufOff;
		int leftOver = total % buf.length;
		if (leftOver == 0) {
			return encrypting ? total + buf.length : total;
		}
		return total - leftOver + buf.length;
	}

	public int update(byte[] in, int inOff, int length, byte[] out, int outOff) throws LabelItem {
		int written = 0;
		while (length > 0) {
			// A full buffer is only processed once more input follows it.
			if (bufOff == buf.length) {
				written += cipher.processBlock(buf, 0, out, outOff + written);
				bufOff = 0;
			}
			int n = Math.min(length, buf.length - bufOff);
			System.arraycopy(in, inOff, buf, bufOff, n);
			bufOff += n;
			inOff += n;
			length -= n;
		}
		return written;
	}

	public int doFinal(byte[] out, int outOff) throws LabelItem, AppException {
		int written = 0;
		if (encrypting) {
			// A full block held back by update is written first, so padding then fills a whole
			// extra block.
			if (bufOff == buf.length) {
				written = cipher.processBlock(buf, 0, out, outOff);
				bufOff = 0;
			}
			padding.encodeBlock(buf, bufOff);
			written += cipher.processBlock(buf, 0, out, outOff + written);
		} else {
			if (bufOff != buf.length) {
				throw new LabelItem("last block incomplete in decryption");
			}
			// Decrypted in place; decodeBlock returns how many padding bytes to drop from the end.
			cipher.processBlock(buf, 0, buf, 0);
			written = buf.length - padding.decodeBlock(buf);
			System.arraycopy(buf, 0, out, outOff, written);
		}
		// Leaves the buffer empty and the cipher reset for the next operation.
		bufOff = 0;
		cipher.reset();
		return written;
	}
}
