/*
 * Plain holder for a bitmap byte array, its height and a compressed flag.
 */
package app.print.impl;

final class CharBitmap {
	public int height;
	public boolean compressed = false;
	public byte[] data;
}
