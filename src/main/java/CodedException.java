public final
class CodedException extends RuntimeException
{
	private int	code;

	/**
	 * The code is kept so a catcher can tell failures apart without parsing a message.
	 */
	public CodedException( int code )
	{
		this.code = code;
	}

	/**
	 * Gets exception code.
	 * 
	 * @return exception code.
	 */
	public final int getCode()
	{
		return ( code );
	}
}
