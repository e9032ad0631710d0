package app.fileio;

import hob.tools.HOBException;

import java.util.Vector;

/**
* If a native handle is assigned to this object, it corresponds to an open Windows registry key.
*/
final class WinRegistryHandle extends RegistryHandle
{
   long handle = 0;
   private Vector openKeys = null;         // for removing from close all keys
   
   
   /**
   *  Constructor<br>
   *  Creates a new instance of the WinRegistryHandle class.
   *
   *  @param  parent  RegistryHandle under which this WinRegistry-RegistryHandle will be a sub key.
   *  @param  name the name of this key
   *  @param openKeys     currently a vector to open keys.
   */
   protected WinRegistryHandle(RegistryHandle parent, String name, Vector openKeys)
   {
      super(parent, name);
      this.openKeys = openKeys;
   }
   
   
   /**
   *  Returns the native handle of this key. If the key is not open yet, it gets opened
   *  below the nearest parent key that has a native handle.
   */
   final long openHandle(c_winjni nativeRegistry) throws RegistryException
   {
      if (handle != 0) return handle;
      try
      {
         int maxUp = 512;
         WinRegistryHandle tmp = (WinRegistryHandle) getParent();
         String tmpName = name;
         for (int i = 0; i <= maxUp; i++)
         {
            if (i != 0)
            {
               tmpName = tmp.name + '\\' + tmpName;
               tmp = (WinRegistryHandle) tmp.getParent();
            }
            if (tmp.handle != 0)
            {
               long tmpHandle = nativeRegistry.openRegistryKey(tmp.handle, tmpName, WinRegistry.toWindowsFlags(access));
               handle = tmpHandle;
               openKeys.addElement(this);
               return tmpHandle;
            }
         }
      }
      catch (RegistryAccessException rex)
      {
         rex.printStackTrace();
         throw new RegistryException(rex.toString());
      }
      catch (HOBException hex)
      {
         hex.printStackTrace();
         throw new RegistryException(hex.toString());
      }
      throw new RegistryException("Can't find a valid parent key!");
   }
   
   
   /**
   *  Removes this key from the list of open keys and returns its native handle.
   */
   final long release(c_winjni nativeRegistry) throws RegistryException
   {
      long value = openHandle(nativeRegistry);
      if (value < 0) return value;
      WinRegistry.removeFromList(openKeys, this);
      return value;
   }
   
   
   /**
   *  Specifies the calling process's read and/or write-access to the key.
   *  The view change flag is not stored.
   *
   *  @param  the access rights flags
   *
   *  @see  #prepareWrite()
   */
   final void setAccess(int flags)
   {
      if ((flags & 0x40000) == 0x40000)
      {
         flags = flags ^ 0x40000;
      }
      
      super.setAccess(flags);
   }
}
