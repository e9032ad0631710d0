/*
 * Runs the client side of a SOCKS proxy handshake on an already connected stream pair.
 * doSocksHandshake sends a greeting and reads the chosen method. It then runs the matching
 * subnegotiation: username/password, or the 0x83 and 0x84 exchanges in the two private helpers.
 * Finally it sends a CONNECT request in SOCKS 5 form, or in SOCKS 4/4a form when proxyType is 0 or
 * less, and checks the reply. Credentials and selections that were used are written back into
 * options.
 */
package app.fileio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/** JSSOCKS - Java application class for SOCKS handshaking */

final
public
class SocksHandshake
{
  private static String logTag = "c_jssocks" ;

	/**
	 * Allocates a len-byte array and has FileIoPlatform.readFully fill it; every read from the
	 * proxy in this class goes through here.
	 */
	private static byte[] readFully(InputStream inStream, int len) throws IOException {
		byte []x = new byte[len];
		FileIoPlatform.readFully(inStream, x, 0, x.length);
		return x;
	}

  /**
   * Returns 0 on success. Otherwise: 1 when the SOCKS 5 greeting got a SOCKS 4 style reply, 3 for
   * proxyType above 2, 4 for a refused or unexpected exchange, 5 for a failed login or a SOCKS 5
   * reply code 2, 6 when a login fails although a password was passed in, 7 when the SOCKS 4 user
   * prompt is refused. Negative helper results come back negated.
   */
  public static int doSocksHandshake(
    InputStream inStream, OutputStream outStream,
    String user, String passw, AuthCallback authHandler,
      String proxyAddr, int proxyPort, int proxyType, String remoteName,
    Hashtable options
  ) throws IOException {
    Messages.loadMessages() ;

    // options is written during negotiation, so a null table is replaced by a local one the caller
    // never sees.
    if (options == null)
      options = new Hashtable() ;
    if (proxyAddr != null) {
      proxyAddr = proxyAddr.trim() ;
    }

    byte []buffer = new byte[1024] ;
    int count = 0 ;

    // negotiate socks subprotocol to be used...-------------------------------

    if (proxyType > 0)
    {
      buffer[count++] = (byte) 5 ; //         socks version #5
      switch (proxyType)      // what subprotocol should be used for login?
      {
        // A proxyType other than 1 or 2 returns 3 before anything is sent.
        default:
          return 3 ;
        // Standard greeting 05 02 02 00, offering username/password before no authentication.
        case 1:
          buffer[count++] = (byte) 2 ; //     we know two methods
          buffer[count++] = (byte) 2 ; //     username/password authentication
          buffer[count++] = (byte) 0 ; //     no authentication
          break ;
        // This greeting is 05 and a 0 byte, then 0-terminated UTF-8 entries: the remote name, then
        // optional language=, userid=, password= and server= values. An empty entry closes the
        // list, followed by three methods.
        case 2:
          {
            buffer[count++] = (byte) 0 ; //   we don't offer any method
            count += ProtoBuffer.writeUtf8(buffer,count,remoteName) ;
            if (buffer[count-1] != (byte)0) { // no implicite 0-ending?
              buffer[count++] = 0 ;         // -> add a 0 !
            }

            String selLanguage ;
            // Taken from WSP_SOCKS_LANGUAGE, else Messages.defaultLanguage; an empty value leaves
            // the entry out.
            if ((selLanguage = (String) options.get("WSP_SOCKS_LANGUAGE")) == null)
              selLanguage = Messages.defaultLanguage ;
            if ((selLanguage != null) && (selLanguage.length() > 0))
            {
              String languageParam = "language=" ;
              count += ProtoBuffer.writeUtf8(buffer,count,
                                 languageParam + selLanguage) ;
              if (buffer[count-1] != (byte)0) { //no implicite 0-ending?
                buffer[count++] = 0 ;           //-> add a 0 !
              }
            } //if

            if ((user != null) && (user.length() > 0))
            {
              String userParam = "userid=" ;
              count += ProtoBuffer.writeUtf8(buffer,count, userParam+user) ;
              if (buffer[count-1] != (byte)0) { //no implicite null termin ?
                buffer[count++] = 0 ;           //-> add a 0 !
              }
              options.put("WSP_SOCKS_USER",user) ;
            }
            if ((passw != null) && (passw.length() > 0))
            {
              String passwParam = "password=" ;
              count += ProtoBuffer.writeUtf8(buffer,count,
                                            passwParam + passw) ;
              if (buffer[count-1] != (byte)0) { //no zero termination ?
                buffer[count++] = 0 ;           //-> add a 0 !
              }
              options.put("WSP_SOCKS_PASSWORD",passw) ;
              // Cleared once sent, so negotiateWspAuth gets null and asks authHandler instead of
              // sending it again.
              passw = null ;
            }
            if ((proxyAddr != null) && (proxyAddr.length() > 0))
            {
              String selectParam = "server=" ;
              count += ProtoBuffer.writeUtf8(buffer,count,
                                            selectParam + proxyAddr) ;
              if (buffer[count-1] != (byte)0) { //no zero termination ?
                buffer[count++] = 0 ;           //-> add a 0 !
              }
              options.put("WSP_SOCKS_SELECTION",proxyAddr) ;
            }
          }
          buffer[count++] = 0 ;             //end of parameter list
          buffer[count++] = 3 ;             //number of methods offered
          buffer[count++] = 0 ;             //method 0x00
          buffer[count++] = (byte) -125 ;   //method 0x83
          buffer[count++] = (byte) -124 ;   //method 0x84
          break ;
      } //switch

      outStream.write(buffer,0,count) ;
      outStream.flush() ;

      byte []reply = readFully(inStream,2) ;
      // A 0 version byte with 90 to 93 has the form of a SOCKS 4 reply; status 1 reports it
      // without reading more.
      if ((reply[0] == 0) && (reply[1] >= 90) && (reply[1] <= 93)) {
        return 1 ;                     // proxy replied with SOCKS version 4
      }

      if ((proxyType > 0) && (reply[1] == (byte)-1))
      {
        if (Messages.log.isEnabled()) {
          Messages.log.write(logTag,
                  "doSocksHandshaking","SOCKS Proxy rejects all authentication methods") ;
        }
        return 4 ;
      }

      // Masked to 0..255 so 0x83 and 0x84 match the case labels. Each case sets method to its
      // outcome: 0 ends the loop as done, a negative value as failure, and a positive reply byte
      // from a helper is dispatched again.
      int method = reply[1] & 0xff ;   // the accepted method
      while (method > 0)
      {
        switch (method) {
          // A method that was not offered, or one for the other proxyType, gives status 4.
          default:
            return 4 ;
          case 2:                     //username/password authentication ...
            {
              if (proxyType != 1)
                return 4 ;

              String[] credentials = null ;
              // The arguments are used when both are present. Otherwise authHandler fills a
              // three-slot array, asked with flags 3, and slots 0 and 1 serve as user and
              // password.
              if ((user != null) && (passw != null)) {
                credentials = new String[2] ;
                credentials[0] = user ;
                credentials[1] = passw ;
              }
              else {
                String[] userInfo = new String[3] ;
                if (authHandler.getCredentials(Messages.authTitle, user, 3, userInfo)) {
                  credentials = userInfo ;
                }
              }

              String loginUser = user ;
              String loginPassword = null ;
              byte []loginBuffer ;
              int loginLength ;
              int loginStatus ;
              if ((credentials != null) && (credentials[0].length() != 0)) {
                loginUser = credentials[0] ;
                loginPassword = credentials[1] ;
                loginBuffer = new byte[1024] ;
                loginBuffer[0] = 1 ;          // subnegotiation version
                // Version 1, then user and password, each as a length byte plus UTF-8 bytes; the
                // inner call returns where the password starts. For example, "ab" and "xyz" give
                // 01 02 a b 03 x y z, so loginLength is 8.
                loginLength = writeLimitedString(loginBuffer,
                                writeLimitedString(loginBuffer, 1, loginUser), loginPassword) ;
                loginStatus = 0 ;
              }
              else {
                // no credentials: send an empty request
                loginBuffer = new byte[3] ;
                // Sends 01 00 00, an empty user and password; loginStatus -7 skips reading the
                // reply and counts as a failed login.
                loginBuffer[0] = 1 ;
                loginLength = 3 ;
                loginStatus = -7 ;
              }
              outStream.write(loginBuffer,0,loginLength) ;
              outStream.flush() ;

              int loginResult ;
              if (loginStatus < 0) {
                loginResult = -7 ;
              }
              else {
                int reason = readFully(inStream,2)[1] & 0xff ;
                if (reason == 0) {
                  if (options != null) {
                    options.put("SOCKSPROXYUSER",loginUser) ;
                    options.put("SOCKSPROXYPASSWORD",loginPassword) ;
                  }
                  loginResult = 0 ;
                }
                else {
                  if (Messages.log.isEnabled()) {
                    Messages.log.write(logTag, "m_sockslogin",
                      "authentication aborted (reason="+Integer.toHexString(reason)+")") ;
                  }
                  loginResult = -5 ;
                }
              }

              // A failed login ends with 6 if the caller passed a password and 5 otherwise;
              // success sets method to 0, so continue leaves the loop.
              method = loginResult ;
              if ((loginResult != 0) && (passw != null))
                return 6 ;
              if (method != 0)
                return 5 ;
              continue ;
            }
          // A helper's positive result is the proxy's next reply byte, so the proxy can pass from
          // one exchange to the other.
          case 0x83:
            if (proxyType != 2)
              return 4 ;
            method = negotiateWspAuth(inStream, outStream, user, passw, authHandler, options) ;
            proxyPort = 0 ;           // no CONNECT request after WSP negotiation
            continue ;
          case 0x84:
            if (proxyType != 2)
              return 4 ;
            method = negotiateWspMethod(inStream, outStream, proxyAddr, authHandler, options) ;
            proxyPort = 0 ;           // no CONNECT request after WSP negotiation
            continue ;
        }
      } //while

      // Failures return as positive codes, for example -5 becomes 5; codes above 2 are logged
      // first under the proxyType's label.
      if (method < 0)
      {
        int code = -method ;
        if (code > 2) {
          switch (proxyType) {
            case 1:
              if (Messages.log.isEnabled()) {
                Messages.log.write(logTag, "doSocksHandshaking",
                  "SOCKS authentication failed (code="+code+")") ;
              }
              break ;
            case 2:
              if (Messages.log.isEnabled()) {
                Messages.log.write(logTag, "doSocksHandshaking",
                  "Web Secure Proxy authentication failed (code="+code+")") ;
              }
              break ;
            default:
              break ;
          }
        }
        return code ;
      }

    } //if

    // connect to socks server / $proxyhost$:$proxyport...----------------

    if ((proxyAddr == null) || (proxyPort == 0)) {
      // Without a target, or with proxyPort 0, no CONNECT is sent and the handshake counts as
      // done.
      return 0 ;
    }

    // Null selects the host-name form in both request layouts; otherwise four address bytes are
    // sent.
    byte []ipAddress = StringUtil.parseIpAddress(proxyAddr);

    count = 0 ;

    if (proxyType > 0)
    {
      // SOCKS 5 CONNECT is 05 01 00, the address type, the address, then the port high byte first.
      buffer[count++] = (byte) 5 ;          //socks version # 5
      buffer[count++] = (byte) 1 ;          //CONNECT command
      buffer[count++] = (byte) 0 ;          //RSV ( do not use )

      if (ipAddress == null) // == domainName
      { buffer[count++] = (byte) 3 ; //domain name follows
        // The name goes at offset 5 so byte 4 can hold its length, capped at 255 since it is one
        // byte. An 11-byte name gives count 16 before the port; a longer name is sent cut to 255
        // bytes.
        int i = ProtoBuffer.writeUtf8(buffer,5,proxyAddr);
        i = Math.min(i,255) ;
        buffer[4] = (byte)i ; //length of hostname
        count = 5+i ;
      }
      else
      { buffer[count++] = (byte) 1 ; // ipAddress follows
        System.arraycopy(ipAddress,0,buffer,4,4) ;
        count = 8 ;
      }

      buffer[count++] = (byte) (proxyPort >> 8) ; // port number(short)
      buffer[count++] = (byte) (proxyPort)  ;
    }
    else // SOCKS v4
    {
      // begin socks userid negotiation

      if ((user == null) || (user.length() == 0))
      {
        // SOCKS 4 needs a user id. Without one, authHandler is asked with flags 1, and a refusal
        // gives 7; if still no name, "JWT" is sent.
        String[] userInfo = new String[3] ;
        if (authHandler.getCredentials(Messages.authTitle,user,
                  1,userInfo))
        {
          if (userInfo[0] != null) {
            user = userInfo[0] ;
          }
          if ((user == null) || (user.length() == 0)) {
            user = "JWT" ;
          }
        }
        else {
          return 7 ;
        }
      }
      options.put("SOCKSPROXYUSER",user) ;

      // SOCKS 4 request: 04 01, the port high byte first, four address bytes at 4..7, then the
      // 0-terminated user id from offset 8.
      buffer[0] = 4 ;
      buffer[1] = 1 ;
      buffer[2] = (byte)(proxyPort >> 8) ;
      buffer[3] = (byte)(proxyPort) ;

      count = 8 ;
      count += ProtoBuffer.writeUtf8(buffer,count,user) ;
      buffer[count++] = 0 ;
      if (ipAddress == null) // == "hostname"
      {
        //socks v4a
        buffer[4] = 0 ; buffer[5] = 0 ; buffer[6] = 0 ; buffer[7] = 1 ;
        count += ProtoBuffer.writeUtf8(buffer,count, proxyAddr);
        buffer[count++] = 0 ;
      } else {
        System.arraycopy(ipAddress,0,buffer,4,4) ;
      }
    } // SOCKS v4

    outStream.write(buffer,0,count) ;
    outStream.flush() ;

    // read reply of socks server...--------------------------------------------

    byte []reply = readFully(inStream,2) ;
    // On success, the six bytes of port and address are read and discarded.
    if (reply[0] == 0) // SOCKS v4 reply
    {
      if (reply[1] != 90) // 0x5a = 90 = success
        return 4 ;
      readFully(inStream,6) ; // port and address
      return 0 ;
    }

    if (reply[0] != 5)
      return 4 ;

    if (reply[0] == 5)
    {
      switch (reply[1])
      {
        // The rest of the reply is consumed so none of it stays in the stream: a reserved byte and
        // the address type, then 4, 1 plus length, or 16 address bytes, and a 2-byte port.
        case 0:
          switch (readFully(inStream,2)[1]) { //get address type
            case 1:         // ipv4
              StringUtil.checkIpv4(readFully(inStream,4));
              break ;
            case 3:         // domainname
              {
                int len = readFully(inStream,1)[0] & 0xff ;
                ReadBuffer.decodeLatin1(readFully(inStream, len), 0, len, len);
                break ;
              }
            case 4:         // ipv6
              StringUtil.checkIpv6(readFully(inStream,16),0);
              break ;
            default:
              return 4 ;
          } // switch

          ReadBuffer.getShortBE(readFully(inStream,2), 0, 2);
          break ;
        // Reply code 2, connection not allowed by ruleset, becomes 5; other failure codes become
        // 4.
        case 2:
          return 5 ;
        default:
          return 4 ;
      }
    }

    return 0 ;               // everything is O.K. - return success
  }

  /**
   * Runs the 0x83 exchange in rounds. Each round opens with flags and optional name and message,
   * may send an answer, then reads a two-byte reply; 0x83 starts another round. Returns 0 for a 0
   * flag byte, -5 on failure, -7 on a cancelled prompt, or the reply byte that ended the rounds.
   */
  private static
  int
  negotiateWspAuth(
    InputStream inStream, OutputStream outStream,
    String user, String passw, AuthCallback authHandler,
    Hashtable options
  )
    throws IOException
  {
    int result ;

    String selectedAuth = null ;

    // "silent" suppresses informational status reports
    boolean silent = false ;
    String param = (String) options.get("WSP_SOCKS_SILENT") ;
    if ((param != null) && param.equalsIgnoreCase("YES")) {
      silent = true ;
    }

    for (;;)
    {
      int authReply = readFully(inStream,1)[0] & 0xff ;

      if (authReply == 0x00) {      // ok, STOP !
        result = 0 ;
        break ;
      }

      // Bit 0x02 adds a second byte as the high half, so bits 0x4000 and 0x8000 can only be set
      // then.
      if ((authReply & 0x02) != 0) { // a second flag byte follows
        authReply |= (readFully(inStream,1)[0] & 0xff) << 8 ;
      }
      if ((authReply & 0x08) != 0) { // user name sent by the server
        user = readString(inStream) ;
      }

      String message ;
      if ((authReply & 0x04) != 0) { // message text sent by the server
        message = readString(inStream) ;
      } else {
        message = Messages.authTitle ;
      }

      if ((authReply & 0x01) != 0) // permanent failure
      {
        if ((authReply & 0x04) != 0) {
          authHandler.reportStatus(message, 1) ;
        }
        result = -5 ;
        break ;
      }

      // Bits 0x80 and 0x40 ask for a user name and a secret; with neither, the round only shows
      // the message and sends nothing.
      if ((authReply & 0xc0) == 0) // neither user name nor password requested
      {
        if (!silent) {
          authHandler.reportStatus(message, 0) ;
        }
      }
      else
      {
        String payload = null ;

        // A caller's password with a non-empty user is used in the first round asking for a field,
        // unless bit 0x4000 is set; it is then cleared so later rounds prompt.
        if (user != null && passw != null
           && user.length() != 0
           && passw.length() != 0
           && (authReply & 0x4000) == 0) {

          selectedAuth = passw ;
          passw = null ;
        }
        else {
          // Request bits are repacked for getCredentials: 0x80 to 0x01, 0x40 to 0x02, 0x8000 to
          // 0x04, 0x4000 to 0x08. For example, 0x40C0 gives 0x0B.
          int flags = 0 ;
          if ((authReply & 0x80) != 0) {
            flags = 0x01 ;
          }
          if ((authReply & 0x40) != 0) {
            flags |= 0x02 ;
          }
          if ((authReply & 0x8000) != 0) {
            flags |= 0x04 ;
          }
          if ((authReply & 0x4000) != 0) {
            flags |= 0x08 ;
          }

          String[] userInfo = new String[3] ;
          if (!authHandler.getCredentials(message, user, flags, userInfo))
          {
            result = -7 ;
            break ;
          }

          if ((authReply & 0x80) != 0) {
            user = userInfo[0] ;
          }
          if ((authReply & 0x40) != 0) {
            selectedAuth = userInfo[1] ;
          }
          if ((authReply & 0xc000) != 0) {
            payload = userInfo[2] ;
          }
        }

        byte []buffer = new byte[2048] ;

        int ofs ;
        // The answer is 05 83, then each field present as a varint length plus UTF-8 bytes: user,
        // secret, payload.
        buffer[0] = (byte) 5 ;
        buffer[1] = (byte) -125 ;

        ofs = 2 ;
        if ((authReply & 0x80) != 0)
          ofs = writeSizedString(buffer, 2, user) ;

        if ((authReply & 0x40) != 0)
        {
          // A round asking for a secret with none available, such as slot 1 left null, fails with
          // -5 before sending.
          if (selectedAuth == null) {
            result = -5 ;
            break ;
          }
          ofs = writeSizedString(buffer, ofs, selectedAuth) ;
        }

        if (payload != null) {
          ofs = writeSizedString(buffer, ofs, payload) ;
        }

        outStream.write(buffer,0,ofs) ;
        outStream.flush() ;
      }

      byte []reply = readFully(inStream,2) ;
      if ((reply[1] & 0xff) != 0x83) {
        result = reply[1] & 0xff ;
        break ;
      }
    } // for(;;)

    // Reached after every result, so the last user name and secret used reach the caller through
    // options.
    if (user != null)
      options.put("WSP_SOCKS_USER",user) ;
    if (selectedAuth != null)
      options.put("WSP_SOCKS_PASSWORD",selectedAuth) ;

    return result ;
  }

  /**
   * Runs the 0x84 exchange, in which the proxy lists methods and the client answers with one,
   * preferring preferredMethod. Each round opens with a flag byte, optionally followed by a wait
   * value, a message and a method list. Returns 0, -2, -4, -5 or -7 from inside a round, or the
   * closing reply byte when it is not 0x84.
   */
  private static int negotiateWspMethod(
    InputStream inStream, OutputStream outStream,
    String preferredMethod,
    AuthCallback authHandler, Hashtable manVals
  ) throws IOException
  {
    Vector proposedMethods = null ;
    String selectedMethod = preferredMethod ;

    int authReply ;
    for (;;)
    {
      authReply = readFully(inStream,1)[0] & 0xff ;

      // Bit 0x01 of authHandler.getFlags() cancels with -7 as soon as a flag byte arrives.
      if ((authHandler.getFlags() & 0x01) != 0)
        return -7 ;

      int recommendedWaitSeconds = 0 ;
      if ((authReply & 0x10) == 0x10) { // is a WAIT present ?
        recommendedWaitSeconds = readLength(inStream) ;
      }

      String msgToUser ;
      if ((authReply & 0x08) == 0x08) { // is a message string present ?
        msgToUser = readString(inStream) ;
      } else {
        if ((authReply & 0x04) == 0x04) { // is a METHOD_LIST present ?
          msgToUser = Messages.methodListMessage ;
        } else {
          msgToUser = Messages.defaultMessage ;
        }
      }

      if ((authReply & 0x04) == 0x04) { // is a METHOD_LIST present ?
        String method ;
        proposedMethods = new Vector() ;
        // The list is length-prefixed strings ended by an empty one; a list that is empty at once
        // returns -4.
        while ((method = readString(inStream)).length() != 0) {
          proposedMethods.addElement(method) ;
        }
        if (proposedMethods.isEmpty()) {
          return -4 ;
        }
      } // is a METHOD_LIST present ? - METHOD_LIST proposed...

      // Bits 0x01, 0x20 and 0x80 end the exchange: 0x01 alone gives -5, 0x20 alone -2, 0x80 alone
      // 0, and any combination -4.
      if ((authReply & 0xa1) != 0x00)
      {
        if ((authReply & 0x08) == 0x08)
        {
          authHandler.reportStatus(msgToUser, 1) ;
        }
        switch (authReply & 0xa1)
        {
          case 0x01:
            return -5 ;
          case 0x20:
            return -2 ;
          case 0x80:
            return 0 ;
          default:
            return -4 ;
        }
      } // (authReply & 0xa1) != 0
      else
      {
        // An answer is due when bit 0x02 is set and either bit 0x40 is clear or no preferred
        // method was given.
        boolean userNotInformed =
          (authReply & 0x02) == 0x02 &&
          ((authReply & 0x40) == 0x00 || preferredMethod == null) ;

        if (userNotInformed)
        {
          // When a list was sent, the preferred method is kept only if it appears there, ignoring
          // case ("fast" matches "FAST"); a miss makes the user choose.
          if (selectedMethod != null &&
              selectedMethod.length() != 0 &&
              proposedMethods != null) {
            int i = proposedMethods.size() ;
            while (--i >= 0) {
              if (selectedMethod.equalsIgnoreCase((String)proposedMethods.elementAt(i))) {
                break ;
              }
            } // while

            if (i < 0) { // not found ?
              selectedMethod = null ;
            }
          }
          if (selectedMethod == null)
          {
            if (proposedMethods == null) {
              proposedMethods = new Vector() ;
            }
            String[] method = StringUtil.toStringArray(proposedMethods) ;
            FileIoPlatform.getInstance() ;
            FileIoPlatform.launch(method) ;
            int selected ;
            // A negative choice cancels with -7; with no list sent, the choice is offered from an
            // empty array.
            if ((selected = authHandler.chooseOption(msgToUser,method))<0)
                  return -7 ;
            selectedMethod = method[selected] ;
          }

          byte []buffer = new byte[2048] ;
          // The answer is 05 84 80, then the method as a varint length plus UTF-8 bytes;
          // selectedMethod is then cleared so a later round asks again.
          buffer[0] = 5 ;
          buffer[1] = -124 ;
          buffer[2] = -128 ;
          int j = writeSizedString(buffer,3, selectedMethod) ;

          outStream.write(buffer,0,j) ;
          outStream.flush() ;

          if (manVals != null) {
            manVals.put("WSP_SOCKS_SELECTION",selectedMethod) ;
          }

          selectedMethod = null ;
        } //if (userNotInformed)
        else
        {
          // Otherwise the round only reports: level bit 0x01 for flag 0x40, and bit 0x02 plus the
          // wait in the upper 16 bits. A wait of 30 without 0x40 gives 0x1E0002; flag 0x40 then
          // ends with -5.
          int messageLevel = 0 ;
          if ((authReply & 0x40) == 0x40) {
            messageLevel = 0x01 ;
          }
          if (recommendedWaitSeconds > 0)
          {
            messageLevel = messageLevel | 0x02 |
                            (recommendedWaitSeconds<<16) ;
          }
          authHandler.reportStatus(msgToUser,messageLevel) ;

          if ((authReply & 0x40) == 0x40) {
            return -5 ;
          }
        }
      }

      // Each round ends with a two-byte reply; 0x84 in the second byte starts another round, and
      // any other value is returned.
      authReply = readFully(inStream,2)[1] & 0xff ;
      if (authReply != 0x84) {
        break ;
      }
    } // for(;;)

    return authReply ;
  }

  // reads a length coded in 7-bit groups, high bit set on all but the last byte
  private static
  int
  readLength(InputStream inStream) throws IOException
  {
    // The first group is the most significant, and a byte with its high bit clear ends the value:
    // 81 05 gives (1<<7)|5 = 133.
    int result = 0 ;
    byte []c ;
    do {
      c = readFully(inStream,1) ;
      result = (result << 7) | (c[0] & 0x7f) ;
    } while (c[0] < 0) ;
    return result ;
  }

  /**
   * Decodes UTF-8 in one- to three-byte forms, requiring continuation bytes 10xxxxxx. A malformed
   * sequence throws java.lang.Error rather than IOException, and a zero length returns without
   * reading.
   */
  private static
  String readString(InputStream inStream) throws IOException
  {
    int len ;
    if ((len = readLength(inStream)) == 0) {
      return "" ;
    }
    byte[] val = readFully(inStream, len);
    int r = 0 ;
    StringBuffer b = new StringBuffer(len) ;
    byte c ;
    while (r < val.length) {
      if ((c=val[r++]) >= 0) {
        b.append((char)c) ;
        continue ;
      }
      else {
        char x = (char) c ;
        // Two-byte form: five bits from the lead byte and six from the next, so C3 A9 gives
        // (0x03<<6)|0x29 = 0xE9.
        if ((r < val.length) && ((c=val[r++]) < 0) && ((c & 0x40) == 0))
          if ((x & 0x20) == 0)
            b.append((char)( ((x & 0x001f) << 6)  | (c & 0x003f)))  ;
          else {
            x = (char) (((x & 0x000f) << 6)   | (c & 0x003f)) ;
            if ((r < val.length) && ((c=val[r++]) < 0) && ((c & 0x40) == 0))
              b.append((char) ((x << 6) | (c & 0x003f)))  ;
            else
            { throw new Error("error in UTF-8 input") ;
            }
          }
        else
        { throw new Error("error in UTF-8 input") ;
        }
      }
    } //while

    return b.toString() ;
  }

  /**
   * Writes the UTF-8 byte length as a varint, then the bytes, and returns the offset just past
   * them.
   */
  private static
  int
  writeSizedString(byte []buffer, int ofs, String s)
  {
    int sLen = ProtoBuffer.utf8Length(s) ;
    ofs = ofs + ProtoBuffer.writeVarint32Forward(buffer, ofs, sLen) ;
    sLen = ProtoBuffer.writeUtf8(buffer, ofs,s) ;
    ofs = ofs + sLen ;
    return ofs ;
  }

  /**
   * Writes the UTF-8 bytes at ofs+1 and a one-byte length at ofs, returning ofs+1+length; a string
   * over 255 bytes is cut to 255.
   */
  private static
  int writeLimitedString(byte []buffer, int ofs, String s)
  {
    int sLen = ProtoBuffer.writeUtf8(buffer,ofs+1,s) ;
    if (sLen > 0x00ff) {
      sLen = 0x00ff ;
    }

    buffer[ofs++] = (byte) sLen ;
    ofs = ofs + sLen ;

    return ofs ;
  }

} //jssocks
