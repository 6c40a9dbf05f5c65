/*
 * Gets AsyncReverse22's success flag and message once that task finishes.
 */
package mx.melnotra.socketexample.Async;

public interface FinishReverse22 {
    void finishReverse22(boolean result, String value);

}
