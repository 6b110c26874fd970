package app.bundle;

import java.net.URL;

import kotlin.jvm.functions.Function1;

/**
 * Opens a URL's connection; BundleManager.download takes its connections from here.
 */
public final class OpenConnectionFunction implements Function1 {
    public final int kind;

    public OpenConnectionFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object url) {
        try {
            return ((URL) url).openConnection();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
