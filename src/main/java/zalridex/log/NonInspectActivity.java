/*
 * Marker: activities implementing this are never entered into the log.
 */
package zalridex.log;

public interface NonInspectActivity {
}
