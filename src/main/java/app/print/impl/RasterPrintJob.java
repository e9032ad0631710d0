/*
 * Renders a printed page into an in-memory raster and sends it to a JIPrt printer as bitmaps.
 * drawString sets up the job from PrintSettings, asking for a printer when needed, and then runs
 * drawPage. drawPage keeps resuming the context; at each page end it merges the logged dirty
 * rectangles and sends each one with drawBitMap or drawBitMap32. While a page is open,
 * writeRaster, fillRaster, fillPixels and writeGlyph paint into rows, one scanline array each, in
 * the layout given by colorMode and rowBytes. resetRaster must run first to pick that layout and
 * the background value, and every painted area is logged through addDirtyRect.
 */
package app.print.impl;

import app.awt.ContainerHandle;
import hob.comm.Hobjni;
import app.fileio.c_winjni;
import hob.tools.HOBException;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Most state here lasts one page: drawPage sets rows, dirtyRects and dirtyBounds to null and
 * colorMode to -1 after sending a painted page, and resetRaster(true) builds them again at the
 * next page start. The colorMode values are: 0 for one bit per pixel, 1 for three bit planes, 2
 * for one byte, 3 for two bytes with the high byte first, and 4 for three bytes per pixel.
 */
final class RasterPrintJob extends PclTextRenderer
{
   /**
    * The device the job is opened on. It receives the job properties, the bitmaps, the page starts
    * and form feeds, and the text and fill calls that are passed through.
    */
   private final JIPrt printer;
   /**
    * Sixteen job property slots, indexed by position and handed to Open. Slot 0 holds the printer
    * or user name and fillJobSettings writes the others. The array is allocated on the first
    * drawString and kept across jobs, and paintGlyph compares new values against it.
    */
   private String[] jobOptions;
   /**
    * Flags returned by context.resume2. Bit 2 starts a page, bit 1 ends a page so it is sent, and
    * bit 4 ends drawPage.
    */
   private int state;
   // Gray values of the two entries of the monochrome palette
   private static byte[] palette = { 0, -1 };
   /**
    * -1 while no page buffer exists. Otherwise it is the layout resetRaster picked from the summed
    * channel bit counts.
    */
   private int colorMode;
   /**
    * One entry per scanline, pageSize.height entries in all. A null entry is an untouched line: it
    * is created and filled with the background on its first write, and it is sent as background
    * when the page is output.
    */
   private byte[][] rows;
   /**
    * The page size in device pixels, set by fillJobSettings from paperW and paperH. It sizes rows
    * and is used to clip every drawing call.
    */
   private Dimension pageSize;
   /**
    * The areas painted since the page began, in the order they were logged. It is null until the
    * first addDirtyRect. drawPage merges these areas and sends only them.
    */
   private Vector<Rectangle> dirtyRects;
   /**
    * The union of every logged area. Null means nothing was painted, and drawPage then only feeds
    * the page.
    */
   private Rectangle dirtyBounds;
   /**
    * The length of each scanline array in the current mode. It is width * 3 or width * 2, width,
    * three planes of (width + 7) >>> 3 bytes, or one such plane.
    */
   private int rowBytes;

   /**
    * The constructor only stores references. No page buffer exists until resetRaster(true) runs at
    * the first page start, and jobOptions stays null until the first drawString.
    */
   public RasterPrintJob( EasyPrinter easyPrinter, JIPrt printer )
   {
      super( easyPrinter );
      this.jobOptions = null;
      this.printer = printer;

      this.rows = null;
      this.pageSize = null;
      this.dirtyRects = null;
      this.colorMode = -1;
   }

   /**
    * Lets the user pick one printer from the system list and writes its name into
    * chosenPrinter[0]. It returns false only when the user cancels the dialog. Every other outcome
    * returns true and leaves chosenPrinter unchanged, so the job goes on with the options it
    * already has: a missing container, a source of another type, a null list, or a HOBException.
    */
   private boolean selectPrinter( Object printerSrc, String[] chosenPrinter ) {
      ContainerHandle awtContext = context.getContainer();
      if( awtContext == null ) {
         return true;
      }
      
      String[] printerList;
      String[] defPrtArr;
      try {
         // printerSrc is the context's user data. Only Hobjni and c_winjni are asked for printers,
         // both through getPrtList and getDefaultPrt.
         if( ( printerSrc instanceof Hobjni ) ) {
            printerList = ((Hobjni) printerSrc).getPrtList();
            if( printerList == null ) {
               return true;
            }
            defPrtArr = ( (Hobjni) printerSrc ).getDefaultPrt();
         } else if( printerSrc instanceof c_winjni ) {
            printerList = ( (c_winjni) printerSrc ).getPrtList();
            if( printerList == null ) {
               return true;
            }
            defPrtArr = ( (c_winjni) printerSrc ).getDefaultPrt();
         } else {
            return true;
         }
      } catch( HOBException e ) {
         // A failure to read the system printers is printed to stderr and handled like an empty
         // answer, so printing continues without a choice.
         System.err.println("Could not get system printers - " + e.getLocalizedMessage());
         return true;
      }
   
      String defPrtName = null;
      String defPrtDes = null;
      // The default printer array is read as a name followed by a description. With fewer than two
      // entries both become empty strings; nothing then matches and the first printer stays
      // preselected.
      if( defPrtArr != null && defPrtArr.length > 1 ) {
         defPrtName = defPrtArr[0];
         defPrtDes = defPrtArr[1];
      }
      if( defPrtName == null ) {
         defPrtName = "";
      }
      if( defPrtDes == null ) {
         defPrtDes = "";
      }
      int defPrtIndex = 0;
   
      // The list is read in groups of three strings, and only the first of each group is offered.
      // For example, six strings give two choices, taken from positions 0 and 3.
      String[] choices = new String[printerList.length / 3];
      for( int i = 0, j = 0; i < printerList.length; i += 3, j++ ) {
         choices[j] = printerList[i];
   
         // The default may match either its name or its description, ignoring case. If several
         // entries match, the last one wins, because the loop keeps overwriting defPrtIndex.
         if( defPrtName.equalsIgnoreCase( choices[j] ) || defPrtDes.equalsIgnoreCase( choices[j] ) ) {
            defPrtIndex = j;
         }
      }
   
      // chooseFromList shows the choices with the default preselected. Any negative result counts
      // as a cancel.
      int chosen = EasyPrinter.chooseFromList( awtContext, choices, defPrtIndex );
      if( chosen < 0 ) {
         return false;
      }
   
      // Only the chosen name is stored. It lands in slot 0 of the options, which Open then
      // receives.
      chosenPrinter[0] = choices[chosen];
      return true;
   }
   
   /**
    * Runs one print job. It fills the options, opens the printer, prints pages through drawPage,
    * and closes the printer. It returns 1 when the user cancels the printer choice or Open fails,
    * and 2 once drawPage returns.
    */
   public final int drawString( int statusFlags, String username, PrintSettings settings, int paperW, int paperH, boolean landscape, String title )
      throws Exception
   {
      if (this.jobOptions == null) {
         this.jobOptions = new String[16];
      }
      // With statusFlags 0, the name slot gets the user name, or "default" for null, before the
      // prompt test. The prompt below therefore never runs in that case.
      if (statusFlags == 0) {
         this.jobOptions[0] = ((username == null) ? "default" : username);
      }
      Object printerSrc;
      // The printer dialog appears only when all three hold: the context status is 0, no name is
      // stored yet, and the context carries user data. A cancel there ends the job with 1 before
      // anything is opened.
      if (this.context.getStatusFlags() == 0 && this.jobOptions[0] == null && (printerSrc = this.context.getUserData()) != null && !this.selectPrinter(printerSrc, this.jobOptions)) {
         return 1;
      }
      // The options are rebuilt on every job, so paper, resolution, margins and pageSize follow
      // the settings passed now. Slot 0 may carry over from an earlier job.
      this.fillJobSettings(this.jobOptions, settings, paperW, paperH, landscape);
      // Open receives the title and all sixteen slots. On failure the printer's error code is
      // printed and no page is drawn.
      if (!this.printer.Open(title, this.jobOptions)) {
         System.out.println("JIPrt.getPrintJob returned error " + this.printer.GetError());
         return 1;
      }
      // Status 2 clears the stored name once Open has used it, so a later job that finds the slot
      // empty can prompt again.
      if (statusFlags == 2) {
         this.jobOptions[0] = null;
      }
      // State 2 makes the first pass of drawPage start a page.
      this.state = 2;
      try {
         this.drawPage();
      }
      finally {
         // Close runs in finally, so an exception thrown while painting still closes the job
         // before it propagates.
         this.printer.Close();
      }
      return 2;
   }
   
   /**
    * Changes job properties between pages. It returns false, changing nothing, while a page buffer
    * exists, that is while rows is not null. jobOptions must already be allocated by drawString.
    * The recomputed values are not stored back into jobOptions, so later calls still compare
    * against the options of the last drawString.
    */
   public final boolean paintGlyph( PrintSettings settings, int paperW, int paperH, boolean landscape )
   {
      if (this.rows != null) {
         return false;
      }
      String[] newJobFlags = new String[16];
      // Besides filling newJobFlags, this call replaces pclResX, pclResY, fontResY and pageSize on
      // the object. The next page is therefore laid out with the new values, including for slots
      // that are not resent.
      this.fillJobSettings(newJobFlags, settings, paperW, paperH, landscape);
      for (int i = 0; i < newJobFlags.length; ++i) {
         // A slot is sent only if its new value is non-null and the stored value is null or
         // different. A slot whose new value is null is never sent, so it cannot clear a stored
         // value.
         if (newJobFlags[i] != null && (this.jobOptions[i] == null || !newJobFlags[i].equals(this.jobOptions[i]))) {
            this.printer.setstringproperty(i, newJobFlags[i]);
         }
      }
      return true;
   }
   
   /**
    * Writes the job options into array by fixed slot. It also copies orientation, resolution and
    * page size into the fields that painting uses. Slot 1 gets the paper name, slot 2 the numeric
    * paper code, 3 the orientation and 5 the copies. Slots 6 and 7 get a custom height and width,
    * 9, 14 and 15 the top, right and bottom margins, and 10 and 11 the resolution. Slots 0, 4, 8
    * and 13 are never written here.
    */
   private void fillJobSettings( String[] array, PrintSettings settings, int paperW, int paperH, boolean landscape )
   {
      this.fontResY = settings.landscape;
      this.pclResX = settings.resolution;
      this.pclResY = settings.resolution;
      this.pageSize = new Dimension(paperW, paperH);
      String s = null;
      // The paper code in settings.linesPerPage selects a named size. Any code not listed leaves
      // slot 1 as it was and sends a custom size instead.
      switch (settings.linesPerPage) {
         case 1: {
            s = "executive";
            break;
         }
         case 2: {
            s = "letter";
            break;
         }
         case 3: {
            s = "legal";
            break;
         }
         case 6: {
            s = "ledger";
            break;
         }
         case 26: {
            s = "a4";
            break;
         }
         case 27: {
            s = "a3";
            break;
         }
         case 100: {
            s = "b5";
            break;
         }
         case 90: {
            s = "env_dl";
            break;
         }
         case 91: {
            s = "env_c5";
            break;
         }
         case 81: {
            s = "env_10";
            break;
         }
         case 80: {
            s = "env_monarch";
            break;
         }
         default: {
            // The custom size scales page pixels by 2540 per resolution unit with integer
            // division. Taking the resolution as pixels per inch, that gives hundredths of a
            // millimetre: 2480 pixels at 300 gives 2480 * 2540 / 300 = 20997. A resolution of 0
            // throws ArithmeticException here.
            array[7] = Integer.toString(paperW * 2540 / this.pclResX);
            array[6] = Integer.toString(paperH * 2540 / this.pclResY);
            break;
         }
      }
      if (s != null) {
         array[1] = s;
      }
      // The orientation word follows settings.landscape, held in fontResY, being 1. Slot 12
      // follows the landscape argument, and the two do not depend on each other.
      if (this.fontResY == 1) {
         array[3] = "landscape";
      }
      else {
         array[3] = "portrait";
      }
      array[5] = Integer.toString(settings.copies);
      // Slot 12 is inverted: "false" when landscape is true, "true" otherwise.
      array[12] = (landscape ? "false" : "true");
      array[9] = Integer.toString(settings.marginTop);
      array[14] = Integer.toString(settings.marginRight);
      array[10] = Integer.toString(this.pclResX);
      array[11] = Integer.toString(this.pclResY);
      array[15] = Integer.toString(settings.marginBottom);
      array[2] = Integer.toString(settings.linesPerPage);
   }
   
   /**
    * Drives page output until resume2 reports bit 4. When bit 2 is set, the raster is rebuilt and
    * StartPage is sent. resume2 then lets the context paint. When the new state has bit 1 set, the
    * painted areas are converted and sent, followed by FormFeed. It returns 0 whenever it ends
    * normally.
    */
   private int drawPage() {
      while ((this.state & 0x4) == 0x0) {
         if ((this.state & 0x2) != 0x0) {
            // When colorMode is -1, as at the first page and after a painted page was sent, this
            // allocates a new rows array with every line null. Otherwise it keeps the current rows
            // and converts them if the depth has changed.
            this.resetRaster(true);
            this.printer.StartPage();
         }
         // resume2 returns the next state. The painting calls that fill rows happen while it runs.
         this.state = this.context.resume2();
         if ((this.state & 0x1) != 0x0) {
            final RasterPrintJob rasterPrintJob = this;
            byte[] src = null;
            int[] src2 = null;
            byte[] bgr = null;
            int[] bgrm = null;
            final int pageH = rasterPrintJob.pageSize.height;
            final int pageW = rasterPrintJob.pageSize.width;
            // With nothing painted, the page is still fed. rows and colorMode are not cleared in
            // this branch, so the next page start keeps the existing buffer.
            if (rasterPrintJob.dirtyBounds == null) {
               rasterPrintJob.printer.FormFeed();
               rasterPrintJob.dirtyRects = null;
            }
            else {
               int n = 0;
               // pendingStyle, pendingSize and pendingFlags hold the red, green and blue bit
               // counts that resetRaster recorded for the current layout. Here they build either
               // the palette or the channel masks.
               final int grayMask = rasterPrintJob.pendingStyle;
               final int rmask = rasterPrintJob.pendingSize;
               final int gmask = rasterPrintJob.pendingFlags;
               switch (rasterPrintJob.colorMode) {
                  // Mode 0 builds its palette from the two-entry table: index 0 becomes three
                  // bytes of 0 and index 1 three bytes of -1, which is 255. A set raster bit
                  // therefore prints at full value.
                  case 0: {
                     bgr = new byte[RasterPrintJob.palette.length * 3];
                     for (int i = 0; i < RasterPrintJob.palette.length; ++i) {
                        bgr[n++] = RasterPrintJob.palette[i];
                        bgr[n++] = RasterPrintJob.palette[i];
                        bgr[n++] = RasterPrintJob.palette[i];
                     }
                     break;
                  }
                  case 1:
                  case 2: {
                     // Modes 1 and 2 get one three-byte entry for each pixel value from 0 to
                     // spacingOn, which is (1 << depth) - 1. Each channel field is scaled to
                     // 0..255 with its red part first. For 3, 3 and 2 bits, value 0x92 has red
                     // field 4, green 4 and blue 2, giving 4*255/7 = 145, 145 and 2*255/3 = 170.
                     // Because << and >> bind after +, maxRed << rmask + gmask shifts by the sum.
                     int j = rasterPrintJob.spacingOn;
                     bgr = new byte[(j + 1) * 3];
                     final int maxRed = (1 << grayMask) - 1;
                     final int maxGreen = (1 << rmask) - 1;
                     final int rm2 = maxRed << rmask + gmask;
                     final int gm2 = maxGreen << gmask;
                     final int maxBlue = (1 << gmask) - 1;
                     // When all three channel counts are 0, the depth came from alphaBits and the
                     // palette is a gray ramp g * 255 / j. With j = 15, entry 8 is 8 * 255 / 15 =
                     // 136.
                     if (maxRed == 0 && maxGreen == 0 && maxBlue == 0) {
                        for (int g = j; g >= 0; --g) {
                           bgr[g * 3] = bgr[g * 3 + 1] = bgr[g * 3 + 2] = (byte)(g * 255 / j);
                        }
                        break;
                     }
                     while (j >= 0) {
                        bgr[j * 3] = (byte)(((j & rm2) >> rmask + gmask) * 255 / maxRed);
                        bgr[j * 3 + 1] = (byte)(((j & gm2) >> gmask) * 255 / maxGreen);
                        bgr[j * 3 + 2] = (byte)((j & maxBlue) * 255 / maxBlue);
                        --j;
                     }
                     break;
                  }
                  case 3:
                  case 4: {
                     // Modes 3 and 4 pass channel bit masks instead of a palette. For 5, 6 and 5
                     // bits these are 0xF800, 0x07E0 and 0x001F.
                     bgrm = new int[3];
                     bgrm[0] = ((1 << grayMask) - 1) << rmask + gmask;
                     bgrm[1] = ((1 << rmask) - 1) << gmask;
                     bgrm[2] = (1 << gmask) - 1;
                     break;
                  }
                  default: {
                     break;
                  }
               }
               // The vector and the rects array hold the same Rectangle objects, so changing a
               // rect in the array also changes the vector entry. Scanning from the highest index
               // down keeps the two aligned, because removing entry j only shifts entries already
               // visited.
               final Vector<Rectangle> dirtyRects = rasterPrintJob.dirtyRects;
               int maxArea = 0;
               int j = dirtyRects.size();
               final Rectangle[] rects = new Rectangle[j];
               rasterPrintJob.dirtyRects.copyInto(rects);
            // First pass. Each rect is snapped outward to multiples of 4: x 5 width 6 becomes x 4
            // width 8. It is then folded into an earlier rect that has the same top and bottom and
            // a horizontal span that overlaps or touches it. The merged rect is removed and the
            // earlier one widened. The earlier rect is compared as it stands and gets snapped on
            // its own turn.
            mergeRows:
               while (--j >= 0) {
                  final Rectangle r1 = rects[j];
                  final int x1 = r1.x >> 2 << 2;
                  final int y1 = r1.y >> 2 << 2;
                  final int x2 = r1.x + r1.width + 3 >> 2 << 2;
                  final int y2 = r1.y + r1.height + 3 >> 2 << 2;
                  r1.setBounds(x1, y1, x2 - x1, y2 - y1);
                  int k = j;
                  while (--k >= 0) {
                     final Rectangle r2 = rects[k];
                     final int left1 = r2.x;
                     final int right1 = r2.x + r2.width;
                     if (y1 == r2.y && y2 == r2.y + r2.height && ((x1 >= left1 && x1 <= right1) || (left1 >= x1 && left1 <= x2) || (x2 >= left1 && x2 <= right1) || (right1 >= x1 && right1 <= x2))) {
                        final int x3 = (x1 < left1) ? x1 : left1;
                        final int w = ((x2 > right1) ? x2 : right1) - x3;
                        // The 1,000,000-pixel cap here and in the next two passes limits how far
                        // merging can grow a rect. It does not limit rects that were logged that
                        // large.
                        if (w * r2.height <= 1000000) {
                           r2.x = x3;
                           r2.width = w;
                           dirtyRects.removeElementAt(j);
                           continue mergeRows;
                        }
                     }
                  }
               }
               j = dirtyRects.size();
               dirtyRects.copyInto(rects);
            // Second pass. Rects with the same left and right edges whose vertical spans overlap
            // or touch are joined into the earlier one, under the same cap.
            mergeColumns:
               while (--j >= 0) {
                  final Rectangle r3 = rects[j];
                  final int left2 = r3.x;
                  final int top = r3.y;
                  final int right2 = left2 + r3.width;
                  final int bottom = top + r3.height;
                  int k2 = j;
                  while (--k2 >= 0) {
                     final Rectangle r4 = rects[k2];
                     final int top2 = r4.y;
                     final int bottom2 = r4.y + r4.height;
                     if (left2 == r4.x && right2 == r4.x + r4.width && ((top >= top2 && top <= bottom2) || (top2 >= top && top2 <= bottom) || (bottom >= top2 && bottom <= bottom2) || (bottom2 >= top && bottom2 <= bottom))) {
                        final int y3 = (top < top2) ? top : top2;
                        final int h = ((bottom > bottom2) ? bottom : bottom2) - y3;
                        if (r4.width * h <= 1000000) {
                           r4.y = y3;
                           r4.height = h;
                           dirtyRects.removeElementAt(j);
                           continue mergeColumns;
                        }
                     }
                  }
               }
               // Third pass. Any two rects are replaced by their bounding box when it is at most
               // 1,000,000 pixels and under 1.1 times their summed areas. Two 100 by 100 rects 10
               // rows apart give 100*210 = 21000, which is below 22000, so they merge. Two that
               // are 100 rows apart give 30000 and stay separate.
               j = dirtyRects.size();
               dirtyRects.copyInto(rects);
               Rectangle r5 = null;
               while (--j >= 0) {
                  r5 = rects[j];
                  final int x2a = r5.x;
                  final int y2a = r5.y;
                  final int x2b = x2a + r5.width;
                  final int y2b = y2a + r5.height;
                  int k3 = j;
                  while (--k3 >= 0) {
                     final Rectangle r1a = rects[k3];
                     final int x1a = r1a.x;
                     final int y1a = r1a.y;
                     final int x1b = x1a + r1a.width;
                     final int y1b = y1a + r1a.height;
                     final int xx = (x2a < x1a) ? x2a : x1a;
                     final int yy = (y2a < y1a) ? y2a : y1a;
                     final int xW = (x2b < x1b) ? x1b : x2b;
                     final int yH = (y2b < y1b) ? y1b : y2b;
                     final int mW = xW - xx;
                     final int mH = yH - yy;
                     if (mW * mH <= 1000000 && mW * mH < ((x2b - x2a) * (y2b - y2a) + (x1b - x1a) * (y1b - y1a)) * 11 / 10) {
                        r1a.setBounds(xx, yy, xW - xx, yH - yy);
                        dirtyRects.removeElementAt(j);
                        // r5 is cleared once it has been merged, so only rects that survive are
                        // measured. Merges only go into lower indices, which are measured later,
                        // so maxArea sees each final size.
                        r5 = null;
                        break;
                     }
                  }
                  if (r5 != null) {
                     final int area = r5.width * r5.height;
                     if (area > maxArea) {
                        maxArea = area;
                     }
                  }
               }
               // One buffer sized to the largest surviving area is reused for every rect. Each
               // rect fills it from index 0, with its own unclipped width as the stride.
               final int maxArea2 = maxArea;
               if (maxArea2 != 0) {
                  switch (rasterPrintJob.colorMode) {
                     case 0:
                     case 1:
                     case 2: {
                        src = new byte[maxArea2];
                        break;
                     }
                     case 3:
                     case 4: {
                        src2 = new int[maxArea2];
                        break;
                     }
                     default: {
                        throw new IllegalArgumentException("unknown color mode");
                     }
                  }
               }
               // Each rect is clipped to the page before rows are read. The bitmap call still gets
               // the unclipped x4, y4, w2 and h2, which describe the buffer layout.
               j = rasterPrintJob.dirtyRects.size();
               final byte spacingOn = (byte)rasterPrintJob.spacingOn;
               final byte[][] rows = rasterPrintJob.rows;
               while (--j >= 0) {
                  final Rectangle r6 = (Rectangle)rasterPrintJob.dirtyRects.elementAt(j);
                  final int rX = r6.x;
                  final int rY = r6.y;
                  int rW = r6.width;
                  int rH = r6.height;
                  final int x4 = rX;
                  final int y4 = rY;
                  final int w2 = rW;
                  final int h2 = rH;
                  // Clipping only shortens rW and rH. A rect's position is never moved.
                  if (rY + rH > pageH) {
                     rH = pageH - rY;
                  }
                  if (rX + rW > pageW) {
                     rW = pageW - rX;
                  }
                  // A rect that lies entirely off the page is skipped and nothing is sent for it.
                  if (rW <= 0 || rH <= 0) {
                     continue;
                  }
                  switch (rasterPrintJob.colorMode) {
                     // Mode 0 unpacks bits most significant first. Column c is bit 7 - (c & 7) of
                     // byte c >> 3, and ~c & 7 equals 7 - (c & 7). Each buffer row is filled from
                     // its right end backwards.
                     case 0: {
                        int v = rH;
                        while (--v >= 0) {
                           final byte[] row;
                           if ((row = rows[v + rY]) != null) {
                              // n starts rW entries past the start of buffer row v and counts
                              // down. Rows that do not exist yet become spacingOn, the background
                              // value.
                              n = v * w2 + rW;
                              int bcount = rX + rW;
                              while (--bcount >= rX) {
                                 --n;
                                 src[n] = (byte)(row[bcount >> 3] >> (~bcount & 0x7) & 0x1);
                              }
                              continue;
                           }
                           n = v * w2 + rW;
                           int bcount = rW;
                           while (--bcount >= 0) {
                              --n;
                              src[n] = spacingOn;
                           }
                        }
                        break;
                     }
                     // Mode 1 combines bit c of the three planes, each plane bytes long, into red
                     // << 2 | green << 1 | blue, which indexes the palette. Bits 1, 0 and 1 give
                     // index 5.
                     case 1: {
                        final int plane = rasterPrintJob.rowBytes / 3;
                        final int plane2 = plane << 1;
                        int v = rH;
                        while (--v >= 0) {
                           n = v * w2 + rW;
                           final byte[] row;
                           if ((row = rows[v + rY]) != null) {
                              int bcount = rX + rW;
                              while (--bcount >= rX) {
                                 final int shift = ~bcount & 0x7;
                                 final int offset = bcount >>> 3;
                                 --n;
                                 src[n] = (byte)((row[offset] >> shift & 0x1) << 2 | (row[plane + offset] >> shift & 0x1) << 1 | row[plane2 + offset] >> shift & 0x1);
                              }
                              continue;
                           }
                           int pos = v * w2 + rW;
                           int s = rW;
                           while (--s >= 0) {
                              --pos;
                              src[pos] = spacingOn;
                           }
                        }
                        break;
                     }
                     // Mode 2 rows already hold one palette index per pixel, so rW bytes are
                     // copied starting at column rX.
                     case 2: {
                        int v = rH;
                        while (--v >= 0) {
                           if (rows[v + rY] != null) {
                              System.arraycopy(rows[v + rY], rX, src, v * w2, rW);
                              continue;
                           }
                           n = v * w2 + rW;
                           int bcount = rW;
                           while (--bcount >= 0) {
                              --n;
                              src[n] = spacingOn;
                           }
                        }
                        break;
                     }
                     // Mode 3 joins each pixel's two bytes, high byte first, into a 16-bit value.
                     // The & 0xFF stops the signed bytes from extending their sign.
                     case 3: {
                        int v = 0;
                        while (v < rH) {
                           n = v * w2;
                           final byte[] row = rows[rY + v];
                           ++v;
                           if (row != null) {
                              int bcount = rX << 1;
                              while (bcount < (rX + rW) << 1) {
                                 src2[n++] = (row[bcount++] & 0xFF) << 8 | (row[bcount++] & 0xFF);
                              }
                              continue;
                           }
                           for (int s = 0; s < rW; ++s) {
                              src2[n++] = spacingOn;
                           }
                        }
                        break;
                     }
                     // Mode 4 joins three bytes, the first one highest, into a 24-bit value.
                     case 4: {
                        int v = 0;
                        while (v < rH) {
                           n = v * w2;
                           final byte[] row = rows[rY + v];
                           ++v;
                           if (row != null) {
                              int bcount = rX * 3;
                              while (bcount < (rX + rW) * 3) {
                                 src2[n] = ((row[bcount++] & 0xFF) << 16 | (row[bcount++] & 0xFF) << 8 | (row[bcount++] & 0xFF));
                                 ++n;
                              }
                              continue;
                           }
                           for (int s = 0; s < rW; ++s) {
                              src2[n++] = spacingOn;
                           }
                        }
                        break;
                     }
                     default: {
                        break;
                     }
                  }
                  // Byte buffers are sent with the palette built above, and int buffers with the
                  // three channel masks.
                  switch (rasterPrintJob.colorMode) {
                     case 0:
                     case 1:
                     case 2: {
                        rasterPrintJob.printer.drawBitMap(x4, y4, w2, h2, src, bgr);
                        break;
                     }
                     case 3:
                     case 4: {
                        rasterPrintJob.printer.drawBitMap32(x4, y4, w2, h2, src2, bgrm);
                        break;
                     }
                     default: {
                        break;
                     }
                  }
               }
               // After the form feed, the page buffer, the dirty list and the mode are cleared.
               // This makes the next page start allocate a new raster.
               rasterPrintJob.printer.FormFeed();
               rasterPrintJob.rows = null;
               rasterPrintJob.dirtyBounds = null;
               rasterPrintJob.dirtyRects = null;
               rasterPrintJob.colorMode = -1;
            }
         }
      }
      return 0;
   }

   public final void applyColor() {
   }
   
   /**
    * Picks the raster layout for the current channel bit counts. When a raster already exists, it
    * converts the rows so earlier painting keeps its look in the new layout. The depth is redBits
    * + greenBits + blueBits, or alphaBits when that sum is 0. Without force it does nothing while
    * no raster exists. Whenever the layout is set or changed, spacingOn and pendingFont become (1
    * << depth) - 1, for example 255 for depth 8.
    */
   public final void resetRaster( boolean force )
   {
      boolean up = false;
      if (!force && this.colorMode < 0) {
         return;
      }
      int i = this.pageSize.height;
      // These locals hold the red, green and blue bit counts in that order, and gmask holds the
      // total depth.
      final int grayMask = this.redBits;
      final int bufStride = this.greenBits;
      final int rmask = this.blueBits;
      int gmask = grayMask + bufStride + rmask;
      if (gmask == 0) {
         gmask = this.alphaBits;
      }
      switch (this.colorMode) {
         // A new raster sizes rows to the page height and leaves every line null. The mode follows
         // the depth: above 16 gives three bytes, above 8 two, above 3 one, 2 or 3 the three bit
         // planes, and 0 or 1 a single plane. A width of 2481 gives planes of (2481 + 7) >>> 3 =
         // 311 bytes, so mode 1 rows have 933 bytes.
         case -1: {
            this.rows = new byte[i][];
            if (gmask > 16) {
               this.rowBytes = this.pageSize.width * 3;
               this.colorMode = 4;
            }
            else if (gmask > 8) {
               this.rowBytes = this.pageSize.width << 1;
               this.colorMode = 3;
            }
            else if (gmask > 3) {
               this.rowBytes = this.pageSize.width;
               this.colorMode = 2;
            }
            else if (gmask > 1) {
               this.rowBytes = (this.pageSize.width + 7 >>> 3) * 3;
               this.colorMode = 1;
            }
            else {
               this.rowBytes = this.pageSize.width + 7 >>> 3;
               this.colorMode = 0;
            }
            up = true;
            break;
         }
         // Converting from one bit per pixel: a set bit is background, so it becomes bmask, the
         // all-ones value of the new depth, in each output byte, and a clear bit stays 0. Only
         // existing rows are converted. Null rows stay null and get the new background when first
         // written.
         case 0: {
            final int bmask = (1 << gmask) - 1;
            if (gmask > 16) {
               this.rowBytes = this.pageSize.width * 3;
               while (--i >= 0) {
                  if (this.rows[i] != null) {
                     final byte[] tmp = this.rows[i];
                     final byte[] newTmp = new byte[this.rowBytes];
                     this.rows[i] = newTmp;
                     int t = 0;
                     int pos = 0;
                     while (t < tmp.length) {
                        byte bits = tmp[t++];
                        // The pos guard stops at the page width, since the last source byte can
                        // hold padding bits. A width of 10 has 2 source bytes, but only 10 pixels
                        // are written.
                        for (int b = 0; b < 8 && pos < newTmp.length; ++b) {
                           // bits is a byte shifted left on every step. The compound assignment
                           // truncates it back to a byte, so the next bit moves into the sign
                           // position and bits < 0 tests that bit.
                           if (bits < 0) {
                              newTmp[pos++] = (byte)(bmask >> 16);
                              newTmp[pos++] = (byte)(bmask >> 8);
                              newTmp[pos++] = (byte)bmask;
                           }
                           else {
                              pos += 3;
                           }
                           bits <<= 1;
                        }
                     }
                  }
               }
               this.colorMode = 4;
               up = true;
               break;
            }
            if (gmask > 8) {
               this.rowBytes = this.pageSize.width << 1;
               while (--i >= 0) {
                  if (this.rows[i] != null) {
                     final byte[] tmp = this.rows[i];
                     final byte[] newTmp = new byte[this.rowBytes];
                     this.rows[i] = newTmp;
                     int t = 0;
                     int pos = 0;
                     while (t < tmp.length) {
                        byte bits = tmp[t++];
                        for (int b = 0; b < 8 && pos < newTmp.length; ++b) {
                           if (bits < 0) {
                              newTmp[pos++] = (byte)(bmask >> 8);
                              newTmp[pos++] = (byte)bmask;
                           }
                           else {
                              pos += 2;
                           }
                           bits <<= 1;
                        }
                     }
                  }
               }
               this.colorMode = 3;
               up = true;
               break;
            }
            if (gmask > 3) {
               this.rowBytes = this.pageSize.width;
               while (--i >= 0) {
                  if (this.rows[i] != null) {
                     final byte[] tmp = this.rows[i];
                     final byte[] newTmp = new byte[this.rowBytes];
                     this.rows[i] = newTmp;
                     int t = 0;
                     int pos = 0;
                     while (t < tmp.length) {
                        byte bits = tmp[t++];
                        for (int b = 0; b < 8 && pos < newTmp.length; ++b) {
                           if (bits < 0) {
                              newTmp[pos++] = (byte)bmask;
                           }
                           else {
                              ++pos;
                           }
                           bits <<= 1;
                        }
                     }
                  }
               }
               this.colorMode = 2;
               up = true;
               break;
            }
            // For three planes, the single plane is copied into all three, so background stays set
            // in red, green and blue alike.
            if (gmask > 1) {
               final int lineBytes = this.pageSize.width + 7 >>> 3;
               this.rowBytes = lineBytes * 3;
               while (--i >= 0) {
                  if (this.rows[i] != null) {
                     final byte[] tmp = this.rows[i];
                     final byte[] newTmp = new byte[this.rowBytes];
                     this.rows[i] = newTmp;
                     System.arraycopy(tmp, 0, newTmp, 0, lineBytes);
                     System.arraycopy(tmp, 0, newTmp, lineBytes, lineBytes);
                     System.arraycopy(tmp, 0, newTmp, lineBytes << 1, lineBytes);
                  }
               }
               this.colorMode = 1;
               up = true;
            }
            break;
         }
         // Converting from three planes: each plane bit sets its channel to that channel's full
         // value in the new layout. With 8, 8 and 8 bits, a pixel with its red and blue bits set
         // becomes 0xFF00FF. red >>> 31 is 1 exactly when the byte's top bit is set, because the
         // byte is sign-extended first.
         case 1: {
            final int rmask2 = ((1 << grayMask) - 1) << bufStride + rmask;
            final int gmask2 = ((1 << bufStride) - 1) << rmask;
            final int bmask2 = (1 << rmask) - 1;
            final int lineBytes = this.pageSize.width + 7 >>> 3;
            if (gmask > 16) {
               this.rowBytes = this.pageSize.width * 3;
               while (--i >= 0) {
                  if (this.rows[i] != null) {
                     final byte[] pix = this.rows[i];
                     final byte[] newPix = new byte[this.rowBytes];
                     this.rows[i] = newPix;
                     int bufPos = 0;
                     int newPos = 0;
                     while (bufPos < lineBytes) {
                        byte red = pix[bufPos];
                        byte green = pix[bufPos + lineBytes];
                        byte blue = pix[bufPos + (lineBytes << 1)];
                        ++bufPos;
                        for (int b = 0; b < 8 && newPos < newPix.length; ++b) {
                           final int px = rmask2 * (red >>> 31) | gmask2 * (green >>> 31) | bmask2 * (blue >>> 31);
                           newPix[newPos++] = (byte)(px >> 16);
                           newPix[newPos++] = (byte)(px >> 8);
                           newPix[newPos++] = (byte)px;
                           red <<= 1;
                           green <<= 1;
                           blue <<= 1;
                        }
                     }
                  }
               }
               this.colorMode = 4;
               up = true;
               break;
            }
            if (gmask > 8) {
               this.rowBytes = this.pageSize.width << 1;
               while (--i >= 0) {
                  if (this.rows[i] != null) {
                     final byte[] pix = this.rows[i];
                     final byte[] newPix = new byte[this.rowBytes];
                     this.rows[i] = newPix;
                     int bufPos = 0;
                     int newPos = 0;
                     while (bufPos < lineBytes) {
                        byte red = pix[bufPos];
                        byte green = pix[bufPos + lineBytes];
                        byte blue = pix[bufPos + (lineBytes << 1)];
                        ++bufPos;
                        for (int b = 0; b < 8 && newPos < newPix.length; ++b) {
                           final int px = rmask2 * (red >>> 31) | gmask2 * (green >>> 31) | bmask2 * (blue >>> 31);
                           newPix[newPos++] = (byte)(px >> 8);
                           newPix[newPos++] = (byte)px;
                           red <<= 1;
                           green <<= 1;
                           blue <<= 1;
                        }
                     }
                  }
               }
               this.colorMode = 3;
               up = true;
               break;
            }
            if (gmask > 3) {
               this.rowBytes = this.pageSize.width;
               while (--i >= 0) {
                  if (this.rows[i] != null) {
                     final byte[] pix = this.rows[i];
                     final byte[] newPix = new byte[this.rowBytes];
                     this.rows[i] = newPix;
                     int bufPos = 0;
                     int newPos = 0;
                     while (bufPos < lineBytes) {
                        byte red = pix[bufPos];
                        byte green = pix[bufPos + lineBytes];
                        byte blue = pix[bufPos + (lineBytes << 1)];
                        ++bufPos;
                        for (int b = 0; b < 8 && newPos < newPix.length; ++b) {
                           newPix[newPos++] = (byte)(rmask2 * (red >>> 31) | gmask2 * (green >>> 31) | bmask2 * (blue >>> 31));
                           red <<= 1;
                           green <<= 1;
                           blue <<= 1;
                        }
                     }
                  }
               }
               this.colorMode = 2;
               up = true;
            }
            // With a depth of 3 or less no branch matches, so the planes are kept and up stays
            // false.
            break;
         }
         // Converting from one byte per pixel: each old channel field is located by the old counts
         // in pendingStyle, pendingSize and pendingFlags. It is rescaled as old * newMax / oldMax
         // and shifted into the new layout. Going from 3, 3 and 2 bits to 8, 8 and 8 bits, an old
         // red of 4 becomes 4 * 255 / 7 = 145.
         case 2: {
            final int newShiftR = bufStride + rmask;
            final int newMaxR = (1 << grayMask) - 1;
            final int newMaxG = (1 << bufStride) - 1;
            final int newMaxB = (1 << rmask) - 1;
            final int oldShiftR = this.pendingSize + this.pendingFlags;
            final int oldShiftG = this.pendingFlags;
            final int oldMaxR = (1 << this.pendingStyle) - 1;
            final int oldMaxG = (1 << this.pendingSize) - 1;
            final int oldMaxB = (1 << this.pendingFlags) - 1;
            if (gmask > 16) {
               this.rowBytes = this.pageSize.width * 3;
               while (--i >= 0) {
                  if (this.rows[i] != null) {
                     final byte[] tmp = this.rows[i];
                     final byte[] newTmp2 = new byte[this.rowBytes];
                     this.rows[i] = newTmp2;
                     int t = 0;
                     int pos = 0;
                     while (t < tmp.length) {
                        final byte b = tmp[t++];
                        final int px = (b >> oldShiftR & oldMaxR) * newMaxR / oldMaxR << newShiftR | (b >> oldShiftG & oldMaxG) * newMaxG / oldMaxG << rmask | (b & oldMaxB) * newMaxB / oldMaxB;
                        newTmp2[pos++] = (byte)(px >> 16);
                        newTmp2[pos++] = (byte)(px >> 8);
                        newTmp2[pos++] = (byte)px;
                     }
                  }
               }
               this.colorMode = 4;
               up = true;
               break;
            }
            if (gmask > 8) {
               this.rowBytes = this.pageSize.width << 1;
               while (--i >= 0) {
                  if (this.rows[i] != null) {
                     final byte[] tmp = this.rows[i];
                     final byte[] newTmp2 = new byte[this.rowBytes];
                     this.rows[i] = newTmp2;
                     int t = 0;
                     int pos = 0;
                     while (t < tmp.length) {
                        final byte b = tmp[t++];
                        final int px = (b >> oldShiftR & oldMaxR) * newMaxR / oldMaxR << newShiftR | (b >> oldShiftG & oldMaxG) * newMaxG / oldMaxG << rmask | (b & oldMaxB) * newMaxB / oldMaxB;
                        newTmp2[pos++] = (byte)(px >> 8);
                        newTmp2[pos++] = (byte)px;
                     }
                  }
               }
               this.colorMode = 3;
               up = true;
               break;
            }
            // If every old channel is at least as wide as its new one, the byte layout is kept
            // unchanged. up then stays false, so the recorded counts and the background are not
            // updated. Otherwise the rows are rescaled in place, one byte per pixel.
            if (this.pendingStyle >= grayMask && this.pendingSize >= bufStride && this.pendingFlags >= rmask) {
               break;
            }
            this.rowBytes = this.pageSize.width;
            while (--i >= 0) {
               if (this.rows[i] != null) {
                  final byte[] tmp = this.rows[i];
                  int j = 0;
                  while (j < tmp.length) {
                     final byte b = tmp[j];
                     final int px = (b >> oldShiftR & oldMaxR) * newMaxR / oldMaxR << newShiftR | (b >> oldShiftG & oldMaxG) * newMaxG / oldMaxG << rmask | (b & oldMaxB) * newMaxB / oldMaxB;
                     tmp[j++] = (byte)px;
                  }
               }
            }
            up = true;
            break;
         }
         // Converting from two bytes per pixel uses the same rescaling, reading each pixel high
         // byte first. Above depth 16 it widens to three bytes; otherwise it rescales in place.
         case 3: {
            final int newShiftR = bufStride + rmask;
            final int newMaxR = (1 << grayMask) - 1;
            final int newMaxG = (1 << bufStride) - 1;
            final int newMaxB = (1 << rmask) - 1;
            final int oldShiftR = this.pendingSize + this.pendingFlags;
            final int oldShiftG = this.pendingFlags;
            final int oldMaxR = (1 << this.pendingStyle) - 1;
            final int oldMaxG = (1 << this.pendingSize) - 1;
            final int oldMaxB = (1 << this.pendingFlags) - 1;
            if (gmask > 16) {
               this.rowBytes = this.pageSize.width * 3;
               while (--i >= 0) {
                  if (this.rows[i] != null) {
                     final byte[] tmp = this.rows[i];
                     final byte[] newTmp2 = new byte[this.rowBytes];
                     this.rows[i] = newTmp2;
                     int t = 0;
                     int pos = 0;
                     while (t < tmp.length) {
                        final int old = (tmp[t++] & 0xFF) << 8 | (tmp[t++] & 0xFF);
                        final int px = (old >> oldShiftR & oldMaxR) * newMaxR / oldMaxR << newShiftR | (old >> oldShiftG & oldMaxG) * newMaxG / oldMaxG << rmask | (old & oldMaxB) * newMaxB / oldMaxB;
                        newTmp2[pos++] = (byte)(px >> 16);
                        newTmp2[pos++] = (byte)(px >> 8);
                        newTmp2[pos++] = (byte)px;
                     }
                  }
               }
               this.colorMode = 4;
               up = true;
               break;
            }
            if (this.pendingStyle >= grayMask && this.pendingSize >= bufStride && this.pendingFlags >= rmask) {
               break;
            }
            this.rowBytes = this.pageSize.width << 1;
            while (--i >= 0) {
               if (this.rows[i] != null) {
                  final byte[] tmp = this.rows[i];
                  int t = 0;
                  int pos = 0;
                  while (t < tmp.length) {
                     final int old = (tmp[t++] & 0xFF) << 8 | (tmp[t++] & 0xFF);
                     final int px = (old >> oldShiftR & oldMaxR) * newMaxR / oldMaxR << newShiftR | (old >> oldShiftG & oldMaxG) * newMaxG / oldMaxG << rmask | (old & oldMaxB) * newMaxB / oldMaxB;
                     tmp[pos++] = (byte)(px >> 8);
                     tmp[pos++] = (byte)px;
                  }
               }
            }
            up = true;
            break;
         }
         // Three bytes per pixel is the widest mode. It is only ever rescaled in place, and only
         // when some channel gets wider.
         case 4: {
            if (this.pendingStyle >= grayMask && this.pendingSize >= bufStride && this.pendingFlags >= rmask) {
               break;
            }
            final int newShiftR = bufStride + rmask;
            final int newMaxR = (1 << grayMask) - 1;
            final int newMaxG = (1 << bufStride) - 1;
            final int newMaxB = (1 << rmask) - 1;
            final int oldShiftR = this.pendingSize + this.pendingFlags;
            final int oldShiftG = this.pendingFlags;
            final int oldMaxR = (1 << this.pendingStyle) - 1;
            final int oldMaxG = (1 << this.pendingSize) - 1;
            final int oldMaxB = (1 << this.pendingFlags) - 1;
            this.rowBytes = this.pageSize.width * 3;
            while (--i >= 0) {
               if (this.rows[i] != null) {
                  final byte[] tmp = this.rows[i];
                  int t = 0;
                  int pos = 0;
                  while (t < tmp.length) {
                     final int old = (tmp[t++] & 0xFF) << 16 | (tmp[t++] & 0xFF) << 8 | (tmp[t++] & 0xFF);
                     final int px = (old >> oldShiftR & oldMaxR) * newMaxR / oldMaxR << newShiftR | (old >> oldShiftG & oldMaxG) * newMaxG / oldMaxG << rmask | (old & oldMaxB) * newMaxB / oldMaxB;
                     tmp[pos++] = (byte)(px >> 16);
                     tmp[pos++] = (byte)(px >> 8);
                     tmp[pos++] = (byte)px;
                  }
               }
            }
            up = true;
            break;
         }
         default: {
            break;
         }
      }
      // The counts recorded here describe the raster layout for later conversions and for the
      // palette or masks that drawPage builds.
      if (up) {
         this.spacingOn = (1 << gmask) - 1;
         this.pendingFont = this.spacingOn;
         this.pendingStyle = grayMask;
         this.pendingSize = bufStride;
         this.pendingFlags = rmask;
      }
   }

   /**
    * Logs one painted area. The first area creates dirtyBounds and the list. Each later area goes
    * to unionRect with dirtyBounds. It is also merged through unionRect into the last logged rect
    * when the two share an edge exactly: same x and width with one directly above or below the
    * other, or same y and height side by side. Otherwise it is appended. A run of adjacent writes,
    * such as successive scanlines, therefore stays a single entry.
    */
   private void addDirtyRect( final int x, final int y, final int width, final int height )
   {
      final Rectangle newRect = new Rectangle(x, y, width, height);
      if (this.dirtyBounds != null) {
         unionRect(this.dirtyBounds, newRect);
         final Rectangle lastRect = (Rectangle)this.dirtyRects.lastElement();
         if ((lastRect.x == newRect.x && lastRect.width == newRect.width && (lastRect.y + lastRect.height == newRect.y || lastRect.y == newRect.y + newRect.height)) || (lastRect.y == newRect.y && lastRect.height == newRect.height && (lastRect.x + lastRect.width == newRect.x || lastRect.x == newRect.x + newRect.width))) {
            unionRect(lastRect, newRect);
            return;
         }
      }
      else {
         this.dirtyBounds = new Rectangle(newRect);
         this.dirtyRects = new Vector<Rectangle>();
      }
      this.dirtyRects.addElement(newRect);
   }

   /**
    * Paints a 1-bit bitmap in this.color at x, y. src holds height rows of (width + 7) >> 3 bytes
    * each, most significant bit first. In modes 1 to 4, set bits take the color and clear bits
    * leave the raster alone; mode 0 hands each row to copyBits. Rows above the page top are
    * skipped. The whole box is logged as dirty when width and height are both positive.
    */
   public final void writeRaster( final byte[] src, final int x, final int y, final int width, final int height )
   {
      final int mapDepth = this.color;
      final int bgr = this.pendingFont;
      byte[] row = null;
      switch (this.colorMode) {
         // Mode 0 walks rows from the top down. It skips negative rows but still advances n by one
         // source row for each, and new rows start as all ones.
         case 0: {
            int i = 0;
            int n = 0;
            while (i < height) {
               final int row2;
               if ((row2 = y + i) >= 0) {
                  if ((row = this.rows[row2]) == null) {
                     row = new byte[this.rowBytes];
                     this.rows[row2] = row;
                     for (int j = row.length; --j >= 0;) {
                        row[j] = -1;
                     }
                  }
                  // copyBits gets source bit offset 0 and destination bit offset x for width bits.
                  copyBits(src, n, 0, row, 0, x, width, false);
               }
               n += width + 7 >> 3;
               ++i;
            }
            break;
         }
         case 1: {
            // For three planes, bits 2, 1 and 0 of the color give red, green and blue. The shifts
            // move each bit to bit 7, so color 5 gives rv 0x80, gv 0 and bv 0x80.
            final int rv = mapDepth >>> 2 << 31 >>> 24;
            final int gv = mapDepth >>> 1 << 31 >>> 24;
            final int bv = mapDepth << 31 >>> 24;
            final int grayMask = this.rowBytes / 3;
            int i = height;
            while (--i >= 0) {
               final int n = i * (width + 7 >>> 3);
               final int row3;
               // Modes 1 to 4 walk rows from the bottom up and stop at the first negative row,
               // because every row above it is negative too.
               if ((row3 = y + i) < 0) {
                  break;
               }
               if ((row = this.rows[row3]) == null) {
                  row = new byte[this.rowBytes];
                  this.rows[row3] = row;
                  for (int j = row.length; --j >= 0;) {
                     row[j] = -1;
                  }
               }
               int j = width;
               while (--j >= 0) {
                  if ((src[n + (j >> 3)] & 128 >> (j & 0x7)) != 0x0) {
                     final int dstBase = x + j >>> 3;
                     final int dstOffset = x + j & 0x7;
                     // 65407 is 0xFF7F. Shifted right by the bit offset, its low byte clears just
                     // that bit: offset 3 gives 0xEF, which clears the fourth bit from the left.
                     // The higher one bits keep the rest of the byte, and then the channel bit is
                     // ORed in.
                     row[dstBase] &= 65407 >>> dstOffset;
                     row[dstBase] |= rv >>> dstOffset;
                     final int green = dstBase + grayMask;
                     row[green] &= 65407 >>> dstOffset;
                     row[green] |= gv >>> dstOffset;
                     final int blue = green + grayMask;
                     row[blue] &= 65407 >>> dstOffset;
                     row[blue] |= bv >>> dstOffset;
                  }
               }
            }
            break;
         }
         case 2: {
            int i = height;
            while (--i >= 0) {
               final int n = i * (width + 7 >>> 3);
               final int row3;
               if ((row3 = y + i) < 0) {
                  break;
               }
               if ((row = this.rows[row3]) == null) {
                  row = new byte[this.rowBytes];
                  this.rows[row3] = row;
                  // New rows in byte mode start filled with pendingFont, the background value.
                  for (int k = row.length; --k >= 0;) {
                     row[k] = (byte)bgr;
                  }
               }
               int j = width;
               while (--j >= 0) {
                  if ((src[n + (j >> 3)] & 128 >>> (j & 0x7)) != 0x0) {
                     row[x + j] = (byte)mapDepth;
                  }
               }
            }
            break;
         }
         case 3: {
            int i = height;
            while (--i >= 0) {
               final int n = i * (width + 7 >>> 3);
               final int row3;
               if ((row3 = y + i) < 0) {
                  break;
               }
               if ((row = this.rows[row3]) == null) {
                  row = new byte[this.rowBytes];
                  this.rows[row3] = row;
                  // Two-byte rows are filled in pairs from the end, writing the low byte and then
                  // the high byte before it. A 4-byte row gets high, low, high, low.
                  for (int k = row.length; --k > 0;) {
                     row[k--] = (byte)bgr;
                     row[k] = (byte)(bgr >> 8);
                  }
               }
               int j = width;
               while (--j >= 0) {
                  if ((src[n + (j >> 3)] & 128 >>> (j & 0x7)) != 0x0) {
                     final int n5 = x + j << 1;
                     row[n5] = (byte)(mapDepth >> 8);
                     row[n5 + 1] = (byte)mapDepth;
                  }
               }
            }
            break;
         }
         case 4: {
            int i = height;
            while (--i >= 0) {
               final int n = i * (width + 7 >>> 3);
               final int row3;
               if ((row3 = y + i) < 0) {
                  break;
               }
               if ((row = this.rows[row3]) == null) {
                  row = new byte[this.rowBytes];
                  this.rows[row3] = row;
                  // Three-byte rows are filled the same way from the end, giving high, middle and
                  // low bytes per pixel.
                  for (int k = row.length; --k > 0;) {
                     row[k--] = (byte)bgr;
                     row[k--] = (byte)(bgr >> 8);
                     row[k] = (byte)(bgr >> 16);
                  }
               }
               int j = width;
               while (--j >= 0) {
                  if ((src[n + (j >> 3)] & 128 >> (j & 0x7)) != 0x0) {
                     final int n5 = (x + j) * 3;
                     row[n5] = (byte)(mapDepth >> 16);
                     row[n5 + 1] = (byte)(mapDepth >> 8);
                     row[n5 + 2] = (byte)mapDepth;
                  }
               }
            }
            break;
         }
         default: {
            break;
         }
      }
      if (width > 0 && height > 0) {
         this.addDirtyRect(x, y, width, height);
      }
   }

   /**
    * Returns 0 when the first position argument is at or past the page width, or the second is at
    * or past the page height. Otherwise it returns what m_drawresidentchars gives for the text at
    * that position in the current color.
    */
   public final int getStringWidth( final String txt, final int fontIndex, final int point )
   {
      if (fontIndex >= this.pageSize.width || point >= this.pageSize.height) {
         return 0;
      }
      return this.printer.m_drawresidentchars(txt, fontIndex, point, this.color);
   }

   /**
    * Paints one 1-bit raster line, scaled by colIncr device pixels per source pixel across and
    * rowLen down. Each is the device resolution over the raster resolution, so 600 / 300 gives 2.
    * Without mirror the line runs across on row _row + xRes * rowLen. With mirror it runs down
    * column _col - xRes * colIncr. yRes is the number of source bits. In modes 2 to 4 a set bit
    * writes pixel value 0. The painted box is logged as dirty.
    */
   public final void fillRaster( final byte[] raster, final int _col, final int _row, final int yRes, final int xRes, final boolean mirror )
   {
      // a single cleared bit, stretched over the scaled width of one pixel
      final byte[] blank = { 0 };
      final int colIncr = this.pclResX / super.rasterResX;
      final int rowLen = this.pclResY / super.rasterResY;
      final int fillColor = this.pendingFont;
      int bits = 0;
      int bitsLeft = 0;
      int vCount = 1;
      int minX = 0;
      int maxX = 0;
      final int bufLen = raster.length;
      int first;
      // Leading and trailing zero bytes are trimmed, and an all-zero line returns at once. For {0,
      // 0, 0x3C, 0}, first and last are both 2, so bits 16 to 23 are used.
      for (first = 0; first < raster.length && raster[first] == 0; ++first) {
      }
      if (first == raster.length) {
         return;
      }
      int last = raster.length;
      while (--last > 0 && raster[last] == 0) {
      }
      if (last < first) {
         return;
      }
      final int firstBit = first << 3;
      ++last;
      final int endBit = last << 3;
      int x;
      int hCount;
      int bitPos;
      int y;
      if (mirror) {
         // In mirror, source bits map to rows starting at firstBit. vCount is limited by both yRes
         // and the end of the last non-zero byte, and it is cut at the page bottom.
         x = _col - xRes * colIncr;
         hCount = 1;
         bitPos = firstBit;
         y = _row + bitPos * rowLen;
         if ((vCount = yRes - bitPos) + bitPos > endBit) {
            vCount = endBit - bitPos;
         }
         // y / rowLen is negative here, so bitPos grows and vCount shrinks by the same number of
         // source bits. A y of -4 with rowLen 2 drops 2 bits.
         if (y < 0) {
            bitPos -= y / rowLen;
            vCount += y / rowLen;
            y = 0;
         }
         if (y >= this.pageSize.height || x < 0 || x >= this.pageSize.width) {
            return;
         }
         if (y + vCount * rowLen >= this.pageSize.height) {
            vCount = (this.pageSize.height - y) / rowLen;
         }
      }
      else {
         // Without mirror the same rules apply along x: hCount bits from bitPos, negative x
         // skipped, and the count cut at the right edge. _col 100, colIncr 2 and firstBit 16 give
         // x = 132.
         y = _row + xRes * rowLen;
         bitPos = firstBit;
         x = _col + bitPos * colIncr;
         if ((hCount = yRes - bitPos) + bitPos > endBit) {
            hCount = endBit - bitPos;
         }
         if (x < 0) {
            bitPos -= x / colIncr;
            hCount += x / colIncr;
            x = 0;
         }
         if (x >= this.pageSize.width || y < 0 || y >= this.pageSize.height) {
            return;
         }
         if (x + hCount * colIncr >= this.pageSize.width) {
            hCount = (this.pageSize.width - x) / colIncr;
         }
      }
      final int rowLimit = this.rowBytes;
      final byte[][] destRows = this.rows;
      int minY;
      int maxY;
      if (mirror) {
         // The first byte is loaded into the top of an int, so each bit test becomes a sign test.
         // A start inside a byte shifts the unused bits out: bitPos 19 loads byte 2 shifted by 27,
         // leaving 5 bits.
         if (bufLen > 0) {
            if (bitPos != 0) {
               final int shift = bitPos & 7;
               if ((bitPos >>= 3) >= bufLen) {
                  return;
               }
               bits = raster[bitPos++] << shift + 24;
               bitsLeft = 8 - shift;
            }
            else {
               bits = raster[bitPos++] << 24;
               bitsLeft = 8;
            }
         }
         int remaining = vCount;
         // Each round draws run bits, then loads the next byte and allows up to 8 more. It ends
         // when remaining reaches 0 or the raster runs out.
         int run = Math.min(bitsLeft, remaining);
         minX = x;
         maxX = x + colIncr + 1;
         minY = y;
         maxY = y + remaining * rowLen + 1;
         switch (this.colorMode) {
            case 0:
               // At 1:1 scale, one mono bit per row is cleared directly. The mask is the same
               // 0xFF7F trick, for bit x & 7 of byte x >>> 3.
               if (colIncr == 1 && rowLen == 1) {
                  final int offset = x >>> 3;
                  final int mask = 65407 >>> (x & 7);
                  while (remaining > 0) {
                     remaining -= run;
                     while (--run >= 0) {
                        if (bits < 0) {
                           byte[] dRow;
                           if ((dRow = destRows[y]) == null) {
                              dRow = new byte[rowLimit];
                              destRows[y] = dRow;
                              for (int l = rowLimit; --l >= 0;) {
                                 dRow[l] = -1;
                              }
                           }
                           dRow[offset] &= (byte)mask;
                        }
                        // y advances for every bit, set or clear, so clear bits leave their rows
                        // untouched.
                        ++y;
                        bits <<= 1;
                     }
                     if (bitPos >= bufLen) {
                        break;
                     }
                     bits = raster[bitPos++] << 24;
                     run = remaining < 8 ? remaining : 8;
                  }
                  break;
               }
               // When scaled, each set bit covers rowLen rows, and the one-byte blank source goes
               // to fillBits for each of them.
               while (remaining > 0) {
                  remaining -= run;
                  while (--run >= 0) {
                     if (bits < 0) {
                        for (int r = y; r < y + rowLen; ++r) {
                           byte[] dRow;
                           if ((dRow = destRows[r]) == null) {
                              dRow = new byte[rowLimit];
                              destRows[r] = dRow;
                              for (int l = rowLimit; --l >= 0;) {
                                 dRow[l] = -1;
                              }
                           }
                           fillBits(blank, 0, dRow, 0, x / colIncr, 1, colIncr, false);
                        }
                     }
                     y += rowLen;
                     bits <<= 1;
                  }
                  if (bitPos >= bufLen) {
                     break;
                  }
                  bits = raster[bitPos++] << 24;
                  run = remaining < 8 ? remaining : 8;
               }
               break;
            case 1: {
               // Three planes repeat the call at plane offsets 0, rowLimit / 3 and twice that.
               final int grayMask = rowLimit / 3;
               while (remaining > 0) {
                  remaining -= run;
                  while (--run >= 0) {
                     if (bits < 0) {
                        for (int r = y; r < y + rowLen; ++r) {
                           byte[] dRow;
                           if ((dRow = destRows[r]) == null) {
                              dRow = new byte[rowLimit];
                              destRows[r] = dRow;
                              for (int l = rowLimit; --l >= 0;) {
                                 dRow[l] = -1;
                              }
                           }
                           fillBits(blank, 0, dRow, 0, x / colIncr, 1, colIncr, true);
                           fillBits(blank, 0, dRow, grayMask, x / colIncr, 1, colIncr, true);
                           fillBits(blank, 0, dRow, grayMask << 1, x / colIncr, 1, colIncr, true);
                        }
                     }
                     y += rowLen;
                     bits <<= 1;
                  }
                  if (bitPos >= bufLen) {
                     break;
                  }
                  bits = raster[bitPos++] << 24;
                  run = remaining < 8 ? remaining : 8;
               }
               break;
            }
            case 2:
               while (remaining > 0) {
                  remaining -= run;
                  while (--run >= 0) {
                     if (bits < 0) {
                        for (int r = y; r < y + rowLen; ++r) {
                           byte[] dRow;
                           if ((dRow = destRows[r]) == null) {
                              dRow = new byte[rowLimit];
                              destRows[r] = dRow;
                              for (int l = rowLimit; --l >= 0;) {
                                 dRow[l] = (byte)fillColor;
                              }
                           }
                           // Byte modes write 0 over colIncr pixels, which is colIncr, 2 * colIncr
                           // or 3 * colIncr bytes depending on the mode.
                           for (int c = x; c < x + colIncr; ++c) {
                              dRow[c] = 0;
                           }
                        }
                     }
                     y += rowLen;
                     bits <<= 1;
                  }
                  if (bitPos >= bufLen) {
                     break;
                  }
                  bits = raster[bitPos++] << 24;
                  run = remaining < 8 ? remaining : 8;
               }
               break;
            case 3:
               while (remaining > 0) {
                  remaining -= run;
                  while (--run >= 0) {
                     if (bits < 0) {
                        for (int r = y; r < y + rowLen; ++r) {
                           byte[] dRow;
                           if ((dRow = destRows[r]) == null) {
                              dRow = new byte[rowLimit];
                              destRows[r] = dRow;
                              // Two-byte rows start filled with fillColor, high byte first, in the
                              // same pairwise fill as writeRaster.
                              for (int l = rowLimit; --l > 0;) {
                                 dRow[l--] = (byte)fillColor;
                                 dRow[l] = (byte)(fillColor >> 8);
                              }
                           }
                           int c = x << 1;
                           for (int k = 0; k < colIncr; ++k) {
                              dRow[c++] = 0;
                              dRow[c++] = 0;
                           }
                        }
                     }
                     y += rowLen;
                     bits <<= 1;
                  }
                  if (bitPos >= bufLen) {
                     break;
                  }
                  bits = raster[bitPos++] << 24;
                  run = remaining < 8 ? remaining : 8;
               }
               break;
            case 4:
               while (remaining > 0) {
                  remaining -= run;
                  while (--run >= 0) {
                     if (bits < 0) {
                        for (int r = y; r < y + rowLen; ++r) {
                           byte[] dRow;
                           if ((dRow = destRows[r]) == null) {
                              dRow = new byte[rowLimit];
                              destRows[r] = dRow;
                              for (int l = rowLimit; --l > 0;) {
                                 dRow[l--] = (byte)fillColor;
                                 dRow[l--] = (byte)(fillColor >> 8);
                                 dRow[l] = (byte)(fillColor >> 16);
                              }
                           }
                           int c = x * 3;
                           for (int k = 0; k < colIncr; ++k) {
                              dRow[c++] = 0;
                              dRow[c++] = 0;
                              dRow[c++] = 0;
                           }
                        }
                     }
                     y += rowLen;
                     bits <<= 1;
                  }
                  if (bitPos >= bufLen) {
                     break;
                  }
                  bits = raster[bitPos++] << 24;
                  run = remaining < 8 ? remaining : 8;
               }
               break;
            default:
               break;
         }
      }
      else {
         // run starts at 0 here. Modes 2 to 4 set it when they load the first byte, and modes 0
         // and 1 never read it.
         int run = Math.min(0, hCount);
         int cx = x;
         minY = y;
         maxY = y + rowLen + 1;
         switch (this.colorMode) {
            case 0:
               if (colIncr == 1 && rowLen == 1) {
                  byte[] dRow;
                  if ((dRow = destRows[y]) == null) {
                     dRow = new byte[rowLimit];
                     destRows[y] = dRow;
                     for (int l = rowLimit; --l >= 0;) {
                        dRow[l] = -1;
                     }
                  }
                  // Modes 0 and 1 pass the whole span in one call, with bitPos as the bit offset
                  // into raster.
                  copyBits(raster, 0, bitPos, dRow, 0, x, hCount, false);
               }
               else {
                  for (int r = y; r < y + rowLen; ++r) {
                     byte[] dRow;
                     if ((dRow = destRows[r]) == null) {
                        dRow = new byte[rowLimit];
                        destRows[r] = dRow;
                        for (int l = rowLimit; --l >= 0;) {
                           dRow[l] = -1;
                        }
                     }
                     fillBits(raster, bitPos, dRow, 0, cx / colIncr, hCount, colIncr, false);
                  }
               }
               minX = cx;
               maxX = cx + hCount * colIncr + 1;
               break;
            case 1: {
               final int grayMask = rowLimit / 3;
               for (int r = y; r < y + rowLen; ++r) {
                  byte[] dRow;
                  if ((dRow = destRows[r]) == null) {
                     dRow = new byte[rowLimit];
                     destRows[r] = dRow;
                     for (int l = rowLimit; --l >= 0;) {
                        dRow[l] = -1;
                     }
                  }
                  fillBits(raster, bitPos, dRow, 0, cx / colIncr, hCount, colIncr, false);
                  fillBits(raster, bitPos, dRow, grayMask, cx / colIncr, hCount, colIncr, false);
                  fillBits(raster, bitPos, dRow, grayMask << 1, cx / colIncr, hCount, colIncr, false);
               }
               minX = cx;
               maxX = cx + hCount * colIncr + 1;
               break;
            }
            case 2:
               if (bufLen > 0) {
                  if (bitPos != 0) {
                     final int shift = bitPos & 7;
                     if ((bitPos >>= 3) >= bufLen) {
                        return;
                     }
                     bits = raster[bitPos++] << shift + 24;
                     run = 8 - shift;
                  }
                  else {
                     bits = raster[bitPos++] << 24;
                     run = 8;
                  }
               }
               // All rowLen rows are created before the pixel loop, so the loop can write without
               // null checks.
               for (int r = 0; r < rowLen; ++r) {
                  if (destRows[y + r] == null) {
                     final byte[] dRow = new byte[rowLimit];
                     destRows[y + r] = dRow;
                     for (int l = rowLimit; --l >= 0;) {
                        dRow[l] = (byte)fillColor;
                     }
                  }
               }
               while (hCount > 0) {
                  hCount -= run;
                  // Each set bit writes colIncr columns on each of the rowLen rows.
                  while (--run >= 0) {
                     if (bits < 0) {
                        for (int r = 0; r < rowLen; ++r) {
                           final byte[] dRow = destRows[y + r];
                           for (int c = cx; c < cx + colIncr; ++c) {
                              dRow[c] = 0;
                           }
                        }
                        // minX comes from the first set bit and maxX follows the latest one, so
                        // the dirty box covers only painted pixels.
                        if (minX == 0) {
                           minX = cx;
                        }
                        maxX = cx + colIncr + 1;
                     }
                     cx += colIncr;
                     bits <<= 1;
                  }
                  if (bitPos >= bufLen) {
                     break;
                  }
                  bits = raster[bitPos++] << 24;
                  run = hCount < 8 ? hCount : 8;
               }
               break;
            case 3:
               if (bufLen > 0) {
                  if (bitPos != 0) {
                     final int shift = bitPos & 7;
                     if ((bitPos >>= 3) >= bufLen) {
                        return;
                     }
                     bits = raster[bitPos++] << shift + 24;
                     run = 8 - shift;
                  }
                  else {
                     bits = raster[bitPos++] << 24;
                     run = 8;
                  }
               }
               for (int r = 0; r < rowLen; ++r) {
                  if (destRows[y + r] == null) {
                     final byte[] dRow = new byte[rowLimit];
                     destRows[y + r] = dRow;
                     for (int l = rowLimit; --l > 0;) {
                        dRow[l--] = (byte)fillColor;
                        dRow[l] = (byte)(fillColor >> 8);
                     }
                  }
               }
               while (hCount > 0) {
                  hCount -= run;
                  while (--run >= 0) {
                     if (bits < 0) {
                        if (minX == 0) {
                           minX = cx;
                        }
                        for (int r = 0; r < rowLen; ++r) {
                           int c = cx << 1;
                           final byte[] dRow = destRows[y + r];
                           for (int k = 0; k < colIncr; ++k) {
                              dRow[c++] = 0;
                              dRow[c++] = 0;
                           }
                        }
                        maxX = cx + colIncr;
                     }
                     cx += colIncr;
                     bits <<= 1;
                  }
                  if (bitPos >= bufLen) {
                     break;
                  }
                  bits = raster[bitPos++] << 24;
                  run = hCount < 8 ? hCount : 8;
               }
               break;
            case 4:
               if (bufLen > 0) {
                  if (bitPos != 0) {
                     final int shift = bitPos & 7;
                     if ((bitPos >>= 3) >= bufLen) {
                        return;
                     }
                     bits = raster[bitPos++] << shift + 24;
                     run = 8 - shift;
                  }
                  else {
                     bits = raster[bitPos++] << 24;
                     run = 8;
                  }
               }
               for (int r = 0; r < rowLen; ++r) {
                  if (destRows[y + r] == null) {
                     final byte[] dRow = new byte[rowLimit];
                     destRows[y + r] = dRow;
                     for (int l = rowLimit; --l > 0;) {
                        dRow[l--] = (byte)fillColor;
                        dRow[l--] = (byte)(fillColor >> 8);
                        dRow[l] = (byte)(fillColor >> 16);
                     }
                  }
               }
               while (hCount > 0) {
                  hCount -= run;
                  while (--run >= 0) {
                     if (bits < 0) {
                        if (minX == 0) {
                           minX = cx;
                        }
                        for (int r = 0; r < rowLen; ++r) {
                           final byte[] dRow = destRows[y + r];
                           int c = cx * 3;
                           for (int k = 0; k < colIncr; ++k) {
                              dRow[c++] = 0;
                              dRow[c++] = 0;
                              dRow[c++] = 0;
                           }
                        }
                        maxX = cx + colIncr;
                     }
                     cx += colIncr;
                     bits <<= 1;
                  }
                  if (bitPos >= bufLen) {
                     break;
                  }
                  bits = raster[bitPos++] << 24;
                  run = hCount < 8 ? hCount : 8;
               }
               break;
            default:
               break;
         }
      }
      // Only a non-empty box is logged.
      if (maxX > minX && maxY > minY) {
         this.addDirtyRect(minX, minY, maxX - minX, maxY - minY);
      }
   }

   /**
    * The int-pixel counterpart of fillRaster, with the same geometry. Pixels whose bits under
    * pixelMask equal altValue count as empty and are trimmed from both ends. The rest of the span
    * goes to convertPixels before any value is read. A pixel is painted unless its bits under
    * spacingOn equal pendingFont, the background. The mirror path throws Exception when the input
    * depth exceeds what the mode holds, such as 8 in mode 1; without mirror only mode 0 checks.
    */
   public final void fillPixels( final int[] pixBuf, final int _col, final int _row, final int yRes, final int xRes, final boolean mirror )
      throws Exception
   {
      final int colIncr = this.pclResX / super.rasterResX;
      final int rowLen = this.pclResY / super.rasterResY;
      final int maskColor = this.pixelMask;
      final int altColor = this.altValue;
      int mapDepth = this.redBits + this.greenBits + this.blueBits;
      if (mapDepth == 0) {
         mapDepth = this.alphaBits;
      }
      int minX = 0;
      int minY = 0;
      int maxX = 0;
      int maxY = 0;
      int first;
      for (first = 0; first < pixBuf.length && (pixBuf[first] & maskColor) == altColor; ++first) {
      }
      if (first == pixBuf.length) {
         return;
      }
      // end walks back over empty pixels and never tests index 0. That is enough, because first
      // has already found a non-empty pixel.
      int end = pixBuf.length;
      while (--end > 0 && (pixBuf[end] & maskColor) == altColor) {
      }
      if (end < first) {
         return;
      }
      final int txtColMask = this.spacingOn;
      final int fillColor = this.pendingFont;
      ++end;
      int x0;
      int pos;
      int y0;
      int count;
      if (mirror) {
         x0 = _col - xRes * colIncr;
         pos = first;
         y0 = _row + pos * rowLen;
         int n;
         if ((n = yRes - pos) + pos > end) {
            n = end - pos;
         }
         if (y0 < 0) {
            pos -= y0 / rowLen;
            n += y0 / rowLen;
            y0 = 0;
         }
         if (y0 >= this.pageSize.height || x0 < 0 || x0 >= this.pageSize.width) {
            return;
         }
         if (y0 + n * rowLen >= this.pageSize.height) {
            n = (this.pageSize.height - y0) / rowLen;
         }
         count = n;
      }
      else {
         y0 = _row + xRes * rowLen;
         pos = first;
         x0 = _col + pos * colIncr;
         if ((count = yRes - pos) + pos > end) {
            count = end - pos;
         }
         if (x0 < 0) {
            pos -= x0 / colIncr;
            count += x0 / colIncr;
            x0 = 0;
         }
         if (x0 >= this.pageSize.width || y0 < 0 || y0 >= this.pageSize.height) {
            return;
         }
         if (x0 + count * colIncr >= this.pageSize.width) {
            count = (this.pageSize.width - x0) / colIncr;
         }
      }
      // Conversion runs after clipping, so only the pixels that will be drawn are converted.
      this.convertPixels(pixBuf, pos, count);
      final int rowLimit = this.rowBytes;
      final byte[][] destRows = this.rows;
      byte[] dRow;
      if (mirror) {
         minX = x0;
         maxX = x0 + colIncr;
         switch (this.colorMode) {
            case 0:
               if (mapDepth > 1) {
                  throw new Exception("color depth mismatch aaby_pb=1, input=" + mapDepth);
               }
               while (count-- > 0) {
                  // Only pixels equal to the background value are skipped; any other value is
                  // drawn across its colIncr by rowLen block.
                  if ((pixBuf[pos++] & txtColMask) != fillColor) {
                     if (minY == 0) {
                        minY = y0;
                     }
                     maxY = y0 + rowLen;
                     for (int r = y0; r < maxY; ++r) {
                        if ((dRow = destRows[r]) == null) {
                           dRow = new byte[rowLimit];
                           destRows[r] = dRow;
                           for (int l = dRow.length; --l >= 0;) {
                              dRow[l] = -1;
                           }
                        }
                        for (int c = x0; c < maxX; ++c) {
                           // Mode 0 ORs the column bit into the row for every column of the scaled
                           // pixel.
                           dRow[c >>> 3] |= 128 >>> (c & 0x7);
                        }
                     }
                  }
                  y0 += rowLen;
               }
               break;
            case 1: {
               if (mapDepth > 3) {
                  throw new Exception("color depth mismatch aaby_pb=3, input=" + mapDepth);
               }
               final int grayMask = rowLimit / 3;
               while (count-- > 0) {
                  final int px;
                  if (((px = pixBuf[pos++]) & txtColMask) != fillColor) {
                     if (minY == 0) {
                        minY = y0;
                     }
                     maxY = y0 + rowLen;
                     for (int r = y0; r < maxY; ++r) {
                        if ((dRow = destRows[r]) == null) {
                           dRow = new byte[rowLimit];
                           destRows[r] = dRow;
                           for (int l = dRow.length; --l >= 0;) {
                              dRow[l] = -1;
                           }
                        }
                        for (int c = x0; c < maxX; ++c) {
                           final int offset = c >>> 3;
                           final int shift = c & 0x7;
                           // keep clears the pixel's bit. Pixel bits 2, 1 and 0 are moved to bit 7
                           // for red, green and blue, then shifted to the column. Value 6 at
                           // column 1 sets 0x40 in the red and green planes.
                           final int keep = 65407 >> shift;
                           dRow[offset] &= keep;
                           dRow[offset] |= (px & 0x4) << 5 >> shift;
                           final int green = offset + grayMask;
                           dRow[green] &= keep;
                           dRow[green] |= (px & 0x2) << 6 >> shift;
                           final int blue = green + grayMask;
                           dRow[blue] &= keep;
                           dRow[blue] |= (px & 0x1) << 7 >> shift;
                        }
                     }
                  }
                  y0 += rowLen;
               }
               break;
            }
            case 2:
               if (mapDepth > 8) {
                  throw new Exception("color depth mismatch aaby_pb=8, input=" + mapDepth);
               }
               while (count-- > 0) {
                  final int px;
                  if (((px = pixBuf[pos++]) & txtColMask) != fillColor) {
                     if (minY == 0) {
                        minY = y0;
                     }
                     maxY = y0 + rowLen;
                     for (int r = y0; r < maxY; ++r) {
                        if ((dRow = destRows[r]) == null) {
                           dRow = new byte[rowLimit];
                           destRows[r] = dRow;
                           for (int l = dRow.length; --l >= 0;) {
                              dRow[l] = (byte)fillColor;
                           }
                        }
                        for (int c = x0; c < maxX; ++c) {
                           // Byte mode writes the low byte of the pixel value.
                           dRow[c] = (byte)px;
                        }
                     }
                  }
                  y0 += rowLen;
               }
               break;
            case 3:
               if (mapDepth > 16) {
                  throw new Exception("color depth mismatch aaby_pb=16, input=" + mapDepth);
               }
               while (count-- > 0) {
                  final int px;
                  if (((px = pixBuf[pos++]) & txtColMask) != fillColor) {
                     if (minY == 0) {
                        minY = y0;
                     }
                     maxY = y0 + rowLen;
                     for (int r = y0; r < maxY; ++r) {
                        if ((dRow = destRows[r]) == null) {
                           dRow = new byte[rowLimit];
                           destRows[r] = dRow;
                           for (int l = dRow.length; --l > 0;) {
                              dRow[l--] = (byte)fillColor;
                              dRow[l] = (byte)(fillColor >> 8);
                           }
                        }
                        for (int c = x0; c < maxX; ++c) {
                           dRow[c << 1] = (byte)(px >> 8);
                           dRow[(c << 1) + 1] = (byte)px;
                        }
                     }
                  }
                  y0 += rowLen;
               }
               break;
            case 4:
               if (mapDepth > 24) {
                  throw new Exception("color depth mismatch aaby_pb=24, input=" + mapDepth);
               }
               while (count-- > 0) {
                  final int px;
                  if (((px = pixBuf[pos++]) & txtColMask) != fillColor) {
                     if (minY == 0) {
                        minY = y0;
                     }
                     maxY = y0 + rowLen;
                     for (int r = y0; r < maxY; ++r) {
                        if ((dRow = destRows[r]) == null) {
                           dRow = new byte[rowLimit];
                           destRows[r] = dRow;
                           for (int l = dRow.length; --l > 0;) {
                              dRow[l--] = (byte)fillColor;
                              dRow[l--] = (byte)(fillColor >> 8);
                              dRow[l] = (byte)(fillColor >> 16);
                           }
                        }
                        for (int c = x0; c < maxX; ++c) {
                           dRow[c * 3] = (byte)(px >> 16);
                           dRow[c * 3 + 1] = (byte)(px >> 8);
                           dRow[c * 3 + 2] = (byte)px;
                        }
                     }
                  }
                  y0 += rowLen;
               }
               break;
            default:
               break;
         }
      }
      else {
         // Without mirror there is a single horizontal run on rows y0 to y0 + rowLen - 1. cx
         // advances by colIncr per pixel.
         int cx = x0;
         minY = y0;
         maxY = y0 + rowLen;
         switch (this.colorMode) {
            case 0:
               if (mapDepth > 1) {
                  throw new Exception("color depth mismatch aaby_pb=1, input=" + mapDepth);
               }
               while (count-- > 0) {
                  if ((pixBuf[pos++] & txtColMask) != fillColor) {
                     if (minX == 0) {
                        minX = cx;
                     }
                     maxX = cx + colIncr;
                     for (int r = y0; r < maxY; ++r) {
                        if ((dRow = destRows[r]) == null) {
                           dRow = new byte[rowLimit];
                           destRows[r] = dRow;
                           for (int l = dRow.length; --l >= 0;) {
                              dRow[l] = -1;
                           }
                        }
                        for (int c = cx; c < maxX; ++c) {
                           dRow[c >>> 3] |= 128 >>> (c & 0x7);
                        }
                     }
                  }
                  cx += colIncr;
               }
               break;
            case 1: {
               final int grayMask = rowLimit / 3;
               while (count-- > 0) {
                  final int px;
                  if (((px = pixBuf[pos++]) & txtColMask) != fillColor) {
                     if (minX == 0) {
                        minX = cx;
                     }
                     maxX = cx + colIncr;
                     for (int r = y0; r < maxY; ++r) {
                        if ((dRow = destRows[r]) == null) {
                           dRow = new byte[rowLimit];
                           destRows[r] = dRow;
                           for (int l = dRow.length; --l >= 0;) {
                              dRow[l] = -1;
                           }
                        }
                        for (int c = cx; c < maxX; ++c) {
                           final int offset = c >>> 3;
                           final int shift = c & 0x7;
                           final int keep = 65407 >> shift;
                           dRow[offset] &= keep;
                           dRow[offset] |= (px & 0x4) << 5 >> shift;
                           final int green = offset + grayMask;
                           dRow[green] &= keep;
                           dRow[green] |= (px & 0x2) << 6 >> shift;
                           final int blue = green + grayMask;
                           dRow[blue] &= keep;
                           dRow[blue] |= (px & 0x1) << 7 >> shift;
                        }
                     }
                  }
                  cx += colIncr;
               }
               break;
            }
            case 2:
               while (count-- > 0) {
                  final int px;
                  if (((px = pixBuf[pos++]) & txtColMask) != fillColor) {
                     if (minX == 0) {
                        minX = cx;
                     }
                     maxX = cx + colIncr;
                     for (int r = y0; r < maxY; ++r) {
                        if ((dRow = destRows[r]) == null) {
                           dRow = new byte[rowLimit];
                           destRows[r] = dRow;
                           for (int l = dRow.length; --l >= 0;) {
                              dRow[l] = (byte)fillColor;
                           }
                        }
                        for (int c = cx; c < maxX; ++c) {
                           dRow[c] = (byte)px;
                        }
                     }
                  }
                  cx += colIncr;
               }
               break;
            case 3:
               while (count-- > 0) {
                  final int px;
                  if (((px = pixBuf[pos++]) & txtColMask) != fillColor) {
                     if (minX == 0) {
                        minX = cx;
                     }
                     maxX = cx + colIncr;
                     for (int r = y0; r < maxY; ++r) {
                        if ((dRow = destRows[r]) == null) {
                           dRow = new byte[rowLimit];
                           destRows[r] = dRow;
                           for (int l = dRow.length; --l > 0;) {
                              dRow[l--] = (byte)fillColor;
                              dRow[l] = (byte)(fillColor >> 8);
                           }
                        }
                        for (int c = cx; c < maxX; ++c) {
                           dRow[c << 1] = (byte)(px >> 8);
                           dRow[(c << 1) + 1] = (byte)px;
                        }
                     }
                  }
                  cx += colIncr;
               }
               break;
            case 4:
               while (count-- > 0) {
                  final int px;
                  if (((px = pixBuf[pos++]) & txtColMask) != fillColor) {
                     if (minX == 0) {
                        minX = cx;
                     }
                     maxX = cx + colIncr;
                     for (int r = y0; r < maxY; ++r) {
                        if ((dRow = destRows[r]) == null) {
                           dRow = new byte[rowLimit];
                           destRows[r] = dRow;
                           for (int l = dRow.length; --l > 0;) {
                              dRow[l--] = (byte)fillColor;
                              dRow[l--] = (byte)(fillColor >> 8);
                              dRow[l] = (byte)(fillColor >> 16);
                           }
                        }
                        for (int c = cx; c < maxX; ++c) {
                           dRow[c * 3] = (byte)(px >> 16);
                           dRow[c * 3 + 1] = (byte)(px >> 8);
                           dRow[c * 3 + 2] = (byte)px;
                        }
                     }
                  }
                  cx += colIncr;
               }
               break;
            default:
               break;
         }
      }
      // The box is treated as inclusive, so 1 is added to each side.
      if (maxX >= minX && maxY >= minY) {
         this.addDirtyRect(minX, minY, maxX - minX + 1, maxY - minY + 1);
      }
   }

   /**
    * Fills a rectangle with a pattern, then reports it with m_fillrect. From how they are used,
    * outerLoop_1st and loop1 are the top row and left column, and _fontIndex and _point are the
    * height and width. _nonseqFlag and realRow_startScan align the pattern in x and y. thresh
    * selects solid, clear, shading or a 16 by 16 hatch chosen by cShade. Set pattern bits write
    * this.color, and clear bits write pendingFont only when compress is set. A zero height or
    * width does nothing, not even the report.
    */
   public final void writeGlyph( final int thresh, final int cShade, final int outerLoop_1st, final int loop1, final int _fontIndex, final int _point, final int _nonseqFlag, final int realRow_startScan )
   {
      int grayMask = 0;
      int rmask = 0;
      byte[] userdef = null;
      if (_fontIndex != 0 && _point != 0) {
         boolean compress = false;
         switch (thresh) {
            ///> Solid fill
            case 0: {
               // The pattern's width in bits is kept in grayMask and its row count in rmask. Solid
               // uses one row of eight set bits.
               grayMask = 8;
               rmask = 1;
               userdef = new byte[] { -1 };
               break;
            }
            ///> Clear to background
            case 1: {
               // Clear uses a one-bit zero pattern with compress set, so every covered pixel is
               // written with the background value.
               grayMask = 1;
               rmask = 1;
               userdef = new byte[] { 0 };
               compress = true;
               break;
            }
            ///> Shading
            case 2: {
               // Shades 0 and 100 reuse the clear and solid patterns.
               if (cShade == 0) {
                  grayMask = 1;
                  rmask = 1;
                  userdef = new byte[] { 0 };
                  compress = true;
                  break;
               }
               if (cShade == 100) {
                  grayMask = 8;
                  rmask = 1;
                  userdef = new byte[] { -1 };
                  break;
               }
               grayMask = 16;
               rmask = 16;
               userdef = new byte[32];
               break;
            }
            ///> Patterns
            case 3: {
               grayMask = 16;
               rmask = 16;
               userdef = new byte[32];
               switch (cShade) {
                  case 1: {
                     // Case 1 sets bytes 0 to 3, which are the first two pattern rows. This gives
                     // horizontal bands two rows high every 16 rows.
                     for (int i = 4; --i >= 0;) {
                        userdef[i] = -1;
                     }
                     break;
                  }
                  case 2: {
                     // -32 is 0xE0 in the first byte of each two-byte row, so columns 0 to 2 are
                     // set in every row, giving vertical bands.
                     for (int i = 30; i >= 0; i -= 2) {
                        userdef[i] = -32;
                     }
                     break;
                  }
                  case 3: {
                     for (int i = 16; --i >= 0;) {
                        // Row i gets column 15 - i. For i below 8 the bit lands in the row's
                        // second byte at 1 << i, and from 8 up in its first byte. This draws a
                        // diagonal from the top right to the bottom left.
                        userdef[(i << 1) + 1 - (i >> 3)] |= 1 << (i & 7);
                     }
                     break;
                  }
                  case 4: {
                     for (int i = 16; --i >= 0;) {
                        // Row i gets column i, the opposite diagonal from the top left to the
                        // bottom right.
                        userdef[(i << 1) + (i >> 3)] |= 128 >>> (i & 7);
                     }
                     break;
                  }
                  case 5: {
                     // Case 5 combines the bands of cases 1 and 2 into a grid, and case 6 below
                     // sets both diagonals.
                     for (int i = 4; --i >= 0;) {
                        userdef[i] = -1;
                     }
                     for (int i = 30; i >= 0; i -= 2) {
                        userdef[i] = -32;
                     }
                     break;
                  }
                  case 6: {
                     for (int i = 16; --i >= 0;) {
                        userdef[(i << 1) + 1 - (i >> 3)] |= 1 << (i & 7);
                        userdef[(i << 1) + (i >> 3)] |= 128 >>> (i & 7);
                     }
                     break;
                  }
                  default: {
                     break;
                  }
               }
               break;
            }
            default: {
               break;
            }
         }
         // Bytes per pattern row: 1 for the widths up to 8 and 2 for width 16.
         final int rowBytesB = (grayMask + 7) / 8;
         final int noColor = this.pendingFont;
         final int colorPerfect = this.color;
         // The fill is clipped at the page bottom and right edge only.
         final int draw_height = Math.min(_fontIndex, this.pageSize.height - outerLoop_1st);
         final int draw_width = Math.min(_point, this.pageSize.width - loop1);
         if (draw_height != 0 && draw_width != 0) {
            int rowIndex = outerLoop_1st + draw_height;
            int patternRow;
            // Pattern rows are aligned to realRow_startScan, and the % result is made
            // non-negative: -3 with 16 rows maps to 13.
            if ((patternRow = (rowIndex - realRow_startScan) % rmask) < 0) {
               patternRow += rmask;
            }
            int patternOffset = patternRow * rowBytesB;
            switch (this.colorMode) {
               case 0:
                  while (--rowIndex >= outerLoop_1st) {
                     byte[] dRow;
                     // Rows are created on demand, all ones in modes 0 and 1 and pendingFont in
                     // byte mode.
                     if ((dRow = this.rows[rowIndex]) == null) {
                        dRow = new byte[this.rowBytes];
                        this.rows[rowIndex] = dRow;
                        for (int l = dRow.length; --l >= 0;) {
                           dRow[l] = -1;
                        }
                     }
                     int col = loop1;
                     int patternBit;
                     // Mode 0 copies the pattern in runs that end at pattern boundaries. Width 16,
                     // x 21 and origin 0 start at bit 5 with an 11-column run, followed by
                     // 16-column runs.
                     if ((patternBit = (loop1 - _nonseqFlag) % grayMask) < 0) {
                        patternBit += grayMask;
                     }
                     while (col < loop1 + draw_width) {
                        final int run = Math.min(grayMask - patternBit, loop1 + draw_width - col);
                        copyBits(userdef, patternOffset, patternBit, dRow, 0, col, run, compress);
                        col += run;
                        patternBit = 0;
                     }
                     // Rows are drawn bottom up, so after each row the offset moves back one
                     // pattern row, wrapping to the last one.
                     if ((patternOffset -= rowBytesB) < 0) {
                        patternOffset = (rmask - 1) * rowBytesB;
                     }
                  }
                  break;
               case 1: {
                  // As in writeRaster, bits 2, 1 and 0 of color and of pendingFont become bit-7
                  // masks for the three planes.
                  final int fgR = colorPerfect >>> 2 << 31 >>> 24;
                  final int fgG = colorPerfect >>> 1 << 31 >>> 24;
                  final int fgB = colorPerfect << 31 >>> 24;
                  final int bgR = noColor >>> 2 << 31 >>> 24;
                  final int bgG = noColor >>> 1 << 31 >>> 24;
                  final int bgB = noColor << 31 >>> 24;
                  final int stride = this.rowBytes / 3;
                  while (--rowIndex >= outerLoop_1st) {
                     byte[] dRow;
                     if ((dRow = this.rows[rowIndex]) == null) {
                        dRow = new byte[this.rowBytes];
                        this.rows[rowIndex] = dRow;
                        for (int l = dRow.length; --l >= 0;) {
                           dRow[l] = -1;
                        }
                     }
                     int col = loop1 + draw_width;
                     int patternBit;
                     if ((patternBit = (col - _nonseqFlag) % grayMask) < 0) {
                        patternBit += grayMask;
                     }
                     // The other modes step through columns from right to left. patternBit is set
                     // from the column just right of the fill and wraps to the last pattern column
                     // after 0.
                     while (--col >= loop1) {
                        // The bit at patternBit is read most significant first within its byte of
                        // the current pattern row.
                        if ((userdef[patternOffset + (patternBit >>> 3)] >>> (~patternBit & 0x7) & 0x1) != 0) {
                           final int byteOffset = col >>> 3;
                           final int bitOffset = col & 0x7;
                           dRow[byteOffset] &= 65407 >>> bitOffset;
                           dRow[byteOffset] |= fgR >>> bitOffset;
                           final int green = byteOffset + stride;
                           dRow[green] &= 65407 >>> bitOffset;
                           dRow[green] |= fgG >>> bitOffset;
                           final int blue = green + stride;
                           dRow[blue] &= 65407 >>> bitOffset;
                           dRow[blue] |= fgB >>> bitOffset;
                        }
                        else if (compress) {
                           final int byteOffset = col >>> 3;
                           final int bitOffset = col & 0x7;
                           dRow[byteOffset] &= 65407 >>> bitOffset;
                           dRow[byteOffset] |= bgR >>> bitOffset;
                           final int green = byteOffset + stride;
                           dRow[green] &= 65407 >>> bitOffset;
                           dRow[green] |= bgG >>> bitOffset;
                           final int blue = green + stride;
                           dRow[blue] &= 65407 >>> bitOffset;
                           dRow[blue] |= bgB >>> bitOffset;
                        }
                        if (--patternBit < 0) {
                           patternBit = grayMask - 1;
                        }
                     }
                     if ((patternOffset -= rowBytesB) < 0) {
                        patternOffset = (rmask - 1) * rowBytesB;
                     }
                  }
                  break;
               }
               case 2:
                  while (--rowIndex >= outerLoop_1st) {
                     byte[] dRow;
                     if ((dRow = this.rows[rowIndex]) == null) {
                        dRow = new byte[this.rowBytes];
                        this.rows[rowIndex] = dRow;
                        for (int l = dRow.length; --l >= 0;) {
                           dRow[l] = (byte)noColor;
                        }
                     }
                     int col = loop1 + draw_width;
                     int patternBit;
                     if ((patternBit = (col - _nonseqFlag) % grayMask) < 0) {
                        patternBit += grayMask;
                     }
                     while (--col >= loop1) {
                        if ((userdef[patternOffset + (patternBit >>> 3)] >>> (~patternBit & 0x7) & 0x1) != 0) {
                           // Byte mode writes the low byte of color, or of pendingFont when
                           // compress is set.
                           dRow[col] = (byte)colorPerfect;
                        }
                        else if (compress) {
                           dRow[col] = (byte)noColor;
                        }
                        if (--patternBit < 0) {
                           patternBit = grayMask - 1;
                        }
                     }
                     if ((patternOffset -= rowBytesB) < 0) {
                        patternOffset = (rmask - 1) * rowBytesB;
                     }
                  }
                  break;
               case 3:
                  while (--rowIndex >= outerLoop_1st) {
                     byte[] dRow;
                     if ((dRow = this.rows[rowIndex]) == null) {
                        dRow = new byte[this.rowBytes];
                        this.rows[rowIndex] = dRow;
                        for (int l = dRow.length; --l > 0;) {
                           dRow[l--] = (byte)noColor;
                           dRow[l] = (byte)(noColor >> 8);
                        }
                     }
                     int col = loop1 + draw_width;
                     int patternBit;
                     if ((patternBit = (col - _nonseqFlag) % grayMask) < 0) {
                        patternBit += grayMask;
                     }
                     while (--col >= loop1) {
                        if ((userdef[patternOffset + (patternBit >>> 3)] >>> (~patternBit & 0x7) & 0x1) != 0) {
                           // Two-byte mode writes the high byte first at 2 * col.
                           dRow[col << 1] = (byte)(colorPerfect >> 8);
                           dRow[(col << 1) + 1] = (byte)colorPerfect;
                        }
                        else if (compress) {
                           dRow[col << 1] = (byte)(noColor >> 8);
                           dRow[(col << 1) + 1] = (byte)noColor;
                        }
                        if (--patternBit < 0) {
                           patternBit = grayMask - 1;
                        }
                     }
                     if ((patternOffset -= rowBytesB) < 0) {
                        patternOffset = (rmask - 1) * rowBytesB;
                     }
                  }
                  break;
               case 4:
                  while (--rowIndex >= outerLoop_1st) {
                     byte[] dRow;
                     if ((dRow = this.rows[rowIndex]) == null) {
                        dRow = new byte[this.rowBytes];
                        this.rows[rowIndex] = dRow;
                        for (int l = dRow.length; --l > 0;) {
                           dRow[l--] = (byte)noColor;
                           dRow[l--] = (byte)(noColor >> 8);
                           dRow[l] = (byte)(noColor >> 16);
                        }
                     }
                     int col = loop1 + draw_width;
                     int patternBit;
                     if ((patternBit = (col - _nonseqFlag) % grayMask) < 0) {
                        patternBit += grayMask;
                     }
                     while (--col >= loop1) {
                        if ((userdef[patternOffset + (patternBit >>> 3)] >>> (~patternBit & 0x7) & 0x1) != 0) {
                           // Three-byte mode writes high, middle and low bytes at 3 * col.
                           dRow[col * 3] = (byte)(colorPerfect >> 16);
                           dRow[col * 3 + 1] = (byte)(colorPerfect >> 8);
                           dRow[col * 3 + 2] = (byte)colorPerfect;
                        }
                        else if (compress) {
                           dRow[col * 3] = (byte)(noColor >> 16);
                           dRow[col * 3 + 1] = (byte)(noColor >> 8);
                           dRow[col * 3 + 2] = (byte)noColor;
                        }
                        if (--patternBit < 0) {
                           patternBit = grayMask - 1;
                        }
                     }
                     if ((patternOffset -= rowBytesB) < 0) {
                        patternOffset = (rmask - 1) * rowBytesB;
                     }
                  }
                  break;
               default:
                  break;
            }
         }
         ///> Report result
         this.printer.m_fillrect(thresh, cShade, loop1, outerLoop_1st, _point, _fontIndex, _nonseqFlag, realRow_startScan, this.color);
      }
   }

   public final int measureChar( int thresh, int classIndex, byte input, byte isShift, boolean _byte4, int _naturalSpace )
   {
      // Returns m_updateresidentfont's result for the first five arguments, times 100, so 12
      // becomes 1200.
      return this.printer.m_updateresidentfont(thresh, classIndex, input, isShift, _byte4) * 100;
   }

   public final void resetState()
   {
   }
}
