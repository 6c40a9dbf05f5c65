/*
 * Gets AsyncPrintScreen's success flag and message once that task finishes.
 */
package mx.melnotra.socketexample.Async;

public interface FinishPrintScreen {
    void finishPrintScreen(boolean result, String value);

}
