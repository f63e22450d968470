/*
 * Carries the outcome of a blocking BLE call: a result code, plus either read bytes or an error
 * text depending on the constructor used; the field a constructor does not set stays null.
 */
package ca.soldator.androidble;

/**
 * Result of a blocking BLE call
 */
public class BleResult {
    public enum BleResultEnum {
        BLE_RESULT_READ_DONE,
        BLE_RESULT_WRITE_DONE,
        BLE_RESULT_TIMED_OUT,
        BLE_RESULT_ERROR,
        BLE_RESULT_NOT_CONNECTED,
        BLE_RESULT_CHAR_DISABLED
    }

    public BleResultEnum result;
    public byte[] data;
    public String errorDescription;

    public BleResult(BleResultEnum result) {
        this.result = result;
    }

    public BleResult(BleResultEnum result, byte[] data) {
        this.result = result;
        this.data = data;
    }

    public BleResult(BleResultEnum result, String errorDescription) {
        this.result = result;
        this.errorDescription = errorDescription;
    }
}
