/*
 * Queue entry built either with a type, for commands, or with a length, for a zero-filled data
 * buffer; lWhen records the creation time.
 */
package hob.rdpsound;

/**
 * <p>Nachricht für die Kommando-Warteschlange</p>
 *
 *
 */
class Message {
	protected byte		cType;
	protected long		lWhen;
	protected byte[]	data;
	protected int		length;
	protected int		arg1;
	protected int		arg2;
	protected int		obj;

	public Message(byte type) {
		cType = type;
		lWhen = System.currentTimeMillis();
	}

	public Message(int len) {
		data = new byte[len];
		length = len;
		lWhen = System.currentTimeMillis();
	}
}
