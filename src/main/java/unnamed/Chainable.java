package unnamed;

/**
 * Marker for the parameters handed down a cipher chain.
 */
public interface Chainable {
}
