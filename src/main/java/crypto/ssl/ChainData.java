/*
 * Mutable holder of a DataBuffer array with its count and type.
 */
package crypto.ssl;

public final class ChainData
{
    public DataBuffer[] items;
    public int count;
    public int type;
}
