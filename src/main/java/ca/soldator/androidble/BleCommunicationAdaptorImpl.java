/*
 * Manages one Bluetooth LE peripheral for a native layer through an Android GATT client. It
 * connects, discovers either the COBLE service with the battery and device-information services or
 * the FOTA service, and enables notifications one descriptor at a time. Only then does it report
 * CONNECTED to the registered delegate, after an MTU request when a V2 or FOTA data characteristic
 * exists. Callers on their own threads use the blocking Read, Write, Send, Send2, Receive and
 * Receive2; each starts a GATT operation and waits on a semaphore that a GATT callback releases.
 * Send and Send2 queue chunks in mTxData, and each write callback sends the next. Receive2
 * rebuilds zero-delimited COBS frames from RECV2 notifications, and a static semaphore makes each
 * Connect wait up to 15 seconds for the previous attempt to finish.
 */
package ca.soldator.androidble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import ca.soldator.util.COBS;
import ca.soldator.util.CRC32C;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bluetooth LE communication manager
 */
public class BleCommunicationAdaptorImpl {
    private static final String TAG = BleCommunicationAdaptorImpl.class.getSimpleName();
    /**
     * processNextNotify looks up this descriptor on each notifying characteristic and writes
     * ENABLE_NOTIFICATION_VALUE to it to switch notifications on at the peripheral.
     */
    private static final UUID CCCD                 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // COBLE Service and characteristics
    private static final UUID COBLE_SERVICE_UUID   = UUID.fromString("4f85a001-8262-11e5-84a0-0002a5d5c51b");
    /**
     * UUID.toString always yields lower-case hex, so the keys of mCharacteristics are lower case
     * whatever the case written here, which is why Read and Write lower-case the caller's name
     * before the lookup.
     */
    private static final UUID VOLUME_UUID          = UUID.fromString("4F85A002-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID AUXATT_UUID          = UUID.fromString("4F85A008-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID MICATT_UUID          = UUID.fromString("4F85A009-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID MEMORY_UUID          = UUID.fromString("4F85A003-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID EC_MEMORY_UUID       = UUID.fromString("4F85A00C-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID EVENT_UUID           = UUID.fromString("4F85A004-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID MEMORY_INFO_UUID     = UUID.fromString("4F85A005-8262-11E5-84A0-0002A5D5C51B");
    private static final UUID STREAM_CONFIG_UUID   = UUID.fromString("4F85A00D-8262-11E5-84A0-0002A5D5C51B");
    /**
     * SEND carries the fragments built by Send and is written chunk by chunk through SendNext;
     * RECV is polled by Receive through repeated blocking reads.
     */
    private static final UUID SEND_UUID            = UUID.fromString("4f85a007-8262-11e5-84a0-0002a5d5c51b");
    private static final UUID RECV_UUID            = UUID.fromString("4f85a006-8262-11e5-84a0-0002a5d5c51b");
    /**
     * The V2 pair is optional on the peripheral: SEND2 is written by Send2, RECV2 notifications
     * feed the frame parser, and the presence of SEND2 enables SupportV2 and the MTU request.
     */
    private static final UUID SEND2_UUID           = UUID.fromString("4f85a00a-8262-11e5-84a0-0002a5d5c51b");
    private static final UUID RECV2_UUID           = UUID.fromString("4f85a00b-8262-11e5-84a0-0002a5d5c51b");

    // Battery Service and characteristics
    private static final UUID BATTERY_SERVICE_UUID      = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Outside FOTA mode this characteristic is required; discovery disconnects when the battery
     * service or this characteristic is absent.
     */
    private static final UUID BATTERY_LEVEL_UUID        = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    // Device Information Service and characteristics
    private static final UUID DIS_SERVICE_UUID      = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Device-information characteristics are stored in the map with whatever getCharacteristic
     * returns for them.
     */
    private static final UUID MAN_NAME_UUID         = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID MODEL_NUM_UUID        = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_NUM_UUID       = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final UUID HARDWARE_REV_UUID     = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    // FOTA Service and characteristics
    private static final UUID ServiceUuidDefault                = UUID.fromString("b2152466-d600-11e8-9f8b-f2801f1b9fd1");
    /**
     * Used when the peripheral lacks the COBLE service but offers the FOTA service; the data
     * characteristic is switched to write-without-response and, like SEND2, makes
     * processNextNotify request a larger MTU.
     */
    private static final UUID DataCharacteristicUuid            = UUID.fromString("b2152466-d601-11e8-9f8b-f2801f1b9fd1");
    private static final UUID DeviceIdCharacteristicUuid        = UUID.fromString("b2152466-d602-11e8-9f8b-f2801f1b9fd1");
    private static final UUID BootloaderVersionCharacteristicUuid = UUID.fromString("b2152466-d603-11e8-9f8b-f2801f1b9fd1");
    private static final UUID BleStackVersionCharacteristicUuid   = UUID.fromString("b2152466-d604-11e8-9f8b-f2801f1b9fd1");
    private static final UUID ApplicationVersionCharacteristicUuid = UUID.fromString("b2152466-d605-11e8-9f8b-f2801f1b9fd1");
    private static final UUID BleStackBuildIdCharacteristicUuid    = UUID.fromString("b2152466-d606-11e8-9f8b-f2801f1b9fd1");
    private static final UUID EnterFotaCharacteristicUuid    = UUID.fromString("b2152466-d607-11e8-9f8b-f2801f1b9fd1");

    /**
     * TX means mTxData still holds chunks to write; IDLE is set as soon as the last chunk is
     * taken, so the write callback that follows releases mSendSemaphore instead of writing again.
     */
    private enum TxState {
        TX_STATE_IDLE,
        TX_STATE_TX
    }

    /**
     * SYNC discards bytes until a zero delimiter is seen; RX collects non-zero bytes into mRxFrame
     * until the next zero ends the frame.
     */
    private enum RxState {
        RX_STATE_SYNC,
        RX_STATE_RX
    }

    private BluetoothDevice mDevice;
    private BluetoothGatt mBluetoothGatt;
    /**
     * 23 is the default BLE ATT MTU; until onMtuChanged reports a larger value, Send2 cuts frames
     * into chunks of 23 - 3 = 20 bytes.
     */
    private int mMtu = 23;
    /**
     * Set just before requestMtu so onMtuChanged knows this change finishes the connection
     * sequence and must report CONNECTED; other MTU changes only update mMtu.
     */
    private boolean mMtuRequested = false;
    private int mRssi;
    private byte[] mMd;
    /**
     * Handle obtained from BleBridge for this instance; it is the first argument of every delegate
     * callback and is released in Delete.
     */
    private long mGlobalRef;
    /**
     * Without a delegate, Connect does nothing and no state changes are reported.
     */
    private BleCommunicationAdaptorDelegate mDelegate;
    private Context mContext;
    /**
     * Adaptor state that gates Read, Write, Send2 and Receive2; it is written from the GATT
     * callback thread and from short-lived notifier threads.
     */
    private BleCommunicationAdaptorState mState;
    /**
     * Snapshot of mState taken when Disconnect_ starts, because the DISCONNECTING notifier thread
     * may overwrite mState while Disconnect_ sleeps; it decides whether Disconnect_ closes the
     * GATT itself.
     */
    private BleCommunicationAdaptorState mPreviousState;
    /**
     * Last newState from onConnectionStateChange; the Bluetooth-off receiver reports DISCONNECTED
     * only when this is STATE_CONNECTED.
     */
    private int mConnectedState;
    private String mErrorDescription;
    /**
     * Filled in onServicesDiscovered and cleared at every discovery; values can be null when a
     * characteristic is put without a presence check.
     */
    private Map<String, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();
    /**
     * All four semaphores start with no permits: the blocking call starts a GATT operation and
     * then takes a permit with a timeout, and the matching callback releases it.
     */
    private Semaphore mSendSemaphore = new Semaphore(0);
    private Semaphore mReceiveSemaphore = new Semaphore(0);
    private Semaphore mReadCharSemaphore = new Semaphore(0);
    private Semaphore mWriteCharSemaphore = new Semaphore(0);
    /**
     * Chunks of the send in progress; Send and Send2 each replace it with a new list, and SendNext
     * or SendNext2 removes one chunk per write.
     */
    private Queue<byte[]> mTxData;
    /**
     * Counts reconnect attempts after a status 34 or 133 disconnect while CONNECTING; reset when
     * bonding completes, when the connection is reported, or when retrying stops.
     */
    private int mConnectRetry = 0;
    /**
     * When true, onMtuChanged sets CONNECTED without calling the delegate and clears the flag, so
     * one CONNECTED report is skipped.
     */
    private boolean mStatus8 = false;
    /**
     * Marks that the current BluetoothGatt has been closed, so the disconnect callback and
     * Disconnect_ don't both close it; checked under mGattLock and reset by ConnectGatt.
     */
    private boolean mGattClosed = false;
    /**
     * True when discovery found the FOTA service instead of COBLE; it selects which
     * characteristics are registered and skips the battery and device-information checks.
     */
    private boolean fota = false;

    /**
     * With mConnectRetry counting 0 and 1 below this, a failed connect is retried at most twice,
     * so connectGatt runs at most three times per Connect.
     */
    private final int RETRY_COUNT = 2;

    /**
     * Static, so it is shared by all instances: Connect takes the single permit, and it is given
     * back once bonding completes, a bonded device connects, or a disconnect is reported. Each
     * release is guarded by a zero-permit check so repeated releases don't pile up permits.
     */
    private static Semaphore mConnectSemaphore = new Semaphore(1);

    /**
     * Serialises the check, close and clear of the GATT client between onConnectionStateChange and
     * Disconnect_.
     */
    private final ReentrantLock mGattLock = new ReentrantLock();
    /**
     * Lets only one delegate value callback for a non-RECV2 notification run at a time.
     */
    private final ReentrantLock mNotifyCharLock = new ReentrantLock();

    private TxState mTxState;

    /**
     * Lower-case hex pairs separated by single spaces, for debug logs; for example {0x01,
     * (byte)0xAB} gives "01 ab", an empty array gives "" and null gives "<null>".
     */
    private static String encodeHex(byte[] bytes) {
        if (bytes == null) return "<null>";
        StringBuilder sb = new StringBuilder();
        String format = "%02x";
        for (byte b : bytes) {
            sb.append(String.format(format, b));
            // Only the first pair is formatted without a leading space, so separators fall only
            // between bytes.
            format = " %02x";
        }
        return sb.toString();
    }

    /**
     * Listens for bond-state broadcasts, which are system-wide, so each one is first matched to
     * this device by address.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BuildConfig.DEBUG) Log.d(TAG, "onReceive for: " + device.getAddress() + " received by device: " + mDevice.getAddress() + " Action: " + action);
            if (!device.getAddress().equals(mDevice.getAddress())) {
                if (BuildConfig.DEBUG) Log.d(TAG, "Ignoring intents for: " + device.getAddress() + " received by device: " + mDevice.getAddress());
                return;
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                // Only the BONDING to BONDED transition counts: it resets the retry count and
                // frees the connect gate for the next Connect.
                if (previousBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_BONDED) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "Bonding complete for device:" + mDevice.getAddress());
                    mConnectRetry = 0;

                    if (mConnectSemaphore.availablePermits() == 0) {
                        mConnectSemaphore.release();
                    }
                }
                else if (bondState == BluetoothDevice.BOND_NONE) {
                    // A bond that falls back to NONE is only logged; the connect gate stays held
                    // until a disconnect or timeout.
                    if (BuildConfig.DEBUG) Log.e(TAG, "Bonding failed for device:" + mDevice.getAddress());
                }
            }
        }
    };

    /**
     * Listens for adapter on/off broadcasts; only STATE_OFF is acted on.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BuildConfig.DEBUG) Log.d(TAG, "onReceive - " + action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (BuildConfig.DEBUG) Log.d(TAG, "ACTION_STATE_CHANGED - " + state);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Dropping the reference means a later ConnectGatt builds a new GATT
                        // client instead of calling connect on this one.
                        mBluetoothGatt = null;

                        // DISCONNECTED is reported on a new thread, and only when the last GATT
                        // state was connected, so a device that never connected stays silent.
                        if (mDelegate != null && mConnectedState == BluetoothProfile.STATE_CONNECTED) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (BuildConfig.DEBUG)
                                        Log.d(TAG, "didUpdateState Disconnected ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                                    if (BuildConfig.DEBUG)
                                        Log.d(TAG, "didUpdateState Disconnected:" + mDevice.getAddress());

                                    mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED;
                                    mErrorDescription = "";

                                    mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);
                                }
                            }).start();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Receives every GATT event for this device and drives the connection sequence: connect,
     * discovery, one descriptor write per notifying characteristic, an optional MTU request, then
     * the CONNECTED report.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Characteristics whose notifications still need enabling; Android GATT runs one operation
        // at a time, so they are enabled one per onDescriptorWrite rather than all at once.
        Queue<BluetoothGattCharacteristic>  mNotifyCharacteristics;
        Queue<BluetoothGattCharacteristic>  mReadCharacteristics;
        BluetoothGattCharacteristic mCurrReadRequest;

        // Called after discovery and after each descriptor write; when the queue is empty it
        // finishes the connection sequence on a new thread, otherwise it starts enabling the next
        // characteristic.
        private void processNextNotify() {
            if (mNotifyCharacteristics.isEmpty()) {
                if (mDelegate != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // requestMtu exists from API 21; when a V2 send or FOTA data
                            // characteristic is present the CONNECTED report waits for
                            // onMtuChanged, otherwise it is made here directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                (mCharacteristics.containsKey(DataCharacteristicUuid.toString()) ||
                                mCharacteristics.containsKey(SEND2_UUID.toString()))) {
                                final int mtuSize = 517;
                                
                                // The flag is set before requestMtu so onMtuChanged cannot arrive
                                // without it being set.
                                mMtuRequested = true;

                                if (mBluetoothGatt != null) {
                                    if (BuildConfig.DEBUG)
                                        Log.d(TAG, "requestMtu(" + mtuSize + ")");
                                    mBluetoothGatt.requestMtu(mtuSize);
                                } else {
                                    if (BuildConfig.DEBUG)
                                        Log.e(TAG, "BluetoothGatt is null in processNextNotify 1. " + mDevice.getName() + " addr:" + mDevice.getAddress());
                                }
                            }
                            else {
                                if (BuildConfig.DEBUG)
                                    Log.d(TAG, "didUpdateState Connected ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                                if (BuildConfig.DEBUG)
                                    Log.d(TAG, "didUpdateState Connected:" + mDevice.getAddress() + " " + mGlobalRef);

                                mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED;
                                mConnectRetry = 0;
                                mErrorDescription = "";

                                mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);
                            }
                        }
                    }).start();
                }
            } else {
                // Enables notifications both locally and by writing the CCCD; the write completes
                // in onDescriptorWrite, which calls this method again, continuing the chain.
                BluetoothGattCharacteristic c = mNotifyCharacteristics.remove();
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.setCharacteristicNotification(c, true);
                    BluetoothGattDescriptor d = c.getDescriptor(CCCD);
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(d);
                } else {
                    if (BuildConfig.DEBUG) Log.e(TAG, "BluetoothGatt is null in processNextNotify 2. " + mDevice.getName() + " addr:" + mDevice.getAddress());
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (BuildConfig.DEBUG) Log.d(TAG, "onConnectionStateChange:" + mDevice.getAddress() + " State: " + newState + " Status: " + status);
            // Stored for the Bluetooth-off receiver, which checks it before reporting a
            // disconnect.
            mConnectedState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A bonded device frees the connect gate as soon as it connects; an unbonded one
                // frees it through the bond broadcast or a later disconnect.
                if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (mConnectSemaphore.availablePermits() == 0) {
                        mConnectSemaphore.release();
                    }
                }

                // The PHY calls exist only from API 26.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Asks for the 2M PHY for both transmit and receive, with no coded-PHY option;
                    // the peripheral may still refuse.
                    gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                }

                try {
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "Sleeping before discoverServices for stability " + mDevice.getAddress());
                    // Blocks this callback thread for 2 seconds before starting discovery, so
                    // other GATT callbacks for this client wait too.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (BuildConfig.DEBUG) Log.d(TAG, "discoverServices: " + mDevice.getAddress());
                // If discovery cannot be started the connection is torn down at once, since no
                // onServicesDiscovered will come.
                if (!gatt.discoverServices()) {
                    if (BuildConfig.DEBUG) Log.e(TAG, "Unable to discover services for device:" + mDevice.getAddress());
                    Disconnect_(gatt);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The PHY result is only logged in onPhyRead.
                    gatt.readPhy();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only statuses 34 and 133 seen while CONNECTING lead to a retry; status 8 while
                // CONNECTED and every other status go straight to the DISCONNECTED path.
                boolean retry = false;
                if (status == 8 && mState == BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "Status 8 disconnect. " + mDevice.getAddress());
                } else if (status == 34 && mState == BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING) {
                    retry = true;
                    if (BuildConfig.DEBUG) Log.d(TAG, "Status 34 error. " + mDevice.getAddress());
                } else if (status == 133 && mState == BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING) {
                    retry = true;
                    if (BuildConfig.DEBUG) Log.d(TAG, "Status 133 error. " + mDevice.getAddress());
                    if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        if (BuildConfig.DEBUG) Log.d(TAG, "Not bonded. " + mDevice.getAddress());
                    }
                }

                // Close and clear happen under the lock, so a Disconnect_ running at the same time
                // finds mGattClosed set and skips its own close.
                mGattLock.lock();
                if (!mGattClosed) {
                    gatt.close();
                    mBluetoothGatt = null;
                    mGattClosed = true;
                }
                mGattLock.unlock();

                try {
                    // The 2-second pause runs before both the retry and the DISCONNECTED report.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // For example, with retry set, mConnectRetry 0 gives attempt 1 and 1 gives attempt
                // 2; at 2 the method gives up and reports DISCONNECTED.
                if (mConnectRetry < RETRY_COUNT && retry) {
                    if (BuildConfig.DEBUG) Log.d(TAG, "Retry Connect " + (mConnectRetry + 1) + " " + mDevice.getAddress());
                    mConnectRetry++;
                    // mBluetoothGatt was cleared above, so ConnectGatt creates a new GATT client.
                    ConnectGatt();
                } else {
                    if (mConnectRetry != 0) {
                        if (BuildConfig.DEBUG) Log.d(TAG, "Retry Connect Failed " + mDevice.getAddress());
                    }

                    mConnectRetry = 0;
                    // Skipping an already DISCONNECTED state keeps the delegate from getting the
                    // same report twice.
                    if (mDelegate != null && mState != BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (BuildConfig.DEBUG)
                                    Log.d(TAG, "didUpdateState Disconnected ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                                if (BuildConfig.DEBUG)
                                    Log.d(TAG, "didUpdateState Disconnected:" + mDevice.getAddress());

                                mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED;
                                mErrorDescription = "";

                                mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);

                                // Frees the connect gate so another instance's pending Connect can
                                // proceed.
                                if (mConnectSemaphore.availablePermits() == 0) {
                                    mConnectSemaphore.release();
                                }

                                // Drain, with the frames not taken, then release one permit per
                                // Receive2 blocked in tryAcquire, which takes it and then sees the
                                // DISCONNECTED state set above. With no reader waiting, no permit
                                // is left to satisfy a later receive.
                                mReceiveSemaphore.drainPermits();
                                mRxData.clear();
                                mReceiveSemaphore.release(mReceiveSemaphore.getQueueLength());

                                if (BuildConfig.DEBUG)
                                    Log.d(TAG, "Disconnected Connect Semaphore Permits: " + mConnectSemaphore.availablePermits() + " " + mDevice.getAddress());
                                if (BuildConfig.DEBUG)
                                    Log.d(TAG, "Disconnected Receive Semaphore Permits: " + mReceiveSemaphore.availablePermits() + " " + mDevice.getAddress());
                            }
                        }).start();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (BuildConfig.DEBUG) Log.d(TAG, "onServicesDiscovered ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
            if (BuildConfig.DEBUG) Log.d(TAG, "onServicesDiscovered:" + mDevice.getAddress());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // New queues at each discovery keep entries from an earlier connection out of the
                // notification chain.
                mNotifyCharacteristics = new LinkedList<>();
                mReadCharacteristics = new LinkedList<>();

                BluetoothGattService service = gatt.getService(COBLE_SERVICE_UUID);

                // COBLE is preferred; FOTA is used only when COBLE is absent, and with neither the
                // connection is dropped.
                if (service == null) {
                    // COBLE service not found, look for FOTA service
                    service = gatt.getService(ServiceUuidDefault);
                    if (service != null) {
                        fota = true;
                    }
                    else {
                        if (BuildConfig.DEBUG)
                            Log.e(TAG, "Can't find service: COBLE_SERVICE_UUID or FOTA_SERVICE_UUID" + mDevice.getAddress());
                        Disconnect_(gatt);
                        return;
                    }
                }
                else {
                    fota = false;
                }

                // Clearing stops characteristics from the previous connection, for example FOTA
                // ones after a switch to COBLE, from being found by Read or Write.
                mCharacteristics.clear();

                if (BuildConfig.DEBUG) Log.d(TAG, "In FOTA:" + fota);
                if (fota) {
                    // In FOTA mode the data key is always put, even when the value is null, so
                    // processNextNotify always requests an MTU for a FOTA device on API 21 and
                    // later.
                    mCharacteristics.put(DataCharacteristicUuid.toString(), service.getCharacteristic(DataCharacteristicUuid));
                    mCharacteristics.put(DeviceIdCharacteristicUuid.toString(), service.getCharacteristic(DeviceIdCharacteristicUuid));
                    mCharacteristics.put(BootloaderVersionCharacteristicUuid.toString(), service.getCharacteristic(BootloaderVersionCharacteristicUuid));
                    mCharacteristics.put(BleStackVersionCharacteristicUuid.toString(), service.getCharacteristic(BleStackVersionCharacteristicUuid));
                    mCharacteristics.put(ApplicationVersionCharacteristicUuid.toString(), service.getCharacteristic(ApplicationVersionCharacteristicUuid));
                    mCharacteristics.put(BleStackBuildIdCharacteristicUuid.toString(), service.getCharacteristic(BleStackBuildIdCharacteristicUuid));
                    mCharacteristics.put(EnterFotaCharacteristicUuid.toString(), service.getCharacteristic(EnterFotaCharacteristicUuid));

                    if (service.getCharacteristic(DataCharacteristicUuid) != null) {
                        // FOTA data chunks are sent as writes without response.
                        service.getCharacteristic(DataCharacteristicUuid).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                }
                else {
                    mCharacteristics.put(VOLUME_UUID.toString(), service.getCharacteristic(VOLUME_UUID));
                    mCharacteristics.put(AUXATT_UUID.toString(), service.getCharacteristic(AUXATT_UUID));
                    mCharacteristics.put(MICATT_UUID.toString(), service.getCharacteristic(MICATT_UUID));
                    mCharacteristics.put(MEMORY_UUID.toString(), service.getCharacteristic(MEMORY_UUID));
                    mCharacteristics.put(EC_MEMORY_UUID.toString(), service.getCharacteristic(EC_MEMORY_UUID));
                    mCharacteristics.put(EVENT_UUID.toString(), service.getCharacteristic(EVENT_UUID));
                    mCharacteristics.put(MEMORY_INFO_UUID.toString(), service.getCharacteristic(MEMORY_INFO_UUID));
                    mCharacteristics.put(STREAM_CONFIG_UUID.toString(), service.getCharacteristic(STREAM_CONFIG_UUID));
                    mCharacteristics.put(SEND_UUID.toString(), service.getCharacteristic(SEND_UUID));
                    mCharacteristics.put(RECV_UUID.toString(), service.getCharacteristic(RECV_UUID));

                    // SEND2 and RECV2 are added only when present, so SupportV2 and the MTU check
                    // in processNextNotify reflect what the peripheral offers.
                    if (service.getCharacteristic(SEND2_UUID) != null) {
                        mCharacteristics.put(SEND2_UUID.toString(), service.getCharacteristic(SEND2_UUID));
                    }
                    if (service.getCharacteristic(RECV2_UUID) != null) {
                        mCharacteristics.put(RECV2_UUID.toString(), service.getCharacteristic(RECV2_UUID));
                    }

                    if (service.getCharacteristic(SEND2_UUID) != null) {
                        // V2 send chunks go out as writes without response; each still ends in
                        // onCharacteristicWrite, which sends the next chunk.
                        service.getCharacteristic(SEND2_UUID).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                }

                // Every notify-capable characteristic of the main service is queued for enabling,
                // whether or not it is in mCharacteristics.
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        mNotifyCharacteristics.add(c);
                    }
                }

                // Only a COBLE connection needs the battery and device-information services; a
                // missing one disconnects and stops the sequence before any notification is
                // enabled.
                if (!fota) {
                    BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
                    if (batteryService == null) {
                        if (BuildConfig.DEBUG)
                            Log.e(TAG, "Can't find service: BATTERY_SERVICE_UUID " + mDevice.getAddress());
                        Disconnect_(gatt);
                        return;
                    }

                    BluetoothGattCharacteristic c = batteryService.getCharacteristic(BATTERY_LEVEL_UUID);
                    if (c == null) {
                        if (BuildConfig.DEBUG)
                            Log.e(TAG, "Can't find characteristics for: BATTERY_SERVICE_UUID " + mDevice.getAddress());
                        Disconnect_(gatt);
                        return;
                    }

                    // Notifying battery characteristics are queued so battery updates reach the
                    // delegate through onCharacteristicChanged.
                    mCharacteristics.put(BATTERY_LEVEL_UUID.toString(), batteryService.getCharacteristic(BATTERY_LEVEL_UUID));
                    for (BluetoothGattCharacteristic characteristic : batteryService.getCharacteristics()) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                            mNotifyCharacteristics.add(characteristic);
                        }
                    }

                    BluetoothGattService disService = gatt.getService(DIS_SERVICE_UUID);
                    if (disService == null) {
                        if (BuildConfig.DEBUG)
                            Log.e(TAG, "Can't find service: DIS_SERVICE_UUID " + mDevice.getAddress());
                        Disconnect_(gatt);
                        return;
                    }

                    // Device-information values are stored as returned, including null for any the
                    // peripheral lacks.
                    mCharacteristics.put(MAN_NAME_UUID.toString(), disService.getCharacteristic(MAN_NAME_UUID));
                    mCharacteristics.put(MODEL_NUM_UUID.toString(), disService.getCharacteristic(MODEL_NUM_UUID));
                    mCharacteristics.put(SERIAL_NUM_UUID.toString(), disService.getCharacteristic(SERIAL_NUM_UUID));
                    mCharacteristics.put(HARDWARE_REV_UUID.toString(), disService.getCharacteristic(HARDWARE_REV_UUID));

                    for (BluetoothGattCharacteristic characteristic : disService.getCharacteristics()) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                            mNotifyCharacteristics.add(characteristic);
                        }
                    }
                }

                // Starts the notification chain; the CONNECTED report comes only after the chain
                // ends.
                processNextNotify();
            } else {
                if (BuildConfig.DEBUG) Log.w(TAG,"Unable to discover services for device: " + mDevice.getAddress() + " status: " + status);
                // A failed discovery status also tears the connection down.
                Disconnect_(gatt);
            }
        }

        // Pauses 50 ms and moves the chain on whatever the status, so a failed descriptor write
        // does not stop the connection sequence.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (BuildConfig.DEBUG) Log.d(TAG, "onDescriptorWrite ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
            if (BuildConfig.DEBUG) Log.d(TAG, "onDescriptorWrite: " + mDevice.getAddress() + " " + descriptor.getCharacteristic().getUuid() + ":" + descriptor.getUuid() + " status:" + status);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            processNextNotify();
        }

        // Routes write completions: SEND and SEND2 writes continue their chunk queue, and writes
        // to any other characteristic wake the caller blocked in Write.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(SEND_UUID)) {
                SendNext();
            }
            else if (characteristic.getUuid().equals(SEND2_UUID)) {
                SendNext2();
            }
            else {
                mWriteCharSemaphore.release();
            }
        }

        // RECV2 bytes go to the frame parser on this callback thread; every other notification is
        // forwarded to the delegate with an empty service string and the characteristic's UUID.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (BuildConfig.DEBUG) Log.d(TAG, "onCharacteristicChanged ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
            if (BuildConfig.DEBUG) Log.d(TAG, "onCharacteristicChanged: " + mDevice.getAddress() + " " + characteristic.getUuid() + " value: " + encodeHex(value));

            if (characteristic.getUuid().equals(RECV2_UUID)) {
                processReceive2Notification(value);
            }
            else {
                if (mDelegate != null) {
                    mNotifyCharLock.lock();
                    mDelegate.didUpdateValueFor(mGlobalRef, "", characteristic.getUuid().toString(), value);
                    mNotifyCharLock.unlock();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (BuildConfig.DEBUG) Log.d(TAG, "onCharacteristicRead ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
            if (BuildConfig.DEBUG) Log.d(TAG, "onCharacteristicRead: " + mDevice.getAddress() + " " + characteristic.getUuid() + " value: " + encodeHex(characteristic.getValue()));
            // The permit is released whatever the status; Read then returns whatever value the
            // characteristic object holds.
            mReadCharSemaphore.release();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (BuildConfig.DEBUG) Log.d(TAG, "onMtuChanged ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
            if (BuildConfig.DEBUG) Log.d(TAG, "onMtuChanged: " + mtu + " status: " + status);
            // mMtu changes only on success, so a failed request leaves chunks at the previous
            // size, for example 20 bytes at the default 23.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mMtu = mtu;
            }

            // When the MTU request came from processNextNotify this finishes the connection
            // sequence; here the delegate is called on the GATT callback thread rather than a new
            // one.
            if (mMtuRequested) {
                mMtuRequested = false;

                if (BuildConfig.DEBUG)
                    Log.d(TAG, "didUpdateState Connected ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                if (BuildConfig.DEBUG)
                    Log.d(TAG, "didUpdateState Connected:" + mDevice.getAddress() + " " + mGlobalRef);

                mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED;
                if (!mStatus8) {
                    mErrorDescription = "";
                    if (mDelegate != null) {
                        mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);
                    }
                } else {
                    mStatus8 = false;
                }
                mConnectRetry = 0;
            }
        }

        // PHY results are logged and not stored.
        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            if (BuildConfig.DEBUG) Log.d(TAG, "onPhyRead: txPhy =" + txPhy + " rxPhy = " + rxPhy + " status: " + status);
        }
    };

    /**
     * Constructor: initialize unique reference and intent catchers
     * @param context
     * @param device
     * @param rssi
     * @param md
     */
    public BleCommunicationAdaptorImpl(Context context, BluetoothDevice device, int rssi, byte []md) {
        mContext = context;
        mDevice = device;
        mRssi = rssi;
        mMd = md;
        // A new adaptor starts DISCONNECTED; mErrorDescription stays null until the first state
        // change, which sets it to "".
        mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED;
        mConnectedState = BluetoothProfile.STATE_DISCONNECTED;
        mErrorDescription = null;

        // Create global ref for java method callbacks from JNI
        mGlobalRef = BleBridge.BleCommunicationAdaptor_NewGlobalRef(this);
        Log.d(TAG, "BleCommunicationAdaptorImpl: " + mGlobalRef + " " + mDevice.getAddress());

        // Register receivers: intents and bluetooth state
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Both receivers stay registered until Delete; they also fire for other devices, which
        // mReceiver filters out by address.
        context.registerReceiver(mReceiver, intentFilter);
        IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothReceiver, btFilter);
    }

    /**
     * Clean up before connection is deleted
     */
    public void Delete() {
        // Closes the GATT client when one exists, without a disconnect first; mBluetoothGatt keeps
        // its reference.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mGattClosed = true;
        }

        if (mContext != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so a second Delete on the same instance would throw here.
            mContext.unregisterReceiver(mReceiver);
            mContext.unregisterReceiver(mBluetoothReceiver);
        }

        // Delete global ref for java method callbacks from JNI
        BleBridge.BleCommunicationAdaptor_DeleteGlobalRef(mGlobalRef);
        Log.d(TAG, "Delete: " + mGlobalRef + " " + mDevice.getAddress());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BleCommunicationAdaptorImpl)) return false;
        BleCommunicationAdaptorImpl that = (BleCommunicationAdaptorImpl) obj;
        // Two adaptors are equal when they wrap devices with the same address.
        return Identity().equals(that.Identity());
    }

    @Override
    public int hashCode() {
        // Hashes the wrapped BluetoothDevice, which Android compares by address, matching equals.
        return mDevice.hashCode();
    }

    /**
     * Reference for java method callbacks from JNI
     * @return reference
     */
    public long globalRef() {
        return mGlobalRef;
    }

    /**
     * Address of device
     * @return address
     */
    public String Identity() {
        return mDevice.getAddress();
    }

    /**
     * Name of device
     * @return name
     */
    public String Name() {
        return mDevice.getName();
    }

    /**
     * Last recorded RSSI of device
     * @return rssi
     */
    public int Rssi() {
        return mRssi;
    }

    /**
     * Last recorded BLE manufacturer data including manufacturer specific ID of device
     * @return byte array of manufacturing specific data
     */
    public byte []ManufacturingData() {
        return mMd;
    }

    /**
     * Instance of listener to notifications
     * @param delegate
     */
    public void RegisterDelegate(BleCommunicationAdaptorDelegate delegate) {
        // Must be called before Connect, which does nothing without a delegate.
        mDelegate = delegate;
    }

    /**
     * Blocking read from device
     * @param service
     * @param characteristic
     * @return BLE result
     */
    public BleResult Read(String service, String characteristic) {
        // Works only while CONNECTED; the service argument is used only in messages. The
        // characteristic is looked up by its lower-case UUID string, the read is started, and the
        // caller waits up to 25 seconds for onCharacteristicRead.
        if (mState == BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED) {
            if (mCharacteristics.containsKey(characteristic.toLowerCase())) {
                BluetoothGattCharacteristic c = mCharacteristics.get(characteristic.toLowerCase());
                if (mBluetoothGatt != null) {
                    // If the read cannot be started, no callback comes and the wait below ends in
                    // BLE_RESULT_TIMED_OUT after 25 seconds.
                    mBluetoothGatt.readCharacteristic(c);
                }
                else {
                    if (BuildConfig.DEBUG) Log.e(TAG, "BluetoothGatt is null in Read. " + mDevice.getName() + " addr:" + mDevice.getAddress());
                }

                try {
                    // Wait for read completion
                    if (mReadCharSemaphore.tryAcquire(25, TimeUnit.SECONDS)) {
                        // The value is taken from the characteristic object after the callback's
                        // permit arrives.
                        return new BleResult(BleResult.BleResultEnum.BLE_RESULT_READ_DONE, c.getValue());
                    } else {
                        return new BleResult(BleResult.BleResultEnum.BLE_RESULT_TIMED_OUT);
                    }
                } catch (InterruptedException e) {
                    return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Read for service: " + service + " characteristic: " + characteristic + " - interrupted");
                }
            } else {
                // Names not found among the discovered characteristics give
                // BLE_RESULT_CHAR_DISABLED rather than an error.
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_CHAR_DISABLED, "Unknown service: " + service + " characteristic: " + characteristic);
            }
        } else {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Read - Not connected");
        }
    }

    /**
     * Blocking write to device
     * @param service
     * @param characteristic
     * @param data
     * @return BLE result
     */
    public BleResult Write(String service, String characteristic, byte[] data) {
        // Same flow as Read: CONNECTED only, lookup by lower-case UUID, then up to 25 seconds
        // waiting for onCharacteristicWrite.
        if (mState == BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED) {
            if (mCharacteristics.containsKey(characteristic.toLowerCase())) {
                BluetoothGattCharacteristic c = mCharacteristics.get(characteristic.toLowerCase());
                // The value must be set on the characteristic before writeCharacteristic, which
                // sends what the object holds, using its write type.
                c.setValue(data);

                if (mBluetoothGatt != null) {
                    mBluetoothGatt.writeCharacteristic(c);
                }
                else {
                    if (BuildConfig.DEBUG) Log.e(TAG, "BluetoothGatt is null in Write. " + mDevice.getName() + " addr:" + mDevice.getAddress());
                }

                try {
                    // Wait for write completion
                    if (mWriteCharSemaphore.tryAcquire(25, TimeUnit.SECONDS)) {
                        return new BleResult(BleResult.BleResultEnum.BLE_RESULT_WRITE_DONE);
                    } else {
                        return new BleResult(BleResult.BleResultEnum.BLE_RESULT_TIMED_OUT);
                    }
                } catch (InterruptedException e) {
                    return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Write for service: " + service + " characteristic: " + characteristic +" - interrupted");
                }
            } else {
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_CHAR_DISABLED, "Unknown service: " + service + " characteristic: " + characteristic);
            }
        } else {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Write - Not connected");
        }
    }

    // Receive for Coble service

    /**
     * Blocking receive with length
     * @param length
     * @return BLE result
     */
    public BleResult Receive(int length) {
        // Gathers exactly length bytes by repeated RECV reads; each read adds up to the bytes
        // still needed and drops the rest. For example, length 30 with two 20-byte reads keeps 20
        // and then 10, and length 0 returns an empty array without reading.
        int idx = 0;
        byte []r = new byte[length];

        while (idx < length) {
            BleResult result  = Read(COBLE_SERVICE_UUID.toString(), RECV_UUID.toString());

            switch (result.result) {
                case BLE_RESULT_READ_DONE:
                    int recvLength = Math.min(length - idx, result.data.length);
                    System.arraycopy(result.data, 0, r, idx, recvLength);
                    idx += recvLength;
                    break;
                default:
                    if (BuildConfig.DEBUG) Log.e(TAG, "Recv error: " + result.result);
                    // Any failed read returns that result at once, and the bytes gathered so far
                    // are lost.
                    return result;
            }
        }

        if (BuildConfig.DEBUG)  Log.d(TAG, "Recv: " + encodeHex(r));
        return new BleResult(BleResult.BleResultEnum.BLE_RESULT_READ_DONE, r);
    }

    // Send for Coble service

    private void SendNext() {
        // Called once by Send to start and again from onCharacteristicWrite after each SEND write.
        // For example, 3 chunks give 3 writes, and the callback after the last write finds IDLE
        // and releases the sender.
        if (mTxState != TxState.TX_STATE_IDLE) {
            BluetoothGattCharacteristic characteristic = mCharacteristics.get(SEND_UUID.toString());
            characteristic.setValue(mTxData.remove());

            if (mTxData.isEmpty()) {
                mTxState = TxState.TX_STATE_IDLE;
            }

            if (mBluetoothGatt != null) {
                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                    if (BuildConfig.DEBUG)
                        Log.e(TAG, "writeCharacteristic: " + characteristic.getUuid() + " failed for " + mDevice.getAddress());
                    // A write that cannot be queued disconnects; no callback follows, so Send ends
                    // with BLE_RESULT_TIMED_OUT.
                    Disconnect();
                }
            }
            else {
                if (BuildConfig.DEBUG) Log.e(TAG, "BluetoothGatt is null in SendNext. " + mDevice.getName() + " addr:" + mDevice.getAddress());
            }
        } else {
            // Finished sending all data
            mSendSemaphore.release();
        }
    }

    /**
     * Bits 7 to 3 hold the size masked to 5 bits, bit 1 marks the last fragment and bit 0 the
     * first. For example, size 5 as both first and last gives 0x28 | 0x02 | 0x01 = 0x2B, and a
     * size of 32 wraps to 0.
     */
    private byte SendControlByte(int sz, boolean start, boolean end) {
        byte cByte = (byte)(((sz) & 0x1F) << 3);
        cByte |= (end)?0x02:0;
        cByte |= (start)?0x01:0;
        return cByte;
    }

    /**
     * Blocking send with command byte
     * @param cmd
     * @param data
     * @return BLE result
     */
    public BleResult Send(byte cmd, byte[] data) {
        if (BuildConfig.DEBUG) Log.d(TAG, "Send cmd: " + cmd + " data: " + encodeHex(data));

        int idx = 0;
        mTxData = new LinkedList<>();

        // The first fragment carries the control byte, cmd and up to 18 data bytes, at most 20
        // bytes in all.
        int endIdx = idx+18;
        endIdx = ((endIdx < data.length)?endIdx:data.length);
        byte []sendData = new byte[endIdx+2];
        // The size field holds the whole length only when the message fits in the first fragment,
        // otherwise 0. For example, empty data gives one 2-byte fragment {0x03, cmd}.
        sendData[0] = SendControlByte((data.length <= 18)?data.length:0, true, data.length == endIdx);
        sendData[1] = cmd;
        System.arraycopy(data, idx, sendData, 2, endIdx);
        mTxData.add(sendData);

        // Each later fragment has a control byte and up to 19 bytes. For 40 bytes of data: 18
        // bytes first, then bytes 18 to 36 with control 0x98, then the last 3 bytes with control
        // 0x1A.
        for(idx = endIdx; idx < data.length;){
            endIdx = idx+19;
            endIdx = ((endIdx < data.length)?endIdx:data.length);
            sendData = new byte[endIdx-idx+1];
            sendData[0] = SendControlByte(endIdx-idx, false, data.length == endIdx);
            System.arraycopy(data,idx, sendData, 1, endIdx-idx);
            if (BuildConfig.DEBUG) Log.d(TAG, "Fragment Array: " + encodeHex(sendData));
            if (BuildConfig.DEBUG) Log.d(TAG, "Index: " + idx);
            if (BuildConfig.DEBUG) Log.d(TAG, "End: " + endIdx);
            mTxData.add(sendData);
            idx = endIdx;
        }

        // A send that timed out may have had its last write answered since, which left a permit.
        mSendSemaphore.drainPermits();
        // TX must be set before SendNext, or the first call would release the semaphore instead of
        // writing.
        mTxState = TxState.TX_STATE_TX;
        SendNext();

        try {
            // Wait for transmit completion
            if (mSendSemaphore.tryAcquire(5, TimeUnit.SECONDS)) {
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_WRITE_DONE);
            } else {
                return new  BleResult(BleResult.BleResultEnum.BLE_RESULT_TIMED_OUT);
            }
        } catch (InterruptedException e) {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Send - interrupted");
        }
    }

    /**
     * Determine if device has the V2 send characteristic
     * @return boolean
     */
    public boolean SupportV2() {
        // True only when discovery found SEND2, since it is put into the map only when present.
        return mCharacteristics.containsKey(SEND2_UUID.toString());
    }

    /**
     * Get MTU size for send to device
     * @return MTU size
     */
    public int Send2MTU() {
        // The 3 bytes are the ATT header of each write: MTU 247 gives 244, and the default 23
        // gives 20.
        return mMtu - 3;
    }

    // Receive for V2 characteristics

    private RxState mRxState = RxState.RX_STATE_SYNC;
    /**
     * Holds one frame still COBS-encoded; a frame longer than 1510 bytes is discarded and the
     * parser waits for the next zero.
     */
    private byte[] mRxFrame = new byte[1510];
    private int mRxIdx = 0;
    /**
     * Concurrent queue, because frames are added on the GATT callback thread and polled by the
     * thread blocked in Receive2.
     */
    private Queue<byte[]> mRxData = new ConcurrentLinkedQueue<>();

    /**
     * Parser state persists across calls, so a frame may span several notifications. For example,
     * 00 11 22 00 switches to RX on the first zero, stores 11 and 22, and queues {11, 22} at the
     * second zero while staying in RX.
     */
    private void processReceive2Notification(byte[] value) {
        for (byte b : value) {
            switch (mRxState) {
                case RX_STATE_SYNC:
                    if (b == 0) {
                        mRxState = RxState.RX_STATE_RX;
                    }
                    break;
                case RX_STATE_RX:
                    if (b != 0) {
                        if (mRxIdx < mRxFrame.length) {
                            mRxFrame[mRxIdx++] = b;
                        } else {
                            // After an overflow the rest of the frame is skipped in SYNC; its
                            // closing zero puts the parser back in RX for the next frame.
                            mRxState = RxState.RX_STATE_SYNC;
                            mRxFrame = new byte[1510];
                            mRxIdx = 0;
                        }
                    } else {
                        // Each completed frame is queued in mRxData with one permit, so Receive2
                        // takes the frames in the order they arrived.
                        byte[] frame = Arrays.copyOf(mRxFrame, mRxIdx);
                        mRxFrame = new byte[1510];
                        mRxIdx = 0;
                        // Back-to-back zeros, such as the closing zero of one Send2 frame followed
                        // by the opening zero of the next, produce an empty frame that is skipped.
                        if (frame.length > 0) {
                            mRxData.add(frame);
                            mReceiveSemaphore.release();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Blocking receive
     * @return BLE result
     */
    public BleResult Receive2() {
        // Works only while CONNECTED and waits up to 10 seconds for one frame permit from the
        // parser or from the disconnect handler.
        if (BuildConfig.DEBUG) Log.d(TAG, "Receive2 ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
        if (mState == BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED) {
            try {
                if (mReceiveSemaphore.tryAcquire(10, TimeUnit.SECONDS)) {
                    // A permit given out by the disconnect handler is told apart from a real frame
                    // by the DISCONNECTED state it sets first.
                    if (mState != BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED) {
                        // Takes the oldest queued frame; a good frame needs a non-empty COBS
                        // decode that CRC32C.verify accepts.
                        byte decodedData[] = COBS.decode(mRxData.poll());
                        if (decodedData != null && decodedData.length > 0 && CRC32C.verify(decodedData)) {
                            // Strip the trailing 4-byte CRC32C
                            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_READ_DONE, Arrays.copyOf(decodedData, decodedData.length - 4));
                        } else {
                            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Receive2 - bad received frame");
                        }
                    } else {
                        if (BuildConfig.DEBUG)
                            Log.d(TAG, "Receive2 ThreadID:" + Thread.currentThread().getId() + " No longer connected");
                        return new BleResult(BleResult.BleResultEnum.BLE_RESULT_NOT_CONNECTED);
                    }
                } else {
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "Receive2 ThreadID:" + Thread.currentThread().getId() + " Timed out");
                    return new BleResult(BleResult.BleResultEnum.BLE_RESULT_TIMED_OUT);
                }
            } catch (InterruptedException e) {
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Receive2 - interrupted");
            }
        } else {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Receive2 - Not connected");
        }
    }

    // Send for V2 characteristics

    private void SendNext2() {
        // Same chunk pump as SendNext but on SEND2, driven from onCharacteristicWrite after each
        // SEND2 write.
        if (mTxState != TxState.TX_STATE_IDLE) {
            BluetoothGattCharacteristic characteristic = mCharacteristics.get(SEND2_UUID.toString());
            characteristic.setValue(mTxData.remove());

            if (mTxData.isEmpty()) {
                mTxState = TxState.TX_STATE_IDLE;
            }

            if (mBluetoothGatt != null) {
                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                    if (BuildConfig.DEBUG)
                        Log.e(TAG, "writeCharacteristic: " + characteristic.getUuid() + " failed for " + mDevice.getAddress());
                    Disconnect();
                }
            }
            else {
                if (BuildConfig.DEBUG) Log.e(TAG, "BluetoothGatt is null in SendNext2. " + mDevice.getName() + " addr:" + mDevice.getAddress());
            }
        } else {
            // Finished sending all data
            mSendSemaphore.release();
        }
    }

    /**
     * Payload limit for Send2 before the 4-byte CRC and COBS encoding; 1020 bytes become 1024
     * before encoding.
     */
    private final int SEND_MAX = 1020;

    /**
     * Blocking send
     * @param data
     * @return BLE result
     */
    public BleResult Send2(byte[] data) {
        // Rejects calls unless CONNECTED and payloads over SEND_MAX.
        if (mState == BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED) {
            if (data.length > SEND_MAX) return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Send2 - too long");

            // Resets the frame parser so a partial frame left from earlier is dropped and parsing
            // restarts at the next zero; queued frames and their permits are kept.
            mRxState = RxState.RX_STATE_SYNC;
            mRxFrame = new byte[1510];
            mRxIdx = 0;

            mTxData = new LinkedList<>();

            // Chunk size follows the negotiated MTU less the 3-byte ATT header.
            int mtu = mMtu - 3;
            // COBS output has no zero bytes, so the zero on each side of the frame can mark frame
            // boundaries for a parser like processReceive2Notification.
            byte[] txData = CRC32C.concat(data, CRC32C.crc32c_bytes(data));
            txData = COBS.encode(txData);
            // Frame the encoded data with a zero byte on each side
            byte[] frame = new byte[txData.length + 2];
            Arrays.fill(frame, (byte)0);
            System.arraycopy(txData, 0, frame, 1, txData.length);

            // Cuts the framed bytes into mtu-sized chunks. For example, a 50-byte frame at mtu 20
            // gives chunks of 20, 20 and 10 bytes.
            for(int idx = 0; idx < frame.length; ){
                int max = idx + mtu;
                if (max > frame.length) max = frame.length;
                mTxData.add(Arrays.copyOfRange(frame, idx, max));
                idx = max;
            }

            // A permit left by an earlier send that timed out is dropped so it cannot end this
            // wait early.
            mSendSemaphore.drainPermits();
            mTxState = TxState.TX_STATE_TX;
            SendNext2();

            try {
                // Wait for transmit completion
                if (mSendSemaphore.tryAcquire(25, TimeUnit.SECONDS)) {
                    return new BleResult(BleResult.BleResultEnum.BLE_RESULT_WRITE_DONE);
                } else {
                    return new  BleResult(BleResult.BleResultEnum.BLE_RESULT_TIMED_OUT);
                }
            } catch (InterruptedException e) {
                return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Send - interrupted");
            }
        } else {
            return new BleResult(BleResult.BleResultEnum.BLE_RESULT_ERROR, "Send - Not connected");
        }
    }

    /**
     * Non-blocking call to connect to device in a new thread
     */
    public void Connect() {
        // Runs on a new thread so the caller is not blocked: it reports CONNECTING, waits up to 15
        // seconds for the shared connect gate, and then calls ConnectGatt whether or not the
        // permit was obtained.
        if (mDelegate != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "didUpdateState Connecting ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "didUpdateState Connecting:" + mDevice.getAddress());

                    mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING;
                    mErrorDescription = "";
                    mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);

                    try {
                        // Wait up to 15 seconds until safe to connect
                        mConnectSemaphore.tryAcquire(15, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {}

                    ConnectGatt();
                }
            }).start();
        }
    }

    /**
     * Creates a GATT client when none exists, with autoConnect off and, from API 23, the LE
     * transport forced; an existing client is reconnected with connect.
     */
    private void ConnectGatt() {
        if (mBluetoothGatt == null) {
            if (mContext != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (BuildConfig.DEBUG) Log.d(TAG, "Calling connectGatt M " + mDevice.getAddress());
                        mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        if (BuildConfig.DEBUG) Log.d(TAG, "Calling connectGatt " + mDevice.getAddress());
                        mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
                    }
                    // The new client has not been closed, so the close guards must act on it
                    // again.
                    mGattClosed = false;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                if (BuildConfig.DEBUG) Log.e(TAG, "Context is null in ConnectGatt. " + mDevice.getName() + " addr:" + mDevice.getAddress());
            }
        } else {
            if (BuildConfig.DEBUG) Log.d(TAG, "Gatt exists. Calling connect. " + mDevice.getAddress());
            mBluetoothGatt.connect();
        }

        if (mBluetoothGatt != null) {
            // Asks for the high-priority connection interval on whichever client is now in use.
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /**
     * Reports DISCONNECTING, disconnects, and closes the client itself only when the snapshot was
     * CONNECTING. Every Disconnect_ call made during discovery falls in that case, since mState
     * becomes CONNECTED only after the notification chain.
     */
    private void Disconnect_(final BluetoothGatt gatt) {
        mPreviousState = mState;
        if (mDelegate != null && mState != BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "didUpdateState Disconnecting ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "didUpdateState Disconnecting:" + mDevice.getAddress());

                    mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTING;
                    mErrorDescription = "";
                    mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);
                }
            }).start();
        }

        try {
            // The 100 ms pauses run on the calling thread, which is often the GATT callback
            // thread.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (gatt == null) {
            if (BuildConfig.DEBUG) Log.e(TAG, "Disconnect called without corresponding Connect for " + mDevice.getAddress());
        }
        else {
            gatt.disconnect();

            try {
                // Give time for disconnect before calling close
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // For an established connection, the close and the DISCONNECTED report are left to
            // onConnectionStateChange when STATE_DISCONNECTED arrives.
            if (mPreviousState == BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING) {
                mGattLock.lock();
                if (!mGattClosed) {
                    gatt.close();
                    mBluetoothGatt = null;
                    mGattClosed = true;
                }
                mGattLock.unlock();

                if (mDelegate != null && mState != BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (BuildConfig.DEBUG)
                                Log.d(TAG, "didUpdateState Disconnected ThreadID:" + Thread.currentThread().getId() + " Tid:" + android.os.Process.myTid());
                            if (BuildConfig.DEBUG)
                                Log.d(TAG, "didUpdateState Disconnected:" + mDevice.getAddress());

                            mState = BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED;
                            mErrorDescription = "";

                            mDelegate.didUpdateState(mGlobalRef, mState, mErrorDescription);

                            // Frees the connect gate for the next Connect, as the disconnect
                            // callback does.
                            if (mConnectSemaphore.availablePermits() == 0) {
                                mConnectSemaphore.release();
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Disconnect from device
     */
    public void Disconnect() {
        // Public entry using the current client; with no client the call is only logged and no
        // state change is reported.
        Disconnect_(mBluetoothGatt);
    }

    /**
     * Last recorded BLE state
     * @return
     */
    public BleCommunicationAdaptorState GetState() {
        return mState;
    }

    /**
     * Last recorded BLE error description
     * @return
     */
    public String GetErrorDescription() {
        // null before the first state change and "" after it, since every state change in this
        // class stores an empty string.
        return mErrorDescription;
    }
}
