/*
 * Mutable state record of byte buffers, integer counters and flag words, Table, ChainData and
 * SlotRef references, and a reflective Method with an Object field. The constructor allocates only
 * keyBuffer (17 bytes), macBuffer (66), digestBuffer (16) and protocolVersion (2). Every other
 * array and reference starts null, and every numeric field starts at zero.
 */
package crypto.ssl;

import java.lang.reflect.Method;

public final class Session {
	public int offset;
	public int length;
	public byte[] keyBuffer;
	public byte[] macBuffer;
	public byte state;
	public byte flag;
	public short pad;
	public byte[] digestBuffer;
	public int counter;
	public short mode;
	public short level;
	public int blockCount;
	public int limit;
	public int position;
	public int capacity;
	public byte[] input;
	public int inputOffset;
	public byte[] output;
	public byte[] scratch;
	public Table owner;
	public ChainData listener;
	public int version;
	public SlotRef handler;
	public Method method;
	public Object target;
	public int flags;
	public int options;
	public int featureFlags;
	public int configFlags;
	public int cryptoApiFlags;
	public int status;
	public int verifyMode;
	public short policyBits;
	public int primeBits;
	public int subprimeBits;
	public int contextId;
	public int contextMode;
	public int extensionLength;
	public byte[] protocolVersion;
	public Object keyProvider;
	public SlotRef provider;
	public ChainData bufferSource;
	public Session () {
		keyBuffer = new byte[17];
		macBuffer = new byte[66];
		digestBuffer = new byte[16];
		protocolVersion = new byte[2];
		
	}
}
