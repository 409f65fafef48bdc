package unnamed;

/**
 * Constructors pass only the optional message to BaseException.
 */
public class AppException extends BaseException {

	public AppException() {
	}

	public AppException(String msg) {
		super(msg);
	}
}
