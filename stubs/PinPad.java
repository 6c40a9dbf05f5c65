/*
 * STAND-IN for the card-payment PinPad, a device that is not rebuilt here. It answers the
 * app's frames on 127.0.0.1 (or over any stream pair) with the PinPad's frame layout and a card
 * chosen at start: banda (swiped), chip, declina (a chip card that declines in C54),
 * sinserie (a chip card whose ES token is empty), cancela (C53 code 99) or tiempo (C53 code 06).
 * Run: java stubs/PinPad.java PORT [banda|chip|declina|sinserie|cancela|tiempo]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PinPad {
    public static final String SERIE = "41500123";
    public static final String PAN = "4152313312345678";
    public static final String TITULAR = "PEREZ/JUAN";
    static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NACK = 0x0F;

    public volatile String tarjeta;
    /** What the PinPad got, a line each: the command and its text. */
    public final List<String> recibido = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket servidor;

    public PinPad(String tarjeta) {
        this.tarjeta = tarjeta;
    }

    public static void main(String[] args) throws IOException {
        int puerto = new PinPad(args.length > 1 ? args[1] : "banda").inicia(Integer.parseInt(args[0]));
        System.out.println("PinPad en 127.0.0.1:" + puerto);
    }

    /** Serves one connection after another on 127.0.0.1 (port 0: any free one); returns the port. */
    public int inicia(int puerto) throws IOException {
        servidor = new ServerSocket(puerto, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!servidor.isClosed()) {
                try (Socket s = servidor.accept()) {
                    atiende(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) {
                    // the app closed its socket, or the server was closed
                }
            }
        }).start();
        return servidor.getLocalPort();
    }

    public void cierra() throws IOException {
        servidor.close();
    }

    /** Answers the host's frames until its stream ends. */
    public void atiende(InputStream in, OutputStream out) throws IOException {
        boolean tiempo = false; // a C53 06 went out on this stream
        for (byte[] t; (t = leeTrama(in)) != null; ) {
            if (lrc(t, t.length - 1) != t[t.length - 1]) {
                out.write(NACK);
                out.flush();
                continue;
            }
            out.write(ACK);
            out.flush();
            responde(t, out);
            // over Bluetooth the host ACKs again after the 72 that follows a C53 06, and reads one byte
            if (tiempo && texto(t, 1, 3).equals("72") && in.read() == ACK) {
                out.write(ACK);
                out.flush();
            }
            tiempo = texto(t, 1, 4).equals("C51") && tarjeta.equals("tiempo");
        }
    }

    private void responde(byte[] t, OutputStream out) throws IOException {
        String cmd = texto(t, 1, 4);
        String datos = texto(t, 4, t.length - 2);
        if (cmd.startsWith("Z2")) {
            muestra("Z2 " + texto(t, 3, t.length - 2).replace("\u001A", ""));
        } else if (cmd.startsWith("72")) {
            muestra("72");
        } else if (cmd.equals("Z10")) {
            byte[] llave = new byte[16];
            new SecureRandom().nextBytes(llave);
            envia(out, "Z10", "00", hex(llave).getBytes(StandardCharsets.US_ASCII));
        } else if (cmd.equals("Z11")) {
            muestra("Z11 " + datos);
            envia(out, "Z11", datos.matches("[0-9A-Fa-f]+") ? "00" : "02", null);
        } else if (cmd.equals("C51")) {
            long monto = ((t[24] & 0xFFL) << 24) | ((t[25] & 0xFF) << 16) | ((t[26] & 0xFF) << 8) | (t[27] & 0xFF);
            muestra(String.format("C51 monto=%d.%02d tipo=%d moneda=%02X%02X", monto / 100, monto % 100, t[21], t[36], t[37]));
            if (tarjeta.equals("cancela") || tarjeta.equals("tiempo"))
                envia(out, "C53", tarjeta.equals("cancela") ? "99" : "06", new byte[0]);
            else
                envia(out, "C53", "00", c53(!tarjeta.equals("banda")));
        } else if (cmd.equals("C54")) {
            boolean aprueba = t[8] == 0 && !tarjeta.equals("declina");
            muestra("C54 " + (aprueba ? "aprobada" : "declinada"));
            envia(out, "C54", "00", new byte[]{(byte) 0xE2, 4, (byte) 0x9F, 0x27, 1, (byte) (aprueba ? 0x40 : 0)});
        } else if (cmd.equals("C25") || cmd.equals("C12")) {
            muestra(cmd + " " + datos);
            envia(out, cmd, "00", null);
        } else if (cmd.equals("C14")) {
            muestra("C14 " + datos);
            envia(out, "C14", "00", new byte[0]);
        } else if (cmd.equals("CP1")) {
            // STX CP1 length(2) [C1 BCD length(2) text] ETX LRC; the closing CP1 has length 0
            muestra("CP1 " + (t.length > 8 ? texto(t, 9, t.length - 2) : ""));
            envia(out, "CP1", "00", null);
        }
    }

    /** C53's data as EscuchaC53 reads it: a length byte before each field, a tag byte between fields. */
    private byte[] c53(boolean chip) {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        campo(d, bytes(PAN));
        campo(d, ascii(TITULAR));
        campo(d, ascii(chip ? "" : PAN + "=25121011234567890000"));
        campo(d, ascii(chip ? "" : "B" + PAN + "^" + TITULAR + "^2512101123456789"));
        campo(d, new byte[0]);
        campo(d, ascii(chip ? "05" : "90"));
        campo(d, bytes(chip ? "9F260811223344556677889F2701809F36020001" : ""));
        campo(d, bytes(chip ? "9F34031E0300" : ""));
        if (chip) {
            token(d, "ES", tarjeta.equals("sinserie") ? "" : String.format("%-20s%020d", "VX820 SIMULADA", Long.parseLong(SERIE)));
            token(d, "R1", "0000000001");
            token(d, "EZ", "00000000000000000000");
            token(d, "EY", "0".repeat(172));
        }
        return d.toByteArray();
    }

    private static void campo(ByteArrayOutputStream d, byte[] valor) {
        if (d.size() > 0)
            d.write(0xC1);
        d.write(valor.length);
        d.writeBytes(valor);
    }

    private static void token(ByteArrayOutputStream d, String id, String valor) {
        d.writeBytes(ascii(String.format("! %s%05d %s", id, valor.length(), valor)));
    }

    private void muestra(String linea) {
        System.out.println("PinPad: " + linea);
        recibido.add(linea);
    }

    /** STX, command, code, [length(2), data], ETX, LRC. */
    private static void envia(OutputStream out, String cmd, String codigo, byte[] datos) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(STX);
        t.writeBytes(ascii(cmd + codigo));
        if (datos != null) {
            t.write(datos.length >> 8);
            t.write(datos.length);
            t.writeBytes(datos);
        }
        t.write(ETX);
        t.write(lrc(t.toByteArray(), t.size()));
        out.write(t.toByteArray());
        out.flush();
    }

    /** One host frame from STX to LRC; the host's ACKs before it are skipped. Null at end of stream. */
    static byte[] leeTrama(InputStream in) throws IOException {
        int b;
        while ((b = in.read()) != STX)
            if (b < 0)
                return null;
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(STX);
        copia(in, t, 3);
        String cmd = texto(t.toByteArray(), 1, 4);
        if (cmd.equals("C51") || cmd.equals("C54") || cmd.equals("CP1")) {
            copia(in, t, 2);
            byte[] h = t.toByteArray();
            int longitud = ((h[4] & 0xFF) << 8) | (h[5] & 0xFF);
            copia(in, t, cmd.equals("CP1") ? (longitud > 0 ? longitud + 3 : 0) + 2 : longitud + 2);
        } else {
            // ASCII frames: up to ETX, then the LRC
            while (t.toByteArray()[t.size() - 1] != ETX)
                copia(in, t, 1);
            copia(in, t, 1);
        }
        return t.toByteArray();
    }

    private static void copia(InputStream in, ByteArrayOutputStream t, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            int b = in.read();
            if (b < 0)
                throw new IOException("end of stream inside a frame");
            t.write(b);
        }
    }

    static byte lrc(byte[] t, int fin) {
        byte x = 0;
        for (int i = 1; i < fin; i++)
            x ^= t[i];
        return x;
    }

    private static String texto(byte[] t, int desde, int hasta) {
        return new String(t, desde, Math.max(0, hasta - desde), StandardCharsets.ISO_8859_1);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02X", x));
        return s.toString();
    }
}
