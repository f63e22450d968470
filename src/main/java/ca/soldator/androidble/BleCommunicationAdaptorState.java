/*
 * The four connection states the adaptor reports to the delegate through didUpdateState.
 */
package ca.soldator.androidble;

/**
 * Connection state reported to the delegate
 */
public enum BleCommunicationAdaptorState {
    BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED,
    BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING,
    BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED,
    BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTING
}
