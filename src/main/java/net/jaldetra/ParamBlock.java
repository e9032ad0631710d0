/*
 * Eight integer values carried as a unit. writeTo writes them as little-endian shorts in field
 * order, and readFrom reads them back in the same order, so the two methods must change together.
 * DEFAULT holds all fields at their initial zero and is the fallback ClientInfo writes for a
 * missing block.
 */
package net.jaldetra;

public final class ParamBlock {

    public final static ParamBlock DEFAULT;
    private int first;
    private int second;
    private int third;
    private int fourth;
    private int fifth;
    private int sixth;
    private int seventh;
    private int eighth;
    
    private ParamBlock() {
    }
    
    /**
     * The parameter spelled thrid lands in the third field, keeping the write and read order
     * aligned.
     */
    private ParamBlock(int first, int second, int thrid, int fourth, int fifth, int sixth, int seventh, int eighth)
    {
        this.first=first;
        this.second=second;
        this.third=thrid;
        this.fourth=fourth;
        this.fifth=fifth;
        this.sixth=sixth;
        this.seventh=seventh;
        this.eighth=eighth;
    }

    final void writeTo(PacketWriter pdu) {
        pdu.writeShortLEAt(this.first);
        pdu.writeShortLEAt(this.second);
        pdu.writeShortLEAt(this.third);
        pdu.writeShortLEAt(this.fourth);
        pdu.writeShortLEAt(this.fifth);
        pdu.writeShortLEAt(this.sixth);
        pdu.writeShortLEAt(this.seventh);
        pdu.writeShortLEAt(this.eighth);       
    }

    /**
     * Reads eight little-endian shorts in the order writeTo writes them and wraps them in a new
     * instance.
     */
    static ParamBlock readFrom(ByteReader br) 
    {
      int  first=  br.readLittleEndianShort();
      int   second=  br.readLittleEndianShort();
      int   third= br.readLittleEndianShort();
      int   fourth=   br.readLittleEndianShort();
      int   fifth=  br.readLittleEndianShort();
      int    sixth= br.readLittleEndianShort();
      int   seventh=  br.readLittleEndianShort();
      int  eighth= br.readLittleEndianShort();

      return(new ParamBlock(first,second,third,fourth,fifth,sixth,seventh,eighth));      
    }

    static {
        ParamBlock tc = new ParamBlock();
        DEFAULT = tc;
    }
}
