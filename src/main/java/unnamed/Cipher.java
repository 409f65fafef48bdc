package unnamed;

/**
 * A buffered cipher: update as often as needed, then doFinal once.
 */
public interface Cipher {

	public void init(boolean encrypt, Chainable params) throws IllegalArgumentException;

	/**
	 * Upper bound on what update and doFinal may write for length more input bytes.
	 */
	public int outputSize(int length);

	public int update(byte[] in, int inOff, int length, byte[] out, int outOff) throws LabelItem;

	public int doFinal(byte[] out, int outOff) throws LabelItem, AppException;
}
