package mx.melnotra.socketexample.WiFi;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;

import mx.melnotra.socketexample.Util.ConexionPinpad;

public class WiFiConnectionService extends ConexionPinpad {

    private final String ip;
    private final int port;

    public WiFiConnectionService(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public boolean openPort() throws IOException {
        Log.d("WiFiConnectionService", "openPort-> " + ip + ":" + port);
        Socket socket = new Socket(ip, port);
        this.socket = socket;
        entrada = socket.getInputStream();
        salida = socket.getOutputStream();
        return socket.isConnected();
    }

    public int readData() throws IOException {
        return readPortSimple();
    }
}
