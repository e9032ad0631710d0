/*
 * Shows one image inside a container, either drawn whole at a spot picked by alignment flags or
 * cut into a three-by-three grid by slice insets and stretched. The preferred size is the image
 * size plus the container insets, raised per axis to an optional minimum size. Painting first runs
 * BaseContainer's background and border painting, then draws the image. Without slice insets, or
 * when the image already covers the container, it draws once at the alignInside position.
 * Otherwise corners are copied at their own size while edges and center are scaled into the
 * remaining space.
 */
package hob.awt.widget;

import app.awt.AwtUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;

/**
 * A container that displays an image. When slice insets are given and the
 * container is larger than the image, the image is drawn in the "Nine-Patch"
 * manner: the corners keep their size, while the edges and the center are
 * stretched.
 * 
 */
public final class NinePatchPanel extends BaseContainer {

  /**
   * May be null; then the preferred size is only the insets and paint draws nothing.
   */
  private Image image;

  /**
   * Anchor flags for alignInside, the same bits it reads: 1 left, 2 right, 8 top, 16 bottom.
   */
  private int alignment;

  /**
   * Minimum preferred size applied per axis after insets are added; null means no minimum.
   */
  private Dimension extraSize;

  /**
   * Widths in source pixels of the fixed left, top, right and bottom strips of the image; null
   * selects plain aligned drawing.
   */
  private Insets sliceInsets;

  /**
   * Initializes the properties of this nine-patch panel.
   * 
   * @param image
   *        the image to display
   */
  public NinePatchPanel(Image image) {
    // The byte argument only selects the private constructor signature.
    this(image, (byte) 0);
  }

  private NinePatchPanel(Image image, byte defaults) {

    this.image = image;
    // 9 is flag 1 (left) plus flag 8 (top), so the image anchors top-left; slice insets and extra
    // size stay null.
    this.alignment = 9;
  }

  /**
   * Initializes the properties of this nine-patch panel.
   * 
   * @param image
   *        the image to display
   * @param boxInsets
   *        which of the image rows and columns will act as boundaries
   * @param alignment
   *        the alignment of the image in case of uniform painting and extra
   *        space
   * @param extraSize
   *        a minimum size in pixels
   */
  public NinePatchPanel(
    Image image,
    Insets boxInsets,
    int alignment,
    Dimension extraSize) {
    super();

    this.image = image;
    this.alignment = alignment;
    this.sliceInsets = boxInsets;
    this.extraSize = extraSize;
  }

  /**
   * Sets the image object for this panel.
   * 
   * @param image
   *        image with new contents
   */
  public final void setImage(Image image) {

    // Identity comparison: passing the current instance again skips the relayout.
    if (this.image == image) {

      return;
    }

    this.image = image;

    revalidate();
    repaint();
  }

  public final Dimension minimumSize() {

    // Minimum equals preferred, so a layout is asked not to shrink the panel below the image.
    return this.preferredSize();
  }

  /**
   * Returns the preferred dimensions for this component.
   * 
   * @return the component's preferred dimensions
   */
  public final Dimension preferredSize() {
    Dimension size;
    Image image;

    if ((image = this.image) == null) {
      size = new Dimension();
    } else {
      int width, height;

      width = image.getWidth(null);
      height = image.getHeight(null);

      // Image.getWidth/getHeight return -1 while the dimensions are not yet known, so loading is
      // requested and the size read again.
      if (width < 0 || height < 0) {

        if (image != null) {
          AwtUtils.ensureImageLoaded(image, this);
        }

        width = image.getWidth(null);
        height = image.getHeight(null);
      }

      size = new Dimension(width, height);
    }

    // Insets are added before the minimum is applied, so extraSize bounds the total. Example:
    // image 40x20 with 2-pixel insets gives 44x24; extraSize 50x10 then yields 50x24.
    addInsets(size);

    Dimension imageSize;

    if ((imageSize = this.extraSize) != null) {
      size.width = Math.max(size.width, imageSize.width);
      size.height = Math.max(size.height, imageSize.height);
    }

    return size;
  }

  public final void paint(Graphics g) {
    super.paint(g);

    Image image;

    if ((image = this.image) == null) {

      return;
    }

    Insets insets;

    insets = this.sliceInsets;

    int width, height;
    int containerWidth, containerHeight;
    int top, left, right, bottom;
    int middleWidth, middleHeight, destMiddleWidth, destMiddleHeight;
    int sourceBottom, sourceRight, destRight, destBottom;
    int destLeft, destTop;
    int outerRight, outerBottom;

    width = image.getWidth(null);
    height = image.getHeight(null);

    containerWidth = this.getWidth();
    containerHeight = this.getHeight();

    // && binds tighter than ||: plain drawing when there are no slices, or when the image is at
    // least as large as the container on both axes.
    if (insets == null || width >= containerWidth && height >= containerHeight) {
      Point topLeft;

      topLeft = this.alignInside(this.alignment, width, height);
      g.drawImage(image, topLeft.x, topLeft.y, this);

    } else {

      top = insets.top;
      left = insets.left;
      right = insets.right;
      bottom = insets.bottom;

      // Raising the container size to the image size makes a smaller axis draw at a scale of one
      // instead of shrinking.
      if (containerWidth < width) {
        containerWidth = width;
      }

      if (containerHeight < height) {
        containerHeight = height;
      }

      // Example: a 30x30 image with 10-pixel slices in a 100x50 container gives source middles
      // 10x10 and destination middles 80x30.
      middleWidth = width - left - right;
      middleHeight = height - top - bottom;

      destMiddleWidth = containerWidth - left - right;
      destMiddleHeight = containerHeight - top - bottom;

      sourceBottom = height - bottom;
      sourceRight = width - right;

      // -1 marks an axis with no stretchable middle; that axis is later placed by alignInside and
      // its middle strip is skipped.
      destLeft = middleWidth > 0 && destMiddleWidth > 0 ? 0 : -1;

      destTop = middleHeight > 0 && destMiddleHeight > 0 ? 0 : -1;

      if (destLeft < 0 || destTop < 0) {
        Point topLeft;

        topLeft = this.alignInside(this.alignment, width, height);

        if (destLeft < 0) {
          destLeft = topLeft.x;
          destMiddleWidth = 0;
        }

        if (destTop < 0) {
          destTop = topLeft.y;
          destMiddleHeight = 0;
        }
      }

      // destRight and destBottom are where the right column and bottom row start; in the example
      // destRight is 0+10+80 = 90 and outerRight is 100.
      destBottom = destTop + top + destMiddleHeight;
      destRight = destLeft + left + destMiddleWidth;

      outerRight = destRight + right;
      outerBottom = destBottom + bottom;

      // Each band uses the ten-argument drawImage, scaling a source rectangle onto a destination
      // rectangle; corners keep their size because both rectangles match.
      if (top > 0) {

        if (left > 0) {
          g.drawImage(
            image,
            destLeft,
            destTop,
            destLeft + left,
            destTop + top,
            0,
            0,
            left,
            top,
            this);
        }

        if (middleWidth > 0 && destMiddleWidth > 0) {
          g.drawImage(
            image,
            destLeft + left,
            destTop,
            destRight,
            destTop + top,
            left,
            0,
            sourceRight,
            top,
            this);
        }

        if (right > 0) {
          g.drawImage(
            image,
            destRight,
            destTop,
            outerRight,
            destTop + top,
            sourceRight,
            0,
            width,
            top,
            this);
        }
      }

      // The middle band is drawn only when both the source and the destination have a positive
      // middle height.
      if (middleHeight > 0 && destMiddleHeight > 0) {

        if (left > 0) {
          g.drawImage(
            image,
            destLeft,
            destTop + top,
            destLeft + left,
            destBottom,
            0,
            top,
            left,
            sourceBottom,
            this);
        }

        if (middleWidth > 0 && destMiddleWidth > 0) {
          g.drawImage(
            image,
            destLeft + left,
            destTop + top,
            destRight,
            destBottom,
            left,
            top,
            sourceRight,
            sourceBottom,
            this);
        }

        if (right > 0) {
          g.drawImage(
            image,
            destRight,
            destTop + top,
            outerRight,
            destBottom,
            sourceRight,
            top,
            width,
            sourceBottom,
            this);
        }
      }

      // Bottom band: source rows from sourceBottom to the image height go to destBottom through
      // outerBottom.
      if (bottom > 0) {

        if (left > 0) {
          g.drawImage(
            image,
            destLeft,
            destBottom,
            destLeft + left,
            outerBottom,
            0,
            sourceBottom,
            left,
            height,
            this);
        }

        if (middleWidth > 0 && destMiddleWidth > 0) {
          g.drawImage(
            image,
            destLeft + left,
            destBottom,
            destRight,
            outerBottom,
            left,
            sourceBottom,
            sourceRight,
            height,
            this);
        }

        if (right > 0) {
          g.drawImage(
            image,
            destRight,
            destBottom,
            outerRight,
            outerBottom,
            sourceRight,
            sourceBottom,
            width,
            height,
            this);
        }
      }
    }
  }
}
