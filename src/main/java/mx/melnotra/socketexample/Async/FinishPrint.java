/*
 * Gets AsyncPrint's success flag and message once that task finishes.
 */
package mx.melnotra.socketexample.Async;

public interface FinishPrint {
    void finishPrint(boolean result, String value);

}
