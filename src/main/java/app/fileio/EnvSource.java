/*
 * Environment value lookup by key of a native platform extension (c_winjni, JSLinJni, c_macjni).
 */
package app.fileio;

public interface EnvSource extends EnvironmentAccess {
}
