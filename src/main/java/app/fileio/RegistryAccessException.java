/*
 * Thrown for missing keys or values, wrong types and denied access.
 */
package app.fileio;

public final class RegistryAccessException extends KeyException {

    public RegistryAccessException(String message) {
        super(message);
    }

}
