/*
 * Abstract base with no state; the int constructor ignores its argument and delegates.
 */
package exceptions;

public abstract class ModelBase {
    public ModelBase() {
    }

    public ModelBase(int ignored) {
        this();
    }
}
