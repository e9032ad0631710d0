/*
 * Declares two abstract operations: one returns bytes computed from three strings and input bytes,
 * the other works in place and may throw.
 */
package net.jaldetra;

import java.io.IOException;

public abstract class Transform 
{

    public abstract byte[] transform(String password, String name, String value, byte[] data);
    public abstract void transformInPlace(
      String data,
      String pdu,
      String stack,
      byte[] offset,
      int container,
      int tpdu_hdr_len,
      byte[] tpkt_hdr) throws IOException, InterruptedException;
    
  
}
