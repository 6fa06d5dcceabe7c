/*
 * Turns activity and fragment lifecycle callbacks into Logger calls: pages are entered on create
 * or resume and left on pause. It also decides when the app has gone to the background or
 * finished. Two hash-code sets do this. When mForegroundActivitySet, the set of resumed
 * activities, becomes empty, the after-paused action runs 2 s later. When mPageSet, which holds
 * live activities and resumed InspectFragments, becomes empty on an activity destroy,
 * MESSAGE_RESET fires 1 s later and calls Logger.exit. Any create or resume cancels both pending
 * actions, so a quick switch between activities ends nothing. The active flag makes Logger.active
 * report a session start once, until the next reset.
 */
package zalridex.log;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashSet;
import java.util.Set;

class WatchDog extends FragmentManager.FragmentLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final int MESSAGE_RESET = 1;
    private final Set<Integer> mPageSet = new HashSet<>();
    private final Set<Integer> mForegroundActivitySet = new HashSet<>();

    /**
     * Runs on the main thread. The reset clears active, so the next create or resume reports a new
     * start through Logger.active.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MESSAGE_RESET) {
                active = false;
                Logger.exit();
            }
            return true;
        }
    });
    private boolean active;
    private Paused mAfterPaused;

    WatchDog(Runnable afterPaused) {
        mAfterPaused = new Paused(afterPaused);
    }

    @Override
    public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
        fragmentEnter(f);
    }

    @Override
    public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        // While a visible InspectFragment is in mPageSet, destroying activities cannot bring the
        // set to empty and schedule an exit.
        if (f instanceof InspectFragment) {
            mPageSet.add(f.hashCode());
        }
        fragmentEnter(f);
    }

    @Override
    public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f) {
        // Only InspectFragments are ever entered, so only they need leaving; Logger.leave ignores
        // an object that was never entered.
        if (f instanceof InspectFragment) {
            mPageSet.remove(f.hashCode());
            Logger.leave(f);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Cancelling both pending callbacks keeps an activity created within the delay from
        // pausing or ending the session.
        mHandler.removeMessages(MESSAGE_RESET);
        mHandler.removeCallbacks(mAfterPaused);
        // Stays false while Logger.active finds no uid, so the check repeats on later callbacks.
        if (!active) {
            active = Logger.active();
        }
        mPageSet.add(activity.hashCode());
        activityEnter(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        mHandler.removeMessages(MESSAGE_RESET);
        mHandler.removeCallbacks(mAfterPaused);
        if (!active) {
            active = Logger.active();
        }
        activityEnter(activity);
        // Added after entering, so pausing this activity is what later empties the set.
        mForegroundActivitySet.add(activity.hashCode());
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Logger.leave(activity);
        mForegroundActivitySet.remove(activity.hashCode());
        if (mForegroundActivitySet.isEmpty()) {
            Log.d("xlog", "foreground array is empty, schedule to pause");
            // If another activity resumes within 2000 ms, onActivityResumed removes this callback
            // before it runs.
            mHandler.postDelayed(mAfterPaused, 2000L);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Only when no activity or resumed InspectFragment remains is the exit scheduled.
        mPageSet.remove(activity.hashCode());
        if (mPageSet.isEmpty()) {
            Log.d("xlog", "array is empty, schedule to exit");
            // A create or resume within 1000 ms removes this message and keeps the current record.
            mHandler.sendEmptyMessageDelayed(MESSAGE_RESET, 1000L);
        }
    }

    private void activityEnter(Activity activity) {
        if (activity instanceof FragmentActivity) {
            // Dropped first, so that the create and each resume leave one registration.
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            fm.unregisterFragmentLifecycleCallbacks(this);
            // Passing true also delivers callbacks for nested child fragments.
            fm.registerFragmentLifecycleCallbacks(this, true);
        }
        if (activity instanceof NonInspectActivity) {
            return;
        }
        Logger.enter(activity);
    }

    private void fragmentEnter(Fragment f) {
        if (f instanceof InspectFragment) {
            // Fragments not marked user-visible, such as off-screen pager pages, are not entered.
            if (f.getUserVisibleHint()) {
                Logger.enter(f);
            }
        }
    }

    /**
     * Wraps the optional callback so that a null afterAppPaused is tolerated. It also gives
     * postDelayed and removeCallbacks one stable object to match.
     */
    private static class Paused implements Runnable {
        private Runnable mRunnable;

        public Paused(Runnable r) {
            mRunnable = r;
        }

        @Override
        public void run() {
            Log.d("xlog", "paused");
            if (mRunnable != null) {
                mRunnable.run();
            }
        }
    }
}
