/*
 * Gets AsyncLoadKey's success flag and message once that task finishes.
 */
package mx.melnotra.socketexample.Async;

public interface FinishLoadKey {
    void finishLoadKey(boolean result, String value);

}
