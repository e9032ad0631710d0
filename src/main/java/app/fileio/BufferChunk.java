/*
 * Linked node describing a region of a byte buffer.
 */
package app.fileio;

final class BufferChunk {

    byte[] buffer;

    int start;

    int end;

    int size;

    int used;

    BufferChunk next;

}
