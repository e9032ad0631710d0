/*
 * Plain data holder for one named entry belonging to a RemoteHost.
 */
package hob.rdpsound;

public final class RemoteEntry {
    RemoteHost owner;

    String name;

    String title;

    String path;

    int sortOrder;

    RemoteEntry() {
    }
}
