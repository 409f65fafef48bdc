/*
 * Declares encoding and decoding of byte blocks, configured through setConfig.
 */
package unnamed;

public interface BlockCodec
{
	void setConfig(CryptoRandom cfg) throws IllegalArgumentException;

	int encodeBlock(byte[] block, int offset);

	int decodeBlock(byte[] block) throws AppException;
}
