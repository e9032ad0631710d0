/*
 * Sits between an ImageProducer and a single ImageConsumer and passes image data through, cut down
 * to a crop area and run through a PixelFilter. The crop area is the intersection of the image and
 * clip rectangles. Both must be set before pixels arrive, because the crop fields stay zero until
 * then and every block is clipped away. startProduction registers the consumer, and registers this
 * object with the source. The source then calls the ImageConsumer methods here, and pixels are
 * clipped, shifted to crop-relative coordinates and forwarded one row at a time. An indexed color
 * model causes a byte lookup table to be built from its filtered palette, and the byte setPixels
 * path uses that table.
 */
package app.awt;

import app.fileio.ColorConverter;
import app.fileio.PixelFormat;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

public final class CropImageFilter implements ImageConsumer, ImageProducer
  {
    private ImageProducer source;
    private ImageConsumer consumer;
    private PixelFilter   pixelFilter;

    // The crop area is the intersection of these two rectangles.
    private Rectangle imageBounds, clipBounds;

    // Crop area.
    private int cropX, cropY;
    private int cropWidth, cropHeight;

    // Palette mapping built in setColorModel.
    private byte[] lookup;

    /* These are simply scratch row buffers for the
       methods that do pixel filtering.
     */
    private int[]  intRow;
    /**
     * Scratch rows grow to at least cropWidth when needed and are reused across calls. The pixel
     * methods that use them are synchronized.
     */
    private byte[] byteRow;

    public CropImageFilter(ImageProducer source,
      PixelFilter pixelFilter)
      {
        this.source = source;
        this.pixelFilter = pixelFilter;
      }

    /**
     * An empty intersection zeroes only the size. setPixels then clips every block to no width,
     * because it computes the crop's right edge from cropWidth.
     */
    private void intersectCrop(Rectangle i, Rectangle j)
      {
        Rectangle r = i.intersection(j);
        if (r.isEmpty())
          { // No overlap: empty crop area
            cropWidth = cropHeight = 0;
          }
        else
          {
            cropX      = r.x;
            cropY      = r.y;
            cropWidth  = r.width;
            cropHeight = r.height;
          }
      }

    /**
     * The crop is recomputed only once both rectangles are known.
     */
    public final void setImageBounds(Rectangle r)
      {
        imageBounds = r;
        if (clipBounds != null)
            intersectCrop(r, clipBounds);
      }

    public final void setClipBounds(Rectangle r)
      {
        clipBounds = r;
        if (imageBounds != null)
            intersectCrop(imageBounds, r);
      }

    @Override
    public synchronized void imageComplete(int status)
      {
        if (consumer != null)
            consumer.imageComplete(status);
      }

    @Override
    public void setColorModel(ColorModel model)
      {
        if (model instanceof IndexColorModel)
          {
            IndexColorModel indexModel = (IndexColorModel) model;
            int[] colorMap = new int[indexModel.getMapSize()];

            DisplayHelper.getInstance().readColorMap(indexModel, colorMap);

            PixelFormat dstInfo = new PixelFormat(
                32, 0xff0000, 0xff00, 0xff, 0xff000000);

            PixelFormat srcInfo = new PixelFormat(new PixelFormat(
                32, 0xff0000, 0xff00, 0xff, 0xff000000), colorMap, 0, colorMap.length);

            // The palette is filtered before conversion, so the lookup table holds the filtered
            // colors.
            pixelFilter.filterPixels(colorMap, 0, colorMap.length);

            ColorConverter cvt = srcInfo.findConverter(dstInfo);

            // 256 entries cover every index that an unsigned byte source pixel can hold.
            lookup = new byte[256];

            // Convert the filtered palette into the byte lookup table.
            cvt.convertIntsToBytes(colorMap, 0, colorMap.length, lookup, 0);
          }

        // The original model is still forwarded to the consumer.
        if (consumer != null)
            consumer.setColorModel(model);
      }

    @Override
    public synchronized void setDimensions(int width, int height)
      {
        /* The dimensions we're given represent the entire image;
           we report no more than our cropped area.
        */
        if (width > cropWidth)
            width = cropWidth;
        if (height > cropHeight)
            height = cropHeight;

        // Example: a 640x480 source with a 100x50 crop is reported as 100x50. Before both bounds
        // are set, this reports 0x0.
        if (consumer != null)
            consumer.setDimensions(width, height);
      }

    @Override
    public void setHints(int hints)
      {
        if (consumer != null)
            consumer.setHints(hints);
      }

    @Override
    public synchronized void setPixels(int x, int y, int width, int height,
      ColorModel lookup, byte[] src, int srcOffset, int srcStride)
      {
        int farRightEdge  = x + width  - 1,
            farFloorEdge  = y + height - 1;

        // Edges are inclusive, hence the minus one. Example: a block at x 0 with width 200,
        // against a crop at x 50 with width 100, has its right edge trimmed from 199 to 149 (width
        // 150), then its left side moved to 50 (width 100).
        int cropRightEdge = cropX + cropWidth  - 1,
            cropFloorEdge = cropY + cropHeight - 1;

        /* First, determine which of the incoming pixels fall into the crop area.
           We clip those that fall off the right or bottom first.
        */
        if (farRightEdge > cropRightEdge)
            width -= farRightEdge - cropRightEdge;

        if (farFloorEdge > cropFloorEdge)
            height -= farFloorEdge - cropFloorEdge;

        //  Clip any that bleed out onto the left or top.
        if (x < cropX)
          { width -= (cropX - x);  srcOffset += cropX - x;  x = cropX; }
        if (y < cropY)
          { height -= (cropY - y); srcOffset += (cropY - y) * srcStride; y = cropY; }

        ImageConsumer destination = consumer;

        // If anything is left, pass it on row by row.
        if ((width > 0) && (height > 0) && (destination != null))
          {
            // Scratch rows are sized to the crop width, which after clipping is never less than
            // width.
            int destStride = cropWidth;

            // Position relative to the crop area
            int subX = x - cropX,
                subY = y - cropY;

            int srcOffsetFromTop = 0;

            IndexColorModel colorMap = (IndexColorModel) lookup;

            // A lookup table exists only after setColorModel has seen an indexed model. Indices
            // are then remapped through the table and forwarded with the model passed in.
            if (this.lookup != null)
              {
                if ((byteRow == null) || (destStride > byteRow.length))
                    byteRow = new byte[destStride];

                int column, start;

                // Map each source index through the lookup table.
                while (--height >= 0)
                  {
                    start = srcOffsetFromTop + srcOffset;

                    for (column=0; column<width; column++)
                      {
                        byteRow[column] = this.lookup[src[start++] & 0xff];
                      }

                    // Each source row is delivered as its own one-row block at crop-relative row
                    // subY.
                    destination.setPixels(subX, subY, width, 1, lookup,
                            byteRow, 0, destStride);

                    subY++; srcOffsetFromTop += srcStride;
                  }
              }
            else
              {
                if ((intRow == null) || (destStride > intRow.length))
                    intRow = new int[destStride];

                int column,
                    start;

                /* No lookup table: expand the source indices to opaque
                   ARGB through the model's palette and filter each row.
                */
                int[] colors = new int[colorMap.getMapSize()];
                DisplayHelper.getInstance().readColorMap(colorMap, colors);

                ColorModel dstUniversal = ColorModel.getRGBdefault();
                PixelFilter pixelFilter = this.pixelFilter;

                while (--height >= 0)
                  {
                    start = srcOffsetFromTop + srcOffset;

                    // Note: the AND 0xff converts unsigned input bytes to [0..255]
                    for (column=0; column<width; column++)
                      {
                        // OR-ing in 0xff000000 makes every expanded pixel opaque before filtering.
                        intRow[column] = colors[src[start++] & 0xff] | 0xff000000;
                      }

                    // Filtered pixels are in default ARGB form, hence dstUniversal.
                    pixelFilter.filterPixels(intRow, 0, width);
                    destination.setPixels(subX, subY, width, 1, dstUniversal,
                            intRow, 0, destStride);

                    subY++; srcOffsetFromTop += srcStride;
                  }
              }
          }
      }

    @Override
    public synchronized void setPixels(int x, int y, int width, int height,
      ColorModel lookup, int[] src, int offset, int srcStride)
      {
        // See setPixels([B) for remarks; that and this are nearly identical methods.

        int farRightEdge  = x + width  - 1,
            farFloorEdge  = y + height - 1;

        int cropRightEdge = cropX + cropWidth  - 1,
            cropFloorEdge = cropY + cropHeight - 1;

        if (farRightEdge > cropRightEdge)
            width -= farRightEdge - cropRightEdge;

        if (farFloorEdge > cropFloorEdge)
            height -= farFloorEdge - cropFloorEdge;

        if (x < cropX)
          { width -= (cropX - x);  offset += cropX - x;  x = cropX; }
        if (y < cropY)
          { height -= (cropY - y); offset += (cropY - y) * srcStride; y = cropY; }

        ImageConsumer destination = consumer;

        if ((width > 0) && (height > 0) && (destination != null))
          {
            // src is copied into the scratch row before filtering, so the filter never writes into
            // the producer's array.
            int[] scratch = intRow;

            int destStride = cropWidth;
            if ((scratch == null) || (destStride > scratch.length))
                scratch = (intRow = new int[destStride]);

            int subX = x - cropX,
                subY = y - cropY;

            int start,
                srcOffsetFromTop  = 0;

            PixelFilter pixelFilter = this.pixelFilter;
            int column;

            while (--height >= 0)
              {
                start = srcOffsetFromTop + offset;

                // Do an array blit:
                for (column=0; column<width; column++)
                    scratch[column] = src[start++];

                pixelFilter.filterPixels(scratch, 0, width);

                // Unlike the indexed path, the incoming model is forwarded unchanged with the
                // filtered row.
                destination.setPixels(subX, subY, width, 1,
                    lookup, scratch, 0, destStride);

                subY++; srcOffsetFromTop += srcStride;
              }
          }
      }

    @Override
    public void setProperties(Hashtable<?,?> props)
      {
        if (consumer != null)
            consumer.setProperties(props);
      }

    @Override
    public synchronized void addConsumer(ImageConsumer ic)
      {
        // Only one consumer is kept, so adding a different one replaces it. This filter registers
        // with the source only if it is not already registered.
        if (!isConsumer(ic))
            consumer = ic;

        if (!source.isConsumer(this))
            source.addConsumer(this);
      }

    @Override
    public synchronized boolean isConsumer(ImageConsumer ic)
      {
        if (consumer == ic)
            return true;

        return false;
      }

    @Override
    public synchronized void removeConsumer(ImageConsumer ic)
      {
        // The filter detaches from the source only when the current consumer is removed.
        if (consumer == ic)
          {
            source.removeConsumer(this);
            consumer = null;
          }
      }

    @Override
    public void requestTopDownLeftRightResend(ImageConsumer ic)
      {
        // The resend is requested for this filter, so the resent data passes through the crop
        // again.
        source.requestTopDownLeftRightResend(this);
      }

    @Override
    public void startProduction(ImageConsumer ic)
      {
        addConsumer(ic);
        if (consumer == ic)
          {
            // Provoking the source to produce image data:
            source.startProduction(this);
          }
        else
          {
            throw new Error();
          }
      }
  }
