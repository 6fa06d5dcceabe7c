/*
 * Robolectric tests that drive Logger through activity and fragment lifecycles and check the JSON
 * records its uploader receives. setUp installs an uploader that decodes each file, keeps element
 * 0 of its JSON array in uploads and hands the file back. It also passes a pause action that
 * counts into paused and a namer that answers only for Reused. Logger's state is static, so each
 * test starts a fresh record and drains the disk thread before clearing uploads. Every check reads
 * through uploads(), which first waits for all disk tasks queued so far.
 */
package zalridex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import zalridex.base.IdRetriever;
import zalridex.base.helper.AppExecutors;
import zalridex.log.pojo.Log;
import zalridex.log.pojo.LogRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * An activity with no marker interface, expected under its class name as host.
     */
    public static class Page extends Activity {
    }

    /**
     * getHost gives the fallback name "reused"; the setUp namer returns the name field for this
     * class instead.
     */
    public static class Reused extends Activity implements IReusePage {
        @Override
        public String getHost() {
            return "reused";
        }
    }

    /**
     * A fragment marked InspectFragment; only a visible one is expected to become a page.
     */
    public static class Shown extends Fragment implements InspectFragment {
    }

    /**
     * An unmarked fragment, expected never to appear in hosts.
     */
    public static class Plain extends Fragment {
    }

    /**
     * Hosts a visible Shown, a hidden Shown and a Plain, so exactly one fragment page is expected.
     */
    public static class WithFragment extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Fragment hidden = new Shown();
            // The hint is false before the commit, which is why only one Shown counts and hosts
            // holds 2 entries rather than 3.
            hidden.setUserVisibleHint(false);
            getSupportFragmentManager().beginTransaction().add(new Shown(), "shown")
                    .add(hidden, "hidden").add(new Plain(), "plain").commitNow();
        }
    }

    /**
     * Same fragments, but the activity itself is marked NonInspectActivity.
     */
    public static class NotInspected extends WithFragment implements NonInspectActivity {
    }

    /**
     * Marked and without fragments, so its exit finds nothing to log.
     */
    public static class Hidden extends Activity implements NonInspectActivity {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<JsonObject> uploads = new ArrayList<>();
    /**
     * Where pending record files sit; tests expect it to be empty once uploads finish.
     */
    private final File dir = new File(app.getFilesDir(), Log.LOG_DIR_NAME);
    /**
     * Mutable, so a test can begin with no user (null) and supply one later.
     */
    private String uid = "u1";
    /**
     * Returned by the namer for Reused; it stays null until a test sets it.
     */
    private String name;
    /**
     * Counts how often the pause action passed to setup has run.
     */
    private int paused;

    /**
     * Reads uid on each call, so a uid set mid-test shows up in later records.
     */
    private final IdRetriever ids = new IdRetriever() {
        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getCid() {
            return "c1";
        }
    };

    @Before
    public void setUp() throws Exception {
        // Loads the classes that an activity's first start needs, so that page times are short.
        Robolectric.buildActivity(Activity.class).setup();
        // These keys come back in records as channel, version, model and sn.
        Bundle bundle = new Bundle();
        bundle.putString("channel", "ch");
        bundle.putString("version", "2.0");
        bundle.putString("device", "model");
        bundle.putString("sn", "sn1");
        Logger.setup(app, bundle, ids, (file, cb) -> {
            try {
                String json = new String(Base64.decode(Files.readAllBytes(file.toPath()), Base64.DEFAULT));
                uploads.add(JsonParser.parseString(json).getAsJsonArray().get(0).getAsJsonObject());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The file goes back only after parsing; tests then expect it to be gone from dir.
            cb.callback(file);
        }, () -> paused++, object -> object instanceof Reused ? name : null);
        // Logger's statics outlive a test: start each one from a fresh record.
        Logger.userChanged();
        // Any upload triggered by userChanged lands before the list is cleared, so it cannot leak
        // into the test.
        uploads();
        uploads.clear();
    }

    /** Waits for the disk thread, which hands files to the Uploader, and returns all uploads. */
    private List<JsonObject> uploads() throws InterruptedException {
        // The executor has one thread and runs tasks in order, so this latch opens only after
        // every earlier disk task is done.
        CountDownLatch done = new CountDownLatch(1);
        AppExecutors.diskIO(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return uploads;
    }

    private JsonObject last() throws InterruptedException {
        // The receiver uploads() is evaluated before uploads.size(), so the index is taken after
        // the wait.
        return uploads().get(uploads.size() - 1);
    }

    private static JsonArray hosts(JsonObject record) {
        return record.getAsJsonArray("hosts");
    }

    private static String host(JsonObject record, int i) {
        return hosts(record).get(i).getAsJsonObject().get("host").getAsString();
    }

    /**
     * Advances the main looper's clock, running the delayed Logger tasks that fall due in that
     * span.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void activityPageIsEnteredOnceAndLeftWithTheRecordsIds() throws Exception {
        // The activity never stops, so the pause alone is expected to close the page and give it a
        // leave time.
        Robolectric.buildActivity(Page.class).create().start().resume().pause();
        Logger.upload();
        JsonObject record = last();
        assertEquals(1, hosts(record).size());
        JsonObject page = hosts(record).get(0).getAsJsonObject();
        assertEquals(Page.class.getName(), page.get("host").getAsString());
        assertTrue(page.get("enter").getAsString().matches("\\d{14}"));
        assertTrue(page.get("leave").getAsString().matches("\\d{14}"));
        // A visit this short is expected to report a duration of 1.
        assertEquals(1, page.get("duration").getAsInt());
        // Four Bundle values plus the uid and cid from ids, checked in one assert.
        assertEquals("ch 2.0 model sn1 u1 c1", String.join(" ", record.get("channel").getAsString(),
                record.get("version").getAsString(), record.get("model").getAsString(),
                record.get("sn").getAsString(), record.get("id").getAsString(), record.get("cid").getAsString()));
    }

    @Test
    public void namesComeFromProviderThenReusePage() throws Exception {
        // name is still null here, so the host is getHost's "reused"; the second visit uses
        // "given".
        Robolectric.buildActivity(Reused.class).setup();
        name = "given";
        Robolectric.buildActivity(Reused.class).setup();
        Logger.upload();
        assertEquals("reused", host(last(), 0));
        assertEquals("given", host(last(), 1));
    }

    @Test
    public void visibleInspectFragmentIsEnteredAndLeft() throws Exception {
        // Index 0 is the activity and index 1 the visible Shown, and both are closed by the pause.
        Robolectric.buildActivity(WithFragment.class).setup().pause();
        Logger.upload();
        JsonObject record = last();
        assertEquals(2, hosts(record).size());
        assertEquals(Shown.class.getName(), host(record, 1));
        assertTrue(hosts(record).get(1).getAsJsonObject().has("leave"));
    }

    @Test
    public void nonInspectActivityIsNotLoggedButItsFragmentIs() throws Exception {
        // The activity is skipped, so Shown moves up to index 0.
        Robolectric.buildActivity(NotInspected.class).setup();
        Logger.upload();
        assertEquals(1, hosts(last()).size());
        assertEquals(Shown.class.getName(), host(last(), 0));
    }

    @Test
    public void eventsGoToTheLastPageEnteredWithoutNullFields() throws Exception {
        // Recorded with no page open; it is expected in neither host's events.
        Logger.record("early");
        Robolectric.buildActivity(WithFragment.class).setup();
        Logger.record("a");
        Logger.record("b", "m", 7);
        Logger.upload();
        // Events go to the last page entered, the fragment at index 1.
        JsonArray events = hosts(last()).get(1).getAsJsonObject().getAsJsonArray("events");
        assertFalse(hosts(last()).get(0).getAsJsonObject().has("events"));
        assertEquals(2, events.size());
        JsonObject a = events.get(0).getAsJsonObject();
        assertEquals("a", a.get("event").getAsString());
        assertFalse(a.has("msg") || a.has("tag"));
        // An event time has 17 digits, three more than a page's enter or leave time.
        assertTrue(a.get("time").getAsString().matches("\\d{17}"));
        JsonObject b = events.get(1).getAsJsonObject();
        assertEquals("m 7", b.get("msg").getAsString() + " " + b.get("tag").getAsInt());
    }

    @Test
    public void exitUploadsOneSecondAfterTheLastPageUnlessAPageComesBack() throws Exception {
        // With no uid, setup triggers no early upload, so only the exit timer can upload this
        // record.
        uid = null;
        Robolectric.buildActivity(Page.class).setup().pause().stop().destroy();
        // Trace: Page is destroyed at 0 ms. At 999 ms Reused is created and destroyed, which
        // restarts the wait. At 1998 ms nothing has been uploaded, and at 1999 ms, 1000 ms after
        // Reused left, one record holding both pages is uploaded.
        idle(999);
        Robolectric.buildActivity(Reused.class).create().destroy();
        idle(999);
        assertEquals(0, uploads().size());
        idle(1);
        JsonObject record = last();
        assertEquals(2, hosts(record).size());
        assertEquals(0, dir.list().length);

        // An exit with no record uploads nothing, and no exception ends the disk thread.
        Thread[] disk = new Thread[2];
        // Both tasks must run on the same thread; a single-thread executor replaces its worker
        // only after a task throws.
        AppExecutors.diskIO(() -> disk[0] = Thread.currentThread());
        Robolectric.buildActivity(Hidden.class).create().destroy();
        idle(1000);
        AppExecutors.diskIO(() -> disk[1] = Thread.currentThread());
        // Still 1, because the Hidden exit uploads nothing.
        assertEquals(1, uploads().size());
        assertEquals(disk[0], disk[1]);

        Robolectric.buildActivity(Page.class).setup();
        Logger.upload();
        assertEquals(1, hosts(last()).size());
        // The next record is expected to carry a different num than the one uploaded on exit.
        assertFalse(record.get("num").equals(last().get("num")));
    }

    @Test
    public void uploadedFileIsDeletedAndTheNextIsUploaded() throws Exception {
        dir.mkdirs();
        // A file already in dir is uploaded along with the current record, giving 2 uploads; the
        // last one is this file with num "1".
        Files.write(new File(dir, "be-1").toPath(), Base64.encode("[{\"num\":\"1\"}]".getBytes(), Base64.DEFAULT));
        Logger.upload();
        assertEquals(2, uploads().size());
        assertEquals("1", last().get("num").getAsString());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void activationUploadsOnceAUidIsFound() throws Exception {
        uid = null;
        // Trace: with no uid, setup uploads nothing. Once uid is "u2", the first resume uploads an
        // empty record with id u2 and the second adds none, so the count stays 1.
        ActivityController<Page> page = Robolectric.buildActivity(Page.class).setup();
        assertEquals(0, uploads().size());
        uid = "u2";
        page.pause().resume();
        page.pause().resume();
        assertEquals(1, uploads().size());
        assertEquals("u2", last().get("id").getAsString());
        assertEquals(0, hosts(last()).size());
        page.pause().stop().destroy();
        // The exit timer's upload and the new Page's create bring the total to 3, the last with no
        // hosts.
        idle(1000);
        Robolectric.buildActivity(Page.class).create();
        assertEquals(3, uploads().size());
        assertEquals(0, hosts(last()).size());
    }

    @Test
    public void pausedRunsTwoSecondsAfterTheLastPauseUnlessResumed() {
        // Trace: the pause is at 0 ms. A resume and pause at 1999 ms restart the two-second wait,
        // so paused is still 0 at 3998 ms and becomes 1 at 3999 ms.
        ActivityController<Page> page = Robolectric.buildActivity(Page.class).setup().pause();
        idle(1999);
        page.resume().pause();
        idle(1999);
        assertEquals(0, paused);
        idle(1);
        assertEquals(1, paused);
    }

    @Test
    public void userChangedStartsARecordThatOpenPagesEnterAgain() throws Exception {
        uid = null;
        // Created but not resumed, the page already counts in the first record; resuming after
        // userChanged enters it again in a record whose num is one higher.
        ActivityController<Page> page = Robolectric.buildActivity(Page.class).create();
        Logger.userChanged();
        page.start().resume();
        Logger.upload();
        assertEquals(2, uploads().size());
        assertEquals(uploads.get(0).get("num").getAsLong() + 1, last().get("num").getAsLong());
        assertEquals(1, hosts(uploads.get(0)).size());
        assertEquals(1, hosts(last()).size());
    }

    @Test
    public void ipStaysForLaterRecordsAndLocationOnlyOnTheCurrent() throws Exception {
        // The first upload carries locate and ip, while the second carries only ip.
        Logger.setIp("10.0.0.1");
        Logger.setLocation("here");
        Logger.upload();
        Logger.upload();
        assertEquals("here 10.0.0.1", uploads().get(0).get("locate").getAsString() + " " + uploads.get(0).get("ip").getAsString());
        assertEquals("10.0.0.1", last().get("ip").getAsString());
        assertFalse(last().has("locate"));
    }

    @Test
    public void everyTenCallsSaveASnapshotThatUploadsOverThreshold() throws Exception {
        uid = null;
        // Trace: after the visit and nine events, one snapshot file sits in dir with nothing
        // uploaded. The 300 KiB filler then makes the next snapshot, at f9, upload the record
        // holding all 19 events.
        Robolectric.buildActivity(Page.class).setup();
        for (int i = 0; i < 9; i++) {
            Logger.record("e" + i);
        }
        assertEquals(0, uploads().size());
        assertEquals(1, dir.list().length);
        Files.write(new File(dir, "filler").toPath(), new byte[300 * 1024]);
        for (int i = 0; i < 9; i++) {
            Logger.record("f" + i);
        }
        assertEquals(0, uploads().size());
        Logger.record("f9");
        assertEquals(19, hosts(last()).get(0).getAsJsonObject().getAsJsonArray("events").size());
    }

    @Test
    public void sequenceCountsUpRestartsOnAnotherDayAndWraps() throws Exception {
        Logger.setEnterDate(new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime());
        // today comes from Log.create(null).getDate(), so passes 1 and 3 store a matching date.
        String today = Log.create(null).getDate();
        // Each expected num is the eight-digit date followed by a four-digit counter. A stored 41
        // gives 0042, another stored date gives 0001, and 9999999 also gives 0001.
        long[] expected = {202601020042L, 202601020001L, 202601020001L};
        String[] dates = {today, "19990101", today};
        int[] nums = {41, 5, 9999999};
        for (int i = 0; i < 3; i++) {
            app.getSharedPreferences("zalridex.log", 0).edit().putString("date", dates[i]).putInt("num", nums[i]).commit();
            Logger.upload();
            Logger.upload();
            assertEquals(expected[i], last().get("num").getAsLong());
            // enter is the time given to setEnterDate, in the 14-digit form.
            assertEquals("20260102030405", last().get("enter").getAsString());
        }
    }

    @Test
    public void printLogsEachPageOpenOrClosed() {
        // One object is entered and then exited, and another is left open; print is expected to
        // log one line for each, in entry order, under the tag xlog.
        LogRecord record = LogRecord.create(Log.create(null), ids, new Bundle(), 1, null);
        Object left = new Object();
        record.enter(left, object -> "left");
        record.enter(new Object(), object -> "open");
        record.exit(left);
        // Drops earlier log output so that only print's lines are compared.
        ShadowLog.reset();
        record.print();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("xlog")) {
            lines.add(item.msg);
        }
        assertEquals(List.of("{left:close}", "{open:open}"), lines);
    }
}
