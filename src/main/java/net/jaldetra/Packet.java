/*
 * Plain holder of a start offset, a length and three byte arrays.
 */
package net.jaldetra;

final class Packet {
  int start;
  int length;
  byte[] dataA;
  byte[] dataB;
  byte[] dataC;
}
