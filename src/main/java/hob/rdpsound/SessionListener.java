/*
 * Callback for changes to the left and right volume levels and to the mute state.
 */
package hob.rdpsound;

interface SessionListener
{
    void volumeHasChanged(int left, int right);

    void muteHasChanged(boolean mute);
}
