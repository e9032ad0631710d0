/*
 * Loads the native hobjni.dll once per JVM and exposes its printer, proxy-server and version
 * queries as native methods. Loading happens only when HobPlatform.osType is 0, from installPath
 * or an architecture subdirectory. If the library is reported as already loaded, a copy is placed
 * in a numbered subdirectory and loading is retried. The static loaded flag, which markLoaded can
 * also set, makes later constructions skip loading entirely.
 */
package hob.comm;

import hob.tools.HobPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Hobjni
{
    /**
     * These native methods only work after a constructor call, or other code, has loaded
     * hobjni.dll into this class's loader.
     */
    native public String[] getPrtList();
    native public String[] getDefaultPrt();
    native public String[] getProxyServer(String url);
    native public int getVersion(String file);
    
    // Set once the native library has been loaded
    private static boolean loaded = false;
    // Count of filenames for loading another dll instance 
    private static int fileNameExt = 0;

    /**
     * Sets the shared flag so later constructors skip the load sequence, for use when the library
     * is loaded by other means.
     */
    public static void markLoaded()
    {
        loaded = true;
    }
    
    public Hobjni(String installPath)
    {
        int loadversion = 0;
        if (HobPlatform.osType != 0)
        {  return;
        }
        
        if (!loaded)
        {
            String filesep = System.getProperty("file.separator"); // System dependent filename separator
            String filepathname = installPath + filesep;
            
            // archType values 1, 2 and 3 pick the em64t, ipf or arm subdirectory; any other value
            // loads from installPath itself.
            switch (HobPlatform.archType)
            {
            case 1:
                 filepathname += "em64t" + filesep;
                break;
            case 2:
                 filepathname += "ipf" + filesep;
                break;
            case 3:
                 filepathname += "arm" + filesep;
                break;
            default:
                break;
            }
            String filenamefixed = filepathname + "hobjni.dll";
            String  filename = filenamefixed;

            boolean loadedOK = false;

            // fileNameExt is static, so copy numbering continues across instances, and loading
            // gives up once ten numbered copies have been tried.
            while (!loadedOK && (fileNameExt < 10))
            {
                try
                {
                    System.load(filename);
                    loadversion = getVersion(filename);
                    loadedOK = true;
                } catch (Throwable t)
                {
                    // An "already loaded" failure means another class loader holds this DLL, so a
                    // copy under installPath/<n>/hobjni.dll (n = 1, 2, …) is loaded instead; any
                    // other failure ends the loop.
                    if (t.getMessage().indexOf("already loaded") > 0)
                    {
                        // load a copy of the DLL from a numbered subdirectory
                        fileNameExt++;
                        filename = installPath + filesep + Integer.toString(fileNameExt) + filesep
                                + "hobjni.dll";
                        try
                        {
                            copyFile(filenamefixed, filename);
                        } catch (Exception e)
                        {
                            HobPlatform.logError(257, e, 0,
                                    "HOBJNI: copy(): target dir could not be created: " + filename);
                        }
                    } else
                    {
                        t.printStackTrace();
                        break;
                    }
                }
            }
            // A version mismatch is only printed; loaded is still set, so no further load is
            // attempted.
            if (loadversion != 24) System.out.println("HOBJNI: Version 24 required: " + filename + " is Version: " + loadversion);
            loaded = true;
        }
    }

    private static void copyFile(String source, String dest) throws IOException
    {
        String fSep = System.getProperty("file.separator"); // System dependent filename separator
        File sourceFile = new File(source);
        File destFile = new File(dest);
        String targetDir = dest.substring(0,dest.lastIndexOf(fSep));

        // mkdirs returns false for a directory that already exists, so isDirectory decides whether
        // that is really a failure.
        if (!new File(targetDir).mkdirs() && !new File(targetDir).isDirectory())
        {
            HobPlatform.logError(256, null, 0,
                    "HOBJNI: copy(): target dir could not be created: " + targetDir);
            return;
        }

        InputStream in = new FileInputStream(sourceFile);
        try
        {
            OutputStream out = new FileOutputStream(destFile);
            try
            {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            } finally
            {
                out.close();
            }
        } finally
        {
            in.close();
        }
    }

}
