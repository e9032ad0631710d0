/*
 * Callback for storing ints, finding indexes and adding keyed entries.
 */
package app.fileio;

public interface AuthCallback {

    void reportStatus(String key, int value);

    int chooseOption(String key, String[] path);

    boolean getCredentials(String key, String value, int flags, String[] tokens);

    int getFlags();

}
