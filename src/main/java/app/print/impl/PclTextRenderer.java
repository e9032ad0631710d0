/*
 * Holds the printer-side text and raster state behind a set of abstract drawing hooks that
 * subclasses implement. Soft fonts are kept in a Vector. pushFont adds one from the current font,
 * addCharacter fills its glyphs, and the other soft-font calls look fonts up by number through the
 * one-entry lastFont cache. selectFont either picks a soft font or falls back to measureChar plus
 * a character map. drawChar then blits glyph bitmaps through writeRaster or draws mapped
 * characters through getStringWidth, gathering deferred underlines that flushUnderline emits once
 * the line's y changes. setRasterFormat must run before updateColor or convertPixels, because it
 * sets the bit widths, masks and colour mode that both decode with.
 */
package app.print.impl;

import app.fileio.StringUtil;

import java.awt.Rectangle;
import java.util.Vector;

/**
 * Superclass for objects that actually draw the text.  Subclasses of this
 * provide the platform dependent image drawing code
 */
abstract class PclTextRenderer {

    /**
     * The context is kept in a protected field so subclasses can reach the surrounding printer
     * object; nothing in this class reads it.
     */
    public PclTextRenderer(EasyPrinter context) {
        this.context = context;
    }

    /**
     * Remove font from list of soft fonts
     * @param fontIndex soft font number
     */
    public final void removeFont(int fontIndex) {
        // The scan runs from the end, so removing an element never shifts an index still to be
        // visited, and the most recently added font with this number is the one found.
        if (softFonts!=null) {
            for (int i=softFonts.size(); --i>=0; ) {
                if (((FontData)softFonts.elementAt(i)).fontIndex==fontIndex) {
                    softFonts.removeElementAt(i);
                    // lastFont is a lookup cache for clearGlyph, setFontPermanent and
                    // addCharacter, so it must not keep pointing at a font that is no longer in
                    // the list.
                    if (this.lastFont!=null&&this.lastFont.fontIndex==fontIndex) {
                        lastFont = null;
                    }
                    // Only one font is removed per call; if several fonts share the number, older
                    // ones survive and a later call removes the next.
                    break;
                }
            }
        }
    }

    /**
     * Remove character from font
     * @param fontIndex soft font number
     * @param charCode character code
     */
    public final void clearGlyph(int fontIndex, int charCode) {
        // With no soft fonts downloaded there is nothing to edit, so the call is silently ignored.
        if (softFonts==null) {
            return;
        }
        // Reuses the cached font when its number matches; otherwise it does the same backward scan
        // as removeFont, so the newest font with a duplicate number wins.
        if (lastFont==null||lastFont.fontIndex!=fontIndex) {
            // lastFont is cleared before the search, so a failed search leaves the cache null and
            // the early return below leaves no stale entry behind.
            lastFont = null;
            for (int i=softFonts.size(); --i>=0; ) {
                if (((FontData)softFonts.elementAt(i)).fontIndex==fontIndex) {
                    lastFont = (FontData)softFonts.elementAt(i);
                    break;
                }
            }
            if (lastFont==null) {
                return;
            }
        }
        FontData f = lastFont;
        // charCode is range-checked against the bitmap table, so negative or oversized codes and
        // glyphs never defined are ignored rather than throwing.
        if (f.glyphBitmaps!=null&&charCode>=0&&charCode<f.glyphBitmaps.length&&
                f.glyphBitmaps[charCode]!=null) {
            // All four per-glyph slots are reset together; drawChar tests only glyphBitmaps, so a
            // cleared glyph draws nothing and keeps the advance the caller passed in.
            f.glyphBitmaps[charCode] = null;
            f.glyphSizes[charCode] = null;
            f.glyphOffsets[charCode] = null;
            f.glyphAdvances[charCode] = 0;
        }
    }

    /**
     * Destroy all fonts which are marked as temporary
     */
    public final void removeTemporaryFonts() {
        // The cache is dropped first, because the font it points to may be one of the temporary
        // fonts removed below.
        lastFont = null;
        if (softFonts!=null) {
            // Runs backward so removals do not skip the element that slides into the freed index;
            // every font whose permanent flag is false is removed.
            for (int i=softFonts.size(); --i>=0; ) {
                if (!((FontData)softFonts.elementAt(i)).permanent) {
                    softFonts.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Destroy all fonts of any sort
     */
    public final void clearFonts() {
        // Drops the whole list; later lookups treat a null list as having no fonts, and pushFont
        // creates a new Vector when needed.
        softFonts = null;
    }

    /**
     * Set whether a given soft font is permanent or temporary
     * @param fontIndex soft font number
     * @param permanent true to make the font permanent
     */
    public final void setFontPermanent(int fontIndex, boolean permanent) {
        if (softFonts==null) {
            return;
        }
        // Same cached lookup as clearGlyph; an unknown font number makes the call a no-op.
        if (lastFont==null||lastFont.fontIndex!=fontIndex) {
            lastFont = null;
            for (int i=softFonts.size(); --i>=0; ) {
                if (((FontData)softFonts.elementAt(i)).fontIndex==fontIndex) {
                    lastFont = (FontData)softFonts.elementAt(i);
                    break;
                }
            }
            if (lastFont==null) {
                return;
            }
        }
        lastFont.permanent = permanent;
    }

    /**
     * Register a copy of the current font under a new font number
     * @param fontIndex new font number
     */
    public final void pushFont(int fontIndex){
        // Only works once a current font exists, whether chosen by selectFont or by an earlier
        // pushFont. The new FontData, built from the new number and the current font, becomes the
        // current font and is appended, so it is also the newest match for that number.
        if (currentFont!=null) {
            currentFont = new FontData(fontIndex, currentFont);
            if (softFonts==null) {
                // The list is created lazily; every reader checks for null first.
                softFonts = new Vector();
            }
            softFonts.addElement(currentFont);
        }
    }

    /**
     * Record a new glyph
     * @param fontIndex index of font in download
     * @param charCode character number being defined
     * @param glyphdata font raster data
     * @param offset offset in glyphdata of font raster data
     * @param length size of font raster data in bytes
     */
    public final void addCharacter(int fontIndex, int charCode, byte[] glyphdata,
            int offset, int length) {
        if (softFonts==null) {
            return;
        }
        // Glyphs can only be added to a font already in the list, normally one made by pushFont;
        // an unknown number drops the data silently.
        if (lastFont==null||lastFont.fontIndex!=fontIndex) {
            lastFont = null;
            for (int i=softFonts.size(); --i>=0; ) {
                if (((FontData)softFonts.elementAt(i)).fontIndex==fontIndex) {
                    lastFont = (FontData)softFonts.elementAt(i);
                    break;
                }
            }
            if (lastFont==null) {
                return;
            }
        }
        // Glyph decoding is left to FontData.parseGlyph; a negative result only prints a message
        // to standard output, and nothing here undoes any partial state.
        int result = lastFont.parseGlyph(charCode, glyphdata, offset, length);
        if (result<0) {
            System.out.println("Error in SoftFont.AddCharacter, Font:"+
                    fontIndex+", Char: "+charCode);
        }
    }

    /**
     * Draw a string using the appropriate Java drawing operation
     */
    public abstract int drawString(int x, String chars, PrintSettings g,
            int height, int bcount, boolean flip, String fam) throws Exception;

    /**
     * Determine the foreground colour for text drawing
     */
    public final void updateColor(int index) {
        // Indexes equal to the format's opaque or alternate value, after masking with pixelMask,
        // map straight to black (0) or white (0xffffff) whatever the colour mode; everything else
        // is decoded by component below.
        if ((index & pixelMask)==opaqueValue) {  //Black
            color = 0;
        } else if ((index & pixelMask)==altValue) {  //White
            color = 0xffffff;
        } else {
            // Per-component masks and shifts for a pixel packed as alpha, red, green, blue from
            // high bits to low. On the decoding paths each of redBits, greenBits and blueBits must
            // be at least 1, since a zero width gives a mask of 0 and the integer division by it
            // throws ArithmeticException.
            int rmask = (1<<redBits)-1;
            int gmask = (1<<greenBits)-1;
            int bmask = (1<<blueBits)-1;
            int shift2 = redBits+greenBits+blueBits;
            int shift1 = greenBits+blueBits;
            int shift0 = blueBits;
            int col;
            switch(colorMode) {
            case 3:
                // Mode 3 takes the alpha field from the top bits, then inverts the RGB bits before
                // scaling each component to 0..255 with c*255/mask.
                int trans = (index & pixelMask)>>shift2;
                col = ((((~index & (pixelMask>>alphaBits))&rmask<<shift1)>>shift1)*255/rmask)<<16 |
                    ((((~index & (pixelMask>>alphaBits))&gmask<<shift0)>>shift0)*255/gmask)<<8 |
                    (((~index & (pixelMask>>alphaBits))&bmask)*255/bmask);
                // A non-zero alpha darkens every channel by the same amount, alpha*255/maxAlpha,
                // clamped at 0. With one alpha bit that amount is 255, so any set alpha bit turns
                // the colour black.
                if (trans!=0) {
                    int val = trans * 255 / ((1<<alphaBits)-1);
                    int r = (col<<8)>>>24;
                    int g = (col<<16)>>>24;
                    int b = (col<<24)>>>24;
                    r = (r-val<0)?0:(r-val);
                    g = (g-val<0)?0:(g-val);
                    b = (b-val<0)?0:(b-val);
                    col = (r<<16)+(g<<8)+b;
                }
                break;
            case 4:
                // Mode 4 is mode 3 without the inversion. Example with 1 alpha bit and 2 bits per
                // colour (pixelMask 0x7F): index 0x2D gives alpha 0, red 2 becomes 170, green 3
                // becomes 255 and blue 1 becomes 85, so col is 0xAAFF55.
                trans = (index & pixelMask)>>shift2;
                col = 
                    (((index & (pixelMask>>alphaBits))&rmask<<shift1)>>shift1)*255/rmask<<16 |
                    (((index & (pixelMask>>alphaBits))&gmask<<shift0)>>shift0)*255/gmask<<8 |
                    ((index & (pixelMask>>alphaBits))&bmask)*255/bmask;
                if (trans!=0) {
                    int va = trans * 255 / ((1<<alphaBits)-1);
                    int r = (col<<8)>>>24;
                    int g = (col<<16)>>>24;
                    int b = (col<<24)>>>24;
                    r = (r-va<0)?0:(r-va);
                    g = (g-va<0)?0:(g-va);
                    b = (b-va<0)?0:(b-va);
                    col = (r<<16)+(g<<8)+b;
                }
                break;
            // Grayscale applies the component masks to the whole masked index, alpha bits
            // included, so with redBits, greenBits and blueBits set to 0 these masks are 0 and the
            // divisions fail.
            case 1:  //grayscale
                col = 
                    (((index & pixelMask)&rmask<<shift1)>>shift1)*255/rmask<<16 |
                    (((index & pixelMask)&gmask<<shift0)>>shift0)*255/gmask<<8 |
                    ((index & pixelMask)&bmask)*255/bmask;
                break;
            // Same decoding as grayscale, but on the inverted index.
            case 2:  //invert grayscale
                col = 
                    (((~index & pixelMask)&rmask<<shift1)>>shift1)*255/rmask<<16 |
                    (((~index & pixelMask)&gmask<<shift0)>>shift0)*255/gmask<<8 |
                    ((~index & pixelMask)&bmask)*255/bmask;
                break;
            // Every other mode, including 0, ends up black here unless the index matched the
            // opaque or alternate value above.
            default:
                col = 0;
            }
            color = col;
        }
        // The subclass pushes the computed color into its graphics context; it is called on every
        // path, including the black and white shortcuts.
        applyColor();
    }

    /**
     * Apply foreground colour to graphics context
     */
    public abstract void applyColor();

    /**
     * Draw a character glyph
     */
    public abstract boolean paintGlyph(PrintSettings g, int x, int y, boolean bitmap);

    /**
     * Sound the bell
     */
    public abstract void resetState();  

    /**
     * Draw a character
     * @param x x-position of character
     * @param y y-position of character
     * @param cval character code
     * @param adv x-advance of character in PCL pixels
     * @param underline underline style
     * @return x-advance of character in PCL pixels
     */
    public final int drawChar(int x, int y, int cval, int adv, int underline) {
        // With a soft font selected, its bitmap glyph is drawn if one is defined for the code;
        // otherwise nothing is drawn and only the advance and underline are handled.
        if (currentFont!=null) {
            if (currentFont.glyphBitmaps!=null&&cval>=0&&cval<currentFont.glyphBitmaps.length&&
                    currentFont.glyphBitmaps[cval]!=null) {
                // A negative font resolution means the glyph is already at PCL resolution, so the
                // scale factor becomes 1. Example: an offset width of 10 at font resolution 300
                // and pclResX 600 moves the raster 20 PCL pixels.
                int xRes = currentFont.xResolution;
                if (xRes<0) xRes = pclResX;
                int yRes = currentFont.yResolution;
                if (yRes<0) yRes = pclResY;
                // The left offset is added and the vertical offset subtracted from y, scaled into
                // PCL pixels, while the raster's width and height are passed unscaled from
                // glyphSizes.
                writeRaster(currentFont.glyphBitmaps[cval],
                    x+(currentFont.glyphOffsets[cval].width*pclResX/xRes),
                    y-(currentFont.glyphOffsets[cval].height*pclResY/yRes),
                    currentFont.glyphSizes[cval].width,
                    currentFont.glyphSizes[cval].height);
                // When this flag is set on the font, the caller's advance is replaced by the
                // glyph's own advance scaled to PCL pixels; otherwise the caller's value stands.
                if (currentFont.italic) {
                    adv = currentFont.glyphAdvances[cval]*pclResX/xRes;
                }
            }
            // For deferred underlines maxAscent tracks the largest fontClass of any soft font used
            // on the run; flushUnderline adds it to the line's y to place the rule.
            if (underline==3) {
                if (maxAscent<currentFont.fontClass) {
                    maxAscent = currentFont.fontClass;
                }
            }
        } else {
            // Without a soft font the code is translated through charMap, which selectFont builds,
            // and codes outside 0..255 draw nothing.
            if (charMap!=null&&cval>=0&&cval<charMap.length) {
                String chr = new String(charMap, cval, 1);
                // Mapped characters that are spaces are not drawn, so spaces cost no render call
                // and keep the caller's advance.
                if (!chr.startsWith(" ")) {
                    int width = getStringWidth(chr, x, y);
                    // getStringWidth both renders the character and measures it; its width
                    // replaces the advance only when cachedFixedPitch is true.
                    if (cachedFixedPitch) {
                        adv = width;
                    }
                }
            }
            // Without a soft font the underline drop is at least pclResY/100, for example 6 at
            // 600.
            if (underline==3) {
                if (maxAscent<pclResY/100) {
                    maxAscent = pclResY/100;
                }
            }
        }
        // Mode 3 defers: it only widens the pending run. Mode 0 draws at once. Any other underline
        // value draws nothing.
        switch (underline) {
            case 3:  //underline collected until the line changes
                // underlineStart of -1 means no run is pending, so the first character fixes the
                // run's left edge and its line y.
                if (underlineStart==-1) {
                    underlineStart = x;
                    underlineY = y;
                }
                // The right edge only grows, so characters drawn out of order still give one
                // continuous rule.
                if (underlineEnd<x+adv) {
                    underlineEnd = x+adv;
                }
                break;
            case 0:  //underline drawn immediately
                // Uses the same argument layout as flushUnderline: a position 5 pixels below y,
                // the left x, a thickness of pclResY/100 and a width equal to the advance.
                writeGlyph(0, 100, y+5, x, pclResY/100, adv, 0, 0);  //HACK!!!
                break;
        }
        return adv;
    }

    /**
     * Draw underline
     * @param x left position in PCL pixels
     * @param y vertical position in PCL pixels
     * @param xdim right end of line in PCL pixels
     * @param underline underline type
     */
    public final void decorate(int x, int y, int xdim, int underline) {
        // Same underline handling as the end of drawChar, but for an explicit span ending at xdim
        // instead of a single character's advance.
        switch (underline) {
        case 3:
            if (underlineStart==-1) {
                underlineStart = x;
                underlineY = y;
            }
            if (underlineEnd<xdim) {
                underlineEnd = xdim;
            }
            break;
        case 0:
            // The width passed is xdim-x, so an xdim left of x yields a negative width.
            writeGlyph(0, 100, y+5, x, pclResY/100, xdim-x, 0, 0);  //HACK!!!
            break;
        }
    }

    /**
     * Generate displayed underline
     * @param y vertical position of the current text line
     */
    public final void flushUnderline(int y) {
        // A pending run is emitted only once drawing moves to a different y; calls on the same
        // line keep gathering, so a caller must flush with a new y, or with any y other than the
        // run's, at the end of a page.
        if (underlineStart>=0&&y!=underlineY) {
            writeGlyph(0, 100, underlineY+maxAscent,
                underlineStart, pclResY/100, underlineEnd-underlineStart, 0, 0);
            maxAscent = 0;
            // Resets the run: maxAscent back to 0, the end to 0 and the start to -1, the sentinel
            // meaning no run is pending.
            underlineStart = underlineEnd = 0;
            underlineStart = -1;
        }
    }

    /**
     * Select font for drawing
     * @param fontIndex font number
     * @param scaleable scaleable flag
     * @param pitch character pitch
     * @param height character height
     * @param spacing space stipulation
     * @param italic italic flag
     * @param symbolSet font symbol set
     * @param font receives the selected soft font
     * @return character advance, or -1 if the font is unchanged or not found
     */
    public final int selectFont(int fontIndex, boolean scaleable, float pitch,
            float height, byte spacing, byte italic, int symbolSet, FontData[] font) {
        // If all seven attributes match the cached selection, nothing is recomputed, -1 is
        // returned and font[] is left untouched.
        if (cachedTypeface==fontIndex&&cachedFixedPitch==scaleable&&cachedPitch==pitch&&
                        cachedHeight==height&&cachedStyle==spacing&&
                        cachedWeight==italic&&cachedSymbolSet==symbolSet) {
            return -1;
        }
        // Default advance is 7200/pitch, rounded. Example: pitch 10 gives 720 and pitch 12 gives
        // 600.
        int charAdv = (int)(7200/pitch+0.5);
        // A low five-bit field of 24 selects a soft font by number, with the number held in the
        // remaining high bits. Example: (3<<5)|24 = 120 selects soft font 3.
        if ((fontIndex&0x1f)==24) {
            int index = fontIndex>>>5;
            if (softFonts==null) return -1;
            int i;
            // The backward scan assigns currentFont only on a match, so when no font matches,
            // currentFont keeps its previous value.
            for (i=softFonts.size(); --i>=0; ) {
                if (((FontData)softFonts.elementAt(i)).fontIndex==index) {
                    currentFont = (FontData)softFonts.elementAt(i);
                    break;
                }
            }
            // The loop index falls to -1 only when no font matched.
            if (i<0) return -1;
            // The cache is loaded from the chosen font's own attributes rather than from the
            // call's arguments, so the early-return test above compares later calls against the
            // soft font's values.
            cachedTypeface = currentFont.charsetCode;
            cachedFixedPitch = currentFont.italic;
            cachedPitch = currentFont.pixelsPerEm;
            // The advance is recomputed from the font's pixelsPerEm in place of the pitch
            // argument.
            charAdv = (int)(7200/cachedPitch+0.5);
            cachedHeight = currentFont.pointSize;
            cachedStyle = currentFont.pitch;
            cachedWeight = currentFont.orientation;
            cachedSymbolSet = currentFont.fontDescriptor;
        } else {
            int j=-1;
            if (softFonts!=null) {
                // Looks for a downloaded font matching every attribute. Scalable requests compare
                // pointSize with height; fixed ones compare pixelsPerEm*xResolution with pitch.
                // The loop writes currentFont on every pass, so the value is only meaningful on a
                // match.
                for (j=softFonts.size(); --j>=0; ) {
                    currentFont = (FontData)softFonts.elementAt(j);
                    if (currentFont.charsetCode==fontIndex&&
                        currentFont.italic==scaleable&&
                        (scaleable?currentFont.pointSize==height:currentFont.pixelsPerEm*currentFont.xResolution==pitch)&&
                        currentFont.pitch==spacing&&
                        currentFont.orientation==italic&&
                        currentFont.fontDescriptor==symbolSet)
                    break;
                }
            }
            // Also reached when there are no soft fonts, because j starts at -1; currentFont is
            // cleared so drawChar takes the charMap path.
            if (j<0) {
                currentFont = null;
                int pt = 12;
                if (scaleable) {
                    // Scalable fonts take the point size straight from height, truncated toward
                    // zero.
                    pt = (int)height;
                } else {
                    // Fixed fonts pick a nominal point size from the pitch by descending
                    // thresholds. Example: pitch 10 gives 12, pitch 12 gives 10, and 16.67 gives 8
                    // because it is not above 16.7. Zero or negative pitch gives 12.
                    if (pitch>17.8) {
                        pt = 6;
                    } else if (pitch>16.7) {
                        pt = 7;
                    } else if (pitch>14.3) {
                        pt = 8;
                    } else if (pitch>12.8) {
                        pt = 9;
                    } else if (pitch>11.6) {
                        pt = 10;
                    } else if (pitch>10.6) {
                        pt = 11;
                    } else if (pitch>9.7) {
                        pt = 12;
                    } else if (pitch>9) {
                        pt = 13;
                    } else if (pitch>8.1) {
                        pt = 14;
                    } else if (pitch>7.2) {
                        pt = 16;
                    } else if (pitch>6.4) {
                        pt = 18;
                    } else if (pitch>5.8) {
                        pt = 20;
                    } else if (pitch>5.3) {
                        pt = 22;
                    } else if (pitch>4.9) {
                        pt = 24;
                    } else if (pitch>4.5) {
                        pt = 26;
                    } else if (pitch>3.8) {
                        pt = 28;
                    } else if (pitch>2.9) {
                        pt = 36;
                    } else if (pitch>0) {
                        pt = 48;
                    } else {
                        pt = 12;
                    }
                }
                // The symbol set is masked to its low nine bits before it is passed on. A non-zero
                // answer is treated as an advance in pclResX units.
                int sim = measureChar(symbolSet&0x1ff, pt, italic, spacing, scaleable, pclResX);
                if (scaleable&&sim!=0) {  
                    // Converts that answer to the same units as 7200/pitch. Example: 30 at pclResX
                    // 600 gives 360. Fixed fonts keep the pitch-based advance.
                    charAdv = sim*7200/pclResX;
                }
                // The map is rebuilt only on the first use or when the typeface number changes;
                // cachedTypeface still holds the old value because it is updated after this block.
                if (charMap==null||cachedTypeface!=fontIndex) {
                    // Build the character map for the selected symbol set
                    switch (fontIndex) {
                        default: {
                            // Identity mapping for codes 1..255; code 0 keeps the array's default
                            // '\0'.
                            charMap = new char[256];
                            for (char i=0x100; --i>0; ) {
                                charMap[i] = i;
                            }
                            break;
                        }
                        case 4: {
                            // Most cases map only codes 1..127 to themselves and leave 128..255 as
                            // '\0', then replace a few ASCII punctuation positions with accented
                            // or other Latin-1 letters.
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['['] = '\u00C6';
                            charMap['\\'] = '\u00D8';
                            charMap[']'] = '\u00C5';
                            charMap['{'] = '\u00E6';
                            charMap['|'] = '\u00F8';
                            charMap['}'] = '\u00E5';
                            charMap['~'] = '\u00C3';
                            break;
                        }
                        case 51: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['['] = '\u00A1';
                            charMap['\\'] = '\u00D1';
                            charMap[']'] = '\u00BF';
                            charMap['^'] = '\u00B0';
                            charMap['|'] = '\u00F1';
                            break;
                        }
                        case 38: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['#'] = '\u00A3';
                            charMap['@'] = '\u00E0';
                            charMap['['] = '\u00B0';
                            charMap['\\'] = '\u00E7';
                            charMap[']'] = '\u00A7';
                            charMap['`'] = '\u00B5';
                            charMap['{'] = '\u00E9';
                            charMap['|'] = '\u00F9';
                            charMap['}'] = '\u00E8';
                            charMap['~'] = '\u00A8';
                            break;
                        }
                        case 39: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['@'] = '\u00A7';
                            charMap['['] = '\u00C4';
                            charMap['\\'] = '\u00D6';
                            charMap[']'] = '\u00DC';
                            charMap['{'] = '\u00E4';
                            charMap['|'] = '\u00F6';
                            charMap['}'] = '\u00FC';
                            charMap['~'] = '\u00DF';
                            break;
                        }
                        case 149: {
                            // This table comes from StringUtil.expandChars applied to an encoded
                            // string; the layout it expects is defined there.
                            charMap = StringUtil.expandChars("\u707f\0\u5001\u2592\u3021\u00c0\u00c2\u00c8\u7002\u00ca\u7002\u00ce\u00b4`^\u00a8\u02dc\u00d9\u00db\u5001\u20a4\u00af\u00dd\u00fd\u00b0\u00c7\u00e7\u00d1\u00f1\u00a1\u00bf\u00a4\u00a3\u00a5\u00a7\u0192\u00a2\u00e3\u00ea\u00f4\u00fb\u00e1\u00e9\u00f3\u00fa\u00e0\u00e8\u00f2\u00f9\u00e4\u00eb\u00f6\u00fb\u00c5\u00ee\u00d8\u00c6\u00e5\u00ed\u00f8\u00e6\u00c4\u00ec\u00d6\u00dc\u00c9\u00ef\u00df\u00d4\u00c1\u00c3\u00e3\u00d0\u00f0\u00cd\u00cc\u00d3\u00d2\u00d5\u00f5\u7002\u0160\u00da\u0178\u00ff\u00de\u00fe\u5001\u2219\u7002\u00b5\u00be-\u7002\u00bc\u00aa\u00ba\u00ab\u5001\u220e\u00bb\u00b1 ");
                            // One upper-half position is overridden after expansion to the euro
                            // sign.
                            charMap['\272'] = '\u20ac';
                            break;
                        }
                        case 179: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['@'] = '\u00B4';
                            charMap['['] = '\u00C3';
                            charMap['\\'] = '\u00C7';
                            charMap[']'] = '\u00D5';
                            charMap['{'] = '\u00E3';
                            charMap['|'] = '\u00E7';
                            charMap['}'] = '\u00F5';
                            charMap['~'] = '\u02DC';
                            break;
                        }
                        case 75: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['$'] = '\u00A5';
                            charMap['~'] = '\u00AF';
                            break;
                        }
                        case 147: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['@'] = '\u00A7';
                            charMap['['] = '\u00C3';
                            charMap['\\'] = '\u00C7';
                            charMap[']'] = '\u00D5';
                                charMap['{'] = '\u00E3';
                            charMap['|'] = '\u00E7';
                            charMap['}'] = '\u00F5';
                            charMap['~'] = '\u00B0';
                            break;
                        }
                        case 302: {
                            charMap = new char[256];
                            // A full 1..255 identity base, with individual upper-half positions
                            // replaced by the euro sign and other letters outside Latin-1.
                            for (char i=0x100; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['\244'] = '\u20ac';
                            charMap['\246'] = '\u0160';
                            charMap['\250'] = '\u0161';
                            charMap['\264'] = '\u017d';
                            charMap['\270'] = '\u017e';
                            charMap['\274'] = '\u0152';
                            charMap['\275'] = '\u0153';
                            charMap['\276'] = '\u0178';
                            break;
                        }
                        case 36: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['#'] = '\u00A7';
                            charMap['['] = '\u00C6';
                            charMap['\\'] = '\u00D8';
                            charMap[']'] = '\u00C5';
                            charMap['{'] = '\u00E6';
                            charMap['|'] = '\u00F8';
                            charMap['}'] = '\u00E5';
                            charMap['~'] = '|';
                            break;
                        }
                        case 19: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['$'] = '\u00A4';
                            charMap['@'] = '\u00C9';
                            charMap['['] = '\u00C4';
                            charMap['\\'] = '\u00D6';
                            charMap[']'] = '\u00C5';
                            charMap['^'] = '\u00DC';
                            charMap['`'] = '\u00E9';
                            charMap['{'] = '\u00E4';
                            charMap['|'] = '\u00F6';
                            charMap['}'] = '\u00E5';
                            charMap['~'] = '\u00FC';
                            break;
                        }
                        case 83: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['#'] = '\u00A3';
                            charMap['@'] = '\u00A7';
                            charMap['['] = '\u00A1';
                            charMap['\\'] = '\u00D1';
                            charMap[']'] = '\u00BF';
                            charMap['|'] = '\u00F1';
                            break;
                        }
                        case 11: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['\\'] = '\u00A5';
                            charMap['~'] = '\u00AF';
                            break;
                        }
                        case 115: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['$'] = '\u00A4';
                            charMap['['] = '\u00C4';
                            charMap['\\'] = '\u00D6';
                            charMap[']'] = '\u00C5';
                            charMap['{'] = '\u00E4';
                            charMap['|'] = '\u00F6';
                            charMap['}'] = '\u00E5';
                            charMap['~'] = '\u00AF';
                            break;
                        }
                        case 211: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['@'] = '\u00B7';
                            charMap['['] = '\u00A1';
                            charMap['\\'] = '\u00D1';
                            charMap[']'] = '\u00C7';
                            charMap['^'] = '\u00BF';
                            charMap['{'] = '\u00B4';
                            charMap['|'] = '\u00F1';
                            charMap['}'] = '\u00E7';
                            charMap['~'] = '\u00A8';
                            break;
                        }
                        case 37: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['#'] = '\u00A3';
                            charMap['~'] = '\u00C3';
                            break;
                        }
                        case 85: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['$'] = '\u00A4';
                            charMap['~'] = '\u00AF';
                            break;
                        }
                        case 14: {
                            charMap = new char[256];
                            for (char i=0x100; --i>0; ) {
                                charMap[i] = i;
                            }
                            // Full identity, except one upper-half position that is replaced by
                            // the euro sign.
                            charMap['\200'] = '\u20ac';
                            break;
                        }
                        case 6: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['#'] = '\u00A3';
                            charMap['@'] = '\u00E0';
                            charMap['['] = '\u00B0';
                            charMap['\\'] = '\u00E7';
                            charMap[']'] = '\u00A7';
                            charMap['{'] = '\u00E9';
                            charMap['|'] = '\u00F9';
                            charMap['}'] = '\u00E8';
                            charMap['~'] = '\u00A8';
                            break;
                        }
                        case 7: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['#'] = '\u00A3';
                            charMap['@'] = '\u00A7';
                            charMap['['] = '\u00C4';
                            charMap['\\'] = '\u00D6';
                            charMap[']'] = '\u00DC';
                            charMap['{'] = '\u00E4';
                            charMap['|'] = '\u00F6';
                            charMap['}'] = '\u00FC';
                            charMap['~'] = '\u00DF';
                            break;
                        }
                        case 9: {
                            charMap = new char[256];
                            for (char i=128; --i>0; ) {
                                charMap[i] = i;
                            }
                            charMap['#'] = '\u00A3';
                            charMap['@'] = '\u00A7';
                            charMap['['] = '\u00B0';
                            charMap['\\'] = '\u00E7';
                            charMap[']'] = '\u00E9';
                            charMap['`'] = '\u00F9';
                            charMap['{'] = '\u00E0';
                            charMap['|'] = '\u00F2';
                            charMap['}'] = '\u00E8';
                            charMap['~'] = '\u00EC';
                            break;
                        }
                        case 277: {
                            charMap = StringUtil.expandChars("\u707f\0\u5001\u2592\u3021\u00c0\u00c2\u00c8\u7002\u00ca\u7002\u00ce\u00b4`^\u00a8\u02dc\u00d9\u00db\u5001\u20a4\u00af\u00dd\u00fd\u00b0\u00c7\u00e7\u00d1\u00f1\u00a1\u00bf\u00a4\u00a3\u00a5\u00a7\u0192\u00a2\u00e3\u00ea\u00f4\u00fb\u00e1\u00e9\u00f3\u00fa\u00e0\u00e8\u00f2\u00f9\u00e4\u00eb\u00f6\u00fb\u00c5\u00ee\u00d8\u00c6\u00e5\u00ed\u00f8\u00e6\u00c4\u00ec\u00d6\u00dc\u00c9\u00ef\u00df\u00d4\u00c1\u00c3\u00e3\u00d0\u00f0\u00cd\u00cc\u00d3\u00d2\u00d5\u00f5\u7002\u0160\u00da\u0178\u00ff\u00de\u00fe\u5001\u2219\u7002\u00b5\u00be-\u7002\u00bc\u00aa\u00ba\u00ab\u5001\u220e\u00bb\u00b1 ");
                            break;
                        }
                        case 373: {
                            charMap = StringUtil.expandChars("\0\u7002\u263a\u7002\u2665\u5008\u2663\u2660\u25cf\u25d8\u25cb\u25d9\u2642\u2640\u7002\u266a\u5011\u263c\u25b6\u25c0\u2195\u203c\u00b6\u00a7\u25ac\u21a8\u2191\u2193\u2192\u2190\u221f\u2194\u25b2\u25bc\u705f \u5001\u2302\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u7002\u00ea\u00e8\u00ef\u00ee\u00ec\u7002\u00c4\u00c9\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u7002\u00a2\u5013\u00a5\u20a7\u0192\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u2310\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb\u7003\u2591\u5002\u2502\u2524\u7002\u2561\u500f\u2556\u2555\u2563\u2551\u2557\u255d\u255c\u255b\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u7002\u255e\u5007\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u7002\u2567\u7002\u2564\u5002\u2559\u2558\u7002\u2552\u5009\u256b\u256a\u2518\u250c\u2588\u2584\u258c\u2590\u2580\u7002\u03b1\u5012\u0393\u03c0\u03a3\u03c3\u03bc\u03c4\u03a6\u0398\u03a9\u03b4\u221e\u00d8\u220a\u2229\u2261\u00b1\u2265\u2264\u7002\u2320\u500a\u00f7\u2248\u00b0\u00b7\u02d9\u221a\u207f\u00b2\u25aa ");
                            // Entries in the expanded table are overridden one by one with further
                            // Latin letters and symbols.
                            charMap['\233'] = '\u00F8';
                            charMap['\235'] = '\u00D8';
                            charMap['\236'] = '\u013F';
                            charMap['\237'] = '\u0140';
                            charMap['\246'] = '\u00F5';
                            charMap['\247'] = '\u00D5';
                            charMap['\251'] = '\u00E3';
                            charMap['\252'] = '\u00C3';
                            charMap['\253'] = '\u2113';
                            charMap['\254'] = '\u0149';
                            charMap['\256'] = '\u00B3';
                            charMap['\257'] = '\u00A4';
                            break;
                        }
                        case 405: {
                            charMap = StringUtil.expandChars("\0\u7002\u263a\u7002\u2665\u5008\u2663\u2660\u25cf\u25d8\u25cb\u25d9\u2642\u2640\u7002\u266a\u5011\u263c\u25b6\u25c0\u2195\u203c\u00b6\u00a7\u25ac\u21a8\u2191\u2193\u2192\u2190\u221f\u2194\u25b2\u25bc\u705f \u5001\u2302\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u7002\u00ea\u00e8\u00ef\u00ee\u00ec\u7002\u00c4\u00c9\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u00f8\u00a3\u00d8\u00d7\u009f\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u00ae\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb\u7003\u2591\u5002\u2502\u2524\u7002\u00c1\u501b\u00c0\u00a9\u2563\u2551\u2557\u255d\u00a2\u00a5\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u00e3\u00c3\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u00a4\u00f0\u00d0\u7002\u00ca\u00c8\u0131\u7003\u00cd\u5010\u2518\u250c\u2588\u2584\u00a6\u00cc\u2580\u00d3\u00df\u00d4\u00d2\u00f5\u00d5\u00b5\u00fe\u00de\u7002\u00da\u00d9\u00fd\u00dd\u00af\u00b4\u00ad\u00b1\u008f\u00be\u8002\u0014\u00f7\u00b8\u00b0\u00a8\u00b7\u00b9\u00b3\u00b2\u008e\u00a0");
                            break;
                        }
                        case 437: {
                            charMap = StringUtil.expandChars("\0\u7002\u263a\u7002\u2665\u5008\u2663\u2660\u25cf\u25d8\u25cb\u25d9\u2642\u2640\u7002\u266a\u5011\u263c\u25b6\u25c0\u2195\u203c\u00b6\u00a7\u25ac\u21a8\u2191\u2193\u2192\u2190\u221f\u2194\u25b2\u25bc\u705f \u5001\u2302\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u7002\u00ea\u00e8\u00ef\u00ee\u00ec\u7002\u00c4\u00c9\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u00f8\u00a3\u00d8\u00d7\u009f\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u00ae\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb\u7003\u2591\u5002\u2502\u2524\u7002\u00c1\u501b\u00c0\u00a9\u2563\u2551\u2557\u255d\u00a2\u00a5\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u00e3\u00c3\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u00a4\u00f0\u00d0\u7002\u00ca\u00c8\u0131\u7003\u00cd\u5010\u2518\u250c\u2588\u2584\u00a6\u00cc\u2580\u00d3\u00df\u00d4\u00d2\u00f5\u00d5\u00b5\u00fe\u00de\u7002\u00da\u00d9\u00fd\u00dd\u00af\u00b4\u00ad\u00b1\u008f\u00be\u8002\u0014\u00f7\u00b8\u00b0\u00a8\u00b7\u00b9\u00b3\u00b2\u008e\u00a0");
                            charMap['\325'] = '\u20ac';
                            break;
                        }
                        case 341: {
                            charMap = StringUtil.expandChars("\0\u7002\u263a\u7002\u2665\u5008\u2663\u2660\u25cf\u25d8\u25cb\u25d9\u2642\u2640\u7002\u266a\u5011\u263c\u25b6\u25c0\u2195\u203c\u00b6\u00a7\u25ac\u21a8\u2191\u2193\u2192\u2190\u221f\u2194\u25b2\u25bc\u705f \u5001\u2302\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u7002\u00ea\u00e8\u00ef\u00ee\u00ec\u7002\u00c4\u00c9\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u7002\u00a2\u5013\u00a5\u20a7\u0192\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u2310\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb\u7003\u2591\u5002\u2502\u2524\u7002\u2561\u500f\u2556\u2555\u2563\u2551\u2557\u255d\u255c\u255b\u2510\u2514\u2534\u252c\u251c\u2500\u253c\u7002\u255e\u5007\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u7002\u2567\u7002\u2564\u5002\u2559\u2558\u7002\u2552\u5009\u256b\u256a\u2518\u250c\u2588\u2584\u258c\u2590\u2580\u7002\u03b1\u5012\u0393\u03c0\u03a3\u03c3\u03bc\u03c4\u03a6\u0398\u03a9\u03b4\u221e\u00d8\u220a\u2229\u2261\u00b1\u2265\u2264\u7002\u2320\u500a\u00f7\u2248\u00b0\u00b7\u02d9\u221a\u207f\u00b2\u25aa ");
                            break;
                        }
                    }
                }
            }
            // The arguments are cached only on this path, so a repeated identical call returns -1
            // at once.
            cachedTypeface = fontIndex;
            cachedFixedPitch = scaleable;
            cachedPitch = pitch;
            cachedHeight = height;
            cachedStyle = spacing;
            cachedWeight = italic;
            cachedSymbolSet = symbolSet;
        }
        // font[0] is written only when a soft font is current; callers must not read a stale entry
        // when this path leaves it unset.
        if (currentFont!=null) {
            font[0] = currentFont;
        }
        return charAdv;
    }

    /**
     * Draw a rectangular area of monochrome bitmap pixels on the page
     * @param src bitmap array to be drawn
     * @param x horizontal position in PCL pixels
     * @param y vertical position in PCL pixels
     * @param width horizontal area of image
     * @param height vertical area of image
     */
    public abstract void writeRaster(byte[] src, int x, int y, int width, int height);

    /**
     * Render the supplied text and return its width in PCL pixels
     * @param text text string to be drawn
     * @param x horizontal position in PCL pixels
     * @param y vertical position in PCL pixels
     */
    public abstract int getStringWidth(String text, int x, int y);

    /**
     * Fill area of page with given colour
     * @param src colour index array
     * @param left horizontal position in PCL pixels
     * @param top vertical position in PCL pixels
     * @param width horizontal area of image
     * @param height vertical area of image
     * @param transparent transparency flag
     */
    public abstract void fillRaster(byte[] src, int left, int top, int width, int height, boolean transparent);

    /**
     * Draw a rectangular area of colour pixels on the page
     * @param pixels colour pixel array
     * @param x horizontal position in PCL pixels
     * @param y vertical position in PCL pixels
     * @param width horizontal area of image
     * @param height vertical area of image
     * @param transparent transparency flag
     * @throws java.lang.Exception
     */
    public abstract void fillPixels(int pixels[], int x, int y, int width, int height, boolean transparent) throws Exception;

    /**
     * Determine the character advance of a font with the given attributes
     * @return character advance at the given resolution, or 0
     */
    public abstract int measureChar(int symSet, int height, byte italic, byte bold,
		boolean scaleable, int ptSize);

    /**
     * Draw character to page
     */
    public abstract void writeGlyph(int fontNumber, int symbolSet, int height, int bcount, int stroke, int xdim, int offset, int index);

    /**
     * Initialise raster operation of PCL remote graphics
     * @param clrMode 0=colour, 1=grayscale, 2=invert grayscale, 3=inverse line colour
     * @param xres PCL raster X resolution
     * @param yres PCL raster Y resolution
     */
    public final void setRasterFormat(int clrMode, int xres, int yres, int aBits, int rBits, int gBits, int bBits) {
        // Besides recording the format, this sets pixelMask, opaqueValue and altValue, which
        // updateColor and convertPixels read.
        colorMode = clrMode;
        rasterResX = xres;
        rasterResY = yres;
        // A raster resolution above the PCL resolution only prints a warning; the values are
        // stored anyway.
        if (rasterResX>pclResX) {
            System.out.println("X Raster resolution="+rasterResX+" greater than PCL resolution="+pclResX);
        }
        if (rasterResY>pclResY) {
            System.out.println("Y Raster resolution="+rasterResY+" greater than PCL resolution="+pclResY);
        }
        alphaBits = aBits;
        redBits = rBits;
        greenBits = gBits;
        blueBits = bBits;
        int bpp = aBits+rBits+gBits+bBits;
        // Total bits per pixel across the four fields. Example: 1+2+2+2 = 7 gives pixelMask 0x7F.
        pixelMask = (1<<bpp)-1;
        switch(clrMode){
        case 0:  //Colour mode
        case 2:  //Invert grayscale
            // In modes 0 and 2 an all-ones index is treated as black and zero as white; grayscale
            // reverses this.
            opaqueValue = pixelMask;
            altValue = 0;
            break;
        case 1:  //Grayscale
            opaqueValue = 0;
            altValue = pixelMask;
            break;
        case 3:  //Inverse Index colour
            // In modes 3 and 4 the opaque value has every alpha bit set and all colour bits clear.
            // Example: 1 alpha bit in 7 bits gives 0x40.
            opaqueValue = ((1<<aBits)-1)<<(bpp-aBits);
            altValue = 0;
            break;
        case 4:  //Index colour mode
            opaqueValue = ((1<<aBits)-1)<<(bpp-aBits);
            // Mode 4 also treats all colour bits set with no alpha as the white index, for example
            // 0x3F.
            altValue = (pixelMask>>aBits);
            break;
        }
        // The subclass buffers are reset only after all format fields are set, so it can size them
        // from the new values.
        resetRaster(false);
    }

    /**
     * Reset the raster buffers for current raster operation
     * @param transferrable
     */
    public abstract void resetRaster(boolean transferrable);

    /**
     * Move a series of bits from one bitarray to another with transparency
     * and bitwise inversion
     * @param src source array
     * @param srcIndex source start index
     * @param srcBitOffset source start bit index
     * @param dst destination array
     * @param dstIndex destination start index
     * @param dstBitOffset destination start bit index
     * @param bitCount number of bits to copy
     * @param reverse perform inverse copy
     */
    protected static void copyBits(byte[] src, int srcIndex, int srcBitOffset, byte[] dst,
            int dstIndex, int dstBitOffset, int bitCount, boolean reverse) {
        // Converts bit offsets to a starting byte plus a bit within that byte. The source's bit
        // offset is stored negated so that later additions of 8 leave bx as the count of valid
        // bits in the window.
        int ix = srcIndex+(srcBitOffset>>>3);
        int bx = -(srcBitOffset&0x7);   //negated source bit offset
        int dx = dstIndex+(dstBitOffset>>>3);
        int db = dstBitOffset&0x7;
        // Reverse writes the inverted source bits into the destination. Any destination bits that
        // run past the end of the source are set to 1.
        if (reverse) {
            int len = src.length;
            // Fast path when both ends are byte-aligned: whole bytes are inverted and copied,
            // stopping early if the source ends first.
            if (bx==0&&bitCount>=8&&db==0) {
                int bb = bitCount>>3;
                if (len<ix+bb) {
                    bb = len-ix;
                }
                bitCount -= bb<<3;
                while (--bb>=0) {
                    dst[dx++] = (byte)~src[ix++];
                }
                if (bitCount==0) {
                    return;
                }
            }
            // pC is the number of requested bits beyond the end of the source. Example: 4 source
            // bytes, start byte 2, bit offset 3 leaves 13 bits, so a request of 20 gives pC = 7
            // and copies 13.
            int pC = (bitCount-((len-ix)*8+bx));
            if (pC>0) {
                bitCount -= pC;
            } else {
                pC = 0;
            }
            int sw;
            // sw is a 32-bit window whose top bit is always the next source bit. An unaligned
            // start shifts the unwanted leading bits out and preloads a second byte.
            if (bx==0) {
                bx = 8;
                sw = ((int)(src[ix++]&0xff))<<24;
            } else {
                bx += 8;
                sw = ((int)(src[ix++]&0xff))<<(32-bx);
                if (ix<len) {
                    bx += 8;
                    sw |= ((int)(src[ix++]&0xff))<<(32-bx);
                }
            }
            // Handles a destination that starts partway into a byte before the whole-byte loop
            // runs.
            if (db!=0) {
                if (bitCount<(8-db)) {
                    // A short field that fits inside one destination byte is first set to 1 and
                    // then cleared where the source has 1 bits. Example: db 3 and 2 bits work on
                    // the mask 0x18.
                    dst[dx] |= (byte)((int)0xff>>>(8-bitCount))<<(8-db-bitCount);
                    dst[dx] &= (byte)~((sw>>>(32-bitCount))<<(8-db-bitCount));
                    db += bitCount;
                    bitCount = 0;
                } else {
                    dst[dx] |= (byte)((int)0xff>>>db);
                    // Fills the low 8-db bits of the byte with the top of the window, then shifts
                    // the window and tops it up so at least 8 bits are ready.
                    dst[dx++] &= (byte)~(sw>>>(24+db));
                    bitCount -= (8-db);
                    bx -= (8-db);
                    sw <<= (8-db);
                    db = 0;
                    if (bx<8&&ix<len) {
                        bx += 8;
                        sw |= ((int)(src[ix++]&0xff))<<(32-bx);
                    }
                }
            }
            // Writes one inverted byte per pass. The next source byte is loaded just below the
            // bits still held, and the loop stops when the source runs out.
            while (bitCount>=8) {
                dst[dx++] = (byte)~(sw>>>24);
                sw <<= 8;
                bitCount -= 8;
                if (ix<len) {
                    sw |= ((int)(src[ix++]&0xff))<<(32-bx);
                } else {
                    break;
                }
            }
            // The last partial byte's top bitCount bits get the inverted remaining source bits; db
            // records where they end so the padding can continue from there.
            if (bitCount>0) {
                dst[dx] |= (byte)((int)0xff<<(8-bitCount));
                dst[dx] &= (byte)~((sw>>>(32-bitCount))<<(8-bitCount));
                db = bitCount;
            }
            // Pads the bits past the source end with 1s, starting at db and continuing byte by
            // byte until pC is used up.
            while (pC>0) {
                if (pC<=8-db) {
                    if (db==0) {
                        dst[dx] |= (byte)((int)0xff<<(8-pC));
                    } else {
                        dst[dx] |= (byte)((int)0xff>>(8-pC))<<(8-db-pC);
                    }
                    break;
                }
                if (db==0) {
                    dst[dx++] = (byte)0xff;
                    pC -= 8;
                } else {
                    dst[dx++] |= (byte)((int)0xff>>db);
                    pC -= (8-db);
                    db = 0;
                }
            }
        } else {
            int len = src.length;
            // Same aligned fast path as the reverse branch, but the copy is transparent: source 1
            // bits clear destination bits and 0 bits leave them as they were.
            if (bx==0&&bitCount>=8&&db==0) {
                int bb = bitCount>>3;
                if (len<ix+bb) {
                    bb = len-ix;
                }
                bitCount -= bb<<3;
                while (--bb>=0) {
                    dst[dx++] &= (byte)~src[ix++];
                }
                if (bitCount==0) {
                    return;
                }
            }
            // Only bits that exist in the source are processed; destination bits past its end are
            // left as they were.
            int pC = (bitCount-((len-ix)*8+bx));
            if (pC>0) {
                bitCount -= pC;
            }
            int sw;
            if (bx==0) {
                bx = 8;
                sw = ((int)(src[ix++]&0xff))<<24;
            } else {
                bx += 8;
                sw = ((int)(src[ix++]&0xff))<<(32-bx);
                if (ix<len) {
                    bx += 8;
                    sw |= ((int)(src[ix++]&0xff))<<(32-bx);
                }
            }
            // Leading partial destination byte: source 1 bits clear matching bits, and the window
            // is realigned as in the reverse branch.
            if (db!=0) {
                if (bitCount<=(8-db)) {
                    dst[dx++] &= (byte)~((sw>>>(32-bitCount))<<(8-db-bitCount));
                    bitCount = 0;
                } else {
                    dst[dx++] &= (byte)~(sw>>>(24+db));
                    bitCount -= (8-db);
                    bx -= (8-db);
                    sw <<= (8-db);
                    if (bx<8&&ix<len) {
                        bx += 8;
                        sw |= ((int)(src[ix++]&0xff))<<(32-bx);
                    }
                }
            }
            // Whole-byte clears driven by the window, stopping once the source is exhausted.
            while (bitCount>=8) {
                dst[dx++] &= (byte)~(sw>>>24);
                sw <<= 8;
                bitCount -= 8;
                if (ix<len) {
                    sw |= ((int)(src[ix++]&0xff))<<(32-bx);
                } else {
                    break;
                }
            }
            // The top bitCount bits of the final byte are cleared where the source bits are 1.
            if (bitCount>0) {
                dst[dx] &= (byte)~((sw>>>(32-bitCount))<<(8-bitCount));
            }
        }
    }

    /**
     * Expand each source bit into a destination element of bpc bits
     * @param src source array
     * @param bitOffset start bit index
     * @param dst destination array
     * @param dstIndex destination start index
     * @param offset destination start element
     * @param count number of bits to copy
     * @param bpc size of destination elements in bits
     * @param add add to current contents
     */
    protected static void fillBits(byte[] src, int bitOffset, byte[] dst, int dstIndex,
            int offset, int count, int bpc, boolean add) {
        // Source bits are read from bitOffset. The destination element position is offset*bpc bits
        // past dstIndex. Example: offset 3 with bpc 2 is bit 6, so db = 2 bits remain in that
        // byte.
        int rx = bitOffset>>>3;
        int eb = 8 - (bitOffset&0x7);
        int db = 8 - (offset*bpc&0x7);
        dstIndex += (offset*bpc>>>3);
        // The first source byte is shifted so the wanted bit sits in the sign position; a shift of
        // 24 or more also discards the byte's sign extension.
        int sw = ((int)src[rx++])<<(32-eb);
        // Arithmetic shift fills the top bpc bits with 1s. Example: bpc 4 gives 0xF0000000, the
        // mask for one element.
        int bt = 0x80000000>>(bpc-1);
        // Caps count at the number of whole elements left in dst. Example: length 10, dstIndex 2
        // and db 8 allow (7*8+8)/4 = 16 elements of 4 bits.
        int cl = ((dst.length-dstIndex-1)*8+db)/bpc;
        if (count>cl) {
            count = cl;
        }
        count--;
        while (count>=0) {
            // After every 8 bits the next source byte is loaded; past the end of src the window
            // keeps shifting in zeros.
            if (eb==0) {
                eb = 8;
                if (rx<src.length) {
                    sw = ((int)(src[rx++]&0xff))<<24;
                }
            }
            // A negative window means the current source bit is 1, which clears all bits of the
            // destination element.
            if (sw<0) {
                int bx = bt;
                bx = ~bx;
                int dd;
                for (int d=bpc; d>0; d-=dd) {
                    dd = Math.min(d, db);
                    // Shifting right by 32-db lines the mask's top bits up with the db free low
                    // bits of the byte. Example: bpc 4 and db 8 AND the byte with 0x0F, which
                    // clears its upper nibble.
                    dst[dstIndex] &= (byte)(bx>>>(32-db));
                    if ((db -= dd)==0) {
                        db = 8;
                        ++dstIndex;
                    }
                    bx <<= dd;
                }
            } else if (add) {
                // With add set, a 0 source bit sets every bit of the element to 1, the opposite of
                // the clear above.
                int bx = bt;
                int dd;
                for (int d=bpc; d>0; d-=dd) {
                    dd = Math.min(d, db);
                    dst[dstIndex] |= (byte)(bx>>>(32-db));
                    if ((db -= dd)==0) {
                        db = 8;
                        ++dstIndex;
                    }
                    bx <<= dd;
                }
            } else {
                // Without add, a 0 source bit leaves the element untouched and only advances bpc
                // bits, wrapping into following bytes.
                dstIndex += (bpc>>>3);
                db -= (bpc&0x7);
                while (db<0) {
                    db += 8;
                    ++dstIndex;
                }
            }
            // Moves the next source bit into the sign position and counts down both the bits left
            // in this byte and the elements left.
            sw <<= 1;
            --eb;
            --count;
        }
    }

    /**
     * Convert remote graphics pixels from any format into 8-bit RGB
     */
    public final void convertPixels(int[] pixels, int ofs, int count) {
        // Rewrites pixels[ofs, ofs+count) in place using the format set by setRasterFormat. The
        // results keep each component at its own bit width; nothing here rescales them to 8 bits.
        int aBits = alphaBits;
        int rBits = redBits;
        int gBits = greenBits;
        int bBits = blueBits;
        int mask = pixelMask;
        int end = ofs+count;
        switch(colorMode) {
        case 2:  //Invert grayscale
        case 0:
            while (ofs<end) {
                // Java evaluates the array index on the left before the ofs++ on the right, so
                // each element is replaced by its own inverted, masked value.
                pixels[ofs] = ~pixels[ofs++]&mask;
            }
            break;
        case 3: {
            int rmask = (1<<rBits)-1;
            int gmask = (1<<gBits)-1;
            int bmask = (1<<bBits)-1;
            int pixel, sh, alpha;
            while (ofs<end) {
                // Splits off the alpha field from above the colour bits; mode 3 then inverts the
                // colour bits.
                pixel = pixels[ofs]&mask;
                alpha = pixel>>(rBits+gBits+bBits);
                pixel = ~pixel&(mask>>aBits);
                // A non-zero alpha lowers each channel by alpha scaled to that channel's range,
                // clamped at 0. Example: 1 alpha bit with 2-bit channels subtracts 3 from each, so
                // every channel becomes 0.
                if (alpha!=0) {
                    int b = pixel&bmask;
                    b -= alpha*bmask/((1<<aBits)-1);
                    b = (b<0)?0:b;
                    sh = pixel>>bBits;
                    int g = sh&gmask;
                    g -= alpha*gmask/((1<<aBits)-1);
                    g = (g<0)?0:g;
                    sh = sh>>gBits;
                    int r = sh;
                    r -= alpha*rmask/((1<<aBits)-1);
                    r = (r<0)?0:r;
                    // The channels are repacked without the alpha field.
                    pixels[ofs] = (((r)<<gBits)|g)<<bBits|b;
                } else {
                    pixels[ofs] = pixel;
                }
                ++ofs;
            }
            }
            break;
        case 4: {
            int rmask = (1<<rBits)-1;
            int gmask = (1<<gBits)-1;
            int bmask = (1<<bBits)-1;
            int pixel, sh, alpha;
            while (ofs<end) {
                pixel = pixels[ofs]&mask;
                alpha = pixel>>(rBits+gBits+bBits);
                // Mode 4 matches mode 3 except that the colour bits are not inverted.
                pixel = pixel&(mask>>aBits);
                if (alpha!=0) {
                    int b = pixel&bmask;
                    b -= alpha*bmask/((1<<aBits)-1);
                    b = (b<0)?0:b;
                    sh = pixel>>bBits;
                    int g = sh&gmask;
                    g -= alpha*gmask/((1<<aBits)-1);
                    g = (g<0)?0:g;
                    sh = sh>>gBits;
                    int r = sh;
                    r -= alpha*rmask/((1<<aBits)-1);
                    r = (r<0)?0:r;
                    pixels[ofs] = ((r<<gBits)|g)<<bBits|b;
                } else {
                    pixels[ofs] = pixel;
                }
                ++ofs;
            }
            }
            break;
        // Grayscale and unknown modes leave the pixels unchanged.
        case 1:  //Grayscale
        default:
            break;
        }
    }

    /**
     * Grows r1 in place to the smallest rectangle covering both; r2 is not modified. Example:
     * (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
     */
    static void unionRect(Rectangle r1, Rectangle r2) {
        int nx = Math.min(r1.x, r2.x);
        int nw = Math.max(r1.x+r1.width, r2.x+r2.width);
        int ny = Math.min(r1.y, r2.y);
        int nh = Math.max(r1.y+r1.height, r2.y+r2.height);
        r1.setBounds(nx, ny, nw-nx, nh-ny);
    }

    protected EasyPrinter context;
    /**
     * One of 0 to 4, as decoded by updateColor and convertPixels; setRasterFormat sets it.
     */
    private int colorMode=0;
    /**
     * Current foreground as 0xRRGGBB, set by updateColor before applyColor runs.
     */
    protected int color = 1;
    protected int pclResX;
    protected int pclResY;
    protected int rasterResX;
    protected int rasterResY;
    protected int fontResY;
    protected int alphaBits=1;
    protected int redBits=0;
    protected int greenBits=0;
    protected int blueBits=0;
    /**
     * Low bits-per-pixel ones; the defaults describe a 1-bit format.
     */
    protected int pixelMask=1;
    /**
     * Indexes equal to opaqueValue draw black and those equal to altValue draw white in
     * updateColor.
     */
    protected int opaqueValue=1;
    protected int altValue=0;
    protected int pendingFont=-1;
    protected int pendingStyle=0;
    protected int pendingSize=0;
    protected int pendingFlags=0;
    protected int spacingOn = 1;
    /**
     * Largest underline drop seen on the pending run; flushUnderline resets it to 0.
     */
    private int maxAscent=0;
    /**
     * -1 means no deferred underline run is pending; otherwise the run spans underlineStart to
     * underlineEnd at line underlineY.
     */
    private int underlineStart=-1;
    private int underlineEnd=0;
    private int underlineY=0;
    /**
     * Maps character codes 0..255 to the chars drawn when no soft font is current; built lazily by
     * selectFont.
     */
    private char[] charMap;
    /**
     * The last selection attributes, used by selectFont to return -1 early on a repeat call.
     */
    private int cachedTypeface;
    private boolean cachedFixedPitch;
    private float cachedPitch;
    private float cachedHeight;
    private byte cachedStyle;
    private byte cachedWeight;
    private int cachedSymbolSet;
    /**
     * Downloaded soft fonts in the order added, or null when none exist; lookups scan from the
     * end.
     */
    Vector softFonts;
    /**
     * One-entry lookup cache for font-number searches; any method that removes fonts must clear
     * it.
     */
    FontData lastFont;
    /**
     * Soft font used by drawChar, or null when characters go through charMap.
     */
    FontData currentFont;
}
