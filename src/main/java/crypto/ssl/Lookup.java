/*
 * Plain data record of byte, short and int fields, two short arrays and a byte array. Only tableR
 * is allocated at construction, with 256 entries.
 */
package crypto.ssl;

public final class Lookup {
	public byte valueA;
	public byte valueB;
	public short[] tableC;
	public byte valueD;
	public byte valueE;
	public short valueF;
	public short valueG;
	public short valueH;
	public short valueI;
	public short valueJ;
	public int countK;
	public byte valueL;
	public byte valueM;
	public short valueN;
	public byte valueO;
	public byte[] dataP;
	public int countQ;
	public short[] tableR;
	public Lookup () {
		tableR = new short[256] ;
	}
}
