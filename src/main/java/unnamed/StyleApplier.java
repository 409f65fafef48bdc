package unnamed;

/**
 * Receives the page ShopPageParser has read, or null when there is none.
 */
public interface StyleApplier {
	/**
	 * page may be null, so it has to be checked before use.
	 */
	public void apply(ElementInfo page);
}
