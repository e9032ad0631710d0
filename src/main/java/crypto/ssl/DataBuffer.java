package crypto.ssl;

// Used by ChainData
public final class DataBuffer
{
    public byte[] data;
    public int length;
    public int offset;
}
