package hob.rdp.ui.sys;

/** A mouse pointer created by the native display library, known by its handle. */
final class NativePointer
{
  long handle;
}
