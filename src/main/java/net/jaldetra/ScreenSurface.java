/*
 * Declares what a screen surface exposes: desktop size, the container handle it attaches to, focus
 * and readiness queries, and blacking out when disabled.
 */
package net.jaldetra;

import app.awt.ContainerHandle;

/**
 * Platform-independent common behaviour of the screen surface.
 */
public interface ScreenSurface 
{
    

    public void setDesktopSize(int screenX, int screenY);

    

    void setPanelHandle(ContainerHandle container);
    ContainerHandle getContainerHandle();

    public boolean ownsFocus();

    public boolean isReady();

    public void setBlackWhenDisabled(boolean aFlag);
}
