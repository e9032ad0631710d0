/*
 * Acts as a WaitableQueue over the shared AudioDevice: available reports its open channels, and
 * await blocks on its monitor until notified.
 */
package app.audio;

import sun.audio.AudioDevice;

final class c_sunaudiodevice_win implements WaitableQueue
{


    public final int available()
    {
        return AudioDevice.device.openChannels();
    }

    public final void clear()
    {
        synchronized (AudioDevice.device)
        {
            AudioDevice.device.notifyAll();
        }
    }

    public final void await() throws InterruptedException
    {
        synchronized (AudioDevice.device)
        {
            AudioDevice.device.wait();
        }
    }


}
