/*
 * A PixelFilter that turns each pixel into an opaque gray. The gray level is the root mean square
 * of the red, green and blue channels, rounded down, and alpha is ignored. Results are cached by
 * the sum of the channel squares, which ranges from 0 to 3 * 255 * 255 = 195075, hence the
 * 195076-entry cache.
 */
package app.awt;

public final class ColorQuantizer extends PixelFilter
  {
    private int[] squareTable;
    // Gray pixels, keyed by the sum of the channel squares
    private int[] colorCache;

    public ColorQuantizer()
      {
        int[] squaresTable = new int[256];
        final int[] squareCache = new int[195076];

        int n;

        for (n=0; n<256; n++)
            squaresTable[n] = n * n;

        this.squareTable = squaresTable;
        this.colorCache  = squareCache;
      }

    @Override
    public void filterPixels(int[] pixels, int i, int j)
      {
        int[] squareTable = this.squareTable;
        int[] colorCache  = this.colorCache;

        // end is exclusive.
        for (int n = i; n < j; n++)
          {
            int rgb = pixels[n];

            int enclosedSquareSum =
                    squareTable[(rgb)       & 0xff] +
                    squareTable[(rgb >>> 8) & 0xff] +
                    squareTable[(rgb >>> 16)& 0xff];

            int gray = colorCache[enclosedSquareSum];
            // A zero entry means the level is not yet computed. A sum of 0 yields opaque black.
            if (gray == 0)
              {
                // Not yet cached; find the largest level whose square does
                // not exceed the mean of the channel squares:
                int pattern = 0, mask = 128, shifter;
                int threshold = enclosedSquareSum / 3;

                // Sets bits from 128 downward and keeps each bit whose square stays within
                // threshold. Example: pure red has sum 65025 and threshold 21675, and the search
                // ends at 147, since 147*147 is 21609 and 148*148 is 21904.
                do
                  {
                    shifter = pattern | mask;

                    if (squareTable[shifter] <= threshold)
                        pattern = shifter;
                  }
                while ((mask >>= 1) > 0);

                gray = (pattern|(pattern << 8)|(pattern << 16)|0xff000000);

                colorCache[enclosedSquareSum] = gray;
              }

            pixels[n] = gray;
          }
      }
  }
