/**
 * App Exception.
 */

public final class AppException extends RuntimeException {
	
	/**
	 * Unchecked, so methods can throw it without declaring it.
	 */
	public AppException() {
		super();
	}
	
	/**
	 * Creates a new AppException with specified reason.
	 * @param reason reason for Exception
	 */
	public AppException(final String reason) {
	    super(reason);
	}

}
