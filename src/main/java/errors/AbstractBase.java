/*
 * Abstract root type; its int constructor ignores the value and delegates.
 */
package errors;

public abstract class AbstractBase {
    public AbstractBase() {
    }

    public AbstractBase(int ignored) {
        this();
    }
}
