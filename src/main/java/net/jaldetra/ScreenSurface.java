package net.jaldetra;

import app.awt.ContainerHandle;

/**
 * Platform-independent common behaviour of the screen surface.
 */
public interface ScreenSurface 
{
    

    public void setDimensions(int screenX, int screenY);

    

    void setContainer(ContainerHandle container);
    ContainerHandle getContainer();

    public boolean isActive();

    public boolean isBlocked();

    public void setVisible(boolean aFlag);
}
