/*
 * Holds one font's header values and up to 256 glyph bitmaps, filled from raw bytes. parseHeader
 * is called first: it reads the scalar fields and allocates the four per-glyph arrays, which
 * parseGlyph then fills at a given character index. A glyph may arrive over several parseGlyph
 * calls; the decoder's position and run state are kept in private fields between calls. The copy
 * constructor makes an independent copy of another instance's header values and glyph arrays under
 * a new index.
 */
package app.print.impl;

import java.awt.Dimension;

final class FontData {

    public int fontIndex;
    public boolean permanent = false;


    private byte style;
    private byte weight;
    public boolean italic;
    public int charsetCode;

    private char encodingLetter;
    public float pixelsPerEm;
    public float pointSize;


    public byte pitch;
    public byte orientation;
    public int fontDescriptor;
    public byte fontClass;
    public int xResolution;
    public int yResolution;

    public byte[][] glyphBitmaps;
    public Dimension[] glyphSizes;
    public Dimension[] glyphOffsets;
    public int[] glyphAdvances;

	/**
	 * Decoder state carried from one parseGlyph call to the next for the glyph being built.
	 * compressionMode is read only from a glyph's first block, so continuation blocks must follow
	 * the first block of the same glyph.
	 */
	private int compressionMode;
	private int repeatCount;
	private int runState;
	private int rowPosition;
	private int rowWidth;

	public FontData(int i) {
		this.fontIndex = i;
	}

	/**
	 * Copies the scalar header fields and, for each non-null glyph slot, a new bitmap array and
	 * new Dimension objects, so later changes to either instance's glyphs do not affect the other.
	 * permanent and the decoder state are not copied. Any exception, such as a source with no
	 * glyph arrays, is printed and leaves the fields copied up to that point.
	 */
	public FontData(int i, FontData obj) {
		try {
			fontIndex = i;

			style = obj.style;
			weight = obj.weight;
			italic = obj.italic;
			charsetCode = obj.charsetCode;
			encodingLetter = obj.encodingLetter;
			pixelsPerEm = obj.pixelsPerEm;
			pointSize = obj.pointSize;
			pitch = obj.pitch;
			orientation = obj.orientation;
			fontDescriptor = obj.fontDescriptor;
			fontClass = obj.fontClass;
			xResolution = obj.xResolution;
			yResolution = obj.yResolution;

			int length = obj.glyphBitmaps.length;
			glyphBitmaps = new byte[length][];
			glyphSizes = new Dimension[length];
			glyphOffsets = new Dimension[length];
			glyphAdvances = new int[length];

			// Walks the slots from the last down to 0; null bitmap slots stay null here as well.
			while (--length >= 0) {
				if (obj.glyphBitmaps[length] != null) {
					glyphBitmaps[length] =
						new byte[obj.glyphBitmaps[length].length];
					System.arraycopy
						(obj.glyphBitmaps[length],
						 0,
						 glyphBitmaps[length],
						 0,
						 obj.glyphBitmaps[length].length);
					glyphSizes[length] =
						new Dimension(obj.glyphSizes[length]);
					glyphOffsets[length] =
						new Dimension(obj.glyphOffsets[length]);
					glyphAdvances[length] = obj.glyphAdvances[length];
				}
			} // end while
		} catch (Exception ex) {
			System.out.println(ex + " occurred in Font cloning");
		}
	} // end FontData(int, FontData)

	/**
	 * Reads the header at b[off] and returns 0, or -1 if any exception occurs, for example when
	 * the array is too short for the offsets read. The glyph arrays are allocated only when still
	 * null, so a second call keeps glyphs already decoded.
	 */
	public final int parseHeader(byte[] b, int off) {
		try {
			// A format byte other than 0 or 20 only prints a warning; parsing still continues.
			if (b[off + 2] != 0 && b[off + 2] != 20)
				System.out.println
					("Warning: Font Header Format not supported.");

			style = b[off + 3];
			weight = b[off + 12];
			italic = (b[off + 13] == 0) ? false : true;
			// Keeps the upper 11 bits of the big-endian 16-bit value at bytes 14 and 15.
			charsetCode =
				(((b[off + 14] & 0xFF) << 8) | (b[off + 15] & 0xFF)) >>> 5;
			// The low 5 bits plus 64 form the letter: a value of 21 gives 85, which is 'U'.
			encodingLetter = (char)((b[off + 15] & 0x1F) + 64);

			// Only format 20 stores resolutions, at bytes 64 to 67; otherwise both default to 300.
			if (b[off + 2] == 20) {
				xResolution = ((b[off + 64] & 0xFF) << 8) + (b[off + 65] & 0xFF);
				yResolution = ((b[off + 66] & 0xFF) << 8) + (b[off + 67] & 0xFF);
			} else {
				xResolution = yResolution = 300;
			}

			// Byte 40 is a fraction in 256ths added to the 16-bit value at bytes 16 and 17.
			float tmp = ((b[off + 40] & 0xFF) / 256f);

			// With xResolution 300 and a stored value of 1200.0 this gives 4 * 300 / 1200 = 1.0.
			pixelsPerEm =
				((4 * (float)xResolution) /
				 (float)(((b[off + 16] & 0xFF) << 8) + (b[off + 17] & 0xFF) + tmp));

			tmp = ((b[off + 41] & 0xFF) / 256f);

			// Bytes 18 and 19 plus byte 41 / 256, divided by 4 * yResolution and scaled by 72:
			// with yResolution 300 and a value of 1200.0 the result is 1200 / 1200 * 72 = 72.
			pointSize =
				(((float)(((b[off + 18] & 0xFF) << 8) + (b[off + 19] & 0xFF) + tmp)) /
				 (4 * (float)yResolution)) *
				72;

			pitch = (byte)(b[off + 23] & 3);
			orientation = (byte)b[off + 24];
		
			// Unlike the other 16-bit fields, byte 26 is the high byte and byte 25 the low one.
			fontDescriptor = 
				(((b[off + 26] & 0xFF) << 8) + (b[off + 25] & 0xFF));
			fontClass = (byte)b[off + 30];

			if (glyphBitmaps == null) {
				glyphBitmaps = new byte[256][];
				glyphSizes = new Dimension[256];
				glyphOffsets = new Dimension[256];
				glyphAdvances = new int[256];
			}
			return 0;
		} catch (Exception ex) {
			System.out.println
				(ex + " occured in Font processing");
			return -1;
		} // end try-catch
	}

	/**
	 * Decodes one block of glyph data for slot index and returns 0, or -1 for an unknown
	 * compression mode or any exception. A block with b[off + 1] == 0 starts a glyph with a
	 * 16-byte header; any other block continues it after a 2-byte header, resuming from the saved
	 * state.
	 */
	public final int parseGlyph(int index, byte[] b, int off, int length) {

		int width;
		int yStart = off;
		int yLimit =  off + length;
		int column;
		int lineRepeat = 0;
		int currentState = 0;
		int yPos = 0;

		try {
			if (b[off + 1] == 0) {
				compressionMode = b[off + 3];
				// The offsets are signed: the high byte is not masked, so 0xFF, 0xFE gives -2. The
				// sizes below are masked and therefore unsigned.
				glyphOffsets[index] =
					new Dimension(
						(b[off + 6] << 8) | (b[off + 7] & 0xFF),
						(b[off + 8] << 8) | (b[off + 9] & 0xFF));
				glyphSizes[index] =
					new Dimension(
						((b[off + 10] & 0xFF) << 8) | (b[off + 11] & 0xFF),
						((b[off + 12] & 0xFF) << 8) | (b[off + 13] & 0xFF));
				width = glyphSizes[index].width;
				// The stored advance is divided by 4, so 40 gives 10.
				glyphAdvances[index] =
					((b[off + 14] << 8) | (b[off + 15] & 0xFF)) / 4;
				// One row takes (width + 7) / 8 bytes: width 10 and height 12 need 2 * 12 = 24
				// bytes.
				glyphBitmaps[index] =
					new byte
					[((glyphSizes[index].width + 7) >>> 3) *
					 (glyphSizes[index].height)];
				yStart += 16;
			} else {
				// Continuation block: restores the row end, pending repeat count, state and bit
				// position left by the previous call.
				width = rowWidth;
				lineRepeat = repeatCount;
				currentState = runState;
				yPos = rowPosition;
				yStart += 2;
			}
			yLimit = off + length;

			byte[] lineBits;

			switch (compressionMode) {

				case 1: // uncompressed
					// Mode 1 copies the block's bytes straight in; yPos and rowPosition count
					// bytes here, whereas mode 2 counts bits.
					System.arraycopy
						(b,
						 yStart,
						 glyphBitmaps[index],
						 yPos,
						 yLimit - yStart);
					rowPosition = yPos + (yLimit - yStart);
					break;

				case 2: //compressed
					lineBits = glyphBitmaps[index];
					// Each row is a repeat count followed by alternating counts of clear and set
					// bits. The cases fall through on purpose so one row is read in a single pass,
					// and each break leaves currentState at the step to resume with when the block
					// ends in mid-row.
					while (yStart < yLimit) {
						switch (currentState) {
							case 0: // row repeat count
								lineRepeat = b[yStart++] & 0xFF;
								// width becomes the bit position where this row ends, not the
								// glyph width.
								width =
									yPos + glyphSizes[index].width;
								currentState = 1;
								// Input ended after the repeat count; the next block resumes in
								// state 1.
								if ((yStart < yLimit) == false) break;

							case 1: // count of unset bits
								column = b[yStart++] & 0xFF;
								yPos += column;
								currentState = 2;

								// When the clear run already reaches the row end, control falls
								// into case 2 without reading a set-bit count, because none
								// follows.
								if (yPos < width && yStart >= yLimit) break;

							case 2: // count of set bits
								if (yPos < width) {
									column = b[yStart++] & 0xFF;
									while (--column >= 0) {
										// Sets bits most significant first: bit position 3 is mask
										// 0x10 in byte 0.
										lineBits[yPos >>> 3] |= 128 >>> (yPos & 7);
										yPos++;
									}
								}
								if (yPos >= width) {
									column =
										(glyphSizes[index].width + 7) >>> 3;

									// rowOffset is the byte just past the finished row; each pass
									// copies the preceding row forward to it, so a repeat count of
									// n adds n identical rows.
									int rowOffset = (yPos + 7) >>> 3;

									while (--lineRepeat >= 0) {
										System.arraycopy
											(lineBits,
											 rowOffset - column,
											 lineBits,
											 rowOffset,
											 column);
										rowOffset += column;
									}

									// Moves the bit position to the next byte boundary. For width
									// 10, one clear bit run of 3, one set run of 7 and a repeat of
									// 1: yPos reaches 10, rowOffset is 2, bytes 0 and 1 are copied
									// to 2 and 3, and yPos becomes 32.
									yPos = rowOffset << 3;
									currentState = 0;
								} else {
									currentState = 1;
								}
					    } //end switch(State)
					} //end while
					// Saves the decoder state so a following continuation block can pick up
					// mid-row.
					rowPosition = yPos;
					repeatCount = lineRepeat;
					runState = currentState;
					rowWidth = width;
				break;
			    default:
					return -1;
			} //end switch(compressionMode)
		} catch (Exception ex) {
			System.out.println
				(ex + " occured in Character processing ");
			ex.printStackTrace();
			return -1;
		} // end try-catch
		return 0;
	}
}
