/*
 * One visited page within a LogRecord: its name, its enter and leave timestamps, its duration in
 * seconds and the events added while it was the latest page. Gson writes the non-transient fields,
 * so start and close stay out of the saved JSON.
 */
package zalridex.log.pojo;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

class Host {
    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    private String host;
    private long duration;
    private String enter;
    private String leave;
    private String uri;
    private transient long start;
    private List<Record> events;
    private transient boolean close;

    static Host create(String host) {
        Host page = new Host();
        page.start = System.currentTimeMillis();
        page.enter = sSimpleDateFormat.format(new Date());
        page.host = host;
        android.util.Log.d("xlog", "enter page:" + host);
        return page;
    }

    void leave() {
        // Only the first leave sets duration and leave time; later calls change nothing.
        if (!close) {
            long time = System.currentTimeMillis();
            // Integer seconds plus one: 2500 ms gives 2 + 1 = 3, and 0 ms gives 1, so a closed
            // page never shows zero.
            duration = (time - start) / 1000 + 1;
            leave = sSimpleDateFormat.format(new Date(time));
            close = true;
            android.util.Log.d("xlog", "exit page:" + host);
        }
    }

    public void add(String event, String msg, Integer tagId) {
        // Created on the first event. Gson skips null fields by default, so a page without events
        // is saved with no events key.
        if (events == null) {
            events = new CopyOnWriteArrayList<>();
        }
        events.add(new Record(event, msg, tagId));
    }

    public boolean isSame(String host) {
        return this.host != null && this.host.equals(host);
    }

    @NonNull
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "{%s:%s}", host, close ? "close" : "open");
    }
}
