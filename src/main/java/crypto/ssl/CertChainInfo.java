/*
 * Mutable holder of a CertEntry array with its count and type.
 */
package crypto.ssl;

public final class CertChainInfo
{
    public int count;
    public CertEntry[] certs;
    public int type;
}
