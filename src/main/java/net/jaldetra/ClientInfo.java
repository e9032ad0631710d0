/*
 * Serializes and parses a fixed-layout record in this order: an int, a string of at most 31
 * characters, a ParamBlock, an int, another such string, a second ParamBlock and a final int.
 * writeTo emits the fields into a PacketWriter in that order and writes ParamBlock.DEFAULT
 * wherever a block is null. fromBytes walks the same order through a ByteReader and builds the
 * instance through the private constructor, whose setters enforce the 31-character limit.
 */
package net.jaldetra;

import app.fileio.StringUtil;

public final class ClientInfo {

    /**
     * Built by the no-argument constructor, so its ints are zero and its strings and blocks are
     * null; writeTo then emits ParamBlock.DEFAULT for both blocks.
     */
    public static final ClientInfo DEFAULT = new ClientInfo();
    private int version;
    private String name;
    private ParamBlock params;
    private int count; 
    private String label;
    private ParamBlock otherParams;
    private int flags;

    public ClientInfo() {
    }

    private ClientInfo(int version, String name, ParamBlock params, int count, String label, ParamBlock otherParams, int flags) {
        this.version = version;
        setName(name);
        this.params = params;
        this.count = count;
        setLabel(label);
        this.otherParams = otherParams;
        this.flags = flags;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    /**
     * The field order here must match the read order in fromBytes, because neither side carries
     * any tags.
     */
    final void writeTo(PacketWriter pdu) {
        pdu.writeIntLEAt(version);
        pdu.writePaddedChars(StringUtil.toChars(name), 31);
        if (params != null) {
            (params).writeTo(pdu);
        } else {
            ParamBlock.DEFAULT.writeTo(pdu);
        }
        pdu.writeIntLEAt(count);
        pdu.writePaddedChars(StringUtil.toChars(label), 31);
        if (otherParams != null) {
            (otherParams).writeTo(pdu);
        } else {
            ParamBlock.DEFAULT.writeTo(pdu);
        }
        pdu.writeIntLEAt(flags);
    }


    /**
     * Each string is read as 32 UTF-16 characters and cut at its first NUL. A field with no NUL
     * keeps all 32 characters, and the constructor then throws IllegalArgumentException from
     * setName or setLabel.
     */
    public static ClientInfo fromBytes(byte[] nUB, int nB) {
        ByteReader br = new ByteReader(nUB, nB);
        int version = br.readInt();
        String domain = br.readUtf16Chars(32);
        domain = stripNul(domain);
        ParamBlock tb = ParamBlock.readFrom(br);
        int tmp = br.readInt();
        String name = br.readUtf16Chars(32);
        name = stripNul(name);
        ParamBlock params = ParamBlock.readFrom(br);
        int flags = br.readInt();
        return new ClientInfo(version, domain, tb, tmp, name, params, flags);
    }

    // Cuts the string at its first NUL character.
    private static String stripNul(String s) 
    {
        int offset;
        if ((offset = s.indexOf('\0')) == -1) 
        {
            return s;
        } else 
        {
            return s.substring(0, offset);
        }
    }

    /**
     * Null passes unchecked; a non-null label longer than 31 characters throws before the field is
     * assigned.
     */
    private void setLabel(String label) {
        if (label != null) {
            if (label.length() > 31) {
                throw new IllegalArgumentException("Out of range");
            }
        }
        this.label = label;
    }

    private void setName(String name) {
        if (name != null) {
            if (name.length() > 31) {
                throw new IllegalArgumentException("Out of range");
            }
        }
        this.name = name;
    }
} // end ClientInfo
