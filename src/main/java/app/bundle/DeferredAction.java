package app.bundle;

import app.ximei.rent.MainActivity;

import app.relay.NativeSessionManager;

public final class DeferredAction implements g0.l_2 {
    public final int kind;
    public final Object target;

    public DeferredAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * For kind 0, commit runs while holding bundleManager.lock. It is refused with
     * IllegalStateException once the bundle is closed, so no commit ever runs after close. Any
     * other kind creates a NativeSessionManager for the target activity; the String argument is
     * only checked.
     */
    @Override
    public final Object b(Object obj) {
        switch (this.kind) {
            case 0:
                BundleManager bundleManager = (BundleManager) target;
                g0.a_2 commit = (g0.a_2) obj;
                h0.e_2.e(commit, "commit");
                
                synchronized (bundleManager.lock) {
                    if (bundleManager.closed) {
                        throw new IllegalStateException("Check failed.");
                    }
                    commit.a();
                }
                return y.e_2.c;

            default:
                MainActivity mainActivity = (MainActivity) target;
                h0.e_2.e((String) obj, "it");
                return new NativeSessionManager(mainActivity);
        }
    }
}
