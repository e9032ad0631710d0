package hob.rdpsound;

import app.fileio.ReadBuffer;
import hob.concurrent.Worker;
import hob.tools.OutputBuffer;

/**
 * Queued device request of an LdmPort; the request data is copied
 * so that it is still available when the work runs.
 */
final class DeviceCallback implements Worker
{
    DeviceCallback( final LdmPort plugin, final short i, final ReadBuffer chunk, final int sampleCount, final int lastBytes)
    {
        owner = plugin;
        requestCode = i;
        payload = null;
        if (sampleCount != 0)
        {
            payload = new byte[sampleCount];
            chunk.readFully(payload, 0, sampleCount);
        }
        argument = lastBytes;
    }

    public final void process(int action, Object att)
    {
        owner.dispatch((short)action, requestCode, payload, argument, (OutputBuffer)att);
    }

    private final LdmPort owner;
    private short requestCode;
    private byte[] payload;
    private int argument;
}
