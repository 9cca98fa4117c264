/*
 * Checked exception carrying a message and, through the second constructor, an underlying cause.
 */
package unnamed;

public final class SignatureException extends Exception
{
    public SignatureException(String message)
    {
        super(message);
    }

    public SignatureException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

}
