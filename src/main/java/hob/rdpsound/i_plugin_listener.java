/*
 * Callback for plugin state changes, reported as IM_STATE_OPENED, RUNNING or CLOSED.
 */
package hob.rdpsound;

public interface i_plugin_listener {

    int IM_STATE_OPENED = 0;
    int IM_STATE_RUNNING = 1;
    int IM_STATE_CLOSED = 2;

    /**
     *
     * @param state IM_STATE_OPENED/RUNNING/CLOSED
     */
    void plugin_state_changed(int state);


}
