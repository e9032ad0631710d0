/*
 * Environment value lookup by key, under the name the session code uses.
 */
package app.fileio;

public interface EnvironmentAccess extends EnvironmentProvider {
}
