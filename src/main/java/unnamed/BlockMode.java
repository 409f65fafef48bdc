/*
 * Wraps another block cipher in CBC (cipher block chaining) mode. Before encryption, each
 * plaintext block is XORed with the previous ciphertext block, or with the IV for the first block,
 * and decryption reverses this. init copies the IV and resets the chain, then sets up the
 * underlying cipher. After that, each processBlock call handles one block in the chosen direction,
 * and reset restarts the chain from the stored IV.
 */
package unnamed;

public class BlockMode implements BlockCipher {
	private byte[] iv;
	/**
	 * Holds the previous ciphertext block, or the IV right after reset; chaining depends on it
	 * carrying over between processBlock calls.
	 */
	private byte[] feedback;
	/**
	 * Spare buffer for decryption: it takes the incoming ciphertext and is then swapped into
	 * feedback, so the two arrays trade roles on every block.
	 */
	private byte[] nextFeedback;
	private int blockSize;
	private BlockCipher cipher = null;
	private boolean encrypting;

	public BlockMode(BlockCipher cipher) {
		this.cipher = cipher;
		blockSize = cipher.getBlockSize();
		iv = new byte[blockSize];
		feedback = new byte[blockSize];
		nextFeedback = new byte[blockSize];
	}

	public void init(boolean encrypting, Chainable params)
			throws IllegalArgumentException {
		this.encrypting = encrypting;
		if (params instanceof KeyHolder) {
			KeyHolder keyHolder = (KeyHolder) params;
			byte[] iv = keyHolder.getData();
			if (iv.length != blockSize) {
				throw new IllegalArgumentException(
						"initialisation vector must be the same length as block size");
			}
			System.arraycopy(iv, 0, this.iv, 0, iv.length);
			reset();
			cipher.init(encrypting, keyHolder.getKey());
		} else {
			reset();
			cipher.init(encrypting, params);
		}
	}

	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	public int processBlock(byte[] input, int inOff, byte[] output, int outOff)
			throws LabelItem, IllegalStateException {
		return encrypting == true ? encryptBlock(input, inOff, output, outOff)
				: decryptBlock(input, inOff, output, outOff);
	}

	public void reset() {
		System.arraycopy(iv, 0, feedback, 0, iv.length);
		cipher.reset();
	}

	private int encryptBlock(byte[] input, int inOff, byte[] output, int outOff)
			throws LabelItem, IllegalStateException {
		if (inOff + blockSize > input.length) {
			throw new LabelItem("input buffer too short");
		}
		for (int i = 0; i < blockSize; i++) {
			// The XOR is done in place, so feedback itself becomes the input to the underlying
			// cipher.
			feedback[i] = (byte) (feedback[i] ^ input[inOff + i]);
		}
		int length = cipher.processBlock(feedback, 0, output, outOff);
		// The ciphertext just produced becomes the feedback that the next block chains on.
		System.arraycopy(output, outOff, feedback, 0, feedback.length);
		return length;
	}

	private int decryptBlock(byte[] input, int inOff, byte[] output, int outOff)
			throws LabelItem, IllegalStateException {
		if (inOff + blockSize > input.length) {
			throw new LabelItem("input buffer too short");
		}
		// The ciphertext is saved before decrypting because output may be the same array as input,
		// and this block's ciphertext is the next block's feedback.
		System.arraycopy(input, inOff, nextFeedback, 0, blockSize);
		int length = cipher.processBlock(input, inOff, output, outOff);
		for (int i = 0; i < blockSize; i++) {
			output[outOff + i] = (byte) (output[outOff + i] ^ feedback[i]);
		}
		byte[] tmp = feedback;
		feedback = nextFeedback;
		nextFeedback = tmp;
		return length;
	}
}
