/*
 * A one-method listener that hands a single value of type T to its receiver.
 */
package zalridex.base;

public interface Callback<T> {
    void callback(T t);
}
