/*
 * Lets a page supply its own host name when NameProvider returns null.
 */
package zalridex.log;

public interface IReusePage {
    String getHost();
}
