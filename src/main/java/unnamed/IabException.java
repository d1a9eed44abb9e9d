package unnamed;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it a BillingResult object that can be used to access
 * the original error code.
 */
public final class IabException extends Exception
{
	/**
	 * Keeps the billing code. The exception message is taken from result.message.
	 */
	BillingResult result;


	private IabException(BillingResult r)
	{
		this(r, null);
	}


	/**
	 * Builds the BillingResult from a response code and message. The overload below also records
	 * the cause.
	 */
	public IabException(int response, String message)
	{
		this(new BillingResult(response, message));
	}


	private IabException(BillingResult r, Exception cause)
	{
		super(r.message, cause);
		result = r;
	}


	public IabException(int response, String message, Exception cause)
	{
		this(new BillingResult(response, message), cause);
	}

}
