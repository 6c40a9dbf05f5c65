package mx.melnotra.socketexample.WiFi;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;

import mx.melnotra.socketexample.Util.ConexionPinpad;

public class WiFiConnectionService extends ConexionPinpad {

    private final String ip;
    private final int port;
    private Socket socket;

    public WiFiConnectionService(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public boolean openPort() throws IOException {
        Log.d("WiFiConnectionService", "openPort-> " + ip + ":" + port);
        socket = new Socket(ip, port);
        entrada = socket.getInputStream();
        salida = socket.getOutputStream();
        return socket.isConnected();
    }

    public boolean closePort() {
        try {
            if (socket != null)
                socket.close();
            return true;
        } catch (IOException e) {
            Log.d("WiFiConnectionService", "closePort->IOException:" + e.getMessage());
            return false;
        }
    }

    public int readData() throws IOException {
        return readPortSimple();
    }
}
