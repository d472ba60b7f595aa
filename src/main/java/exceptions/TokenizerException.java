/*
 * Abstract checked exception that carries a message; the int overload ignores the number and keeps
 * only the message.
 */
package exceptions;

public abstract class TokenizerException extends Exception {
    public TokenizerException(String str) {
        super(str);
    }

    public TokenizerException(String str, int ignored) {
        this(str);
    }
}
