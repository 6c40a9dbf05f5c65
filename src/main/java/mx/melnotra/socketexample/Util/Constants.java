/*
 * Holds the raw byte values for building and checking messages: single-byte markers, multi-byte
 * command identifiers, one- and two-byte length fields, tag bytes named after their hex value, and
 * one-byte result codes. Every constant is a separate byte array, joined with Util.concatena and
 * checked with Util.getXOR. CLOSECP1 shows an assembled message: STX, the COMMAND_CP1 bytes, two
 * zero bytes, ETX and a trailing XOR byte.
 */
package mx.melnotra.socketexample.Util;

public interface Constants {

    /**
     * Each constant is its own array, so compare contents with Arrays.equals. The == operator only
     * matches the same array object, so constants with equal bytes, such as SCRIPT_72 and
     * COMMAND_72, never compare equal with it.
     */
    public static final byte[] ACK = {0x06};
    public static final byte[] NACK = {0x0F};
    public static final byte[] STX = {0x02};
    public static final byte[] ETX = {0x03};

    public static final byte[] COMMAND_Z2 = {0x5A, 0x32};

    public static final byte[] CLEAN_PAN = {0x1A};

    public static final byte[] COMANDO_C51 = {0x43, 0x35, 0x31};
    /**
     * This two-byte, high-byte-first length holds the same bytes Util.toHexArray(74) produces:
     * 0x00, then 0x4A.
     */
    public static final byte[] LONGCOMANDOC51 = {0x00, 0x4A};
    public static final byte[] TAGC1 = {(byte)0xC1};
    public static final byte[] LONGTIEMPO = {0x01};
    public static final byte[] TIEMPO = {0x45};
    public static final byte[] LONGFECHA = {0x03};
    public static final byte[] LONGHORA = {0x03};
    public static final byte[] LONGTPOTRAN = {0x01};

    public static final byte[] LONGMONTO = {0x04};
    public static final byte[] LONGMONTOBACK = {0x04};
    /**
     * Four zero bytes, matching the length given by LONGMONTOBACK.
     */
    public static final byte[] MONTOBACK = {00, 0x00, 0x00, 0x00};
    public static final byte[] LONGCODE = {0x02};

    public static final byte[] LONGMD = {0x01};
    public static final byte[] TAGE1 = {(byte)0xE1};
    public static final byte[] LONGTAGSh = {0x25};
    public static final byte[] TAG5F2A = {0x5F,0x2A};

    public static final byte[] TAG82 = {(byte)0x82};
    public static final byte[] TAG84 = {(byte)0x84};
    public static final byte[] TAG95 = {(byte)0x95};
    public static final byte[] TAG9A = {(byte)0x9A};
    public static final byte[] TAG9C = {(byte)0x9C};
    public static final byte[] TAG9F02 = {(byte)0x9F,0x02};
    public static final byte[] TAG9F03 = {(byte)0x9F,0x03};
    public static final byte[] TAG9F09 = {(byte)0x9F,0x09};
    public static final byte[] TAG9F10 = {(byte)0x9F,0x10};
    public static final byte[] TAG9F1A = {(byte)0x9F,0x1A};
    public static final byte[] TAG9F1E = {(byte)0x9F,0x1E};
    public static final byte[] TAG9F26 = {(byte)0x9F,0x26};
    public static final byte[] TAG9F27 = {(byte)0x9F,0x27};
    public static final byte[] TAG9F33 = {(byte)0x9F,0x33};
    public static final byte[] TAG9F34 = {(byte)0x9F,0x34};
    public static final byte[] TAG9F35 = {(byte)0x9F,0x35};
    public static final byte[] TAG9F36 = {(byte)0x9F,0x36};
    public static final byte[] TAG9F37 = {(byte)0x9F,0x37};
    public static final byte[] TAG9F41 = {(byte)0x9F,0x41};
    public static final byte[] TAG9F53 = {(byte)0x9F,0x53};
    public static final byte[] TAG9F6E = {(byte)0x9F,0x6E};

    public static final byte[] COMMAND_Z10 = {0x5A, 0x31, 0x30};
    public static final byte[] COMMAND_Z11 = {0x5A, 0x31, 0x31};
    public static final byte[] COMMAND_72 = {0x37, 0x32};

    public static final byte[] COMMAND_CP1 = {0x43, 0x50, 0x31};
    /**
     * This prebuilt message ends with the XOR of every byte after the first: 0x43 ^ 0x50 = 0x13,
     * then ^ 0x31 = 0x22, the zero bytes leave 0x22, and ^ 0x03 = 0x21, so Util.isValidLrc accepts
     * it.
     */
    public static final byte[] CLOSECP1 = {0x02,0x43,0x50,0x31,0x00,0x00,0x03,0x21};

    public static final byte[] LONGRESHOST = {0x01};
    /**
     * EXITOSA and CERODOS hold the same byte, so a received 0x00 matches both when compared by
     * content.
     */
    public static final byte[] EXITOSA = {0x00};
    public static final byte[] SINRESPUESTAHOST = {0x02};
    public static final byte[] RECHAZADA = {0x01};
    public static final byte[] SINCRONIZAR = {0x03};
    public static final byte[] CERODOS = {0x00};

    public static final byte[] LONRESPUESTA = {0x02};
    public static final byte[] TAGE2 = {(byte)0xE2};
    /**
     * The first byte, 0x0d (13), counts the bytes that follow. Six of the tags also exist above
     * (9F26, 9F27, 9F36, 95, 9F10, 9F37) and add up to 11 bytes, and 0x9B and 0x8A bring the total
     * to 13.
     */
    public static final byte[] TAGSE2 = {0x0d, (byte)0x9f, 0x26, (byte)0x9f, 0x27, (byte)0x9f, 0x36, (byte)0x95, (byte)0x9f, 0x10, (byte)0x9f, 0x37, (byte)0x9b, (byte)0x8a};

    public static final byte[] COMMAND_C54 = {0x43, 0x35, 0x34};
    public static final byte[] COMMAND_C14 = {0x43, 0x31, 0x34};
    public static final byte[] COMMAND_C25 = {0x43, 0x32, 0x35};
    public static final byte[] Bandera_C25 = {0x31};
    public static final byte[] COMMAND_C12 = {0x43, 0x31, 0x32};
    public static final byte[] SCRIPT_72 = {0x37, 0x32};
    public static final byte[] SCRIPT_71 = {0x37, 0x31};
}
