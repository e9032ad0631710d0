/*
 * Reads a bundled release resource made of typed blocks, verifies a checksum for each of its two
 * blocks and decides whether the program may run as a licensed copy or as a time-limited
 * evaluation. checkLicense builds resource names from a fixed version and an optional prefix.
 * readReleaseInfo then fills the shared static releaseInfo array from blocks 0 and 1,
 * loadVersionInfo replaces its service-pack slot, and checkChecksum validates both blocks. The
 * helpers share the static releaseStream, which openReleaseStream reopens over the cached
 * releaseBytes before each block lookup, so every lookup starts from the beginning.
 */
package eval.license;

import app.awt.AwtUtils;

import hob.tools.HobPlatform;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Properties;

public final class LicenseCheck {
  private static String versionImage = null;
  private static String evalImage = null;
  private static int version;
  private static Properties versionInfo = null;
  private static Properties evalProperties = null;
  private static String evalOrder = null;
  private static String evalExtend = null;
  private static String[] tryoutText = null;
  /**
   * Cached release resource contents, cleared at the start of each check and then loaded once, so
   * every reopening reads the same bytes.
   */
  private static byte[] releaseBytes = null;
  private static String title;
  private static boolean fromUrl = true;
  /**
   * A set flag makes checkLicense return null instead of releaseInfo.
   */
  private static boolean blockFlag = true;
  /**
   * Slots 0 to 3 hold strings from block 0, with slot 3 later replaced by the service pack. Slot 4
   * holds the evaluation value as decimal text and slot 5 the version read from the file.
   */
  private static String[] releaseInfo;
  private static String cdKey;

  /**
   * Returns releaseInfo when the copy may run. Returns null when the release resource is missing,
   * a checksum fails, no evaluation days remain or the remaining days exceed the limit. A null URL
   * selects the application wording of the not-found message, and a null prefix leaves resource
   * names unprefixed.
   */
  static public String[] checkLicense(URL licensePathDummy, String extUrlDummy, MessageSink mainWnd) {
    AwtUtils.loadMessages();
    releaseBytes = null;

    version = 92;
    fromUrl = (licensePathDummy != null);

    title = AwtUtils.title;

    String userLanguage = System.getProperty("user.language");
    if (userLanguage != null) {
      userLanguage = userLanguage.toLowerCase();
    }
    else {
      userLanguage = "en";
    }
    // Any other language falls back to English, so "it" gives eval_en.gif.
    if ((userLanguage.compareTo("de") != 0) && (userLanguage.compareTo("fr") != 0) && (userLanguage.compareTo("zh") != 0) && (userLanguage.compareTo("en") != 0))
      userLanguage = "en";

    evalImage = "eval_" + userLanguage + ".gif";
    versionImage = "ver" + version + ".gif";

    if (extUrlDummy != null) {
      evalImage = extUrlDummy + evalImage;
      versionImage = extUrlDummy + versionImage;
    }

    // Must exist before readReleaseInfo and loadVersionInfo, which write into it.
    releaseInfo = new String[6];

    String[] versionErrorMessage = null;
    int msgLen = 0;
    int remainingTime = 0;
    String tryoutDays = "";

    // Release data is looked up under the .gif name first and the .dat name second; with version
    // 92 and no prefix these are rel92.gif and rel92.dat.
    releaseFiles = new String[2];
    releaseFiles[0] = "rel" + version + ".gif";
    if (extUrlDummy != null) {
      releaseFiles[0] = extUrlDummy + releaseFiles[0];
    }

    releaseFiles[1] = "rel" + version + ".dat";
    if (extUrlDummy != null) {
      releaseFiles[1] = extUrlDummy + releaseFiles[1];
    }

    if (readReleaseInfo() == false) {
      final String message;
      if (fromUrl)
        message = AwtUtils.relfileNotFoundApplet;
      else
        message = AwtUtils.relfileNotFoundApplication;

      versionErrorMessage = new String[1];
      String singleMsg = "\n" + message + "\n " + releaseFiles[0] + "\n";
      versionErrorMessage[0] = singleMsg;
      mainWnd.showMessage(title, versionErrorMessage, null, null);
      return null;
    }

    // Runs after readReleaseInfo so its ServicePack value replaces the string read into slot 3;
    // its result is not checked.
    loadVersionInfo();

    Boolean validChecksumGif = checkChecksum(0, mainWnd);
    // The && short-circuits, so a bad block 0 produces one error dialog, not two.
    Boolean validChecksumDat = validChecksumGif && checkChecksum(1, mainWnd);

    if ((validChecksumGif == true) && (validChecksumDat == true)) {
      // version here is the one read from the release file
      if ((releaseInfo[2].compareTo("0") == 0) && (version < 10000)) {
        remainingTime = getRemainingDays2();

        evalOrder = AwtUtils.webshopUrl;
        evalExtend = AwtUtils.extendUrl;
        try {
          loadEvalProperties();
        }
        catch (Exception ex) {
          HobPlatform.logError(273, ex, 0, evalImage);
        }

        tryoutDays = Integer.toString(remainingTime, 10);

        blockFlag = true;
        // Zero remaining days keeps the block flag set, so the tryout message is still shown but
        // null is returned.
        if (remainingTime > 0)
          blockFlag = false;

        // A count above 700 days is treated as a wrong clock: the copy is blocked and nothing else
        // is shown.
        if (remainingTime > 700) {

          msgLen = 3;
          versionErrorMessage = new String[msgLen];
          versionErrorMessage[0] = " ";
          versionErrorMessage[1] = AwtUtils.wrongTimeMessage;
          versionErrorMessage[2] = " ";
          blockFlag = true;

          mainWnd.showMessage(title, versionErrorMessage, evalOrder, evalExtend);
          return null;
        }
        versionErrorMessage = AwtUtils.tryoutMessages;
        // The last entry of the tryoutMessages array is overwritten in place; 12 days gives
        // tryoutRest + "12" + tryoutTail.
        versionErrorMessage[versionErrorMessage.length - 1] = AwtUtils.tryoutRest + tryoutDays + AwtUtils.tryoutTail;
        mainWnd.showMessage(title, versionErrorMessage, evalOrder, evalExtend);
      }

      else {
        // Licensed path never blocks; an empty serial only prints a console notice.
        blockFlag = false;
        if ((releaseInfo[2]).length() <= 0) {
          System.out.println("Serialnumber less then 1 cipher");
        }
      }
      if (blockFlag)
        releaseInfo = null;
      return releaseInfo;
    }
    else {
      return null;
    }

  }

  /**
   * Loads the resource named by evalImage as properties. Non-empty EvalOrder and EvalExtend
   * replace the shop and extend URLs, and tryout_text is split at newlines into tryoutText.
   * Returns false when the resource is absent or any exception occurs, leaving the earlier values
   * in place.
   */
  private static boolean loadEvalProperties() {
    String newString = "";

    try {
      evalProperties = new Properties();

      InputStream ins = HobPlatform.openResource(new LicenseCheck().getClass(), evalImage);
      if (ins == null) {
        evalProperties = null;
        return false;
      }
      evalProperties.load(ins);

      String temp = evalProperties.getProperty("EvalOrder", newString);
      if (temp.length() > 0)
        evalOrder = temp;

      temp = evalProperties.getProperty("EvalExtend", newString);
      if (temp.length() > 0)
        evalExtend = temp;

      temp = evalProperties.getProperty("tryout_text", newString);

      if (temp.length() > 0) {
        int newlinePos = 0;
        int tryOutlines = 0, pos = 0;
        // Counts lines; for "a\nb" the count is 2, while a newline at index 0 ends counting like
        // no newline.
        while (true) {
          newlinePos = temp.indexOf('\n', pos);
          if (newlinePos > 0) {
            tryOutlines++;
            if (temp.length() > newlinePos)
              pos = newlinePos + 1;
            else
              pos = newlinePos;
          }
          else {
            tryOutlines++;
            break;
          }
        }
        tryoutText = new String[tryOutlines];
        pos = 0;
        // Each entry is the text from pos up to the next newline, or an empty string where no
        // newline follows pos.
        for (int i = 0; i < tryOutlines; i++) {
          newlinePos = temp.indexOf('\n', pos);
          tryoutText[i] = "";
          if (newlinePos > pos)
            tryoutText[i] = temp.substring(pos, newlinePos);
          if (temp.length() > newlinePos)
            pos = newlinePos + 1;
        }
      }
    }

    catch (Exception ex) {
      System.out.println("No OEM info found. - " + ex);
      return false;
    }
    return true;
  }

  /**
   * Parses block 0 (version, four strings, evaluation days, a comma list and the title) and block
   * 1 (cd key and an evaluation value). The results go into releaseInfo and the static version,
   * title and cdKey. Returns false if the resource cannot be opened or a read throws IOException.
   */
  private static boolean readReleaseInfo() {
    int evaluationInDays = 0;
    int evaluationInSeconds = 0;
    Boolean toReturn = false;

    try {
      if (openReleaseStream() == false)
        return false;
      findTypePosition(0);
      // findTypePosition leaves the stream at the block's length field; skipping 8 bytes passes
      // that length and the stored checksum, which checkChecksum reads instead.
      releaseStream.skip(8);
      // Replaces the fixed version set in checkLicense; this value later selects evaluation mode.
      version = releaseStream.readInt();
      releaseInfo[5] = Integer.toString(version);
      // Read and discarded to keep the stream aligned.
      releaseStream.readInt();
      releaseInfo[0] = releaseStream.readUTF();
      releaseInfo[1] = releaseStream.readUTF();
      releaseInfo[2] = releaseStream.readUTF();
      releaseInfo[3] = releaseStream.readUTF();

      evaluationInDays = releaseStream.readInt();

      String langs = releaseStream.readUTF();

      title = releaseStream.readUTF();

      int[] ages = new int[20];
      int counter = 1;
      int posFrom = 0;
      int posTo = 0;
      String temp = langs;
      if (temp.length() > 0) {
        for (posTo = temp.indexOf(',', posFrom); posTo > 0 && counter < 18; posTo = temp.indexOf(',', posFrom)) {
          String tempNumber = temp.substring(posFrom, posTo);
          ages[counter++] = (int) Long.parseLong(tempNumber);
          posFrom = posTo + 1;
        }
        if (temp.length() > posFrom) {
          ages[counter++] = (int) Long.parseLong(temp.substring(posFrom));
        }
      }
      ages[counter] = 0;

      ages[0] = version;

      // Reopening rewinds to the start of the cached bytes, so block 1 is searched from the
      // beginning rather than from inside block 0.
      openReleaseStream();
      findTypePosition(1);
      releaseStream.skip(8);

      cdKey = releaseStream.readUTF();


      // Only the low 20 bits of the stored value are kept.
      evaluationInSeconds = releaseStream.readInt() & 0x00FFFFF;

      // without a stored value the period is taken from the cd key
      if ((evaluationInSeconds == 0) && (cdKey.length() > 9)) {
        int keyLen2 = cdKey.length();
        byte[] cdKeyBytes2 = cdKey.getBytes();
        // A '%' in the key is read as the letter O before decoding, as in getRemainingDays2.
        for (int i = 0; i < keyLen2; i++) {
          if (cdKeyBytes2[i] == '%')
            cdKeyBytes2[i] = 'O';
        }
        int cdKeyBase = 4;
        String cdKeyStr2 = new String(cdKeyBytes2);
        // Decodes four characters starting at key position 6 and masks them to 20 bits like the
        // stored value.
        String cdKeyDiff = cdKeyStr2.substring(6);

        long decoded2 = decodeBase34(cdKeyDiff, cdKeyBase);
        decoded2 &= 0x0000000000FFFFFL;
        evaluationInSeconds = (int) decoded2;
      }
    }

    catch (IOException ioex) {
      ioex.printStackTrace();
      System.out.println("Exception: 'ReadReleaseInfo': " + ioex);
      return false;
    }

    // For serial "0" the day count from block 0 replaces the block 1 value, so slot 4 holds days
    // for evaluation copies.
    if ((releaseInfo[2].length() == 1) && (releaseInfo[2].charAt(0) == '0'))
      evaluationInSeconds = evaluationInDays;

    releaseInfo[4] = Long.toString(evaluationInSeconds, 10);


    toReturn = true;

    return toReturn;
  }

  /**
   * Decodes an expiry date from the cd key and returns whole days from today until it. Returns 0
   * for a key shorter than 3 characters, a past year or a date behind today. For a later year the
   * result is the days left in the current year plus the expiry's day of year.
   */
  private static int getRemainingDays2() {
    String expirationDate = "";

    long lExpiringDate = 0;
    int keyLen = cdKey.length();
    if (keyLen < 3) {
      System.out.println("'getRemainingDays()': invalid cdkey.");
      return 0;
    }
    byte[] cdKeyBytes = cdKey.getBytes();
    for (int i = 0; i < keyLen; i++) {
      if (cdKeyBytes[i] == '%')
        cdKeyBytes[i] = 'O';
    }
    int cdKeyBase;
    String cdKeyStr = new String(cdKeyBytes);
    String cdKeyDiff;
    // Keys longer than 9 characters decode everything after position 10, shorter ones everything
    // after position 4; a 14-character key decodes its last 4 characters.
    if (keyLen > 9) {
      cdKeyBase = keyLen - 10;
      cdKeyDiff = cdKeyStr.substring(10);
    }
    else {
      cdKeyBase = keyLen - 4;
      cdKeyDiff = cdKeyStr.substring(4);
    }

    lExpiringDate = decodeBase34(cdKeyDiff, cdKeyBase);

    if (lExpiringDate < 0)
      System.out.println("lExpiringDate is negativ");
    // the decoded number reads as yyyyMMdd
    expirationDate = Long.toString(lExpiringDate, 10);
    // Digits 0 to 3 give the year, 4 and 5 the month, and the rest the day.
    int lDay = (int) Long.parseLong(expirationDate.substring(6));
    int lMonth = (int) Long.parseLong(expirationDate.substring(4, 6));
    int lYear = (int) Long.parseLong(expirationDate.substring(0, 4));


    Calendar calendar;
    calendar = Calendar.getInstance();
    // Calendar months are zero-based, hence lMonth - 1; only the resulting day of year is used
    // afterwards.
    calendar.set(lYear, lMonth - 1, lDay);
    int dayInYearFixedDate = calendar.get(Calendar.DAY_OF_YEAR);
    if (dayInYearFixedDate == 0)
      dayInYearFixedDate = ((lMonth - 1) * 30) + (lDay + 1);

    calendar = Calendar.getInstance();
    int yearCurrentDate = calendar.get(Calendar.YEAR);
    int dayInYearCurrentDate = calendar.get(Calendar.DAY_OF_YEAR);

    int iDaysLeft;
    if (lYear > yearCurrentDate) {
      // The day of year of December 31 gives the length of the current year, 365 or 366.
      calendar.set(yearCurrentDate, 11, 31);
      int yearCurrentYearEnd = calendar.get(Calendar.DAY_OF_YEAR);
      if (yearCurrentYearEnd == 0)
        yearCurrentYearEnd = 365;
      iDaysLeft = (yearCurrentYearEnd - dayInYearCurrentDate) + dayInYearFixedDate;
    }
    else {
      iDaysLeft = dayInYearFixedDate - dayInYearCurrentDate;
    }

    if ((lYear < yearCurrentDate) || (iDaysLeft < 0))
      iDaysLeft = 0;

    return iDaysLeft;
  }

  /**
   * Loads the resource named by versionImage once and keeps it in versionInfo across calls. Sets
   * releaseInfo[3] to its ServicePack value or "0". Returns false, leaving slot 3 unchanged, when
   * the resource is missing or unreadable.
   */
  private static boolean loadVersionInfo() {
    try {
      if (versionInfo == null) {
        versionInfo = new Properties();

        InputStream ins = HobPlatform.openResource(new LicenseCheck().getClass(), versionImage);
        if (ins == null) {
          versionInfo = null;
          return false;
        }
        versionInfo.load(ins);
      }
    }
    catch (IOException ex) {
      System.out.println("no version-info found." + ex);
      return false;
    }
    releaseInfo[3] = versionInfo.getProperty("ServicePack", "0");
    return true;
  }

  private static DataInputStream releaseStream = null;
  private static String[] releaseFiles;

  /**
   * Closes any previous stream and opens a fresh one over releaseBytes, loading those bytes first
   * if they are not cached. Returns false when neither resource exists or the data is shorter than
   * 144 bytes. In the short case no new stream is created.
   */
  private static boolean openReleaseStream() {
    Boolean returnFalse;
    try {
      if (releaseStream != null)
        releaseStream.close();

      if (releaseBytes == null) {
        releaseBytes = HobPlatform.loadResource(new LicenseCheck().getClass(), releaseFiles[0]);
        if (releaseBytes == null)
          releaseBytes = HobPlatform.loadResource(new LicenseCheck().getClass(), releaseFiles[1]);
      }

      if (releaseBytes != null && releaseBytes.length < 0x90) {
        System.out.println("invalid file size (expected 144): " + releaseBytes.length);
        return false;
      }

      if (releaseBytes != null) {
        ByteArrayInputStream bais = new ByteArrayInputStream(releaseBytes);

        releaseStream = new DataInputStream(bais);
        // Closing a ByteArrayInputStream has no effect, so the DataInputStream stays readable.
        bais.close();
      }
      else {
        String errorMessage = "ReleaseInfo File not found: " + releaseFiles[0] + " or " + releaseFiles[1] + "\n";
        System.out.println(errorMessage);

      }
    }

    catch (Exception e) {
      String errorMessage = "ReleaseInfo File not found: " + releaseFiles[0] + " or " + releaseFiles[1];
      errorMessage += "\nException: " + e;
      System.out.println(errorMessage);
    }

    if (releaseBytes != null)
      returnFalse = true;
    else
      returnFalse = false;
  return returnFalse;
  }

  /**
   * Sums the payload bytes of block gifOrDat both as signed and as unsigned bytes. The block is
   * accepted when either sum, xor-ed with a fixed key, equals the stored value. Payload bytes 0x01
   * and 0xFF sum to 256 unsigned and 0 signed. On mismatch it shows an error through mainWnd and
   * returns false.
   */
  private static boolean checkChecksum(int gifOrDat, MessageSink mainWnd) {
    Boolean toReturn = true;
    int fileCheckSum = 0;
    int calculatedCheckSum = 1;
    int calculatedCheckSumSigned = 1;
    try {
      if (openReleaseStream() == false)
        return false;

      findTypePosition(gifOrDat);

      int sizeOfGroup = releaseStream.readInt();
      fileCheckSum = releaseStream.readInt();
      // The stored length includes the 4-byte checksum, so the payload is 4 bytes shorter; a
      // negative result becomes an empty payload.
      sizeOfGroup -= 4;
      if (sizeOfGroup < 0)
        sizeOfGroup = 0;
      byte[] checksumbytes = new byte[sizeOfGroup];
      releaseStream.read(checksumbytes);

      calculatedCheckSumSigned = 0;
      calculatedCheckSum = 0;
      for (int i = 0; i < sizeOfGroup; i++) {
        calculatedCheckSumSigned += checksumbytes[i];
        calculatedCheckSum += checksumbytes[i] & 0xFF;
      }

      // stored sums are xor-ed with a fixed key
      calculatedCheckSumSigned ^= 0x48_4F_42;
      calculatedCheckSum ^= 0x48_4F_42;
    }

    catch (IOException ioex) {
      ioex.printStackTrace();
      System.out.println("Exception: 'CheckChecksum': " + ioex);
    }

    if ((calculatedCheckSum != fileCheckSum) && (calculatedCheckSumSigned != fileCheckSum)) {
      toReturn = false;

      String[] acheckSumError = new String[1];
      String errorMessage = "CheckChecksum Error in Release-File.";
      acheckSumError[0] = errorMessage;
      System.out.println(acheckSumError[0]);

      mainWnd.showMessage("Error-Message", acheckSumError, "", "");
      return toReturn;
    }
    else {
      return toReturn;
    }

  }

  // skips blocks (type id, length, payload) until the requested type id has been read
  private static int findTypePosition(int type) {
    int iTemp = -1;
    int sizeOfGroup = 0;
    int iTid = -1;

    try {
      if (releaseStream != null) {
        // Each non-matching block is passed by reading its length and skipping that many bytes. On
        // success the stream sits just after the matching type id, at its length field. Reaching
        // the end without a match returns -1.
        for (iTid = releaseStream.readInt(); iTid != type; iTid = releaseStream.readInt()) {
          sizeOfGroup = releaseStream.readInt();
          releaseStream.skipBytes(sizeOfGroup);
        }
        if (iTid == type)
          iTemp = 0;
      }
    }

    catch (EOFException eofex) {
      eofex.printStackTrace();
      System.out.println("Exception: 'FindTypePosition': " + eofex);
      return -1;
    }
    catch (IOException ioex) {
      ioex.printStackTrace();
      System.out.println("Exception: 'FindTypePosition': " + ioex);
      return -1;
    }
    return iTemp;
  }

  // digits from '1' count from 0, letters from 'A' count from 9
  private static long decodeBase34(String sCodedNumber, int nPosition) {
    byte[] cdKeyBytes2 = sCodedNumber.getBytes();
    long lExpiringDate = 0;
    byte aChar2;

    // Reads the first nPosition characters as base-34 digits, least significant first: "21" gives
    // 1 + 0*34 = 1, and "B1" gives 10.
    for (int i = 0; i < nPosition; i++) {
      aChar2 = cdKeyBytes2[i];
      if (aChar2 < 'A')
        aChar2 -= '1';
      else
        aChar2 = (byte) (aChar2 - 'A' + 9);
      lExpiringDate += (long) (aChar2 * Math.pow(34, i));
    }

    return lExpiringDate;
  }

}
