/*
 * Gets AsyncRandomKey's success flag and message once that task finishes.
 */
package mx.melnotra.socketexample.Async;

public interface FinishRandomKey {
    void finishRandomKey(boolean result, String value);
}
