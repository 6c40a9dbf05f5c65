package mx.melnotra.socketexample.Util;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Lectura y escritura de las tramas de la Pinpad, comun a WiFi y Bluetooth:
 * STX ... ETX LRC, el LRC es el XOR de todos los bytes despues de STX.
 */
public abstract class ConexionPinpad implements Constants {

    protected InputStream entrada;
    protected OutputStream salida;
    //EL SOCKET ABIERTO (TCP O RFCOMM)
    protected Closeable socket;

    public boolean closePort() {
        try {
            if (socket != null)
                socket.close();
            return true;
        } catch (IOException e) {
            Log.d("ConexionPinpad", "closePort->IOException:" + e.getMessage());
            return false;
        }
    }

    public void writePort(byte[] datos) {
        Util.transform(datos, "writePort");
        try {
            salida.write(datos);
            salida.flush();
        } catch (IOException e) {
            Log.d("ConexionPinpad", "writePort->IOException:" + e.getMessage());
        }
    }

    //LEE UN SOLO BYTE (ACK = 6)
    public int readPortSimple() throws IOException {
        int dato = entrada.read();
        if (dato < 0)
            throw new IOException("La Pinpad cerro la conexion");
        return dato;
    }

    //TRAMA CON LONGITUD: STX, COMANDO (3), CODIGO (2), LONGITUD (2), DATOS, ETX, LRC
    public byte[] readPort() throws IOException {
        byte[] trama = Util.concatena(inicioTrama(), lee(7));
        int longitud = ((trama[6] & 0xFF) << 8) | (trama[7] & 0xFF);
        return valida(Util.concatena(trama, lee(longitud + 2)));
    }

    //TRAMA CORTA: STX, COMANDO, CODIGO, ETX, LRC
    public byte[] readPortZ11() throws IOException {
        byte[] trama = inicioTrama();
        do {
            trama = Util.concatena(trama, (byte) readPortSimple());
        } while (trama[trama.length - 1] != ETX[0]);
        return valida(Util.concatena(trama, (byte) readPortSimple()));
    }

    public byte[] readPortC12() throws IOException {
        return readPortZ11();
    }

    public byte[] readPortImpresion() throws IOException {
        return readPortZ11();
    }

    //SE DESCARTA LO QUE LLEGUE ANTES DEL STX
    private byte[] inicioTrama() throws IOException {
        while (readPortSimple() != STX[0]) ;
        return STX;
    }

    private byte[] lee(int cantidad) throws IOException {
        byte[] datos = new byte[cantidad];
        for (int i = 0; i < cantidad; i++)
            datos[i] = (byte) readPortSimple();
        return datos;
    }

    //DEL LOG SOLO EL ENCABEZADO (STX, COMANDO, CODIGO, LONGITUD): LOS DATOS LLEVAN LA TARJETA
    private byte[] valida(byte[] trama) {
        Util.transform(Arrays.copyOf(trama, Math.min(trama.length, 8)), "readPort");
        return Util.isValidLrc(trama) ? trama : null;
    }
}
