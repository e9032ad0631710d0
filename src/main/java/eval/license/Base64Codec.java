package eval.license;

import hob.tools.HobPlatform;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.StringTokenizer;

/**
 * Base64 coding of proxy credentials and NTLM messages, and the coding of the
 * messages that MeteringClient exchanges with the metering server.
 */
public final class Base64Codec
{
    // position of the metering interval (in seconds) in the values of a metering response
    public static final int intervalIndex = 0;

    // ------------------------------
    // Encodes the first len bytes of data; the result is put into out[0], its length into outLen[0]
    // ------------------------------
    public static void encode(byte[] data, int len, byte[][] out, int[] outLen)
    {
        out[0] = Base64.getEncoder().encode(Arrays.copyOf(data, len));
        outLen[0] = out[0].length;
    }

    // ------------------------------
    // Decodes the first len bytes of data; the result is put into out[0], its length into outLen[0].
    // Returns false (out[0] == null) if they are no valid Base64.
    // ------------------------------
    public static boolean decode(byte[] data, int len, byte[][] out, int[] outLen)
    {
        try {
            out[0] = Base64.getDecoder().decode(Arrays.copyOf(data, len));
            outLen[0] = out[0].length;
            return true;
        } catch (IllegalArgumentException e) {
            out[0] = null;
            outLen[0] = 0;
            return false;
        }
    }

    // ------------------------------
    // Decodes a stored password (Base64 of its UTF-8 bytes) of the given user into password[0]
    // ------------------------------
    public static boolean decodePassword(char[] coded, char[] user, char[][] password)
    {
        byte[][] out = new byte[1][];
        byte[] data = new String(coded).getBytes(StandardCharsets.ISO_8859_1);
        if (!decode(data, data.length, out, new int[1]))
            return false;
        password[0] = new String(out[0], StandardCharsets.UTF_8).toCharArray();
        return true;
    }

    // ------------------------------
    // Reads a little-endian int, as used in NTLM messages
    // ------------------------------
    public static int getInt(byte[] data, int pos)
    {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
    }

    // ------------------------------
    // Reads a big-endian int, as used in metering messages
    // ------------------------------
    public static int readInt(byte[] data, int pos)
    {
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
    }

    // ------------------------------
    // Metering request: "udpPort;localIP;sessionID;intervalSec;counters" in UTF-8 with the
    // counters in Base64, ended by a 0 byte
    // ------------------------------
    public static byte[] encodeRequest(int udpPort, String localIP, String sessionID, int intervalSec, byte[] counters)
    {
        String text = udpPort + ";" + localIP + ";" + sessionID + ";" + intervalSec + ";" + Base64.getEncoder().encodeToString(counters);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(bytes, bytes.length + 1);
    }

    // ------------------------------
    // Metering response: decimal values separated by ';' in UTF-8, up to the first 0 byte.
    // Returns null if there is no response or it is malformed.
    // ------------------------------
    public static int[] decodeResponse(byte[] response) throws UnsupportedEncodingException
    {
        if (response == null)
            return null;
        int end = 0;
        while (end < response.length && response[end] != 0)
            end++;
        StringTokenizer st = new StringTokenizer(new String(response, 0, end, "UTF-8"), ";");
        int[] values = new int[st.countTokens()];
        if (values.length <= intervalIndex)
            return null;
        try {
            for (int i = 0; i < values.length; i++)
                values[i] = Integer.parseInt(st.nextToken().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    // ------------------------------
    // TCP frame of a metering message: int (4) total length, the five ints of header,
    // int (4) length of the data, the data; all ints big-endian
    // ------------------------------
    public static byte[] wrapTcpMessage(byte[] data, int[] header)
    {
        byte[] message = new byte[28 + data.length];
        int[] fields = {message.length, header[0], header[1], header[2], header[3], header[4], data.length};
        for (int i = 0; i < fields.length; i++) {
            message[4 * i] = (byte) (fields[i] >> 24);
            message[4 * i + 1] = (byte) (fields[i] >> 16);
            message[4 * i + 2] = (byte) (fields[i] >> 8);
            message[4 * i + 3] = (byte) fields[i];
        }
        System.arraycopy(data, 0, message, 28, data.length);
        return message;
    }

    public static Socket openSocket(String host, int port, MeteringConfig config) throws Exception
    {
        return HobPlatform.openSocket(host, port);
    }
}
