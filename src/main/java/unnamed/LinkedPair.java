/*
 * Holds a fixed link: a CryptoRandom head and the next Chainable, both set once at construction.
 */
package unnamed;

public class LinkedPair implements Chainable
{
	private CryptoRandom head;

	private Chainable next;

	public LinkedPair(Chainable next, CryptoRandom head)
	{
		this.head = head;
		this.next = next;
	}

	public CryptoRandom getHead()
	{
		return head;
	}

	public Chainable getNext()
	{
		return next;
	}
}
