/*
 * Checked base for registry errors, catchable as IOException.
 */
package app.fileio;

import java.io.IOException;

public abstract class KeyException extends IOException {

    public KeyException(String message) {
        super(message);
    }

}
