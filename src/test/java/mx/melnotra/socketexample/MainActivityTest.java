package mx.melnotra.socketexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

import stubs.PinPad;

/** Each job from the screen, against the PinPad stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PinPad pinPad;
    private int puerto;
    private MainActivity activity;

    @Before
    public void inicia() throws Exception {
        pinPad = new PinPad("banda");
        puerto = pinPad.inicia(0);
        Common.wiFiConnectionService = null;
        Common.bluetoothConnectionService = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void cierra() throws Exception {
        if (Common.wiFiConnectionService != null)
            Common.wiFiConnectionService.closePort();
        pinPad.cierra();
    }

    private void escribe(int campo, String valor) {
        ((EditText) activity.findViewById(campo)).setText(valor);
    }

    /** Clicks and waits until the callback has written the result. */
    private String pulsa(int boton) throws InterruptedException {
        TextView resultado = activity.findViewById(R.id.resultado);
        resultado.setText("");
        activity.findViewById(boton).performClick();
        for (int i = 0; i < 400 && resultado.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return resultado.getText().toString();
    }

    private void conecta() throws InterruptedException {
        escribe(R.id.ip, "127.0.0.1");
        escribe(R.id.puerto, String.valueOf(puerto));
        assertEquals("true", pulsa(R.id.conectar));
    }

    @Test
    public void conectar() throws Exception {
        int sinPinpad;
        try (ServerSocket libre = new ServerSocket(0)) {
            sinPinpad = libre.getLocalPort();
        }
        escribe(R.id.ip, "127.0.0.1");
        escribe(R.id.puerto, String.valueOf(sinPinpad));
        assertEquals("false", pulsa(R.id.conectar));
        conecta();
    }

    @Test
    public void desconectar() throws Exception {
        conecta();
        assertEquals("true", pulsa(R.id.desconectar));
        assertNull(Common.wiFiConnectionService);
    }

    @Test
    public void leerMuestraLaTarjetaSinElPan() throws Exception {
        conecta();
        escribe(R.id.monto, "125.50");
        escribe(R.id.tipoTransaccion, "");
        assertEquals("false: El tipo de transaccion y la moneda deben ser numeros", pulsa(R.id.leer));
        assertTrue(pinPad.recibido.isEmpty());

        escribe(R.id.tipoTransaccion, "0");
        String pantalla = pulsa(R.id.leer);
        assertEquals("true: Ejecucion Exitosa\n00 \n" + PinPad.TITULAR + " 90", pantalla);
        assertFalse(pantalla.contains(PinPad.PAN));
        assertEquals("C51 monto=125.50 tipo=17 moneda=0484", pinPad.recibido.get(0));
        // ni el numero ni la trama en hexadecimal quedan en el log
        for (ShadowLog.LogItem linea : ShadowLog.getLogs()) {
            assertFalse(linea.msg.contains(PinPad.PAN));
            assertFalse(linea.msg.contains(PinPad.PAN.replaceAll("(..)(?!$)", "$1 ")));
        }
    }

    @Test
    public void terminarConTokenEtCargaBines() throws Exception {
        pinPad.tarjeta = "chip";
        conecta();
        escribe(R.id.monto, "10.00");
        pulsa(R.id.leer);
        escribe(R.id.autorizacion, "123456");
        escribe(R.id.tokenET, "TOKENET");
        assertEquals("true: ejecuci\u00f3n exitosa", pulsa(R.id.terminar));
        assertEquals("C54 aprobada", pinPad.recibido.get(1));
        assertEquals("C14 TOKENET", pinPad.recibido.get(2));
    }

    @Test
    public void llaveAleatoria() throws Exception {
        conecta();
        assertTrue(pulsa(R.id.llaveAleatoria).matches("true: ![0-9A-F]{32}"));
    }

    @Test
    public void cargarLlave() throws Exception {
        conecta();
        escribe(R.id.texto, "00112233AABBCCDD");
        assertEquals("true: Carga de llaves exitoso", pulsa(R.id.cargarLlave));
        assertEquals("Z11 00112233AABBCCDD", pinPad.recibido.get(0));
    }

    @Test
    public void imprimir() throws Exception {
        conecta();
        escribe(R.id.texto, "Gracias por su compra");
        assertEquals("true: Ejecucion Correcta", pulsa(R.id.imprimir));
        assertEquals("CP1 Gracias por su compra", pinPad.recibido.get(0));
    }

    @Test
    public void mostrar() throws Exception {
        conecta();
        escribe(R.id.texto, "Inserte tarjeta");
        assertEquals("true: Ejecucion Exitosa", pulsa(R.id.mostrar));
        assertEquals("Z2 Inserte tarjeta", pinPad.recibido.get(0));
    }

    @Test
    public void reverso22MuestraLaConexion() throws Exception {
        conecta();
        assertEquals("true: Ejecucion Exitosa", pulsa(R.id.reverso22));
        assertEquals("Z2 127.0.0.1", pinPad.recibido.get(0));
    }

    @Test
    public void bluetoothLeeTarjetaTiempoAgotadoReverso22YDesconecta() throws Exception {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dispositivo = adaptador.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adaptador).setBondedDevices(Collections.singleton(dispositivo));
        BluetoothSocket rfcomm = dispositivo.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket socket = shadowOf(rfcomm);
        Thread servidor = new Thread(() -> atiendePorBluetooth(socket.getOutputStreamSink(), socket.getInputStreamFeeder()));
        servidor.start();

        escribe(R.id.direccionBluetooth, "00:11:22:33:44:55");
        assertEquals("true", pulsa(R.id.bluetooth));
        assertNull(Common.wiFiConnectionService);
        escribe(R.id.monto, "125.50");
        assertEquals("true: Ejecucion Exitosa\n00 \n" + PinPad.TITULAR + " 90", pulsa(R.id.leer));
        assertEquals("C51 monto=125.50 tipo=17 moneda=0484", pinPad.recibido.get(0));
        pinPad.tarjeta = "tiempo";
        assertTrue(pulsa(R.id.leer).contains("\n06 TIMEOUT\n"));
        assertEquals("72", pinPad.recibido.get(2));
        assertEquals("true: Ejecucion Exitosa", pulsa(R.id.reverso22));
        assertEquals("Z2 Bluetooth", pinPad.recibido.get(3));
        assertEquals("true", pulsa(R.id.desconectar));
        assertFalse(rfcomm.isConnected());
        assertNull(Common.bluetoothConnectionService);
        servidor.interrupt();
    }

    /**
     * The stand-in over the shadow socket's pipes. Between jobs no thread of the app writes or reads
     * them, so a pipe says "Pipe broken" or "Read end dead" until the next job's thread takes it up.
     */
    private void atiendePorBluetooth(InputStream sink, PipedOutputStream feeder) {
        OutputStream alApp = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int desde, int n) throws IOException {
                for (int intento = 0; ; intento++) {
                    try {
                        feeder.write(b, desde, n);
                        return;
                    } catch (IOException e) {
                        if (intento == 100 || !espera())
                            throw e;
                    }
                }
            }
        };
        do {
            try {
                pinPad.atiende(sink, alApp);
            } catch (IOException e) {
                // a pipe between jobs
            }
        } while (espera());
    }

    private static boolean espera() {
        try {
            Thread.sleep(20);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
