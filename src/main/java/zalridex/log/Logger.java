/*
 * Static front end that keeps one current LogRecord and feeds it page visits and custom events.
 * setup must run first: it stores the context, id retriever, bundle and name provider, creates the
 * Log, and registers a WatchDog. WatchDog then drives enter, leave, active and exit from lifecycle
 * callbacks. Records get a per-day sequence number kept in shared preferences. Each record is
 * handed to Log.upload when the user changes, when upload is called, or when the app exits.
 */
package zalridex.log;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import zalridex.base.IdRetriever;
import zalridex.log.pojo.Log;
import zalridex.log.pojo.LogRecord;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public class Logger {
    private static final String PREFERENCE = "zalridex.log";
    private static Date enterDate;

    /**
     * Hash codes of objects currently entered. enter ignores an object already present, and leave
     * closes a page only when its hash is removed from here.
     */
    private static final Set<Integer> sEnterSet = new HashSet<>();

    private static IdRetriever sIdRetriever;
    private static Bundle sBundle;
    private static Context sContext;
    private static Log sLog;
    private static LogRecord sLogRecord;
    private static NameProvider sNameProvider;
    private static String ip;

    public static void setEnterDate(Date date) {
        enterDate = date;
    }

    /**
     * Falls back to now if nothing set it yet. LogRecord.create formats this value for every
     * record's enter and date fields.
     */
    public static Date getEnterDate() {
        if (enterDate == null) {
            enterDate = new Date();
        }
        return enterDate;
    }

    /**
     * Must run before the other methods. active and createRecord use sIdRetriever, sContext and
     * sLog without null checks.
     */
    public static void setup(final Application app,
                             Bundle bundle,
                             IdRetriever idRetriever,
                             Uploader uploader,
                             Runnable afterAppPaused,
                             NameProvider nameProvider) {
        sContext = app;
        sIdRetriever = idRetriever;
        sBundle = bundle;
        sNameProvider = nameProvider;
        sLog = Log.create(uploader);
        enterDate = new Date();

        WatchDog watchDog = new WatchDog(afterAppPaused);
        app.registerActivityLifecycleCallbacks(watchDog);
    }

    public static void record(String event) {
        record(event, null);
    }

    public static void record(String event, String msg) {
        record(event, msg, null);
    }

    /**
     * Events sent before the first enter, or after exit, are dropped because no record exists.
     */
    public static void record(String event, String msg, Integer tag) {
        if (sLogRecord != null) {
            sLogRecord.add(event, msg, tag);
        }
    }

    static void enter(Object object) {
        // Membership is by hashCode, so two objects with equal hash codes count as one page.
        if (!sEnterSet.contains(object.hashCode())) {
            sEnterSet.add(object.hashCode());
            if (sLogRecord == null) {
                sLogRecord = createRecord(sIdRetriever);
            }
            sLogRecord.enter(object, sNameProvider);
        }
    }

    static void leave(Object object) {
        if (sLogRecord != null && sEnterSet.remove(object.hashCode())) {
            sLogRecord.exit(object);
        }
    }

    /**
     * Uploads the current record and starts a fresh one with the next sequence number. Clearing
     * the set means pages open at the switch are not closed in the new record, but they are
     * entered again on their next enter.
     */
    public static void userChanged() {
        if (sLogRecord != null) {
            sLog.upload(sLogRecord);
        }
        sLogRecord = createRecord(sIdRetriever);
        sEnterSet.clear();
    }

    public static void upload() {
        userChanged();
    }

    /**
     * Uploads a fresh, empty record as a start marker; this uses up one sequence number. It
     * returns false when there is no uid, so WatchDog calls it again on the next create or resume.
     */
    static boolean active() {
        if (sIdRetriever.getUid() == null) return false;
        android.util.Log.d("xlog", "app is active");
        sLog.upload(createRecord(sIdRetriever));
        return true;
    }

    static void exit() {
        android.util.Log.d("xlog", "exit app");
        if (sLogRecord != null) {
            sLog.upload(sLogRecord);
        }
        // With no record, record drops events and the next new entry creates a new record.
        sLogRecord = null;
    }

    /**
     * If the stored date equals sLog's date, the stored count 41 becomes 42; otherwise the date is
     * stored and counting restarts at 1. sLog's date is fixed at setup, so a session that runs
     * past midnight keeps numbering under the setup day.
     */
    private static LogRecord createRecord(IdRetriever idRetriever) {
        SharedPreferences preferences = sContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        int num;
        if (sLog.getDate().equals(preferences.getString("date", null))) {
            num = preferences.getInt("num", 0) + 1;
        } else {
            preferences.edit().putString("date", sLog.getDate()).apply();
            num = 1;
        }
        // Caps the sequence at seven digits before wrapping back to 1.
        if (num > 9999999) {
            num = 1;
        }
        preferences.edit().putInt("num", num).apply();
        return LogRecord.create(sLog, idRetriever, sBundle, num, ip);
    }

    public static void setIp(String ip) {
        // Kept statically so that records created later by createRecord also carry it.
        Logger.ip = ip;
        if (sLogRecord != null) {
            sLogRecord.setIp(ip);
        }
    }

    public static void setLocation(String location) {
        if (sLogRecord != null) {
            sLogRecord.setLocate(location);
        }
    }

    public static Context getContext() {
        return sContext;
    }
}
