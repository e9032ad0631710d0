package app.fileio;

import hob.tools.HOBException;

import java.io.IOException;
import java.util.Vector;

/**
*  This class provides a windows registry.
*  
*  The windows registry allows to set the view on the registry keys.
*  E.g., if it is a 64bit operating system, it is possible to access also 32bit keys.<br>
*  Therfore it is possible to define in the access rights on which view the user would like to work.
*/ 
public final class WinRegistry extends RegistryBase 
{
      
   
   /**
   *   the used windows native registry
   */
   private c_winjni nativeRegistry = null;
   
   
   
   /**
   *   list of open key's.
   */
   private Vector openKeys = null;
   
   
   /**
   *  if true, then the view to the 32bit registry is prefered.
   */
   private static boolean preferWow64View = false;
   
   
   /**
   *  is set to true, if it is a 64bit operating system.
   */
   private static boolean is64BitOs = false;
   

   
   /**
   *  Constructor</br>
   *  Creates an instance of WinRegistry class.
   *
   *  @param  nativeRegistry the native registry
   *  @param  accessFlags  the access right for this class
   *  @param  homeName  the name of the home key
   *
   *  @throws RegistryException if can not determine the OS architecture (32bit or 64bit).
   *  <br>if access right equal 0
   */
   public WinRegistry(c_winjni nativeRegistry, int accessFlags, String homeName) throws KeyException
   {
      super(accessFlags);
      
      this.nativeRegistry = nativeRegistry;
      
      preferWow64View = SystemInfo.isX64();
      try
      {
         is64BitOs = (nativeRegistry.isWindows32() == false);
      }
      catch (HOBException hex)
      {
         throw new RegistryException(hex.getMessage());
      }
      
      if (accessFlags == 0)
      {
         throw new RegistryException("No access right flag!");
      }
      
      if ((is64BitOs == false) && (accessFlags != normalizeFlags(accessFlags, false)))
      {
         throw new RegistryAccessException("c_registry_winreg don't support IM_FLAG_VIEW_* flags on 32bit operating systems.");
      }
      
      openKeys = new Vector();
      rootHandles = new WinRegistryHandle[ROOT_COUNT];
      rootPaths = new String[ROOT_COUNT];
      
      // the native root keys
      rootPaths[0] = rootNames[0];
      rootPaths[1] = rootNames[1];
      rootPaths[2] = rootNames[2];
      rootPaths[3] = rootNames[3];
      rootPaths[4] = rootNames[4];
      // the keys below the native root keys
      rootPaths[5] = rootNames[3] + '/' + "SOFTWARE/HOBSoftware";
      rootPaths[6] = rootNames[2] + '/' + "Software/HOBSoftware";
      rootPaths[7] = rootPaths[6] + '/' + homeName;

   }
   
   
   
   
   
   /**
   *  This method converts the given access right to windows access rights.
   *  <br>Warning: 32bit IM_FLAG_VIEW_* flags are lost 
   *  
   *  @param  access the access right to convert
   *  
   *  @return   the converted access right values as an integer
   */
   protected static int toWindowsFlags(int access)
   {
      int osFlags = 0;

      // write access
      if ((access & 2) == 2)
      {
         osFlags = 0x20006;
      }
      
      // view flags
      if ((access & 0x10000) == 0x10000)
      {
         osFlags |= 0x200;
      }
      if ((access & 0x20000) == 0x20000)
      {
         osFlags |= 0x100;
      }
      
      // read access
      if ((access & 1) == 1)
      {
         osFlags |= 0x20019;
      }
      return osFlags;
   }

   
   
   
   /**
   *  The method returns a RegistryHandle to one of the root keys, whose is defined as sharp integer.<br>
   *  The calls of this method with the same parameter always return the same RegistryHandle.
   *
   *  @param  rootKey the number of the root key.
   * 
   *  @return  the RegistryHandle.
   */
   public final RegistryHandle getRootKey(int rootKey) throws KeyException 
   {
      // check if key exists yet
      WinRegistryHandle key = (WinRegistryHandle) rootHandles[rootKey];
      if (key != null)
      {
         return key;
      }
         String name = rootNames[rootKey]; 
      key = new WinRegistryHandle(null, name, openKeys);
      
      
      /* check if it is a "winreg" root key*/
      if ((rootKey >= 0) && (rootKey <= 4))
      {
         long handle;
         try
         {
            handle = nativeRegistry.getRegistryRootkeyHandle(rootKey);
            key.handle  = handle;
         }
         catch (HOBException hex)
         {
            throw new RegistryException( 
                                         "getRegistryRootkeyHandle() fails! Details:"
                                         + hex.getMessage()
                                       );
         }
         int accessRight = flags;
         
         
         if ((accessRight & 2) == 2)
         {
            int keyAccessRight = 0;
            try
            {
               keyAccessRight = nativeRegistry.getRegistryKeyAccessRight(handle);
            }
            catch (HOBException hex)
            {
               throw new RegistryException( 
                                            "getRegistryKeyAccessRight() fails! Details:"
                                            + hex.getMessage()
                                          );
            }
            
            if ((keyAccessRight & 0x20019) == 0x20019)
            {
               // no write access to the root key, so fall back to read access
               if ((keyAccessRight & 0x20006) != 0x20006)
               {
                  accessRight = 1;
               }
            }
            else
            {
               throw new RegistryException( 
                               "Rootkey read access denied!!"
                             );
            }
         }
         key.setAccess(accessRight);
         rootHandles[rootKey] = key;
         return key;
      }
      
      String parentPath = rootPaths[rootKey];
      RegistryHandle parent = null;
      switch(rootKey)
      {  
         case 5 :
         {
            parent = getRootKey(3);
            
         }break;
         
         case 6 : 
         case 7 : 
         {
            parent = getRootKey(2);
         }break;
         default: throw new RegistryException(""); // should never be thrown
      }
      
      // create the root key below its parent root key
      String rootKeyPath = parentPath.substring(parent.name.length() + 1);
      try
      {
         key = (WinRegistryHandle) getChildKey(parent, rootKeyPath, parent.access);
      }
      catch(RegistryAccessException rex)
      {
         throw new RegistryAccessException("Can't create the root key '" 
                                           + name + "' (" + parentPath + ")");
      }
      key.setName(name);
      key.setPath(parentPath);
      key.parent = null;
      rootHandles[rootKey] = key;
      
      return key;
      
   }   
   
   
   
   /**
   *  The method opens or creates the keys of the key-path below the given key.
   *  <br>Also it checks if the caller has the permission to change the
   *  key by the recursiv old style access right.
   *
   *  @param key  the key
   *  @param keyPath  the key-path below the key
   *  @param flags the access rights for the new key(s)
   *
   *  @return the handle of the last key, or null if a key within the path does not exist
   *  and should not be created.
   */
   protected final RegistryHandle findChildKey(RegistryHandle key, String[] keyPath, int flags) throws KeyException
   {
      // take over the read flag of the registry
      flags = flags | (this.flags & 1);
      
      
      String path = "";
      WinRegistryHandle currentKey = (WinRegistryHandle)key;
      
      
      long handle = currentKey.openHandle(nativeRegistry);
      
      /* check old style access right to change something*/
      if 
      (
         (
            ((flags & 2) != 0)
            &&
            (currentKey.canWrite() == false)
         )
      ) throw new RegistryAccessException("access denied"); 
            
      // correct the accessmask
      int currentFlags = flags;
      
      
      if (is64BitOs == false)
      {
         // remove IM_FLAG_VIEW_* because WinReg don't support them on 32bit systems
         currentFlags = normalizeFlags(currentFlags, true);
      }
      else 
      {
         // resolve IM_FLAG_VIEW_CHANGE
         if ((currentFlags & 0x40000) == 0x40000)
         {
            // we can't process other view flags, if view change was requested
            if (  ((currentFlags & 0x10000) == 0x10000)
               || ((currentFlags & 0x20000) == 0x20000)
               )
            {
               throw new RegistryAccessException("Can't set the IM_FLAG_VIEW_CHANGE in combination "
                                                + "with other IM_FLAG_VIEW_* flags!");
            }
            currentFlags &= ~0x40000;
            if (preferWow64View == true)
            {
               currentFlags |= 0x10000;
            }
            else
            {
               currentFlags |= 0x20000;
            }
         }
      }
      

      int callFlags = 0;          
      int flags2 = toWindowsFlags(currentFlags);
      callFlags |= 0x20019;
      callFlags |= (flags2 & 0x200);
      callFlags |= (flags2 & 0x100);
      
      int numOfSubKeys = keyPath.length;
      StringBuffer sb = new StringBuffer(512);
      for (int i = 0; i < numOfSubKeys; i++)
      {
         String subKeyName = keyPath[i];
         if (subKeyName.indexOf((int)'\\') > 0)
         {
            throw new RegistryAccessException("Windows registry keys can't contrain the '\\' char! (" + subKeyName + ")");
         }
         if (i > 0) sb.append('\\');
         sb.append(subKeyName);
         path = sb.toString();
         // check if the subkey exists
         if (nativeRegistry.existRegistrySubKey(handle, path, callFlags) == true)
         {
            // check if key should not be created already
            if ( ((currentFlags & 0x10) == 0x10)
                 && (i+1 == numOfSubKeys)
                 && ((currentFlags & 4) == 4)
               )
            {
               throw new RegistryAccessException("the key '" + subKeyName + "' exists already");
            }
         }
         else // key does not exist
         {
            // check if we should open or create it
            if ((currentFlags & 6) != 6)
            {
               return null;
            }
         }

         currentKey = new WinRegistryHandle(currentKey, subKeyName, openKeys);
         currentKey.setAccess(currentFlags);
      
      } /*~for*/      

      try
      {
         // open (try not to create the key)
         if ((currentFlags & 1) == 1)
         {
            long leafHandle = nativeRegistry.openRegistryKey(handle, path, flags2);
            currentKey.handle = leafHandle;
            openKeys.addElement(currentKey);
            return currentKey;
         }
         // create (perhaps open) the key 
         else
         {
            // delete the old keyhirarchy if requested
            if ((currentFlags & 0xa) == 0xa)
            {
               nativeRegistry.deleteRegistryKeyTree(handle, path, flags2);
            }
            
            // can not open the key?
            try
            {
               long leafHandle = nativeRegistry.createRegistryKey(handle, path, flags2);
               currentKey.handle = leafHandle;
               openKeys.addElement(currentKey);
               return currentKey;
            }
            catch (HOBException hex)
            {
               throw new RegistryAccessException( 
                                                  "Can't open the key " + path
                                                  + " with following access mask: " 
                                                  + "api-" + currentFlags 
                                                  + " (0x" + StringUtil.toHex(currentFlags) + ")"
                                                  + " windows-" + flags2
                                                  + " (0x" + StringUtil.toHex(flags2) + "). Details: "
                                                  + hex.getMessage()
                                                );
            }
         }
      }
      catch(HOBException hex)
      {
         throw new RegistryAccessException( 
                                               "Can't open the key '" + path 
                                               + "'. Details: " + hex.getMessage()
                                             );
      }
   }
   
   
   
   /**
   *  The method "closes" the handle to the key.
   *
   *  @param key  the handle of the key to be closed
   *  @see  #removeFromList(Vector, WinRegistryHandle)
   */
   public final void closeKey(RegistryHandle key)
   {   
      // close key
      try
      {
         long handle = ((WinRegistryHandle)key).release(nativeRegistry);
         if (handle == -1) return;
         nativeRegistry.closeRegistryKey(handle);
      }
      catch(Exception fnfex)
      {
         System.err.println("Could not close the key (name = '" + key.name + "'). " + fnfex.getMessage()); 
      }
   }
   
   
   
   /**
   *  Does nothing for the windows registry.
   */
   public final void flush() throws IOException
   {
   }
   
   
   
   /** 
   *  This method closes all open native key handles.
   */  
   public final void close() throws IOException
   {
      
      long handle = 0;
      Object[] tmp = StringUtil.toArray(openKeys);
      for (int i = 0; i < tmp.length; ++i)
      {
         handle = ((WinRegistryHandle)tmp[i]).release(nativeRegistry);
         try
         {
            nativeRegistry.closeRegistryKey(handle);
         }
         catch(HOBException hex)
         {
            System.err.println("Cound not close the key.");
         }
      }
   } 
   
   

   
   /**
   *  Reads a value of a registry key.
   *
   *  @param key  the key in which the values are
   *  @param name  the name of the value to read
   * 
   *  @return RegistryValue the value, or null if the value can't be read
   *
   *  @throws KeyException the registry can't access the key
   */
   protected final RegistryValue findValue(RegistryHandle key, String name) throws KeyException
   {
      long handle = ((WinRegistryHandle)key).openHandle(nativeRegistry);
      Object[] os = null;
      try
      {
         os = nativeRegistry.getRegistryValueEx2(handle, "", name);
      }
      catch (HOBException hex)
      {
         return null;
      }
      
      int type = 0;
      int osType = -1;
           
      osType = ((Integer)os[0]).intValue();
      
      
      // map the windows value type to the registry value type
      if (osType == 3)
      {
         type = 1;
      }
      else if (osType == 4)
      {
         type = 2;
      }
      else if (osType == 1)
      {
         type = 4;
      }
      else if (osType == 2)
      {
         type = 5;
      }
      else if (osType == 11)
      {
         type = 3;
      }
      else if (osType == 7)
      {
         type = 6;
      }
      else if (osType == 0)
      {
         type = 0;
      }
      else
      {
         throw new IllegalArgumentException("Unknown value type '" + osType + "'.");
      }
      
      switch(type) 
      {
         case 0 : 
         {
            return new RegistryValue(0, os[1]); 
         }
         
         case 1 :
         {
            byte[] array = (byte[]) os[1];
            
            return new RegistryValue(1, os[1], 0, array.length);
         }
         case 2 :
         {
            return new RegistryValue(2, os[1]);
         }
         case 3 :
         {
             return new RegistryValue(3, os[1]); 
         }
         case 4 :
         {
            String val = os[1].toString();
            
             return new RegistryValue(4, val, 0, val.length()); 
         }
         case 5 : 
         {
             return new RegistryValue(5, os[1]); 
         }
         case 6 : 
         {
             return new RegistryValue(6, os[1]); 
         }
         default : throw new RegistryException("Unknown value type.");
      }
      
   }
   
   
   
   /**
   *  Writes a value in the data portion of the registry.<br>
   *  If the value entry doesn't exists yet, it gets created.
   *
   *  @param key  the key in which the value is
   *  @param name  the name of the value
   *  @param value  the new value
   *
   *  @throws KeyException if the value can't be written
   */
   public final void setValue(RegistryHandle key, String name, RegistryValue value) throws KeyException
   {

      /* preperations */
      
      key.checkAccess();
      long handle = ((WinRegistryHandle)key).openHandle(nativeRegistry);
      
      try
      {
         // map the registry value type to the windows value type
         long winregType = -1;
         switch (value.type) 
         {
            case 0 : winregType = 0; break;
            case 1 : winregType = 3; break;
            case 2 : winregType = 4; break;
            case 3 : winregType = 11; break;
            case 4 : winregType = 1; break;
            case 5 : winregType = 2; break;
            case 6 : winregType = 7; break;
            default : 
            {
               throw new IllegalArgumentException("Unknown ca_registry value type!");
            } 
         }
         nativeRegistry.setRegistryValueEx2(handle, "",  name, winregType, value.data);
      }
      catch(HOBException hex)
      {
         throw new RegistryAccessException("Couldn't write the value '" + name + "'. Details: " + hex.getMessage());
      }
   }

   
   
   /**
   *  The method deletes a value.
   *
   *  @param  key    the key in which the value shall be deleted
   *  @param  name   the name of the value entry to delete
   *
   *  @return true if the value was deleted
   *
   *  @throws KeyException  if the value can't be deleted
   */ 
   public final boolean deleteValue(RegistryHandle key, String name) throws KeyException
   {
      long handle = ((WinRegistryHandle)key).openHandle(nativeRegistry);
      int value = 1;
      try
      {
         value = nativeRegistry.deleteRegistryValue2(handle, "", name);
      }
      catch(HOBException hex)
      {
         throw new RegistryAccessException("Couldn't delete the value '" + name + "'. Details: " + hex.getMessage());
      }
      if (value == 0)
      {
         return true;
      }
      return false;
      
   }
   
   
   
   /**
   *  The method deletes the given key with all its sub keys.
   *
   *  @param key the key whose tree shall be deleted
   *
   *  @return  true if method success
   * 
   */
   protected final boolean removeKey(RegistryHandle key) throws KeyException
   {
      long handle = ((WinRegistryHandle)key).openHandle(nativeRegistry);
      int value = 1;
      try
      {
         value = nativeRegistry.deleteRegistryKeyTree2(handle, "");
      }
      catch(HOBException hex)
      {
         throw new RegistryAccessException("Couldn't delete the registry key tree '" + key.name + "'. Details: " + hex.getMessage());
      }
      if (value == 0)
      {
         return true;
      }
      return false;
   }
   
   
    
   
   /**
   *  removes a specific key from the specified list.<br>
   *  Also it sets the native registryhandle of this key to -1.
   *
   */    
   protected static void removeFromList(Vector list, WinRegistryHandle key)
   {
      int pos = list.indexOf(key);
      int listSize = list.size();
      // we need this if, because 'setElementAt(..)' does not work, if we have only one element
      if ((listSize > 1) || (pos < listSize-1))
      {
         list.setElementAt(list.lastElement(), pos);
      }
      list.removeElementAt(listSize-1);
      key.handle = -1;
   }
   
   
   
   /**
   *  The method reads the names of the subkeys within the given key.
   *  If the key does not contain further keys, it returns an empty string-array.
   *
   *  @param key the key under which the subkeys shall be read
   *
   *  @return the names of the subkeys
   *
   *  @throws KeyException  the sub key names can't be read
   */
	public final String[] listSubKeys(RegistryHandle key) throws KeyException
	{
      long handle = ((WinRegistryHandle)key).openHandle(nativeRegistry);
      
      String[] value = null;
      try
      {
         value = nativeRegistry.listRegistrySubkeys(handle, "");
      }
      catch (HOBException hex)
      {
         throw new RegistryAccessException("Couldn't read the sub key names of the key '" + key.name + "'. Details: " + hex.getMessage());
      }
      if (value == null)
      {
         return new String[] {};
      }
	    return value;
	}
    
     
	
   
	/**
   *  checks if a registry key has associated values.
   *
   *  @param  key element  
   *   
   *  @return true if the key has at least one value, else false  
   */
   protected final boolean canDeleteKey(RegistryHandle key) throws RegistryException
   {
      int value = -1;
      long handle = ((WinRegistryHandle)key).openHandle(nativeRegistry);
      try
      {
         value = nativeRegistry.getRegistryValuesCount2(handle, "");
      }
      catch (HOBException hex)
      {
         hex.printStackTrace();
      }
      if (value > 0)
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   
   
   /**
   *  checks if a registry key has associated sub keys.
   *
   *  @param   key element  
   *   
   *  @return true if the key has at least one sub key, else false  
   */
   protected final boolean hasChildKeys(RegistryHandle key) throws RegistryException
   {
      int value = -1;
      long handle = ((WinRegistryHandle)key).openHandle(nativeRegistry);
      try
      {
         value = nativeRegistry.getRegistrySubkeysCount2(handle, "");
      }
      catch (HOBException hex)
      {
         throw new RegistryException("Couldn't count the sub keys of the key '" + key.name + "'. Details: " + hex.getMessage());
      }
      if (value > 0)
      {
         return true;
      }
      return false;
   }
   
   
   /**
   *  This method returns if IM_FLAG_VIEW_* are supported.
   *
   *  @return   true if supported
   */
   public final boolean hasAlternateView()
   {
      if (is64BitOs)
      {
         return true;
      }
      return false;
   }
   
   
   
   /**
   *  This method returns the full supported access flags.
   *
   *  @return   the full supported access flags
   */
   public final int getSupportedFlags()
   {
      int mask = 471839;
      // without the view flags on 32bit operating systems
      if (!hasAlternateView())
      {
         mask = 78623;
      }
      return mask;
   }
}
