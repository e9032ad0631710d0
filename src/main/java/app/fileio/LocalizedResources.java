/*
 * Abstract resource table type declaring no members of its own.
 */
package app.fileio;

public abstract class LocalizedResources extends hob.tools.ResourceTable {
}
