/**
 * App Exception.
 */

public final class AppException2 extends Exception {
	
	public AppException2() {
		super();
	}
	
	/**
	 * Creates a new AppException with specified reason.
	 * @param reason reason for Exception
	 */
	public AppException2(final String reason) {
	    super(reason);
	}

}
