/*
 * Receives the success flag of the open-port and close-port tasks.
 */
package mx.melnotra.socketexample.Async;

public interface AsyncPorts {
    void finishOpenPort(boolean result);
    void finishClosePort(boolean result);
}
