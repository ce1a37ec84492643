/*
 * A checked exception that carries only a message string.
 */
package DalmeTix.GPIO;

public class GPIOException extends Exception
{
	public GPIOException(String message)
	{
		super(message);
	}
}
