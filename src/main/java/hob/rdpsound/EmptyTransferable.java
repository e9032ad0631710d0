/*
 * A Transferable that offers no data flavors: every flavor is reported unsupported and
 * getTransferData always throws UnsupportedFlavorException.
 */
package hob.rdpsound;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

final class EmptyTransferable implements Transferable {
    /**
     * A single empty array, so every call to getTransferDataFlavors returns the same instance.
     */
    private final DataFlavor[] flavors = new DataFlavor[0];

    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        throw new UnsupportedFlavorException(flavor);
    }

    public final DataFlavor[] getTransferDataFlavors() {
        return this.flavors;
    }

    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        return false;
    }
}
