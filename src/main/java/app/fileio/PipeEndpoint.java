package app.fileio;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public abstract class PipeEndpoint
{
    /* Fills rb with size bytes; the first offset bytes are taken from rb's current window.
     */
    abstract void readInto(ReadBuffer rb, int offset, int size);

    /*
     * @return bytes left to be read.
     */
    abstract int available();

    /* @return whether there is still data left to be read.
     */
    abstract boolean hasCapacity(ReadBuffer objectbuffer);
    
    /* 
    signal the close request.
    */
    abstract void close();

    /* write bytecount bytes to the provided stream.
     * @param obuffer the buffer to put the remaining data of a partly read chunk into.
     * @param directstream the stream to write it to.
     * @param bytecount how many bytes to write to the output stream.
     */
    public abstract void writeTo(ReadBuffer obuffer, OutputStream directstream, int bytecount) throws java.io.IOException;

    /* write bytecount bytes to the output.
     * @param obuffer the buffer to put the remaining data of a partly read chunk into.
     * @param directdata the output to write it to.
     * @param bytecount how many bytes to write to the output.
     */
    public abstract void writeTo(ReadBuffer obuffer, DataOutput directdata, int bytecount) throws java.io.IOException;
}
