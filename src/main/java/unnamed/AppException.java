package unnamed;

/**
 * Constructors pass only the optional message to MessageException.
 */
public class AppException extends MessageException {

	public AppException() {
	}

	public AppException(String msg) {
		super(msg);
	}
}
