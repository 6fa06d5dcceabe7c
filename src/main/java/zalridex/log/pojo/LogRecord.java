/*
 * One session's log: app and device fields from the setup Bundle, user ids, ip, location and an
 * ordered list of visited Host pages with their events. enter opens a Host and remembers it by the
 * object's hash in mOpenPage, and exit closes it. add appends events to the most recently entered
 * Host. After every 10 enters or events, check asks the root Log to save a snapshot without
 * forcing an upload. Transient fields are excluded from the Gson output.
 */
package zalridex.log.pojo;

import android.os.Bundle;
import android.util.SparseArray;

import zalridex.base.IdRetriever;
import zalridex.log.IReusePage;
import zalridex.log.Logger;
import zalridex.log.NameProvider;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogRecord {
    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    // channel
    private String channel;
    // app version
    private String version;
    // device model
    private String model;
    /**
     * A copy-on-write list lets the disk thread serialize the record while the main thread appends
     * pages.
     */
    private List<Host> hosts = new CopyOnWriteArrayList<>();
    private String enter;
    // date (yyyyMMdd) * 10000 + sequence number
    private String num;
    private String cid;
    // user id
    private String id;
    private String sn;
    // client ip
    private String ip;
    // client location
    private String locate;
    // date
    private String date;

    private transient int count;
    /**
     * Only pages still open, keyed by hashCode; exit removes them.
     */
    private transient SparseArray<Host> mOpenPage = new SparseArray<>();
    private transient Log root;

    private LogRecord() {
    }

    /**
     * num is the date parsed as a number, times 10000, plus the sequence. For date digits D and
     * sequence 42 this gives D followed by 0042.
     */
    public static LogRecord create(Log root, IdRetriever idRetriever, Bundle bundle, int num, String ip) {
        LogRecord record = new LogRecord();
        record.root = root;
        record.id = idRetriever.getUid();
        record.cid = idRetriever.getCid();
        record.channel = bundle.getString("channel");
        record.version = bundle.getString("version");
        record.model = bundle.getString("device");
        record.sn = bundle.getString("sn");
        // Uses Logger's enter date rather than the time of creation, so records made after setup
        // share it unless setEnterDate changes it.
        record.enter = sSimpleDateFormat.format(Logger.getEnterDate());
        // The first 8 characters of yyyyMMddHHmmss are the yyyyMMdd day.
        record.date = record.enter.substring(0, 8);
        record.ip = ip;
        long prefix = Long.parseLong(record.date);
        record.num = String.valueOf(prefix * 10000 + num);
        return record;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void enter(Object object, NameProvider nameProvider) {
        count++;
        // The name comes from the provider first, then IReusePage.getHost, then the class name.
        String host = nameProvider.getShortNameFor(object);
        if (host == null) {
            if (object instanceof IReusePage) {
                host = ((IReusePage) object).getHost();
            }
            if (host == null) {
                host = getPageInfo(object);
            }
        }
        Host page = Host.create(host);
        hosts.add(page);
        // A second enter of the same object overwrites this entry, so exit then closes only the
        // newest Host.
        mOpenPage.put(object.hashCode(), page);
        check();
    }

    public void exit(Object object) {
        int hash = object.hashCode();
        Host host = mOpenPage.get(hash);
        if (host != null) {
            host.leave();
            mOpenPage.remove(hash);
        }
    }

    public void add(String event, String msg, Integer tagId) {
        count++;
        if (hosts != null && hosts.size() > 0) {
            // The event goes to the last entered page even if that page is already closed.
            Host host = hosts.get(hosts.size() - 1);
            host.add(event, msg, tagId);
        } else {
            android.util.Log.e("xlog", "no host available");
        }
        check();
    }

    private String getPageInfo(Object object) {
        return object.getClass().getName();
    }

    public String getNum() {
        return num;
    }

    /**
     * The 10th counted call saves and resets the count, so snapshots happen once per 10 enters or
     * events.
     */
    private void check() {
        if (count >= 10) {
            root.saveLog(this, false);
            count = 0;
        }
    }

    public void print() {
        if (hosts != null) {
            for (Host host : hosts) {
                android.util.Log.d("xlog", host.toString());
            }
        }
    }

    public String getLocate() {
        return locate;
    }

    public void setLocate(String locate) {
        this.locate = locate;
    }
}
