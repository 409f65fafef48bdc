/*
 * Adapts Bouncy Castle's AESLightEngine to the BlockCipher interface. The key bytes come from a
 * ByteData parameter, and the engine's DataLengthException becomes the checked LabelItem.
 */
package unnamed;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.engines.AESLightEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES (16-byte blocks) as a BlockCipher; the key is a ByteData.
 */
public class BlockCore implements BlockCipher {
	private AESLightEngine engine = new AESLightEngine();

	public void init(boolean encrypt, Chainable params) throws IllegalArgumentException {
		// Any other Chainable, null included, is rejected before the engine is touched.
		if (!(params instanceof ByteData)) {
			throw new IllegalArgumentException("key expected");
		}
		engine.init(encrypt, new KeyParameter(((ByteData) params).getData()));
	}

	public int getBlockSize() {
		return engine.getBlockSize();
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws LabelItem, IllegalStateException {
		try {
			return engine.processBlock(in, inOff, out, outOff);
		} catch (DataLengthException e) {
			// Buffers too short for one 16-byte block end up here, and the engine's message is
			// kept.
			throw new LabelItem(e.getMessage());
		}
	}

	public void reset() {
		engine.reset();
	}
}
