/*
 * One custom event with its tag, message and a timestamp to the millisecond; Gson writes these
 * fields when the owning record is saved. toString builds a separate JSON text for log output.
 */
package zalridex.log.pojo;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class Record {
    private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
    private String event;
    private Integer tag;
    private String time;
    private String msg;

    Record(String event, String msg, Integer tag) {
        this.event = event;
        this.tag = tag;
        this.msg = msg;
        this.time = sSimpleDateFormat.format(new Date());
    }

    @NonNull
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", event);
            // org.json's put with a null value removes the key, so a null tag or msg is left out
            // of the text.
            jsonObject.put("tag", tag);
            jsonObject.put("msg", msg);
            jsonObject.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
