/*
 * Decodes and compares ASN.1-encoded names held as Bucket entries, where each ChainData entry
 * carries its items as alternating type/value DataBuffers. compareNames walks two names entry by
 * entry, comparing all types of an entry before its values. Each value is compared by tag-specific
 * rules: strings character by character with runs of blanks collapsed, times across different time
 * tags, INTEGERs without one leading zero, and everything else as raw bytes. findFirstValue scans
 * a Bucket for a type equal to a slice of the static dataString located through emptyIndexesG[0],
 * so both must be set before it is called; expandRecord then turns the paired value into a
 * length-prefixed buffer of big-endian two-byte characters. Every method returns 0 on success or a
 * negative code, and hands back its real outcome through one-element arrays.
 */
package crypto.ssl;

public final class BufferPool
{
	private static int[]	lengthTable;
	private static int[]	codeTable;
	private static int[]	emptyIndexesG;
	private static String	dataString;
	private static String	alphabetText;
	private static String	endTag;
	private static String	fileLabel;

	// Decodes an ASN.1 string value (tag, length, content) into a buffer of
	// two-byte characters preceded by the two-byte character count.
	private static int expandRecord( byte[] pbInput, int iStart, int cInputLen, byte[][] ppbFileBuffer )
	{
		int iPos 		= iStart,
			cBufferLen 	= 0;
		// One-element array that first receives the content length from decodeLength and later
		// each code point from decodeCharacter.
		final int[] NumFoundG = new int[ 1 ];

		if ( pbInput == null || ppbFileBuffer == null )
			return -2470;
		if ( cInputLen < 2 )
			return -2472;

		// The output is cleared before parsing starts, so every error return below leaves
		// ppbFileBuffer[0] null.
		ppbFileBuffer[ 0 ] = null;

		// The first byte is taken as the tag; cInputLen then counts only the bytes after it.
		byte	nByte = pbInput[ iPos++ ];
		cInputLen--;
		int cHeader;
		// decodeLength reads the length octets at iPos, returns how many header bytes it used and
		// stores the content length in NumFoundG; a -2 result maps to -2472, any other negative
		// one to -2473.
		if ( ( cHeader = decodeLength( pbInput, iPos, cInputLen, NumFoundG ) ) < 0 )
			return ( cHeader == -2 ? -2472 : -2473 );
		iPos += cHeader;
		int cLength;
		// Empty content returns success with ppbFileBuffer[0] still null, so callers must accept a
		// null buffer on a 0 result.
		if ( ( cLength = NumFoundG[ 0 ] ) == 0 )
			return ( 0 );
		else
			if ( cLength > 32759 )
				return ( -2473 );

		int nWidth;
		int cNumber;
		switch ( nByte )
		{
			// UTF8String, tag 12. A lead byte's leading one bits give the sequence length: 0xE2
			// (11100010) shifts out three set bits, so cSequence is 3 and two following bytes are
			// skipped, while a byte below 0x80 is one character on its own.
			case 12:
				{
					// UTF8String: count the characters first
					nWidth = 0;
					int iScan = iPos;
					int cRemain = cLength;
					cNumber = 0;
					int cFollow;
					do
					{
						byte bLead = pbInput[ iScan++ ];
						cRemain--;
						cNumber++;
						byte bShift = bLead;
						int cBits = 0;
						int cSequence;
						if ( ( bLead & 0x80 ) != 0 )
						{
							do
							{
								bShift <<= 1;
								cBits++;
							}
							while ( ( bShift & 0x80 ) != 0 && cBits <= 6 );
							// Seven leading ones, as in 0xFF, push cBits past 6 and give cSequence
							// 0, which is rejected below.
							cSequence = cBits > 0 && cBits <= 6 ? cBits : 0;
						}
						else
							cSequence = 1;
						if ( cSequence <= 0 )
							return -2474;
						cFollow = cSequence - 1;
						// A sequence running past the content is truncated input; the loop ends
						// only when cRemain drops to exactly zero.
						if ( cFollow > cRemain )
							return -2472;
						iScan += cFollow;
					}
					while ( ( cRemain -= cFollow ) != 0 );
					// 16379 characters plus the two-byte count fill at most 32760 output bytes.
					if ( cNumber > 16379 )
						return -2473;
					break;
				}
			// NumericString, PrintableString, TeletexString, IA5String and VisibleString store one
			// byte per character.
			case 18:
			case 19:
			case 20:
			case 22:
			case 26:
				nWidth = 1;
				if ( cLength > 16379 )
					return -2473;
				cNumber = cLength;
				break;
			// UniversalString uses four bytes per character: 12 content bytes give 3 characters,
			// while 10 bytes are rejected.
			case 28:
				nWidth = 4;
				if ( ( cLength & 3 ) != 0 )
					return -2473;
				cNumber = cLength >> 2;
				break;
			// BMPString already holds big-endian two-byte characters, so it is copied unchanged
			// below.
			case 30:
				nWidth = 2;
				if ( ( cLength & 1 ) != 0 )
					return -2473;
				cNumber = cLength >> 1;
				break;
			default :
				return ( -2471 );
		}

		// The + binds before <<, so the size is (cNumber + 1) * 2: 5 characters need 12 bytes, two
		// for the big-endian count and ten for the characters.
		byte[] pData = new byte[ cNumber + 1 << 1 ];
		pData[ 1 ] = (byte) cNumber;
		pData[ 0 ] = (byte) ( cNumber >> 8 );
		cBufferLen += 2;
		// cNumber is at least 1 in every branch, since empty content returned earlier and the
		// width checks reject partial characters, so each do-while body runs at least once; UTF-8
		// (width 0) takes the default branch.
		switch ( nWidth )
		{
			case 1:
				do
				{
					// Each one-byte character becomes 0x00 followed by the input byte.
					pData[ cBufferLen++ ] = 0;
					pData[ cBufferLen++ ] = pbInput[ iPos++ ];
				}
				while ( --cNumber != 0 );
				break;
			case 2:
				System.arraycopy( pbInput, iPos, pData, 2, cNumber << 1 );
				break;
			case 4:
				do
				{
					// Builds the big-endian 32-bit code point from four content bytes.
					int nChar = ( pbInput[ iPos + 3 ] & 0xFF )
							| ( pbInput[ iPos + 2 ] & 0xFF ) << 8
							| ( pbInput[ iPos + 1 ] & 0xFF ) << 16
							| ( pbInput[ iPos ] & 0xFF ) << 24;
					iPos += 4;
					// characters outside the BMP become '-'
					if ( ( nChar & ~0xFFFF ) != 0 )
					{
						pData[ cBufferLen++ ] = 0;
						pData[ cBufferLen++ ] = 45;
					}
					else
					{
						pData[ cBufferLen + 1 ] = (byte) nChar;
						pData[ cBufferLen ] = (byte) ( nChar >> 8 );
						cBufferLen += 2;
					}
				}
				while ( --cNumber != 0 );
				break;
			default :
				do
				{
					int cEncodedLength;
					// Encoding 0 decodes one character within the remaining cLength bytes; the
					// result is the number of bytes consumed and the code point lands in
					// NumFoundG, and a non-positive result means malformed or truncated input.
					if ( ( cEncodedLength = decodeCharacter( pbInput, iPos, cLength, 0, NumFoundG ) ) <= 0 )
						return -2472;
					iPos += cEncodedLength;
					cLength -= cEncodedLength;
					int nChar;
					// characters outside the BMP become '-'
					if ( ( ( nChar = NumFoundG[ 0 ] ) & ~0xFFFF ) != 0 )
					{
						pData[ cBufferLen++ ] = 0;
						pData[ cBufferLen++ ] = 45;
					}
					else
					{
						pData[ cBufferLen + 1 ] = (byte) nChar;
						pData[ cBufferLen ] = (byte) ( nChar >> 8 );
						cBufferLen += 2;
					}
				}
				while ( --cNumber != 0 );
				break;
		}
		// The buffer is handed out only after every character has been written.
		ppbFileBuffer[ 0 ] = pData;
		return 0;
	}

	/**
	 * Returns 0 for equal and 1 for different: lengths must match before any byte is read, zero
	 * lengths are equal, and when a buffer is null the result is 0 only if both are null.
	 */
	private static int compareBytes( byte[] pInputBuffer, int iInputOffset, int cInputLength,
			byte[] pCompareBuffer, int iCompareOffset, int cCompareLength )
	{
		int firstOffset = iInputOffset;
		int cLength = 1;
		if (	pInputBuffer != null && pCompareBuffer != null )
		{
			if ( cInputLength != cCompareLength )
				return 1;
			cLength = cInputLength;
			if ( cLength == 0 )
				return 0;
			int cNumber = cLength;
			do
			{
				if ( pInputBuffer[ firstOffset++ ] != pCompareBuffer[ iCompareOffset++ ] )
					return 1;
			} 
			while ( --cNumber != 0 );
			return 0;
		}
		else
			if ( pInputBuffer != pCompareBuffer )
				cLength = 1;
			else
				cLength = 0;
		return cLength;
	}

	/**
	 * Each string character is cast to a byte, keeping its low 8 bits. The loop runs cInputLength
	 * times, so the string must hold that many characters from iCompareOffset; findFirstValue
	 * checks both lengths are equal first. When either length is zero, the result is equal only if
	 * both are zero.
	 */
	private static int compareBytesToString( byte[] pInputBuffer, int iInputOffset, int cInputLength,
			String szCompare, int iCompareOffset, int cCompareLength )
	{
		int firstOffset = iInputOffset;
		int nResult = 1;
		if ( pInputBuffer != null && szCompare != null )
		{
			if ( cInputLength != 0 && cCompareLength != 0 )
			{
				int cNumber = cInputLength;
				do
				{
					if ( pInputBuffer[ firstOffset++ ] != (byte) szCompare.charAt( iCompareOffset++ ) )
						return 1;
				}
				while ( --cNumber != 0 );
				return 0;
			}
			if ( cInputLength == cCompareLength )
				nResult = 0;
			return nResult;
		}
		if ( pInputBuffer == null && szCompare == null )
			nResult = 0;
		return nResult;
	}

	// Compares two names attribute by attribute; pnDiffers[ 0 ] is set to 0 when they match.
	public static int compareNames( Bucket pName1, Bucket pName2, int[] pnDiffers )
	{
		int[] pnRdnDiffers = new int[ 1 ];
		if ( pName1 == null || pName2 == null || pnDiffers == null )
			return -1;
		// pnDiffers stays 1 on every early exit and becomes 0 only after all entries match; the
		// return value separately reports -1 for null arguments or a negative code from a decoding
		// step.
		pnDiffers[ 0 ] = 1;
		int cCount;
		// Different entry counts or empty names are reported as differing, with a 0 result.
		if ( ( cCount = pName1.count ) != pName2.count || cCount <= 0 )
			return 0;

		ChainData[] pRdns1 = pName1.entries;
		ChainData[] pRdns2 = pName2.entries;
		for ( int nIndex = 0 ; nIndex < cCount ; nIndex++ )
		{
			ChainData pRdn1 = pRdns1[ nIndex ];
			ChainData pRdn2 = pRdns2[ nIndex ];
			DataBuffer[] pItems1 = pRdn1.items;
			int cItems1 = pRdn1.count;
			DataBuffer[] pItems2 = pRdn2.items;
			int cItems2 = pRdn2.count;
			int[] pnItemDiffers = new int[ 1 ];
			int nRdnResult;
			pnRdnDiffers[ 0 ] = 1;
			// Every path through this block sets nRdnResult and, for a match, clears pnRdnDiffers
			// before leaving it.
			compareRdn:
			{
				// Two entries without items count as equal.
				if ( pItems1 == null || pItems2 == null )
				{
					if ( pItems1 == null && pItems2 == null )
						pnRdnDiffers[ 0 ] = 0;
					nRdnResult = 0;
					break compareRdn;
				}
				// An odd item count cannot form type/value pairs and is treated as differing.
				if ( cItems1 != cItems2 || ( cItems1 & 1 ) != 0 )
				{
					nRdnResult = 0;
					break compareRdn;
				}
				int cPairs = cItems1 / 2;

				// the items are type / value pairs: the types are compared first
				int iType = 0;
				int cNumber = cPairs;
				do
				{
					int nResult;
					// A nonzero result from compareObjectIds is an error that aborts the whole
					// comparison; a mismatch only marks the entry as differing.
					if ( ( nResult = compareObjectIds( pItems1[ iType ], pItems2[ iType ], pnItemDiffers ) ) != 0 )
					{
						nRdnResult = nResult;
						break compareRdn;
					}
					if ( pnItemDiffers[ 0 ] != 0 )
					{
						nRdnResult = 0;
						break compareRdn;
					}
					iType += 2;
				}
				while ( --cNumber != 0 );

				// then the values
				int iValue = 1;
				cNumber = cPairs;
				do
				{
					DataBuffer pValue1 = pItems1[ iValue ];
					DataBuffer pValue2 = pItems2[ iValue ];
					// These wrappers are used only for OID values, to point at content bytes
					// without the tag and length header.
					DataBuffer pTemp1 = new DataBuffer();
					DataBuffer pTemp2 = new DataBuffer();
					int[] pnDiffer = new int[ 1 ];
					int[] pnLength = new int[ 1 ];
					int nResult;
					// Each value starts as differing and is cleared only by a rule that proves
					// equality.
					pnItemDiffers[ 0 ] = 1;
					compareValue:
					{
						// Missing values or data are equal only when both are missing, and empty
						// values only when both are empty.
						if ( pValue1 == null || pValue2 == null )
						{
							if ( pValue1 == pValue2 )
								pnItemDiffers[ 0 ] = 0;
							nResult = 0;
							break compareValue;
						}
						byte[] pbData1 = pValue1.data;
						byte[] pbData2 = pValue2.data;
						if ( pbData1 == null || pbData2 == null )
						{
							if ( pbData1 == pbData2 )
								pnItemDiffers[ 0 ] = 0;
							nResult = 0;
							break compareValue;
						}
						int cLength1 = pValue1.length;
						int cLength2 = pValue2.length;
						if ( cLength1 == 0 || cLength2 == 0 )
						{
							if ( cLength1 == cLength2 )
								pnItemDiffers[ 0 ] = 0;
							nResult = 0;
							break compareValue;
						}
						int iPos1 = pValue1.offset;
						int iPos2 = pValue2.offset;
						byte bTag1 = pbData1[ iPos1++ ];
						byte bTag2 = pbData2[ iPos2++ ];
						// multi-byte tags are not supported
						if ( ( bTag1 & 0x1f ) == 31 || ( bTag2 & 0x1f ) == 31 )
						{
							nResult = -1430;
							break compareValue;
						}
						cLength1--;
						cLength2--;
						int cHeader;
						// After the header, the declared content length must equal exactly the
						// bytes left: for 13 03 41 42 43, five bytes minus tag and one length byte
						// leave 3, matching the declared 3, while trailing or missing bytes give
						// -1433.
						if ( ( cHeader = decodeLength( pbData1, iPos1, cLength1, pnLength ) ) < 0 )
						{
							nResult = cHeader == -2 ? -1431 : -1432;
							break compareValue;
						}
						cLength1 -= cHeader;
						iPos1 += cHeader;
						int cContent1 = pnLength[ 0 ] & 0xff;
						if ( ( cHeader = decodeLength( pbData2, iPos2, cLength2, pnLength ) ) < 0 )
						{
							nResult = cHeader == -2 ? -1431 : -1432;
							break compareValue;
						}
						cLength2 -= cHeader;
						iPos2 += cHeader;
						int cContent2 = pnLength[ 0 ] & 0xff;
						if ( cContent1 != cLength1 || cContent2 != cLength2 )
						{
							nResult = -1433;
							break compareValue;
						}
						if ( cContent1 == 0 || cContent2 == 0 )
						{
							if ( cContent1 == cContent2 )
								pnItemDiffers[ 0 ] = 0;
							nResult = 0;
							break compareValue;
						}

						int nStringType1 = getStringType( bTag1 );
						int nStringType2 = getStringType( bTag2 );
						// Both tags must be string types, but they may differ, so a
						// PrintableString and a UTF8String with the same characters can match.
						if ( nStringType1 >= 0 && nStringType2 >= 0 )
						{
							// both are strings: compare character by character, runs of blanks count as one
							int nStringResult;
							pnDiffer[ 0 ] = 1;
							compareStrings:
							{
								if ( cContent1 == 0 || cContent2 == 0 )
								{
									if ( cContent1 == cContent2 )
										pnDiffer[ 0 ] = 0;
									nStringResult = 0;
									break compareStrings;
								}
								int nEncoding1 = getCharEncoding( bTag1 );
								int nEncoding2 = getCharEncoding( bTag2 );
								if ( nEncoding1 < 0 || nEncoding2 < 0 )
								{
									nStringResult = -1436;
									break compareStrings;
								}
								// Only PrintableString characters pass through normalizeChar
								// before comparing; other encodings are compared as decoded.
								boolean fPrintable1 = bTag1 == 19;
								boolean fPrintable2 = bTag2 == 19;
								// One-element holders let skipSpaces and the loop advance position
								// and remaining count in place.
								int[] pnPos1 = new int[] { iPos1 };
								int[] pnPos2 = new int[] { iPos2 };
								int[] pnRemain1 = new int[] { cContent1 };
								int[] pnRemain2 = new int[] { cContent2 };
								int[] pnChar1 = new int[ 1 ];
								int[] pnChar2 = new int[ 1 ];
								// Leading blanks are skipped on both sides; a non-positive result
								// from either side ends the string comparison here without walking
								// characters.
								int cSkip1 = skipSpaces( pbData1, pnPos1, pnRemain1, nEncoding1 );
								int cSkip2 = skipSpaces( pbData2, pnPos2, pnRemain2, nEncoding2 );
								if ( cSkip1 <= 0 || cSkip2 <= 0 )
								{
									if ( cSkip1 >= 0 && cSkip2 >= 0 )
									{
										if ( cSkip1 != 0 && cSkip2 != 0 )
											nStringResult = 0;
										else
										{
											pnDiffer[ 0 ] = 0;
											nStringResult = -1435;
										}
									}
									else
										nStringResult = 0;
									break compareStrings;
								}
								while ( true )
								{
									// Each call returns the bytes used and the code point; both
									// sides ending together means equal, while an error or one
									// side ending early means differing.
									int cChar1 = decodeCharacter( pbData1, pnPos1[ 0 ], pnRemain1[ 0 ], nEncoding1, pnChar1 );
									int cChar2 = decodeCharacter( pbData2, pnPos2[ 0 ], pnRemain2[ 0 ], nEncoding2, pnChar2 );
									if ( cChar1 <= 0 || cChar2 <= 0 )
									{
										if ( cChar1 == 0 && cChar2 == 0 )
											pnDiffer[ 0 ] = 0;
										nStringResult = 0;
										break compareStrings;
									}
									if ( fPrintable1 )
										pnChar1[ 0 ] = normalizeChar( pnChar1[ 0 ] );
									if ( fPrintable2 )
										pnChar2[ 0 ] = normalizeChar( pnChar2[ 0 ] );
									if ( pnChar1[ 0 ] != pnChar2[ 0 ] )
									{
										nStringResult = 0;
										break compareStrings;
									}
									pnPos1[ 0 ] += cChar1;
									pnPos2[ 0 ] += cChar2;
									pnRemain1[ 0 ] -= cChar1;
									pnRemain2[ 0 ] -= cChar2;
									// After a matched blank, further blanks on both sides are
									// skipped, so "A  B" matches "A B"; when both sides run out
									// after blanks, trailing blanks are ignored and the strings
									// are equal.
									if ( isSpaceChar( pnChar1[ 0 ] ) != 0 )
									{
										int cNext1 = skipSpaces( pbData1, pnPos1, pnRemain1, nEncoding1 );
										int cNext2 = skipSpaces( pbData2, pnPos2, pnRemain2, nEncoding2 );
										if ( cNext1 > 0 && cNext2 > 0 )
											continue;
										if ( cNext1 == 0 && cNext2 == 0 )
											pnDiffer[ 0 ] = 0;
										nStringResult = 0;
										break compareStrings;
									}
									// The walk continues while both sides have bytes, and counts
									// as equal only if both run out together.
									if ( pnRemain1[ 0 ] != 0 && pnRemain2[ 0 ] != 0 )
										continue;
									if ( pnRemain1[ 0 ] == pnRemain2[ 0 ] )
										pnDiffer[ 0 ] = 0;
									nStringResult = 0;
									break compareStrings;
								}
							}
							// A string-level error takes priority over the match flag.
							if ( nStringResult != 0 )
								nResult = nStringResult;
							else
							{
								if ( pnDiffer[ 0 ] == 0 )
									pnItemDiffers[ 0 ] = 0;
								nResult = 0;
							}
						}
						else if ( bTag1 != bTag2 )
						{
							// different tags can still be equal times
							int nTime1 = getTimeType( bTag1 );
							int nTime2 = getTimeType( bTag2 );
							if ( nTime1 != 0 && nTime2 != 0 )
							{
								int nTimeResult;
								if ( ( nTimeResult = compareTimes( pbData1, iPos1, cContent1, nTime1,
										pbData2, iPos2, cContent2, nTime2, pnDiffer ) ) != 0 )
									nResult = nTimeResult;
								else
								{
									if ( pnDiffer[ 0 ] == 0 )
										pnItemDiffers[ 0 ] = 0;
									nResult = 0;
								}
							}
							else
								nResult = 0;
						}
						else
						{
							switch ( bTag1 )
							{
								// BOOLEAN matches only when both hold a single equal byte.
								case 1:
									if ( cContent1 == cContent2 && cContent1 == 1 && pbData1[ iPos1 ] == pbData2[ iPos2 ] )
										pnItemDiffers[ 0 ] = 0;
									nResult = 0;
									break;
								case 2:
									// one leading zero byte of an INTEGER is ignored
									if ( cContent1 > 1 && pbData1[ iPos1 ] == 0 )
									{
										cContent1--;
										iPos1++;
									}
									if ( cContent2 > 1 && pbData2[ iPos2 ] == 0 )
									{
										cContent2--;
										iPos2++;
									}
									pnItemDiffers[ 0 ] = compareBytes( pbData1, iPos1, cContent1, pbData2, iPos2, cContent2 );
									nResult = 0;
									break;
								// BIT STRING and OCTET STRING must match byte for byte.
								case 3:
								case 4:
									pnItemDiffers[ 0 ] = compareBytes( pbData1, iPos1, cContent1, pbData2, iPos2, cContent2 );
									nResult = 0;
									break;
								case 5:
									if ( cContent1 == 0 && cContent2 == 0 )
										pnItemDiffers[ 0 ] = 0;
									nResult = 0;
									break;
								// Equal bytes advance both sides. On a mismatch where one side has
								// a blank, that side's blanks are skipped and the next byte must
								// equal the other side's byte: "12 3" against "123" skips the
								// blank, matches '3' and ends both together, so they are equal.
								// When one side ends first, the rest of the other must be all
								// blanks.
								case 18:
									{
										// NumericString: spaces are not significant
										int iNum1 = iPos1;
										int cNum1 = cContent1;
										int iNum2 = iPos2;
										int cNum2 = cContent2;
										int nDiffer = 1;
										if ( pbData1 != null && pbData2 != null )
										{
											while ( true )
											{
												if ( cNum1 == 0 || cNum2 == 0 )
												{
													if ( cNum1 == cNum2 )
														nDiffer = 0;
													else
													{
														byte[] pbRest = pbData1;
														int cRest = cNum1;
														int iRest = iNum1;
														if ( cNum1 == 0 )
														{
															pbRest = pbData2;
															cRest = cNum2;
															iRest = iNum2;
														}
														while ( pbRest[ iRest++ ] == 32 && --cRest != 0 )
														{
														}
														if ( cRest == 0 )
															nDiffer = 0;
													}
													break;
												}
												byte bChar1 = pbData1[ iNum1++ ];
												byte bChar2 = pbData2[ iNum2++ ];
												cNum1--;
												cNum2--;
												if ( bChar1 == bChar2 )
													continue;
												if ( bChar1 != 32 && bChar2 != 32 )
													break;
												if ( bChar1 == 32 )
												{
													byte bNext;
													do
													{
														bNext = pbData1[ iNum1++ ];
													}
													while ( --cNum1 != 0 && bNext == 32 );
													if ( cNum1 == 0 && bNext == 32 || bNext != bChar2 )
														break;
													continue;
												}
												byte bNext;
												do
												{
													bNext = pbData2[ iNum2++ ];
												}
												while ( --cNum2 != 0 && bNext == 32 );
												if ( cNum2 == 0 && bNext == 32 || bChar1 != bNext )
													break;
											}
										}
										else
										{
											if ( pbData1 == pbData2 )
												nDiffer = 0;
										}
										pnItemDiffers[ 0 ] = nDiffer;
										nResult = 0;
										break;
									}
								// Object identifiers are compared on their content bytes, with the
								// headers already stripped.
								case 6:
									{
										pTemp1.data = pbData1;
										pTemp1.offset = iPos1;
										pTemp1.length = cContent1;
										pTemp2.data = pbData2;
										pTemp2.offset = iPos2;
										pTemp2.length = cContent2;
										int nOidResult;
										if ( ( nOidResult = compareObjectIds( pTemp1, pTemp2, pnDiffer ) ) != 0 )
										{
											nResult = nOidResult;
											break;
										}
										if ( pnDiffer[ 0 ] == 0 )
											pnItemDiffers[ 0 ] = 0;
										nResult = 0;
										break;
									}
								case 23:
									{
										int nTimeResult;
										// The same time kind is passed for both sides: 1 for
										// UTCTime here and 2 for GeneralizedTime below.
										if ( ( nTimeResult = compareTimes( pbData1, iPos1, cContent1, 1,
												pbData2, iPos2, cContent2, 1, pnDiffer ) ) != 0 )
										{
											nResult = nTimeResult;
											break;
										}
										if ( pnDiffer[ 0 ] == 0 )
											pnItemDiffers[ 0 ] = 0;
										nResult = 0;
										break;
									}
								case 24:
									{
										int nTimeResult;
										if ( ( nTimeResult = compareTimes( pbData1, iPos1, cContent1, 2,
												pbData2, iPos2, cContent2, 2, pnDiffer ) ) != 0 )
										{
											nResult = nTimeResult;
											break;
										}
										if ( pnDiffer[ 0 ] == 0 )
											pnItemDiffers[ 0 ] = 0;
										nResult = 0;
										break;
									}
								// Any other tag must match byte for byte.
								default :
									pnItemDiffers[ 0 ] = compareBytes( pbData1, iPos1, cContent1, pbData2, iPos2, cContent2 );
									nResult = 0;
									break;
							}
						}
					}
					// An error aborts everything; the first differing value ends this entry as
					// differing.
					if ( nResult != 0 )
					{
						nRdnResult = nResult;
						break compareRdn;
					}
					if ( pnItemDiffers[ 0 ] != 0 )
					{
						nRdnResult = 0;
						break compareRdn;
					}
					iValue += 2;
				}
				while ( --cNumber != 0 );
				pnRdnDiffers[ 0 ] = 0;
				nRdnResult = 0;
			}
			if ( nRdnResult != 0 )
				return nRdnResult;
			// A differing entry returns at once, leaving pnDiffers at 1.
			if ( pnRdnDiffers[ 0 ] != 0 )
				return 0;
		}
		pnDiffers[ 0 ] = 0;
		return 0;
	}

	// Looks for the first attribute whose type matches the one kept in dataString
	// and returns its value as two-byte characters.
	public static int findFirstValue( Bucket pBucket, byte[][] ppbValue )
	{
		int eErrorCode = 0;

		if ( pBucket == null || ppbValue == null )
			return -2530;

		// With no match, the result is 0 and the output stays null.
		ppbValue[ 0 ] = null;

		if ( ( eErrorCode = pBucket.count ) <= 0 )
			return ( 0 );

		final ChainData[] pLineNodes = pBucket.entries;

		// The target type is read from dataString at emptyIndexesG[0]: the low 8 bits of the
		// character at offset + 2 give its length, and its characters start at offset + 3.
		int nPosition = emptyIndexesG[ 0 ];
		int cLength = (byte) dataString.charAt( nPosition + 2 ) & 0xFF;
		nPosition += 3;
		for ( int nIndex = 0 ; nIndex < eErrorCode ; nIndex++ )
		{
			int iItem = 0;
			ChainData pNode;
			DataBuffer[]	pLineItems = ( pNode = pLineNodes[ nIndex ] ).items;
			int cNumber;

			// Items must come in type/value pairs; an odd count returns -2531.
			if ( ( ( cNumber = pNode.count ) & 1 ) != 0 )
				return ( -2531 );
			for ( int cPairs = cNumber >> 1 ; cPairs != 0 ; cPairs-- )
			{
				DataBuffer pSlot;
				if ( ( pSlot = pLineItems[ iItem++ ] ) == null )
					return ( -2533 );
				int cSlotLength;
				// The length check runs first, so compareBytesToString compares exactly cLength
				// characters.
				if ( ( cSlotLength = pSlot.length ) == cLength
						&& compareBytesToString( pSlot.data, pSlot.offset, cSlotLength,
								dataString, nPosition, cLength ) == 0 )
				{
					DataBuffer pValue;
					// The first matching type ends the search: its value is expanded and that
					// result returned, and a match without value data returns 0 with a null
					// output.
					if ( ( pValue = pLineItems[ iItem ] ) != null && pValue.data != null )
						return ( expandRecord( pValue.data, pValue.offset, pValue.length, ppbValue ) );
					return ( 0 );
				}
				// Skips the value slot to reach the next type.
				iItem++;
			}
		}

		return ( 0 );
	}

}
