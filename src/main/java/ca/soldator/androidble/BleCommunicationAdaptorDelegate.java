package ca.soldator.androidble;

/**
 * Listener to state changes and notifications of an adaptor, implemented by the library's caller
 */
public interface BleCommunicationAdaptorDelegate {
    /**
     * Connection state changed
     * @param globalRef reference of the adaptor
     * @param state new state
     * @param errorDescription error description, empty when none
     */
    void didUpdateState(long globalRef, BleCommunicationAdaptorState state, String errorDescription);

    /**
     * Characteristic notified a new value
     * @param globalRef reference of the adaptor
     * @param service service UUID, empty when not given
     * @param characteristic characteristic UUID
     * @param value new value
     */
    void didUpdateValueFor(long globalRef, String service, String characteristic, byte[] value);
}
