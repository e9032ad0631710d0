package hob.awt.widget;

import java.awt.Image;

/**
 * A container with two images, placed into the image slots of
 * {@link ImageSlotPanel}.
 * 
 */
public final class DualImagePanel extends ImageSlotPanel {

  /**
   * Initializes this panel with the specified images.
   * 
   * @param offImage
   *        the image for slot 0
   * @param onImage
   *        the image for slots 3 and 1
   */
  public DualImagePanel(Image offImage, Image onImage) {
    super();

    this.setStateImage(0, offImage);
    this.setStateImage(3, onImage);
    this.setStateImage(1, onImage);
  }
}
