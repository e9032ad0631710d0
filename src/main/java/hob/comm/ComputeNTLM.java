package hob.comm;

import app.audio.AudioBuffer;
import crypto.ssl.CbcDecryptor;

/**
 * Computes the LM and NT responses to an NTLM challenge.
 */
public class ComputeNTLM
{
    private static byte[] magicBytes =
    {   'K', 'G', 'S', '!', '@', '#', '$', '%'};

    /**
     * Computes the LM and NT responses to an NTLM challenge.
     * 
     * @param pass
     *            Password for login
     * @param buf
     *            The buffer contains the message descriptor and challenge
     * @param lmResponse
     *            The computed LM response from challenge
     * @param ntResponse
     *            The computed NT response from challenge
     */
    public ComputeNTLM(String pass, byte[] buf, byte[] lmResponse,
        byte[] ntResponse) throws Exception
    {
        this(pass, buf, 24, lmResponse, ntResponse);
    }

    /**
     * Computes the LM and NT responses to an NTLM challenge.
     * 
     * @param pass
     *            Password for login
     * @param buf
     *            The buffer contains the message descriptor and challenge
     * @param offSet
     *            Offset to the start of the challenge key
     * @param lmResponse
     *            The computed LM response from challenge
     * @param ntResponse
     *            The computed NT response from challenge
     */
    public ComputeNTLM(String pass, byte[] buf, int offSet, byte[] lmResponse,
        byte[] ntResponse) throws Exception
    {
        try
        {
            byte[] uniPass = toUnicodeBytes(pass);
            byte[] ntHash = new byte[16];

            // Calculate MD4 hash of long password
            int[] key = new int[24];
            AudioBuffer.reset(key);
            AudioBuffer.update(key, uniPass, 0, uniPass.length);
            AudioBuffer.finish(key, ntHash, 0);

            // Truncate/null pad password to fit 14 characters
            byte[] shortPass = new byte[14];
            byte[] temp = pass.toUpperCase().getBytes("8859_1");
            int len = pass.length();
            if (len > 14)
            {
                len = 14;
            }
            int i;
            for (i = 0; i < len; i++)
            {
                shortPass[i] = temp[i];
            }
            for (; i < 14; i++)
            {
                shortPass[i] = 0;
            }

            // Create the key and encrypt the magic string for LM response
            byte[] hashByte = new byte[16];
            byte[] keyByte = shortPass;
            int[] novelKey = deriveKeySchedule(keyByte, 0);
            encryptBlocks(magicBytes, 0, hashByte, 0, novelKey, 1);
            novelKey = deriveKeySchedule(keyByte, 7);
            encryptBlocks(magicBytes, 0, hashByte, 8, novelKey, 1);

            // LM key short password from above
            // NT key long password hashed
            byte[] lmKey = new byte[21];
            byte[] ntKey = new byte[21];

            System.arraycopy(hashByte, 0, lmKey, 0, 16);
            System.arraycopy(ntHash, 0, ntKey, 0, 16);

            // Null pad the lm and nt keys
            for (i = 16; i < 21; i++)
            {
                lmKey[i] = 0;
                ntKey[i] = 0;
            }

            // Compute LM Response
            System.arraycopy(computeResponse(lmKey, buf, offSet), 0, lmResponse, 0,
                24);
            // Compute NT Response
            System.arraycopy(computeResponse(ntKey, buf, offSet), 0, ntResponse, 0,
                24);

        } catch (Exception er)
        {
            System.out.println("Encountered exception:" + er.toString());
            throw er;
        }
    }

    /*************************************************************
     * Build the response rsp from the challenge and key.
     */
    private static byte[] computeResponse(byte[] key, byte[] challenge, int offset)
        throws Exception
    {
        byte[] rsp = new byte[24];
        int[] NKS;

        // Create the 3 keys from the 21 byte array

        // The first 8 bytes of the response get encrypted with the first key
        NKS = deriveKeySchedule(key, 0);
        encryptBlocks(challenge, offset, rsp, 0, NKS, 1);

        // The middle 8 bytes of the response get encrypted with the middle key
        NKS = deriveKeySchedule(key, 7);
        encryptBlocks(challenge, offset, rsp, 8, NKS, 1);

        // The final 8 bytes of the response get encrypted with the final key
        NKS = deriveKeySchedule(key, 14);
        encryptBlocks(challenge, offset, rsp, 16, NKS, 1);

        return rsp;
    }

    /*************************************************************
     * Creates the key schedule based on 7 of 21 bytes from the key
     */
    private static int[] deriveKeySchedule(byte[] key, int offset)
    {
        byte[] key56 = new byte[8];
        int[] KS = new int[7];

        for (int i = 0; i < 7; i++)
        {
            KS[i] = ((key[offset + i] & 0xff));
        }

        key56[0] = (byte) ((KS[0] >>> 1) << 1);
        key56[1] = (byte) ((((KS[0] & 0x01) << 6) | (KS[1] >>> 2)) << 1);
        key56[2] = (byte) ((((KS[1] & 0x03) << 5) | (KS[2] >>> 3)) << 1);
        key56[3] = (byte) ((((KS[2] & 0x07) << 4) | (KS[3] >>> 4)) << 1);
        key56[4] = (byte) ((((KS[3] & 0x0f) << 3) | (KS[4] >>> 5)) << 1);
        key56[5] = (byte) ((((KS[4] & 0x1f) << 2) | (KS[5] >>> 6)) << 1);
        key56[6] = (byte) ((((KS[5] & 0x3f) << 1) | (KS[6] >>> 7)) << 1);
        key56[7] = (byte) ((KS[6] & 0x7f) << 1);

        int[] DKS = new int[32];
        CbcDecryptor.makeKeySchedule(key56, 0, DKS);
        return DKS;
    }

    /*************************************************************
     ** converts a ASCII string to an Unicode byte array
     *************************************************************/

    private static byte[] toUnicodeBytes(String pw)
    {
        byte[] bytes = new byte[pw.length() << 1];
        int piter = 0;
        for (int i = 0; i < pw.length(); i++)
        {
            bytes[piter++] = (byte) pw.charAt(i);
            bytes[piter++] = 0;
        }
        return bytes;
    }

    private static void encryptBlocks(byte[] in, int index_in, byte[] out,
        int index_out, int[] DKS, int Nd)
    {
        int blocks, i;
        int[] long_in = new int[2];

        for (blocks = Nd; blocks > 0; blocks--)
        {
            i = 0;
            long_in[i] = (((in[index_in + 3]) & 0xff) << 24)
                | (((in[index_in + 2]) & 0xff) << 16)
                | (((in[index_in + 1]) & 0xff) << 8)
                | ((in[index_in + 0]) & 0xff);
            index_in += 4;
            long_in[++i] = (((in[index_in + 3]) & 0xff) << 24)
                | (((in[index_in + 2]) & 0xff) << 16)
                | (((in[index_in + 1]) & 0xff) << 8)
                | ((in[index_in + 0]) & 0xff);

            // Call the Crypto routine
            CbcDecryptor.cryptBlock(long_in, DKS, 0);

            out[index_out] = (byte) (long_in[0]);
            out[index_out + 1] = (byte) (long_in[0] >> 8);
            out[index_out + 2] = (byte) (long_in[0] >> 16);
            out[index_out + 3] = (byte) (long_in[0] >> 24);
            index_out += 4;

            out[index_out] = (byte) (long_in[1]);
            out[index_out + 1] = (byte) (long_in[1] >> 8);
            out[index_out + 2] = (byte) (long_in[1] >> 16);
            out[index_out + 3] = (byte) (long_in[1] >> 24);
        }
        long_in[1] = 0;
        long_in[0] = 0;
    }
}
