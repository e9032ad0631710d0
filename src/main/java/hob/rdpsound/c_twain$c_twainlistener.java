/*
 * Runs on a worker thread: it repeatedly blocks in the native listen call for one session and
 * passes each result to the redirector with code 113 until the thread is interrupted.
 */
package hob.rdpsound;

public class c_twain$c_twainlistener implements Runnable
{
   private DeviceRedirector handler;
   private String sessionId;
   
   private native byte[] n_listen(String sessionId);
   native boolean n_interrupt(String sessionId);
   private native int n_getheadersize();
   
   public c_twain$c_twainlistener(DeviceRedirector vth, String sid) 
   {
      handler   = vth;
      sessionId = sid;
   }
   
   public void run()
   {
      n_getheadersize();
      
      while(!Thread.interrupted())
      {
         try
         {
            byte[] image = n_listen(sessionId);
            
            // no data: pass an empty message, otherwise skip the first byte
            if(image == null)
               handler.onData(113, new byte[0], 0, 0, false);
            else
            {
               // Drops the first byte; for example, a 10-byte array is passed with offset 1 and
               // length 9.
               handler.onData(113, image, 1, image.length - 1, false);
            }
         }
         catch(OutOfMemoryError oome)
         {
            oome.printStackTrace();
         }
      }
   }
}
