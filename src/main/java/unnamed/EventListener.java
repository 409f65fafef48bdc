package unnamed;

public interface EventListener {

	/**
	 * Both the source and type are untyped; receivers must cast them.
	 */
	void handle(Object source, Object type);
	
}
