/*
 * Starts a card read on the Pinpad with the C51 command for a given amount, transaction type and
 * currency, and fills the shared Tarjeta with what comes back. The amount is checked before
 * anything is sent. The command then goes out, one ACK byte is expected and the response frame is
 * read with readPort. If the frame carries response code 99, flush_buffer drains the link, sends
 * an ACK and a command 72, and on WiFi reopens the port; otherwise EscuchaC53 parses the frame
 * into Tarjeta. Results come back as a single-entry map keyed by success.
 */
package mx.melnotra.socketexample.Applet;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import mx.melnotra.socketexample.Bluetooth.BluetoothConnectionService;
import mx.melnotra.socketexample.Listeners.EscuchaC53;
import mx.melnotra.socketexample.Util.Commands;
import mx.melnotra.socketexample.Util.Util;
import mx.melnotra.socketexample.Vo.Tarjeta;
import mx.melnotra.socketexample.WiFi.WiFiConnectionService;

public class Lee {

    WiFiConnectionService wiFiConnectionService;
    BluetoothConnectionService bluetoothConnectionService;
    /**
     * Starts as WiFi, and the constructor switches to Bluetooth only when WiFi is null and
     * Bluetooth is not.
     */
    boolean wifi = true;
    /**
     * The card object this class fills; run calls clean() on it before doing anything else.
     */
    Tarjeta tarjeta;


    public Lee(WiFiConnectionService wiFiConnectionService, BluetoothConnectionService bluetoothConnectionService, Tarjeta tarjeta) {
        this.wiFiConnectionService = wiFiConnectionService;
        this.bluetoothConnectionService = bluetoothConnectionService;
        this.tarjeta = tarjeta;
        if (this.wiFiConnectionService != null && this.bluetoothConnectionService == null)
            this.wifi = true;
        else if (this.wiFiConnectionService == null && this.bluetoothConnectionService != null)
            this.wifi = false;
    }


    /**
     * A type of 5 is rewritten before sending, and moneda goes to the command builder unchanged;
     * in the log, 0 appears as MXN and any other value as USD.
     */
    public Map<Boolean, String> run(String monto, int tpoTransaccion, int moneda) {

        // clean() runs before validation, so it happens even when the amount is then rejected.
        tarjeta.clean();
        Map<Boolean, String> result = new HashMap<Boolean, String>();

        //COMANDO C51 -> Recibe comando de información de lectura
        Log.d("Lee", "Comando C51");

        boolean consulta = false;
        Log.d("Lee", "run-> Monto:" + monto);
        Log.d("Lee", "run-> Tipo Transacción:" + tpoTransaccion);
        Log.d("Lee", "run-> Moneda: " + (moneda == 0 ? "MXN" : "USD"));

        //REVISA QUE EL MONTO NO VENGA VACIO
        Log.d("Lee", "run-> Revisando si el monto viene vacio");
        // Checks run in order: null or empty, then any ASCII letter, then Util.validaMonto. The
        // first failing check returns its message and nothing is sent; for example, "12a.00" fails
        // the letter check and never reaches validaMonto.
        if (null != monto && 0 != monto.length()) {

            //REVISA QUE EL MONTO NO TENGA NADA ALFABETICO
            Log.d("Lee", "run-> Revisando si el monto contiene letras");
            // The pattern matches when an ASCII letter appears anywhere in the amount; anything
            // else is left to validaMonto.
            if (monto.matches(".*[a-zA-Z]+.*")) {

                Log.d("Lee", "run-> El monto no puede contener letras");
                result.put(false, "El monto no puede contener letras");
                return result;

            } else {

                //REVISA QUE EL MONTO CUMPLA CON LA CONFIGURACIÓN DE DECIMALES
                Log.d("Lee", "run-> Revisando si el monto cumple el formato");
                if (!Util.validaMonto(monto)) {

                    Log.d("Lee", "run-> El monto no cumple con el formato");
                    result.put(false, "El monto no cumple con las caracteristicas de formato");
                    return result;

                } else {

                    Log.d("Lee", "run-> El monto cumple con el formato");

                }
            }
        } else {
            Log.d("Lee", "run-> El monto no puede ser nulo o vacio");
            result.put(false, "El monto no puede ser nulo o vacio");
            return result;
        }

        //TIPO 5 ES CONSULTA DE PUNTOS, SE ENVIA COMO TIPO 3
        if (tpoTransaccion == 5) {
            consulta = true;
            tpoTransaccion = 3;
        }
        Log.d("Lee", "run-> Consulta de puntos: " + consulta);

        if (wifi) {
            wiFiConnectionService.writePort(Commands.setComandoC51(monto, tpoTransaccion, moneda, consulta));
        } else {
            bluetoothConnectionService.writePort(Commands.setComandoC51(monto, tpoTransaccion, moneda, consulta));
        }
        try {
            if (wifi) {
                //LECTURA ACK!!!!!!
                if (wiFiConnectionService.readPortSimple() != Commands.ACK[0])
                {
                    result.put(false, "Comando C51 no recibido por Pinpad");
                    return result;
                }
            } else {
                if (bluetoothConnectionService.readPortSimple() != Commands.ACK[0]) {
                    result.put(false, "Comando C51 no recibido por Pinpad");
                    return result;
                }
            }
        } catch (IOException e) {
            Log.d("Lee ", "openPort->IOException:" + e.getMessage());
            result.put(false, "Error, Pinpad no esta devolviendo datos");
            return result;
        }

        //LECTURA DE DATOS

        byte[] data = null;
        try {
            if (wifi) {//Leemos el puerto de lectura
                data = wiFiConnectionService.readPort();
            } else {
                data = bluetoothConnectionService.readPort();
            }
        } catch (IOException e) {
            Log.d("Lee ", "openPort->IOException:" + e.getMessage());
            result.put(false, "Error, Pinpad no esta devolviendo datos");
            return result;
        }

        if (data == null) {
            result.put(false, "Error, App no recibio datos de la Pinpad");
            return result;
        }

        // The response code is the two bytes at offsets 4 and 5 read as characters, so the frame
        // must be at least six bytes long.
        char[] bCodigo = new char[]{(char) data[4], (char) data[5]};
        String codigo = String.valueOf(bCodigo[0]) + String.valueOf(bCodigo[1]);

        tarjeta.setCodigoRespuesta(codigo);

        //  EN CASO DE RECIBIR UN 99 SE CANCELA EL PROCESO Y SE VACIA EL BUFFER
        if (codigo.equals("99")) {

            tarjeta.setCodigoRespuesta("99");

            if (flush_buffer(data)) {
                result.put(true, "Ejecución exitosa");
            } else {
                result.put(false, "Error de conexión, reinicie la Pinpad");
            }
            return result;
        }

        //CLASE DE INTERPRETACIÓN DE LA RESPUESTA
        EscuchaC53 escuchaC53 = new EscuchaC53(wiFiConnectionService, bluetoothConnectionService, tarjeta);
        // parse fills tarjeta, and anything it returns is ignored; run reports success once it
        // completes.
        escuchaC53.parse(data);
        // PAN and track data are logged as "****" when present, so only their presence shows in
        // the log.
        Log.d("C51", "Pan      -->" + (tarjeta.getPan() == null ? "null" : "****") + "<--");
        Log.d("C51", "Titular  -->" + tarjeta.getName() + "<--");
        Log.d("C51", "track2   -->" + (tarjeta.getTrack2() == null ? "null" : "****") + "<--");
        Log.d("C51", "mensaje  -->" + tarjeta.getMensaje() + "<--");
        Log.d("C51", "TAGS EMV -->" + tarjeta.getTagEMV() + "<--");
        Log.d("C51", "TAG E1   -->" + tarjeta.getTagE1() + "<--");
        Log.d("C51", "track1   -->" + (tarjeta.getTrack1() == null ? "null" : "****") + "<--");
        Log.d("C51", "Token ES -->" + tarjeta.getTokenES() + "<--");
        Log.d("C51", "Serie -->" + tarjeta.getSerie() + "<--");
        Log.d("C51", "Token EW -->" + tarjeta.getTokenEW() + "<--");
        Log.d("C51", "Token EY -->" + tarjeta.getTokenEY() + "<--");
        Log.d("C51", "Token EZ -->" + tarjeta.getTokenEZ() + "<--");
        Log.d("C51", "Token R1 -->" + tarjeta.getTokenR1() + "<--");
        Log.d("C51", "lectura  -->" + tarjeta.getMdoLectura() + "<--");
        Log.d("C51", "9F27     -->" + tarjeta.getTag9F27() + "<--");

        result.put(true, "Ejecucion Exitosa");
        return result;
    }

    /**
     * data is used only for the comparison with the fixed frame. On Bluetooth, the result is true
     * only when the ACK to command 72 arrives. On WiFi, the result is whatever reopening the port
     * returns, or false if openPort throws.
     */
    public boolean flush_buffer(byte[] data) {
        Log.d("Lee", "Flushing buffer");
        boolean value = false;

        // This fixed 10-byte frame is compared whole with data, so any other frame, including a
        // longer one, leads to draining.
        byte[] initCancel = {0x02, 0x43, 0x35, 0x33, 0x39, 0x39, 0x00, 0x00, 0x03, 0x46};

        //  SI LOS BYTES RECIBIDOS NO SON LA INICIALIZACIÓN DE CANCELACIÓN, SE VACIA EL BUFFER
        if (!Arrays.equals(initCancel, data)) {
            Log.d("Lee", "Flushing buffer-> Cadena de bytes data!=initCancel");
            byte[] array_flush = new byte[37];
            int caracter = 0;
            // Reads exactly 37 bytes, at indices 0 to 36, with readData on WiFi and readPortSimple
            // on Bluetooth. A byte whose read throws is logged, its slot stays 0, and the loop
            // continues.
            for (int i = 0; i <= 36; i++) {
                try {
                    //  SE LEEN LOS BYTES DEL MODEM
                    caracter = wifi ? wiFiConnectionService.readData() : bluetoothConnectionService.readPortSimple();
                    array_flush[i] = (byte) caracter;
                    Log.d("Caracter", String.valueOf(caracter));
                } catch (IOException e) {
                    Log.d("Flush", "flush_buffer-> IOException:" + e.getMessage());
                }
            }
            // The drained bytes are handed to Util.transform with a label; nothing here uses its
            // output.
            Util.transform(array_flush, "vaciando buffer");
        }
        //  SE MANDA EL ACK A LA MODEM
        if (wifi) {
            wiFiConnectionService.writePort(Commands.ACK);
        } else {
            bluetoothConnectionService.writePort(Commands.ACK);
        }
        //  SE MANDA UN COMANDO 72
        Log.d("Comando 72", "Ejecuta un comando 72");
        if (wifi) {
            wiFiConnectionService.writePort(Commands.getComando72());
        } else {
            bluetoothConnectionService.writePort(Commands.getComando72());
        }
        try {
            // On WiFi this check can only set false, and the value is replaced below by the reopen
            // result.
            if (wifi) {
                //  LECTURA ACK!
                if (wiFiConnectionService.readPortSimple() != Commands.ACK[0])
                    value = false;
            } else {
                if (bluetoothConnectionService.readPortSimple() != Commands.ACK[0])
                    value = false;
                else value = true;
            }
        } catch (IOException e) {
            Log.d("Lee ", "run->IOException:" + e.getMessage());
            value = false;
        }

        //  EN WIFI SE REABRE EL PUERTO Y EL RESULTADO ES EL DE LA APERTURA
        if (wifi) {
            wiFiConnectionService.closePort();
            try {
                value = wiFiConnectionService.openPort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
