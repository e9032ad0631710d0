/*
 * Holds one grid column or row: its weight and margins, the minimum, preferred and maximum sizes
 * that WeightedGridLayout measures into it, and the rule that turns these into a pixel extent
 * during layout.
 */
package app.awt;

public final class GridTrack
  {
    float weight;
    int leadingMargin, trailingMargin;
    int minSize, prefSize, maxSize;

    public GridTrack(float w, int trailing)
      {
        weight = w;
        leadingMargin = 0;
        trailingMargin = trailing;
      }

    GridTrack(GridTrack base)
      {
        this.weight = base.weight;
        this.leadingMargin = base.leadingMargin;
        this.trailingMargin = base.trailingMargin;
      }

    final void resetSizes()
      {
        minSize = prefSize = maxSize = 0;
      }

    final int sizeFor(int rule)
      {
        if (rule == WeightedGridLayout.MINIMUM)
            return leadingMargin + minSize + trailingMargin;
        if (rule == WeightedGridLayout.PREFERRED)
            return leadingMargin + prefSize + trailingMargin;
        if (rule == WeightedGridLayout.MAXIMUM)
            return leadingMargin + maxSize + trailingMargin;

        return 0;
      }

    /**
     * The result is prefSize plus a share of amount. The share fraction is the margin-inclusive
     * preferred size divided by sharing, times the weight, capped at 1. Unweighted tracks stay at
     * prefSize, and every result is capped at maxSize.
     */
    final int allocate(int amount, int sharing)
      {
        if (sharing == 0)
            return 0;

        int result = prefSize;

        if (weight != 0.0F)
          {
            float rFactor = (float) (leadingMargin + prefSize + trailingMargin) / sharing * weight;
            if (rFactor > 1.0F)
                rFactor = 1.0F;

            result += (int) (amount * rFactor);
          }

        if (result > maxSize)
            result = maxSize;

        return result;
      }
  } // end GridTrack
