/*
 * Holds eight public CertEntry references, slotA through slotH, with no logic of its own.
 */
package crypto.ssl;

public final class KeySlots 
{

    public CertEntry   slotA;
    
    public CertEntry    slotB;
    
    public CertEntry        slotC;
    
    public CertEntry   slotD;
    
    public CertEntry    slotE;
    
    public CertEntry        slotF;
    
    public CertEntry   slotG;
    
    public CertEntry    slotH;
    
}
