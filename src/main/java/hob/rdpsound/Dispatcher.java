package hob.rdpsound;

/**
 * Session event listener. The session hands each event to its listeners in turn.
 */
interface Dispatcher {
    /**
     * @param code the event code
     * @param param the event argument
     * @param result the state returned by the previous listener
     * @return the new state; bit 4 stops the delivery to further listeners
     */
    int handleEvent(int code, Object param, int result);
}
