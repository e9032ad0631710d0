/*
 * Plain data record of byte, short and int fields with two short arrays. The constructor allocates
 * only tableY, with 256 entries. tableC stays null until something assigns it.
 */
package crypto.ssl;

public final class Tables {
	public byte valueA;
	public byte valueB;
	public short[] tableC;
	public byte valueD;
	public byte valueE;
	public short valueF;
	public short valueG;
	public short valueH;
	public short valueI;
	public byte valueJ;
	public byte valueK;
	public int countL;
	public byte valueM;
	public byte valueN;
	public int countO;
	public int countP;
	public byte valueQ;
	public byte valueR;
	public byte valueS;
	public byte valueT;
	public byte valueU;
	public int countV;
	public byte valueW;
	public short valueX;
	public short[] tableY;
	public Tables () {
		tableY = new short[256] ;
	}
}
