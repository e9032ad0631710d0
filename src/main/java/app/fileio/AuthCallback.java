/*
 * Callback for storing ints, finding indexes and adding keyed entries.
 */
package app.fileio;

public interface AuthCallback {

    void setIntValue(String key, int value);

    int findIndex(String key, String[] path);

    boolean addEntry(String key, String value, int flags, String[] tokens);

    int size();

}
