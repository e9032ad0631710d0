/*
 * Groups byte, index and int arrays; only intValues starts allocated, with six slots.
 */
package hob.hltc.display;

public final class ImageBuffers {
    byte[] byteValues;
    int[] indices;
    int[] intValues = new int[6];

    protected ImageBuffers() {
    }
}
