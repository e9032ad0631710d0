package net.jaldetra;

final class BitmapData {

    byte[] data;
    short[] codes;
    int width;
    int height;
    int depth;
    int pitch;
    int size;

    // history window of the bulk compressor
    byte[] buffer;
    short[] table;
    int bufferSize;
    int tableSize;
    int pos;
    int maxPos;
    int flags;
}
