package app.bundle;

import java.util.function.Function;

import app.relay.NativeSessionManager;

/**
 * Exposes one of the app's Kotlin functions as a {@link Function}; the kind
 * selects which function is wrapped.
 */
public final class ResultMapper implements Function {
    public final int kind;
    public final g0.l_2 function;

    public ResultMapper(g0.l_2 function, int kind) {
        this.kind = kind;
        this.function = function;
    }

    @Override public Object apply(Object value) {
        // Kind 0 expects an OpenConnectionFunction and any other kind a BundleCallback. A function
        // of the wrong type throws ClassCastException.
        switch (this.kind) {
            case 0: return ((OpenConnectionFunction) function).b(value);
            default: return (NativeSessionManager) ((BundleCallback) function).b(value);
        }
    }
}
