package net.jaldetra;

/**
 * Common superclass for platform-specific (Display) factories.
 */
public abstract class DisplayProvider {

    /**
     * Creates a display.
     * @param width the width in pixels
     * @param height the height in pixels
     * @param bpp the number of bits of color information per pixel
     */
    public abstract RdpDisplay createDisplay(int width, int height, int bpp);

    /**
     * Opens the factory.
     */
    public abstract void open() throws RdpException;

    /**
     * Closes the factory.
     */
    public abstract void close();
}
