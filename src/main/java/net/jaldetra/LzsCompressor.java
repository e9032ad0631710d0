package net.jaldetra;

final class LzsCompressor {
    private BitmapData window;
    private int[] sizeHolder;
    
    // Packed 32-bit values used to hash input bytes
    private static String lookupData =
        "\u0000\u0000\uCF93\u009C\u9F26\u0139\u6EB9\u01D6" +
        "\u3E4C\u0273\u0DDF\u0310\uDD72\u03AC\uAD05\u0449" +
        "\u7C98\u04E6\u4C2B\u0583\u1BBE\u0620\uEB51\u06BC" +
        "\uBAE4\u0759\u8A77\u07F6\u5A0A\u0893\u299D\u0930" +
        "\uF930\u09CC\uC8C3\u0A69\u9856\u0B06\u67E9\u0BA3" +
        "\u377C\u0C40\u070F\u0CDD\uD6A2\u0D79\uA635\u0E16" +
        "\u75C8\u0EB3\u455B\u0F50\u14EE\u0FED\uE481\u1089" +
        "\uB414\u1126\u83A7\u11C3\u533A\u1260\u22CD\u12FD" +
        "\uF260\u1399\uC1F3\u1436\u9186\u14D3\u6119\u1570" +
        "\u30AC\u160D?\u16AA\uCFD2\u1746\u9F65\u17E3\u6EF8" +
        "\u1880\u3E8B\u191D\u0E1E\u19BA\uDDB1\u1A56\uAD44" +
        "\u1AF3\u7CD7\u1B90\u4C6A\u1C2D\u1BFD\u1CCA\uEB90" +
        "\u1D66\uBB23\u1E03\u8AB6\u1EA0\u5A49\u1F3D\u29DC" +
        "\u1FDA\uF96F\u2076\uC902\u2113\u9895\u21B0\u6828" +
        "\u224D\u37BB\u22EA\u074E\u2387\uD6E1\u2423\uA674" +
        "\u24C0\u7607\u255D\u459A\u25FA\u152D\u2697\uE4C0" +
        "\u2733\uB453\u27D0\u83E6\u286D\u5379\u290A\u230C" +
        "\u29A7\uF29F\u2A43\uC232\u2AE0\u91C5\u2B7D\u6158" +
        "\u2C1A\u30EB\u2CB7~\u2D54\uD011\u2DF0\u9FA4\u2E8D" +
        "\u6F37\u2F2A\u3ECA\u2FC7\u0E5D\u3064\uDDF0\u3100" +
        "\uAD83\u319D\u7D16\u323A\u4CA9\u32D7\u1C3C\u3374" +
        "\uEBCF\u3410\uBB62\u34AD\u8AF5\u354A\u5A88\u35E7" +
        "\u2A1B\u3684\uF9AE\u3720\uC941\u37BD\u98D4\u385A" +
        "\u6867\u38F7\u37FA\u3994\u078D\u3A31\uD720\u3ACD" +
        "\uA6B3\u3B6A\u7646\u3C07\u45D9\u3CA4\u156C\u3D41" +
        "\uE4FF\u3DDD\uB492\u3E7A\u8425\u3F17\u53B8\u3FB4" +
        "\u234B\u4051\uF2DE\u40ED\uC271\u418A\u9204\u4227" +
        "\u6197\u42C4\u312A\u4361\u00BD\u43FE\uD050\u449A" +
        "\u9FE3\u4537\u6F76\u45D4\u3F09\u4671\u0E9C\u470E" +
        "\uDE2F\u47AA\uADC2\u4847\u7D55\u48E4\u4CE8\u4981" +
        "\u1C7B\u4A1E\uEC0E\u4ABA\uBBA1\u4B57\u8B34\u4BF4" +
        "\u5AC7\u4C91\u2A5A\u4D2E\uF9ED\u4DCA\uC980\u4E67" +
        "\u9913\u4F04\u68A6\u4FA1\u3839\u503E\u07CC\u50DB" +
        "\uD75F\u5177\uA6F2\u5214\u7685\u52B1\u4618\u534E" +
        "\u15AB\u53EB\uE53E\u5487\uB4D1\u5524\u8464\u55C1" +
        "\u53F7\u565E\u238A\u56FB\uF31D\u5797\uC2B0\u5834" +
        "\u9243\u58D1\u61D6\u596E\u3169\u5A0B\u00FC\u5AA8" +
        "\uD08F\u5B44\uA022\u5BE1\u6FB5\u5C7E\u3F48\u5D1B" +
        "\u0EDB\u5DB8\uDE6E\u5E54\uAE01\u5EF1\u7D94\u5F8E" +
        "\u4D27\u602B\u1CBA\u60C8\uEC4D\u6164\uBBE0\u6201" +
        "\u8B73\u629E\u5B06\u633B\u2A99\u63D8\uFA2C\u6474" +
        "\uC9BF\u6511\u9952\u65AE\u68E5\u664B\u3878\u66E8" +
        "\u080B\u6785\uD79E\u6821\uA731\u68BE\u76C4\u695B" +
        "\u4657\u69F8\u15EA\u6A95\uE57D\u6B31\uB510\u6BCE" +
        "\u84A3\u6C6B\u5436\u6D08\u23C9\u6DA5\uF35C\u6E41" +
        "\uC2EF\u6EDE\u9282\u6F7B\u6215\u7018\u31A8\u70B5" +
        "\u013B\u7152\uD0CE\u71EE\uA061\u728B\u6FF4\u7328" +
        "\u3F87\u73C5\u0F1A\u7462\uDEAD\u74FE\uAE40\u759B" +
        "\u7DD3\u7638\u4D66\u76D5\u1CF9\u7772\uEC8C\u780E" +
        "\uBC1F\u78AB\u8BB2\u7948\u5B45\u79E5\u2AD8\u7A82" +
        "\uFA6B\u7B1E\uC9FE\u7BBB\u9991\u7C58\u6924\u7CF5" +
        "\u38B7\u7D92\u084A\u7E2F\uD7DD\u7ECB\uA770\u7F68" +
        "\u7703\u8005\u4696\u80A2\u1629\u813F\uE5BC\u81DB" +
        "\uB54F\u8278\u84E2\u8315\u5475\u83B2\u2408\u844F" +
        "\uF39B\u84EB\uC32E\u8588\u92C1\u8625\u6254\u86C2" +
        "\u31E7\u875F\u017A\u87FC\uD10D\u8898\uA0A0\u8935" +
        "\u7033\u89D2\u3FC6\u8A6F\u0F59\u8B0C\uDEEC\u8BA8" +
        "\uAE7F\u8C45\u7E12\u8CE2\u4DA5\u8D7F\u1D38\u8E1C" +
        "\uECCB\u8EB8\uBC5E\u8F55\u8BF1\u8FF2\u5B84\u908F" +
        "\u2B17\u912C\uFAAA\u91C8\uCA3D\u9265\u99D0\u9302" +
        "\u6963\u939F\u38F6\u943C\u0889\u94D9\uD81C\u9575" +
        "\uA7AF\u9612\u7742\u96AF\u46D5\u974C\u1668\u97E9" +
        "\uE5FB\u9885\uB58E\u9922\u8521\u99BF\u54B4\u9A5C" +
        "\u2447\u9AF9\uF3DA\u9B95\uC36D\u9C32";
    private static int[] codeTable = null;
    
    public LzsCompressor() {
        byte[] buffer = new byte[0x2000];
        short[] table = new short[0x1000];
        
        window = new BitmapData();
        window.buffer = buffer;
        window.table = table;
        window.maxPos = 0;
        window.pos = 0;
        window.bufferSize = 0x2000;
        window.tableSize = 0x1000;
        window.flags = 0;
        
        resetWindow(window, 0);
        initCodeTable();
        
        this.sizeHolder = new int[1];
    }
    
    public final int compress(byte[] inBuffer, int inOffset, int inLength, 
                             byte[] outBuffer) {
        sizeHolder[0] = 0x640;
        return compressData(inBuffer, inOffset, inLength, outBuffer, 
                          sizeHolder, window);
    }
    
    private static int initCodeTable() {
        int srcIndex = 0;
        int tableIndex = 0;
        int counter = 256;
        
        if (codeTable == null) {
            codeTable = new int[256];
            do {
                int value = (int)lookupData.charAt(srcIndex) & 0xFFFF;
                srcIndex++;
                int highValue = (int)lookupData.charAt(srcIndex) & 0xFFFF;
                srcIndex++;
                codeTable[tableIndex++] = value | (highValue << 16);
                counter--;
            } while (counter != 0);
        }
        return 0;
    }
    
    private static void resetWindow(BitmapData window, int mode) {
        if (window == null) {
            return;
        }
        
        byte[] buffer = window.buffer;
        if (buffer != null) {
            int i = window.bufferSize;
            do {
                i--;
                buffer[i] = 0;
            } while (i != 0);
        }
        
        short[] table = window.table;
        if (table != null) {
            int i = window.tableSize;
            do {
                i--;
                table[i] = 0;
            } while (i != 0);
        }
        
        if (mode == 0) {
            window.pos = 0;
        } else {
            window.pos = (window.bufferSize) + 1;
        }
    }
    
    private static int compressData(byte[] inBuffer, int inOffset, int inLength,
                                   byte[] outBuffer, int[] sizeHolder, 
                                   BitmapData windowData) {
        int outOffset = 0x26;
        int outEnd = outOffset + sizeHolder[0] - 1;
        int inEnd = inOffset + inLength - 1;
        int inLimit = inOffset + inLength - 3;
        int inPos = inOffset;
        
        int bufferLevel = windowData.pos;
        int maxLevel = windowData.maxPos;
        int bufferSize = windowData.bufferSize;
        int tableMask = windowData.tableSize - 1;
        int moreData = 0;
        int isSmall = 0;
        boolean fragmentsNeedFlush = false;
        
        byte[] buffer = windowData.buffer;
        short[] table = windowData.table;
        
        if (bufferSize != 0x2000) {
            moreData = 1;
            isSmall = 1;
        }
        
        int sizeMask = bufferSize - 1;
        
        if ((bufferLevel + inLength == 0) || 
            (bufferLevel + inLength > bufferSize - 2)) {
            moreData |= 0x40;
            bufferLevel = 0;
            fragmentsNeedFlush = inLength > bufferSize;
        }
        
        int bitCtx = 16;
        short bitZone = 0;
        
        if (inLength > 3 && !fragmentsNeedFlush) {
            while (true) {
                byte currCh = inBuffer[inPos];
                buffer[bufferLevel] = currCh;
                inPos++;
                bufferLevel++;
                
                byte nextCh = inBuffer[inPos];
                byte hashCh = inBuffer[inPos + 1];
                
                // Hash the next three input bytes into the position table
                int hashVal1 = (codeTable[currCh & 0xFF]) + 
                               ((codeTable[nextCh & 0xFF]) << 8) + 
                               ((codeTable[hashCh & 0xFF]) << 16);
                hashVal1 = (hashVal1 >> 12) & tableMask;
                
                int matchPos = table[hashVal1] & 0xFFFF;
                int distance = bufferLevel - matchPos;
                
                if (distance != 1) {
                    table[hashVal1] = (short)bufferLevel;
                }
                
                if (bufferLevel > maxLevel) {
                    maxLevel = bufferLevel;
                }
                
                boolean matchOk = true;
                if (matchPos == 0) matchOk = false;
                if (matchOk && currCh != buffer[matchPos - 1]) matchOk = false;
                if (matchOk && nextCh != buffer[matchPos]) matchOk = false;
                if (matchOk && hashCh != buffer[matchPos + 1]) matchOk = false;
                if (matchOk && distance == 1) matchOk = false;
                if (matchOk && matchPos == bufferLevel) matchOk = false;
                if (matchOk && matchPos + 1 >= maxLevel) matchOk = false;
                
                if (matchOk) {
                    int winOffset = distance & sizeMask;
                    
                    inPos += 2;
                    matchPos += 2;
                    int matchLength = 3;
                    buffer[bufferLevel] = nextCh;
                    bufferLevel++;
                    buffer[bufferLevel] = hashCh;
                    bufferLevel++;
                    
                    if (inBuffer[inPos] == buffer[matchPos]) {
                        do {
                            if (inPos >= inEnd || matchPos >= maxLevel) {
                                break;
                            }
                            buffer[bufferLevel++] = inBuffer[inPos++];
                            matchPos++;
                            matchLength++;
                        } while (inBuffer[inPos] == buffer[matchPos]);
                    }
                    
                    if (outOffset + 7 > outEnd) {
                        fragmentsNeedFlush = true;
                        break;
                    }
                    
                    // Encode the copy offset
                    if (isSmall == 0) {
                        if (winOffset < 0x40) {
                            winOffset |= 0x3C0;
                            bitCtx -= 10;
                        } else if (winOffset < 0x140) {
                            winOffset += 0xDC0;
                            bitCtx -= 12;
                        } else {
                            winOffset += 0xBEC0;
                            bitCtx -= 16;
                        }
                    } else {
                        if (winOffset < 0x40) {
                            winOffset |= 0x7C0;
                            bitCtx -= 11;
                        } else if (winOffset < 0x140) {
                            winOffset += 0x1DC0;
                            bitCtx -= 13;
                        } else if (winOffset < 0x940) {
                            winOffset += 0x6EC0;
                            bitCtx -= 15;
                        } else {
                            winOffset -= 0x940;
                            bitCtx -= 3;
                            if (bitCtx <= 0) {
                                bitCtx += 8;
                                bitZone |= (short)6 << bitCtx;
                                outBuffer[outOffset++] = (byte)(bitZone >> 8);
                                bitZone <<= 8;
                            } else {
                                bitZone |= (short)6 << bitCtx;
                            }
                            bitCtx -= 16;
                        }
                    }
                    
                    if (bitCtx <= 0) {
                        bitCtx += 8;
                        if (bitCtx < 0) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                        bitZone |= (winOffset >> 8 & 0xFF) << bitCtx;
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                    }
                    
                    bitZone |= winOffset << bitCtx;
                    outBuffer[outOffset++] = (byte)(bitZone >> 8);
                    bitZone <<= 8;
                    bitCtx += 8;
                    if (bitCtx < 8) {
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                        bitCtx += 8;
                    }
                    
                    // Encode the match length
                    if (matchLength == 3) {
                        bitCtx--;
                        if (bitCtx <= 8) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone = 0;
                            bitCtx += 8;
                        }
                    } else if (matchLength < 8) {
                        matchLength += 4;
                        bitCtx -= 4;
                        bitZone |= matchLength << bitCtx;
                        if (bitCtx <= 8) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                    } else if (matchLength < 0x10) {
                        matchLength += 0x28;
                        bitCtx -= 6;
                        bitZone |= matchLength << bitCtx;
                        if (bitCtx <= 8) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                    } else if (matchLength < 0x20) {
                        matchLength += 0xD0;
                        bitZone |= (matchLength << (bitCtx - 8));
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                    } else if (matchLength < 0x40) {
                        bitCtx -= 4;
                        bitZone |= 15 << bitCtx;
                        if (bitCtx <= 8) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                        bitCtx -= 6;
                        bitZone |= (matchLength - 32) << bitCtx;
                        if (bitCtx <= 8) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                    } else if (matchLength < 0x80) {
                        bitCtx -= 5;
                        bitZone |= 31 << bitCtx;
                        if (bitCtx <= 8) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                        bitCtx -= 7;
                        bitZone |= (matchLength - 64) << bitCtx;
                        if (bitCtx <= 8) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                    } else if (matchLength < 0x100) {
                        bitCtx -= 6;
                        bitZone |= 63 << bitCtx;
                        if (bitCtx <= 8) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                        bitZone |= (matchLength - 128) << (bitCtx - 8);
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                    } else if (matchLength < 0x200) {
                        int lowBits = matchLength & 0xFF;
                        bitCtx -= 7;
                        bitZone |= 127 << bitCtx;
                        if (bitCtx <= 8) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                        if (bitCtx > 9) {
                            bitCtx -= 9;
                            bitZone |= lowBits << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        } else {
                            bitZone |= lowBits;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            outBuffer[outOffset++] = (byte)bitZone;
                            bitZone = 0;
                            bitCtx = 16;
                        }
                    } else if (matchLength < 0x400) {
                        int lowBits = matchLength & 0x1FF;
                        bitZone |= 255 << (bitCtx - 8);
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                        if (bitCtx > 10) {
                            bitCtx -= 10;
                            bitZone |= lowBits << bitCtx;
                        } else {
                            bitCtx -= 2;
                            bitZone |= (lowBits >> 8 & 0xFF) << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitZone |= (lowBits & 0xFF) << bitCtx;
                        }
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                        bitCtx += 8;
                    } else if (matchLength < 0x800) {
                        int lowBits = matchLength & 0x3FF;
                        if (bitCtx < 9) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                        bitCtx -= 9;
                        bitZone |= 511 << bitCtx;
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                        bitCtx += 8;
                        
                        if (bitCtx > 11) {
                            bitCtx -= 11;
                            bitZone |= lowBits << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        } else if (bitCtx == 11) {
                            bitZone |= lowBits;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            outBuffer[outOffset++] = (byte)bitZone;
                            bitZone = 0;
                            bitCtx = 16;
                        } else {
                            bitZone |= lowBits >> 11 - bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            outBuffer[outOffset++] = (byte)bitZone;
                            bitCtx = 16 - (11 - bitCtx);
                            bitZone = (short)(lowBits << bitCtx);
                        }
                    } else if (matchLength < 0x1000) {
                        int lowBits = matchLength & 0x7FF;
                        if (bitCtx > 10) {
                            bitCtx -= 10;
                            bitZone |= 1023 << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        } else {
                            bitCtx -= 2;
                            bitZone |= 3 << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitZone |= 255 << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                        
                        if (bitCtx > 12) {
                            bitCtx -= 12;
                            bitZone |= lowBits << bitCtx;
                        } else {
                            bitCtx -= 4;
                            bitZone |= (lowBits >> 8 & 0xFF) << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitZone |= (lowBits & 0xFF) << bitCtx;
                        }
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                        bitCtx += 8;
                    } else if (matchLength < 0x2000) {
                        int lowBits = matchLength & 0xFFF;
                        if (bitCtx > 11) {
                            bitCtx -= 11;
                            bitZone |= 2047 << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        } else if (bitCtx == 11) {
                            bitZone |= 2047;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            outBuffer[outOffset++] = (byte)bitZone;
                            bitZone = 0;
                            bitCtx = 16;
                        } else {
                            bitZone |= 2047 >> 11 - bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            outBuffer[outOffset++] = (byte)bitZone;
                            bitCtx += 5;
                            bitZone = (short)(2047 << bitCtx);
                        }
                        
                        if (bitCtx > 13) {
                            bitCtx -= 13;
                            bitZone |= lowBits << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        } else {
                            bitCtx -= 5;
                            bitZone |= (lowBits >> 8 & 0xFF) << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                            bitZone |= (lowBits & 0xFF) << (bitCtx - 8);
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                        }
                    } else if (matchLength < 0x4000) {
                        int lowBits = matchLength & 0x1FFF;
                        if (bitCtx > 12) {
                            bitCtx -= 12;
                            bitZone |= 4095 << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        } else if (bitCtx == 12) {
                            bitZone |= 4095;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            outBuffer[outOffset++] = (byte)bitZone;
                            bitZone = 0;
                            bitCtx = 16;
                        } else {
                            bitZone |= 4095 >> 12 - bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            outBuffer[outOffset++] = (byte)bitZone;
                            bitCtx += 4;
                            bitZone = (short)(4095 << bitCtx);
                        }
                        
                        if (bitCtx > 14) {
                            bitCtx -= 14;
                            bitZone |= lowBits << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        } else {
                            bitCtx -= 6;
                            bitZone |= (lowBits >> 8 & 0xFF) << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                            bitZone |= (lowBits & 0xFF) << (bitCtx - 8);
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                        }
                    } else if (matchLength < 0x8000) {
                        int lowBits = matchLength & 0x3FFF;
                        if (bitCtx > 13) {
                            bitCtx -= 13;
                            bitZone |= 8191 << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        } else if (bitCtx == 13) {
                            bitZone |= 8191;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            outBuffer[outOffset++] = (byte)bitZone;
                            bitZone = 0;
                            bitCtx = 16;
                        } else {
                            bitZone |= 8191 >> 13 - bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            outBuffer[outOffset++] = (byte)bitZone;
                            bitCtx += 3;
                            bitZone = (short)(8191 << bitCtx);
                        }
                        
                        if (bitCtx > 15) {
                            bitCtx -= 15;
                            bitZone |= lowBits << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        } else {
                            bitCtx -= 7;
                            bitZone |= (lowBits >> 8 & 0xFF) << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                            bitZone |= (lowBits & 0xFF) << (bitCtx - 8);
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                        }
                    } else {
                        int lowBits = matchLength & 0x7FFF;
                        if (bitCtx > 15) {
                            bitCtx -= 15;
                            bitZone |= 32766 << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        } else if (bitCtx == 15) {
                            bitZone |= 32766;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            outBuffer[outOffset++] = (byte)bitZone;
                            bitZone = 0;
                            bitCtx = 16;
                        } else {
                            bitZone |= 32766 >> 15 - bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            outBuffer[outOffset++] = (byte)bitZone;
                            bitCtx++;
                            bitZone = (short)(32766 << bitCtx);
                        }
                        
                        if (bitCtx > 15) {
                            bitCtx -= 15;
                            bitZone |= lowBits << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        } else {
                            bitCtx -= 7;
                            bitZone |= (lowBits >> 8 & 0xFF) << bitCtx;
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                            bitZone |= (lowBits & 0xFF) << (bitCtx - 8);
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                        }
                    }
                } else {
                    if (outOffset + 2 > outEnd) {
                        fragmentsNeedFlush = true;
                        break;
                    }
                    
                    // Emit a literal byte
                    if ((currCh & 0x80) == 0) {
                        if (bitCtx < 8) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                        bitZone |= ((short)currCh & 0xFF) << (bitCtx - 8);
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                    } else {
                        byte maskedCh = (byte)(currCh & 0x7F);
                        if (bitCtx < 9) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                            if (bitCtx < 9) {
                                outBuffer[outOffset++] = (byte)(bitZone >> 8);
                                bitZone <<= 8;
                                bitCtx += 8;
                            }
                        }
                        bitZone |= (maskedCh | 256) << (bitCtx - 9);
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                        bitCtx--;
                    }
                }
                
                if (inPos >= inLimit) {
                    break;
                }
            }
        }
        
        if ((inPos < inEnd + 1) && (!fragmentsNeedFlush)) {
            do {
                byte currCh = inBuffer[inPos++];
                buffer[bufferLevel++] = currCh;
                
                if (outOffset + 2 > outEnd) {
                    fragmentsNeedFlush = true;
                    break;
                }
                
                if ((currCh & 0x80) == 0) {
                    if (bitCtx < 8) {
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                        bitCtx += 8;
                    }
                    bitZone |= ((short)currCh & 0xFF) << (bitCtx - 8);
                    outBuffer[outOffset++] = (byte)(bitZone >> 8);
                    bitZone <<= 8;
                } else {
                    byte maskedCh = (byte)(currCh & 0x7F);
                    if (bitCtx < 9) {
                        outBuffer[outOffset++] = (byte)(bitZone >> 8);
                        bitZone <<= 8;
                        bitCtx += 8;
                        if (bitCtx < 9) {
                            outBuffer[outOffset++] = (byte)(bitZone >> 8);
                            bitZone <<= 8;
                            bitCtx += 8;
                        }
                    }
                    bitZone |= (maskedCh | 256) << (bitCtx - 9);
                    outBuffer[outOffset++] = (byte)(bitZone >> 8);
                    bitZone <<= 8;
                    bitCtx--;
                }
            } while (inPos <= inEnd);
        }
        
        if (bitCtx != 16) {
            if (!fragmentsNeedFlush) {
                outBuffer[outOffset++] = (byte)(bitZone >> 8);
            }
        }
        
        windowData.pos = bufferLevel;
        windowData.maxPos = maxLevel;
        
        if ((outOffset - 0x26) > (inPos - inOffset) || fragmentsNeedFlush) {
            resetWindow(windowData, 1);
            windowData.flags |= 0x80;
            moreData = 0;
        } else {
            moreData |= 0x20;
            if ((windowData.flags & 0x80) != 0) {
                windowData.flags &= ~0x80;
                moreData = (moreData | 0x80) & ~0x40;
            }
            sizeHolder[0] = outOffset;
        }
        
        return (moreData << 0x10) | sizeHolder[0] - 0x26;
    }
}
