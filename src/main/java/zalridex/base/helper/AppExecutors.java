package zalridex.base.helper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs disk work, in order, on one background thread.
 */
public class AppExecutors {
    private static final Executor sDiskIO = Executors.newSingleThreadExecutor();

    public static void diskIO(Runnable runnable) {
        sDiskIO.execute(runnable);
    }
}
