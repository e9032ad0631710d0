/*
 * Per-cell record that ties a component to its constraint flags, its fill fractions and the sizes
 * last measured for it.
 */
package app.awt;

import java.awt.Component;
import java.awt.Dimension;

final class ComponentEntry
      {
        Component component;
        int constraintFlags;
        float horizontalFill, verticalFill;
        Dimension minimumSize, preferredSize, maximumSize;

        ComponentEntry(Component comp, CellConstraints cc)
          {
            this.component = comp;
            this.constraintFlags = cc.flags;

            // Fill fractions default to 0, which makes layoutContainer start from the component's
            // minimum size.
            if ((constraintFlags & CellConstraints.FILL_H) != 0)
                horizontalFill = 1.0F;
            if ((constraintFlags & CellConstraints.FILL_V) != 0)
                verticalFill   = 1.0F;
          }
      }
