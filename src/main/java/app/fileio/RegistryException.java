/*
 * Registry error with a message; as a KeyException it is an IOException.
 */
package app.fileio;

public final class RegistryException extends KeyException {

    public RegistryException(String message) {
        super(message);
    }

}
