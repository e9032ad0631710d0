package hob.modules;

import java.util.Vector;

/**
 * Keeps the names of the modules that have been loaded; a module registers itself once, when its
 * class is initialized.
 */
public final class ModuleRegistry {

    private static final Vector modules = new Vector();

    public static void register(String name) {
        synchronized (modules) {
            if (!modules.contains(name))
                modules.addElement(name);
        }
    }

}
