/*
 * Stateless error value with a shared INSTANCE; any two NetworkError objects compare equal and
 * share one fixed hash, so fresh instances act like the singleton.
 */
package errors;

public final class NetworkError extends ErrorBase {
    public static final NetworkError INSTANCE = new NetworkError();

    public NetworkError() {
        super(0);
    }

    @Override
    public final String toString() {
        return "NetworkError";
    }

    @Override
    public final int hashCode() {
        return 529590496;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkError)) {
            return false;
        }
        return true;
    }
}
