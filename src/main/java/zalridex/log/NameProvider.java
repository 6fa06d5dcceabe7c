/*
 * Maps a page object to a short host name; null selects the fallbacks.
 */
package zalridex.log;

public interface NameProvider {
    String getShortNameFor(Object object);
}
