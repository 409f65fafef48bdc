/*
 * Block cipher contract: init with a direction and Chainable parameters, then process blocks at
 * buffer offsets, or reset.
 */
package unnamed;

public interface BlockCipher {

	public void init(boolean encrypt, Chainable params) throws IllegalArgumentException;
	
	public int getBlockSize();
	
	public int processBlock(byte[] inputBuffer, int inputOffset, byte[] outputBuffer, int outputOffset) throws LabelItem, IllegalStateException;
	
	public void reset();
	
}
