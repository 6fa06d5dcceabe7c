package zalridex.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import zalridex.base.helper.AppExecutors;
import zalridex.log.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts ExampleApp, visits ExampleActivity with its fragment, records an event, closes the
 * activity and waits until the Uploader has printed the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRunner {
    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> page = Robolectric.buildActivity(ExampleActivity.class).setup();
        Logger.record("click", "start", 1);
        page.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        CountDownLatch printed = new CountDownLatch(1);
        AppExecutors.diskIO(printed::countDown);
        printed.await(10, TimeUnit.SECONDS);
    }
}
