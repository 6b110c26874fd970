/*
 * Works as a Kotlin single-argument callback that receives a Diagnostics state. It posts a
 * WebUpdateNotifier carrying that state and the force flag to the activity's main handler, so the
 * update runs on that handler's thread whichever thread invoked it.
 */
package app.bundle;

import app.ximei.rent.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Posts a received bundle state to the activity's main-thread handler.
 */
public final class ResultPoster implements Function1 {
    public final MainActivity activity;
    public final boolean force;

    public ResultPoster(MainActivity activity, boolean force) {
        this.activity = activity;
        this.force = force;
    }

    @Override
    public final Object invoke(Object result) {
        Diagnostics state = (Diagnostics) result;
        // A null state makes this check throw before anything is posted.
        Intrinsics.checkNotNullParameter(state, "result");
        activity.mainHandler.post(new WebUpdateNotifier(activity, force, state));
        // Unit is returned because the callback is typed as a Kotlin function.
        return Unit.INSTANCE;
    }
}
