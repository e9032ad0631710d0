/*
 * Holds the text of a table cell together with its scaled icon and original image, and toString
 * returns the text, which is the sort key of such cells.
 */
package hob.awt.swing;

import java.awt.Image;

/// Contains the cell values associated to an image
final class CellValue {

    /// Constructor requiring each value to be provided
    public CellValue(String str, Image icon, Image img) {
        text = str;
        this.icon = icon;
        image = img;
    }

    /// Retrieve the CellValue text
    public final String toString() {
        return text;
    }

    /// The cell text
    String text;

    /// The cell image icon
    Image icon;

    /// The original cell image
    Image image;

}
