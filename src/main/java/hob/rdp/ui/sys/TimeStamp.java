/*
 * Mutable holder for one millisecond value.
 */
package hob.rdp.ui.sys;

final class TimeStamp
{
  long millis;
}
