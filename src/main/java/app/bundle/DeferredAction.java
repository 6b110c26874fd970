package app.bundle;

import app.ximei.rent.MainActivity;

import app.relay.NativeSessionManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DeferredAction implements Function1 {
    public final int kind;
    public final Object target;

    public DeferredAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * For kind 0, commit runs while holding bundleManager.connectionLock. It is refused with
     * IllegalStateException once the bundle is released, so no commit ever runs after release. Any
     * other kind creates a NativeSessionManager for the target activity; the String argument is
     * only checked.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                BundleManager bundleManager = (BundleManager) target;
                Function0 commit = (Function0) obj;
                Intrinsics.checkNotNullParameter(commit, "commit");
                
                synchronized (bundleManager.connectionLock) {
                    if (bundleManager.released) {
                        throw new IllegalStateException("Check failed.");
                    }
                    commit.invoke();
                }
                return Unit.INSTANCE;

            default:
                MainActivity mainActivity = (MainActivity) target;
                Intrinsics.checkNotNullParameter(obj, "it");
                return new NativeSessionManager(mainActivity);
        }
    }
}
