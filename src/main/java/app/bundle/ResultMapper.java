package app.bundle;

import java.util.function.Function;

import kotlin.jvm.functions.Function1;

/**
 * Exposes one of the app's Kotlin functions as a {@link Function}; the kind
 * selects which function is wrapped.
 */
public final class ResultMapper implements Function {
    public final int kind;
    public final Function1 function;

    public ResultMapper(Function1 function, int kind) {
        this.kind = kind;
        this.function = function;
    }

    @Override public Object apply(Object value) {
        // Kind 0 expects an OpenConnectionFunction and any other kind a DeferredAction. A function
        // of the wrong type throws ClassCastException.
        switch (this.kind) {
            case 0: return ((OpenConnectionFunction) function).invoke(value);
            default: return ((DeferredAction) function).invoke(value);
        }
    }
}
