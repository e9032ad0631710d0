/*
 * Environment value lookup by key, implemented by c_macjni.
 */
package app.fileio;

public interface EnvironmentProvider {
    String getEnvironmentValue(String key);
}
