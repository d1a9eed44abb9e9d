/*
 * Checked exception naming the reflected method whose lookup or call failed.
 */
package unnamed;

final class ReflectionException extends Exception
{
	private static final long serialVersionUID = -996812356902545308L;


	public ReflectionException(String message)
	{
		super(message);
	}
}
