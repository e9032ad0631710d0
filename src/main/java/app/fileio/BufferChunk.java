/*
 * Linked node describing a region of a byte buffer.
 */
package app.fileio;

final class BufferChunk {

    byte[] data;

    int start;

    int limit;

    int baseOffset;

    int pos;

    BufferChunk next;

}
