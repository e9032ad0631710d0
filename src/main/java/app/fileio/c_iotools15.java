/*
 * Overrides Platform hooks with UUID.randomUUID for ids and System.nanoTime for timing.
 */
package app.fileio;

import java.util.UUID;

public class c_iotools15 extends c_iotools14 {

    @Override
    public final String randomUuid() {
        return UUID.randomUUID().toString();
    }

    @Override
    public final long nanoTime() {
        return System.nanoTime();
    }

}
