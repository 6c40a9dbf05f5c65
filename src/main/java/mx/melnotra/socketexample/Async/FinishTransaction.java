/*
 * Gets AsyncFinishTransaction's success flag and message once that task finishes.
 */
package mx.melnotra.socketexample.Async;

public interface FinishTransaction {
    void finishTransaction(boolean result, String value);
}
