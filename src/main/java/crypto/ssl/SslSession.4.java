package crypto.ssl;

import app.audio.AudioBuffer;

public class SslSession
{
 private static String defaultLabel = "";
 private static String extraLabel = "";
 private static byte[] emptySeed = {};
 private static String masterSecretLabel = "master secret";
 private static String clientWriteKeyLabel = "client write key";
 private static String ivBlockLabel = "IV block";
 private int state = 0;
 private Cipher[] ciphers = null;
 private int cipherCount = 0;
 private static Class cachedClass;
 private static Class cachedOtherClass;

 /*
  Processes the peer's certificate message: checks the key type against the
  key exchange, builds the issuer chain, verifies it and stores the peer
  certificate. Returns 0 or a negative error code; pAlertDesc receives the
  alert description and pExpCode the alert level.
 */
 private static int validateRecord(Cipher pCipher, byte[] pRecord, int pLength,
                                   int[] pAlertDesc, int[] pExpCode)
 {
  int vNeedsParamCheck = 0;
  int[] vCount = new int[1];
  int[] vVerifyResult = new int[1];
  int[] vVerifyDetail = new int[1];
  int[] vCheckMask = new int[1];
  int[] vParseInfo = new int[1];
  int[] vPolicyFlags = new int[1];
  byte[][] vIdentity = new byte[1][];
  KeySlots[] vKeySlots = { null };
  HandlerSet[] vHandlerSets = { null };
  HandlerTable[] vHandlerTables = { null };
  CertificateEntry[][] vRecords = new CertificateEntry[1][];
  Table[] vTables = new Table[1];
  Session vSess = pCipher.session;
  vPolicyFlags[0] = 0;
  pAlertDesc[0] = 47;
  pExpCode[0] = 2;
  // 3-byte length of the certificate list
  int vTotal = ((short) pRecord[3] & 0xff & 0xffff
    | ((short) pRecord[2] & 0xff) << 8 & 0xffff
    | ((short) pRecord[1] & 0xff) << 16
    | ((short) pRecord[0] & 0xff) << 8 << 16) & 0xffffff;
  pLength -= 4;
  if (vTotal != pLength)
  {
   return -210;
  }
  byte vEndpoint = pCipher.endpoint;
  byte vVersion = pCipher.protocolVersion;
  byte vAuthFlags = pCipher.authFlags;
  byte vKeyExchange = pCipher.keyExchange;
  if (vTotal <= 3)
  {
   // empty certificate list
   pAlertDesc[0] = 41;
   if (vEndpoint == 0)
   {
    if (vVersion == 2 && ((vAuthFlags & 4) == 0 || (vAuthFlags & 4) != 0 && (vAuthFlags & 0x40) != 0))
    {
     return 0;
    }
    return -211;
   }
   return -212;
  }
  int vRet;
  if ((vRet = BufferPool.parseRecords(pRecord, pLength, vRecords, vCount, vParseInfo, (vSess.flags & 0x18) >> 3)) != 0)
  {
   pAlertDesc[0] = 42;
   if (vEndpoint == 0 && (vAuthFlags & 4) == 0)
   {
    pExpCode[0] = 1;
   }
   return -213;
  }
  CertificateEntry[] vRecList = vRecords[0];
  CertificateEntry vRecord = vRecList[0];
  int vRecCount = vCount[0];
  int vKeyType;
  if (vEndpoint == 1)
  {
   int vKeySubtype;
   switch (vKeyExchange)
   {
   case 1:
    vKeyType = 0;
    vKeySubtype = 1;
    break;
   case 2:
   case 3:
    vKeyType = 1;
    vNeedsParamCheck = 1;
    if (vKeyExchange == 2)
    {
     vKeySubtype = 2;
     break;
    }
    vKeySubtype = 0;
    break;
   case 4:
    vKeyType = 2;
    vKeySubtype = 1;
    break;
   case 5:
    vKeyType = 0;
    vKeySubtype = 1;
    break;
   default:
    BufferPool.wipeFrames(vRecList, vRecCount);
    pAlertDesc[0] = 80;
    return -214;
   }
   if (vRecord.keyType != vKeyType || vKeySubtype != 1 && vRecord.keySubtype != vKeySubtype)
   {
    pAlertDesc[0] = 46;
    if (vEndpoint == 0 && (vAuthFlags & 4) == 0)
    {
     pExpCode[0] = 1;
    }
    BufferPool.wipeFrames(vRecList, vRecCount);
    return -215;
   }
  }
  else
  {
   vKeyType = vRecord.keyType;
   if (vKeyType == 1)
   {
    vNeedsParamCheck = 1;
   }
   if (vKeyExchange == 1 && vKeyType != 0 && vKeyType != 2)
   {
    pAlertDesc[0] = 46;
    if ((vAuthFlags & 4) == 0)
    {
     pExpCode[0] = 1;
    }
    BufferPool.wipeFrames(vRecList, vRecCount);
    return -215;
   }
  }
  // decode the public key according to its type
  switch (vKeyType)
  {
  case 0:
   vRet = BufferPool.decodeKeySlots(vRecord.publicKey, vKeySlots);
   pCipher.peerKeySlots = vKeySlots[0];
   break;
  case 1:
   vRet = BufferPool.initG(vRecord.publicKey, vHandlerTables);
   pCipher.peerHandlerTable = vHandlerTables[0];
   break;
  case 2:
   vRet = BufferPool.decodeHandlerSet(vRecord.publicKey, vHandlerSets);
   pCipher.peerHandlerSet = vHandlerSets[0];
   break;
  default:
   break;
  }
  if (vRet != 0)
  {
   BufferPool.wipeFrames(vRecList, vRecCount);
   pAlertDesc[0] = 80;
   return -216;
  }
  pCipher.peerKeyType = vKeyType;
  if (vNeedsParamCheck != 0 && vEndpoint == 0)
  {
   // the peer's parameters must match our own
   HandlerTable vPeerTable = vHandlerTables[0];
   HandlerTable vOwnTable = pCipher.localHandlerTable;
   int vMismatch = vPeerTable != null && vOwnTable != null
     ? (vPeerTable.primaryValue != null && vOwnTable.primaryValue != null
       ? (vPeerTable.primaryValue.size != 0 && vOwnTable.primaryValue.size != 0
         ? (vPeerTable.secondaryValue != null && vOwnTable.secondaryValue != null
           ? (vPeerTable.secondaryValue.size != 0 && vOwnTable.secondaryValue.size != 0
             ? (BigNumbers.compare(vPeerTable.primaryValue, vOwnTable.primaryValue) != 0
               ? 1
               : (BigNumbers.compare(vPeerTable.secondaryValue, vOwnTable.secondaryValue) != 0 ? 1 : 0))
             : 1)
           : 1)
         : 1)
       : 1)
     : 1;
   if (vMismatch != 0)
   {
    BufferPool.wipeFrames(vRecList, vRecCount);
    pAlertDesc[0] = 46;
    if ((vAuthFlags & 4) == 0)
    {
     pExpCode[0] = 1;
    }
    return -217;
   }
  }
  int vVerifyOptions;
  if ((vSess.flags & 0x20) != 0)
  {
   vVerifyOptions = 0;
  }
  else
  {
   vVerifyOptions = 1;
  }
  int vPolicyBits;
  if ((vPolicyBits = vSess.policyBits >> 10 & 3) == 1 || vPolicyBits == 2)
  {
   vVerifyOptions |= 2;
  }
  vVerifyResult[0] = 0;
  vCheckMask[0] = 3;
  if ((vSess.verifyMode & 1) != 0)
  {
   // build a table from the issuers found in the issuer store
   IssuerStore vStore = vSess.issuerStore;
   int vChainCount = vCount[0];
   int vPrevPrimary = 0;
   int vPrevTotal = 0;
   int vDepth = 0;
   int[] vIssuerCount = new int[1];
   int[] vSize = new int[1];
   int[] vEntryLength = new int[1];
   CertificateEntry[] vIssuerCert = new CertificateEntry[1];
   byte[][] vIssuerData = { null };
   Table[] vBuiltTable = new Table[1];
   Table vTable = null;
   int[] vPath = null;
   byte[][] vEntryData = new byte[1][];
   byte[][] vEncoded = new byte[1][];
   CertChain vChain = null;
   CertChain vRawChain = null;
   CertChain[] vNewChain = new CertChain[1];
   CertChain[] vNewRawChain = new CertChain[1];
   byte[] vNoBytes = {};
   int vChainRet;
   if (vRecList == null)
   {
    vChainRet = -1;
   }
   else if (vChainCount > 0)
   {
    vTables[0] = null;
    int vIndex = vChainCount;
    int vStatus;
    do
    {
     vIndex--;
     CertificateEntry vCert = vRecList[vIndex];
     vIssuerData[0] = null;
     vIssuerCount[0] = 0;
     vSize[0] = 0;
     ByteRange vRange = vCert.encoding.entries[0];
     vStatus = AudioBuffer.findIssuers(vStore, vRange.data, vRange.offset, vRange.length, null, vIssuerCount, vSize);
     int vFound = vIssuerCount[0];
     int vNeeded = vSize[0];
     if (vStatus < 0)
     {
      break;
     }
     if (vFound > 0)
     {
      vNeeded += 2;
      vIssuerData[0] = new byte[vNeeded];
      vIssuerCount[0] = 0;
      vSize[0] = vNeeded;
      ByteRange vCertRange = vCert.encoding.entries[0];
      vStatus = AudioBuffer.findIssuers(vStore, vCertRange.data, vCertRange.offset, vCertRange.length,
        vIssuerData, vIssuerCount, vSize);
      int vFoundCount = vIssuerCount[0];
      int vDataLength = vSize[0];
      if (vStatus >= 0)
      {
       if (vFoundCount > 0 && vDataLength > 0)
       {
        vStatus = 0;
        byte[] vData = vIssuerData[0];
        int vRemaining = vFoundCount;
        // walk the issuers from the last one found back to the first
        while (vRemaining > 0)
        {
         int vPos = 0;
         int vItemLength = 0;
         int vOffset = 0;
         while (vPos < vRemaining)
         {
          if (vOffset + 4 > vDataLength)
          {
           vStatus = -6117;
           break;
          }
          vItemLength = (short) vData[vOffset + 3] & 0xff & 0xffff
            | ((short) vData[vOffset + 2] & 0xff) << 8 & 0xffff
            | ((short) vData[vOffset + 1] & 0xff) << 16
            | ((short) vData[vOffset] & 0xff) << 8 << 16;
          vOffset += 4;
          if (vOffset + vItemLength > vDataLength)
          {
           vStatus = -6117;
           break;
          }
          if (++vPos == vRemaining)
          {
           vStatus = 1;
           continue;
          }
          vOffset += vItemLength;
         }
         if (vStatus < 0)
         {
          break;
         }
         vRemaining--;
         if ((vStatus = BufferPool.parseCertificate(vData, vOffset, vItemLength, vIssuerCert)) != 0)
         {
          break;
         }
         int vSelfIssued;
         if ((vIssuerCert[0].attributes & 1) == 0)
         {
          vSelfIssued = 0;
         }
         else
         {
          vSelfIssued = 1;
         }
         if (vTable != null)
         {
          vPrevPrimary = vTable.primaryCount;
          vPrevTotal = vTable.primaryCount + vTable.secondaryCount + vTable.tertiaryCount
            + vTable.quaternaryCount + vTable.quinaryCount + vTable.senaryCount;
         }
         if ((vStatus = AudioBuffer.encode(vIssuerCert[0], vEncoded, vSize)) < 0)
         {
          break;
         }
         int vEncodedLength = vSize[0];
         if ((vStatus = AudioBuffer.wrap(vEncoded[0], vEncodedLength, -1, -1, vRemaining, vEncoded, vSize)) < 0)
         {
          break;
         }
         byte[] vWrapped = vEncoded[0];
         int vWrappedLength = vSize[0];
         vEntryData[0] = null;
         vEntryLength[0] = -1;
         ByteRange vIssuerRange = vIssuerCert[0].encoding.entries[0];
         if ((vStatus = BufferPool.encodeChainEntry(vIssuerRange.data, vIssuerRange.offset, vIssuerRange.length,
           vDepth + 1, vWrapped, vWrappedLength, 5, vEntryData, vEntryLength)) != 0
           || (vStatus = BufferPool.newChain(vNewChain, vDepth + 1)) != 0
           || vChain != null && (vStatus = BufferPool.copyChain(vChain, 0, vNewChain[0], 0, vDepth, 0)) != 0)
         {
          break;
         }
         ByteRange vSlot = vNewChain[0].entries[vDepth];
         vSlot.data = vEntryData[0];
         vSlot.offset = 0;
         vSlot.length = vEntryLength[0];
         if ((vStatus = BufferPool.newChain(vNewRawChain, vDepth + 1)) != 0
           || vRawChain != null && (vStatus = BufferPool.copyChain(vRawChain, 0, vNewRawChain[0], 0, vDepth, 0)) != 0)
         {
          break;
         }
         ByteRange vRawSlot = vNewRawChain[0].entries[vDepth];
         vRawSlot.data = vWrapped;
         vRawSlot.offset = 0;
         vRawSlot.length = vWrappedLength;
         int[] vNewPath = new int[vDepth + 1];
         int vIdx = 0;
         if (vPath != null)
         {
          for (; vIdx < vDepth; vIdx++)
          {
           vNewPath[vIdx] = vPath[vIdx];
          }
         }
         vNewPath[vIdx] = vDepth + 1;
         vStatus = BufferPool.buildTable(vNewChain[0], vNoBytes, vBuiltTable);
         vTable = vBuiltTable[0];
         if (vStatus == 0)
         {
          // each added issuer must enlarge the table
          if (vSelfIssued != 0)
          {
           if (vTable.primaryCount <= vPrevPrimary)
           {
            vStatus = -6118;
            break;
           }
          }
          else if (vTable.primaryCount != vPrevPrimary)
          {
           vStatus = -6118;
           break;
          }
          if (vTable.primaryCount + vTable.secondaryCount + vTable.tertiaryCount
            + vTable.quaternaryCount + vTable.quinaryCount + vTable.senaryCount <= vPrevTotal)
          {
           vStatus = -6118;
           break;
          }
          BufferPool.releaseChain(vChain);
          BufferPool.releaseChain(vRawChain);
          vChain = vNewChain[0];
          vNewChain[0] = null;
          vRawChain = vNewRawChain[0];
          vNewRawChain[0] = null;
          vPath = vNewPath;
          vDepth++;
          continue;
         }
         break;
        }
        if (vStatus >= 0)
        {
         continue;
        }
        break;
       }
       vStatus = -6116;
      }
      break;
     }
    } while (vIndex > 0);
    vIssuerData[0] = null;
    if (vChain != null)
    {
     vChain.flags |= 1;
     BufferPool.releaseChain(vChain);
    }
    if (vRawChain != null)
    {
     vRawChain.flags |= 1;
     BufferPool.releaseChain(vRawChain);
    }
    if (vStatus >= 0)
    {
     vTables[0] = vTable;
    }
    vChainRet = vStatus;
   }
   else
   {
    vChainRet = -6115;
   }
   if (vChainRet < 0)
   {
    BufferPool.wipeFrames(vRecList, vRecCount);
    pAlertDesc[0] = 80;
    return -218;
   }
   if (vTables[0] != null)
   {
    if (BufferPool.verifyChain(vRecList, vCount[0], vTables[0], vVerifyOptions, vCheckMask, vVerifyResult, vVerifyDetail) != 0)
    {
     BufferPool.wipeFrames(vRecList, vRecCount);
     BufferPool.release(vTables[0]);
     pAlertDesc[0] = 80;
     return -218;
    }
    if (vVerifyResult[0] == 0
      && prepareRequest(pCipher, vSess, vRecList, vCount[0], vTables[0], vCheckMask[0], vCheckMask, vPolicyFlags) != 0)
    {
     BufferPool.wipeFrames(vRecList, vRecCount);
     BufferPool.release(vTables[0]);
     pAlertDesc[0] = 80;
     return -228;
    }
    BufferPool.release(vTables[0]);
   }
  }
  // fall back to the session's trust table
  if ((vVerifyResult[0] != 0 || vCheckMask[0] != 0) && (vSess.verifyMode & 2) == 0)
  {
   vVerifyResult[0] = 0;
   vCheckMask[0] = 2;
   if (BufferPool.verifyChain(vRecList, vCount[0], pCipher.session.trustTable, vVerifyOptions, vCheckMask, vVerifyResult, vVerifyDetail) != 0)
   {
    BufferPool.wipeFrames(vRecList, vRecCount);
    pAlertDesc[0] = 80;
    return -218;
   }
   if (vVerifyResult[0] == 0
     && prepareRequest(pCipher, vSess, vRecList, vCount[0], pCipher.session.trustTable, vCheckMask[0], vCheckMask, vPolicyFlags) != 0)
   {
    BufferPool.wipeFrames(vRecList, vRecCount);
    pAlertDesc[0] = 80;
    return -228;
   }
  }
  if (vVerifyResult[0] != 0)
  {
   BufferPool.wipeFrames(vRecList, vRecCount);
   pAlertDesc[0] = 46;
   if (vEndpoint == 0 && (vAuthFlags & 4) == 0)
   {
    pExpCode[0] = 1;
   }
   if (vVerifyResult[0] < 0 && vVerifyResult[0] >= -15)
   {
    return -340 + vVerifyResult[0];
   }
   return -219;
  }
  int vFailMask;
  if ((vFailMask = vCheckMask[0]) == 0)
  {
   if (BufferPool.encodeIdentity(vRecord.subject, vIdentity) == 0)
   {
    pCipher.peerIdentity = vIdentity[0];
   }
   ByteRange vRange = vRecord.encoding.entries[0];
   byte[] vCopy = new byte[vRange.length];
   System.arraycopy(vRange.data, vRange.offset, vCopy, 0, vRange.length);
   pCipher.peerCertificate = vCopy;
   pCipher.peerCertificateLength = vRange.length;
   if ((vAuthFlags & 8) != 0 || (vAuthFlags & 0x14) == 20 || (vAuthFlags & 0x24) == 36)
   {
    int vKeyRet = deriveKeyMaterial(vRecList[0], pCipher, vCheckMask);
    if (vKeyRet != 0)
    {
     BufferPool.wipeFrames(vRecList, vRecCount);
     pAlertDesc[0] = 80;
     return -220;
    }
    if ((vAuthFlags & 8) != 0 && vCheckMask[0] != 0
      || (vAuthFlags & 4) != 0 && ((vAuthFlags & 0x10) != 0 && vCheckMask[0] != 0 || (vAuthFlags & 0x20) != 0 && vCheckMask[0] == 0))
    {
     BufferPool.wipeFrames(vRecList, vRecCount);
     pAlertDesc[0] = 49;
     if ((vAuthFlags & 8) != 0)
     {
      return -221;
     }
     if ((vAuthFlags & 0x10) != 0)
     {
      return -222;
     }
     return -223;
    }
   }
   if (vEndpoint == 0)
   {
    pCipher.stateFlags |= 2;
   }
   else
   {
    pCipher.stateFlags |= 1;
   }
   BufferPool.wipeFrames(vRecList, vRecCount);
   return 0;
  }
  // decide from the session policy whether the failed checks may be ignored
  int vMask = vFailMask;
  int vNeedsPolicy = 0;
  int vOriginalMask = vMask;
  int vAccepted;
  policy:
  {
   if (pCipher == null)
   {
    vAccepted = 0;
   }
   else
   {
    Session vSession = pCipher.session;
    short vPolicy = vSession.policyBits;
    if ((vMask & 2) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 10 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     vNeedsPolicy = 1;
    }
    if ((vMask & 8) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 12 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     if (vSetting == 1)
     {
      vNeedsPolicy = 1;
     }
     else
     {
      vMask &= ~8;
     }
    }
    if ((vMask & 4) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     if (vSetting == 1)
     {
      vNeedsPolicy |= 1;
     }
     else
     {
      vMask &= ~4;
     }
    }
    if ((vMask & 0x10) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 8 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     if (vSetting == 1)
     {
      vNeedsPolicy |= 1;
     }
     else
     {
      vMask &= ~0x10;
     }
    }
    if ((vMask & 0x20) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 6 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     if (vSetting == 1)
     {
      vNeedsPolicy |= 1;
     }
     else
     {
      vMask &= ~0x20;
     }
    }
    if ((vMask & 0x80) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 2 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
      break policy;
     }
     if (vSetting == 1)
     {
      vNeedsPolicy |= 1;
     }
     else
     {
      vMask &= ~0x80;
     }
    }
    if ((vMask & 0x40) != 0)
    {
     int vSetting;
     if ((vSetting = vPolicy >> 4 & 3) != 1 && vSetting != 2)
     {
      vAccepted = 0;
     }
     else
     {
      if (vSetting == 1)
      {
       vNeedsPolicy |= 1;
      }
      else
      {
       vMask &= ~0x40;
      }
      vAccepted = vNeedsPolicy == 0 ? 1
        : vSession.policySource == null ? 0 : checkUsagePolicy(vSession, vRecList, vRecCount, vMask, vOriginalMask);
     }
    }
    else
    {
     vAccepted = vNeedsPolicy == 0 ? 1
       : vSession.policySource == null ? 0 : checkUsagePolicy(vSession, vRecList, vRecCount, vMask, vOriginalMask);
    }
   }
  }
  if (vAccepted != 0)
  {
   if (vEndpoint == 0)
   {
    pCipher.stateFlags |= 2;
   }
   else
   {
    pCipher.stateFlags |= 1;
   }
   CertificateEntry vLeaf = vRecList[0];
   if (BufferPool.encodeIdentity(vLeaf.subject, vIdentity) == 0)
   {
    pCipher.peerIdentity = vIdentity[0];
   }
   ByteRange vRange = vLeaf.encoding.entries[0];
   byte[] vCopy = new byte[vRange.length];
   System.arraycopy(vRange.data, vRange.offset, vCopy, 0, vRange.length);
   pCipher.peerCertificate = vCopy;
   pCipher.peerCertificateLength = vRange.length;
   BufferPool.wipeFrames(vRecList, vRecCount);
   return 0;
  }
  BufferPool.wipeFrames(vRecList, vRecCount);
  if (vEndpoint == 0 && (vAuthFlags & 4) == 0)
  {
   pExpCode[0] = 1;
  }
  pAlertDesc[0] = 46;
  if ((vFailMask & 2) != 0)
  {
   if (vVersion != 1)
   {
    pAlertDesc[0] = 48;
   }
   else
   {
    pAlertDesc[0] = 42;
   }
   return -224;
  }
  if ((vFailMask & 8) != 0)
  {
   pAlertDesc[0] = 46;
   int vFlags;
   if ((vFlags = vPolicyFlags[0]) == 0)
   {
    return -229;
   }
   if ((vFlags & 1) != 0)
   {
    return -202;
   }
   if ((vFlags & 2) != 0)
   {
    return -203;
   }
   if ((vFlags & 4) != 0)
   {
    return -204;
   }
   if ((vFlags & 8) != 0)
   {
    return -205;
   }
   if ((vFlags & 0x10) != 0)
   {
    return -206;
   }
   if ((vFlags & 0x1e0) != 0)
   {
    return -207;
   }
   if ((vFlags & 0x200) != 0)
   {
    return -208;
   }
   if ((vFlags & 0x400) != 0)
   {
    return -209;
   }
   return -229;
  }
  if ((vFailMask & 4) != 0)
  {
   pAlertDesc[0] = 44;
   return -225;
  }
  if ((vFailMask & 0xf0) != 0)
  {
   pAlertDesc[0] = 45;
   return -226;
  }
  return -227;
 }

 private static int buildHandshakeMessage(Cipher pCipher)
 {
  byte[] vHead = new byte[4];
  byte[][] vBytes = new byte[1][];
  int[] vLenTo = new int[1];
  int vPost;
  // leading byte is the count of the type bytes that follow
  switch (pCipher.keyExchange)
  {
  case 1:
  case 5:
   vHead[0] = 2;
   vHead[1] = 1;
   vHead[2] = 2;
   vPost = 3;
   break;
  case 2:
   vHead[0] = 3;
   vHead[1] = 4;
   vHead[2] = 2;
   vHead[3] = 1;
   vPost = 4;
   break;
  case 3:
   vHead[0] = 3;
   vHead[1] = 3;
   vHead[2] = 1;
   vHead[3] = 2;
   vPost = 4;
   break;
  case 4:
   vHead[0] = 2;
   vHead[1] = 2;
   vHead[2] = 1;
   vPost = 3;
   break;
  default:
   return -290;
  }
  RecordBuffer vRecord;
  if ((vRecord = newBuffer(0, (byte) 4)) == null)
  {
   return -105;
  }
  int vFlag = 0;
  if ((pCipher.options & 4) != 0)
  {
   vFlag = 1;
  }
  if (BufferPool.encodeWithOffset(pCipher.session.bufferSource, vPost + 4, vBytes, vLenTo, vFlag) != 0)
  {
   return -291;
  }
  byte[] vMessage = vBytes[0];
  int vLength = vLenTo[0];
  vMessage[3] = (byte) (vLength - 4);
  vMessage[2] = (byte) (vLength - 4 >> 8);
  vMessage[1] = (byte) (vLength - 4 >> 16);
  vMessage[0] = (byte) (vLength - 4 >> 24);
  // the message type replaces the top length byte
  vMessage[0] = 13;
  System.arraycopy(vHead, 0, vMessage, 4, vPost);
  vRecord.data = vMessage;
  vRecord.length = vLength;
  updateCipherContexts(pCipher, vMessage, 0, vLength);
  appendBuffer(pCipher, vRecord);
  return 0;
 }
}
