package net.jaldetra;

final class BitmapData {

    byte[] data;
    short[] codes;
    int width;
    int height;
    int depth;
    int pitch;
    int size;
}
