/*
 * An IOException subclass for parse failures that can carry a row and a column, which only the
 * int-pair constructor sets; every other constructor leaves both at zero. A separate ended flag
 * starts false and is set only by markEnded.
 */
package net.jaldetra;

public final class ParseException2 extends java.io.IOException {

    private int row;
    private int column;
    private boolean ended;

    public ParseException2(String message, ByteReader packet) 
    {
        super(message);
        packet.remaining();
    }

    public ParseException2(String message, ByteReader packet, byte viaPdu)
    {
        super(message);
        packet.remaining();
    }

    public ParseException2(String message) {
        super(message);
    }

    public ParseException2(String message, char viaStr) 
    {
        super(message);
    }

    /**
     * Stores the two int arguments as the row and column that getRow and getColumn return.
     */
    public ParseException2(String message, int packet, int pdu) {
        super(message);
        row = packet;
        column = pdu;
    }

    final int getRow() {
        return row;
    }

    final int getColumn() {
        return column;
    }

    public final void markEnded() {
        ended = true;
    }

    public final boolean isEnded() {
        return ended;
    }
}
