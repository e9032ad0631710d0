/*
 * Mutable holder of four CertEntry records plus hash-algorithm and key-bit values.
 */
package crypto.ssl;

public final class SignatureInfo
{
    public CertEntry issuer;
    public CertEntry publicKey;
    public CertEntry signature;
    public CertEntry subject;
    public int hashAlgorithm;
    public int keyBits;
}
