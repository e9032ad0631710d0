package crypto.ssl;

// Used by CertChainInfo and SignatureInfo
public final class CertEntry
{
    public int count;
    public int[] values;
    public int type;
}
