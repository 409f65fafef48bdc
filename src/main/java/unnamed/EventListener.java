package unnamed;

public interface EventListener {

	/**
	 * Both the source and payload are untyped; receivers must cast them.
	 */
	void handle(Object source, Object payload);
	
}
