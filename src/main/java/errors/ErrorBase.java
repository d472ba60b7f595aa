/*
 * Extends AbstractBase; its int constructor discards the value and chains to the no-arg one.
 */
package errors;

public abstract class ErrorBase extends AbstractBase {
    public ErrorBase() {
    }

    public ErrorBase(int ignored) {
        this();
    }
}
