/*
 * Holder of offsets, counts, two byte arrays, and Tables and Lookup references; the constructor
 * sets nothing.
 */
package crypto.ssl;

public final class Stream {
	public int offsetA;
	public int offsetB;
	public byte[] dataC;
	public int countD;
	public int countE;
	public byte[] dataF;
	public int countG;
	public int countH;
	public Tables engineI;
	public Lookup tableJ;
	public int countK;
	public int countL;
	public Stream () {
	}
}
