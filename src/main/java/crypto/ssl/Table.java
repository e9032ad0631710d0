package crypto.ssl;

/**
 * Index over a set of parsed certificates: the certificates themselves, a forest of 8-int node
 * records linking each certificate to its issuer, and eight lists of node offsets grouped by the
 * kind and usage of the certificate.
 */
public final class Table {
	public ConnectionState[] frames;
	public int frameCount;
	public int frameLimit;
	public int[] nodes;
	public int[] indexC;
	public int[] indexD;
	public int[] indexE;
	public int[] indexF;
	public int[] indexG;
	public int[] indexH;
	public int[] indexI;
	public int[] indexJ;
	public int countC;
	public int countD;
	public int countE;
	public int countF;
	public int countG;
	public int countH;
	public int countI;
	public int countJ;
}
