/*
 * Marker: WatchDog logs only fragments that implement this interface.
 */
package zalridex.log;

public interface InspectFragment {
}
