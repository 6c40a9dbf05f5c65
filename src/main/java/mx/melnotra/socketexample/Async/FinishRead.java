/*
 * Gets AsyncRead's success flag and message once that task finishes.
 */
package mx.melnotra.socketexample.Async;

public interface FinishRead {
    void finishRead(boolean result, String value);

}
