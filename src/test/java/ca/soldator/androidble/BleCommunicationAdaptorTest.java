/*
 * Drives BleCommunicationAdaptorImpl against a BleDeviceStandIn under Robolectric. It checks
 * connection setup and failure, reads, writes, notifications, the fragmented Send/Receive path and
 * the framed Send2/Receive2 path. The test class is itself the delegate: states and notification
 * texts go into blocking queues that await and the value tests poll with timeouts. Each test gets
 * a fresh device and adaptor from the field initialisers. tearDown disconnects the adaptor if it
 * is connected and then deletes it, so a test that replaces the adaptor must delete the old one
 * itself.
 */
package ca.soldator.androidble;

import static ca.soldator.androidble.BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED;
import static ca.soldator.androidble.BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING;
import static ca.soldator.androidble.BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED;
import static ca.soldator.androidble.BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTING;
import static ca.soldator.androidble.BleResult.BleResultEnum.BLE_RESULT_CHAR_DISABLED;
import static ca.soldator.androidble.BleResult.BleResultEnum.BLE_RESULT_ERROR;
import static ca.soldator.androidble.BleResult.BleResultEnum.BLE_RESULT_NOT_CONNECTED;
import static ca.soldator.androidble.BleResult.BleResultEnum.BLE_RESULT_READ_DONE;
import static ca.soldator.androidble.BleResult.BleResultEnum.BLE_RESULT_TIMED_OUT;
import static ca.soldator.androidble.BleResult.BleResultEnum.BLE_RESULT_WRITE_DONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;

import ca.soldator.util.COBS;
import ca.soldator.util.CRC32C;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleCommunicationAdaptorTest implements BleCommunicationAdaptorDelegate {
    private static final String ADDRESS = "C0:B1:E0:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both queues are filled by the delegate callbacks and read with timeouts, so a missing
     * callback fails the test instead of hanging it.
     */
    private final BlockingQueue<BleCommunicationAdaptorState> states = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> values = new LinkedBlockingQueue<>();
    private BleDeviceStandIn standIn = new BleDeviceStandIn(ADDRESS, false);
    /**
     * JUnit creates one instance per test, so every test starts with its own device and an adaptor
     * that already has this class as delegate.
     */
    private BleCommunicationAdaptorImpl adaptor = open(standIn);

    @Override
    public void didUpdateState(long globalRef, BleCommunicationAdaptorState state, String errorDescription) {
        states.add(state);
    }

    @Override
    public void didUpdateValueFor(long globalRef, String service, String characteristic, byte[] value) {
        // Notifications are flattened to text so that one assertEquals compares the handle,
        // service, characteristic and bytes.
        values.add(globalRef + " '" + service + "' " + characteristic + " " + Arrays.toString(value));
    }

    private BleCommunicationAdaptorImpl open(BleDeviceStandIn device) {
        BleCommunicationAdaptorImpl opened = new BleCommunicationAdaptorImpl(app, device.device, -60, new byte[] {0x0b, 0x0c});
        opened.RegisterDelegate(this);
        return opened;
    }

    /**
     * States must arrive exactly in the given order with nothing in between; poll gives null after
     * 10 s, which then fails the assertEquals.
     */
    private void await(BleCommunicationAdaptorState... expected) throws InterruptedException {
        for (BleCommunicationAdaptorState state : expected) {
            assertEquals(state, states.poll(10, TimeUnit.SECONDS));
        }
    }

    private void connect(BleCommunicationAdaptorImpl connecting) throws InterruptedException {
        connecting.Connect();
        await(BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING, BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED);
    }

    private void disconnect(BleCommunicationAdaptorImpl connected) throws InterruptedException {
        connected.Disconnect();
        await(BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTING, BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED);
    }

    /** A V2 frame as it goes over the air: 0, the data and its CRC32C COBS-encoded, 0 */
    private static byte[] frame(byte[] data) {
        byte[] encoded = COBS.encode(CRC32C.concat(data, CRC32C.crc32c_bytes(data)));
        // The buffer is two bytes longer than the encoding and the copy starts at index 1, so the
        // first and last bytes stay 0 as delimiters.
        byte[] frame = new byte[encoded.length + 2];
        System.arraycopy(encoded, 0, frame, 1, encoded.length);
        return frame;
    }

    @After
    public void tearDown() throws InterruptedException {
        // Only a connected adaptor is disconnected; an adaptor left disconnected or still
        // connecting goes straight to Delete.
        if (adaptor.GetState() == BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED) disconnect(adaptor);
        adaptor.Delete();
    }

    @Test
    public void openRegistersReceiversAndDeleteReleasesThem() {
        assertNotEquals(0, adaptor.globalRef());
        // There are two receivers with one adaptor open, and still two after two more adaptors are
        // opened and deleted.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        BleCommunicationAdaptorImpl same = open(standIn);
        BleCommunicationAdaptorImpl other = open(new BleDeviceStandIn("C0:B1:E0:00:00:02", false));
        // Adaptors for the same address compare equal even though each gets its own handle.
        assertEquals(adaptor, same);
        assertNotEquals(adaptor, other);
        assertNotEquals(adaptor.globalRef(), same.globalRef());
        same.Delete();
        other.Delete();
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void connectSetsUpCobleDevice() throws InterruptedException {
        // Without a delegate, Connect is expected to open no GATT; the 300 ms sleep leaves time
        // for one to appear if it were opened.
        adaptor.RegisterDelegate(null);
        adaptor.Connect();
        Thread.sleep(300);
        assertTrue(shadowOf(standIn.device).getBluetoothGatts().isEmpty());

        adaptor.RegisterDelegate(this);
        connect(adaptor);
        assertEquals(BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED, adaptor.GetState());
        assertEquals("", adaptor.GetErrorDescription());
        // 514 is the MTU that Send2 uses once connected; the chunk sizes in
        // send2RefusesLongDataAndChunksByMtu rely on it.
        assertEquals(514, adaptor.Send2MTU());
    }

    @Test
    public void deviceWithoutBatteryOrDeviceInformationOrFailingDiscoveryIsDisconnected() throws InterruptedException {
        // Values 1 and 2 remove the Battery or the Device Information service, which the non-FOTA
        // device builds at those list positions. -1 keeps every service but makes discovery report
        // failure. In every case the adaptor goes down without reaching CONNECTED.
        for (int missing : new int[] {1, 2, -1}) {
            BleDeviceStandIn partial = new BleDeviceStandIn(ADDRESS, false);
            if (missing < 0) {
                partial.discoveryStatus = BluetoothGatt.GATT_FAILURE;
            } else {
                partial.services.remove(missing);
            }
            BleCommunicationAdaptorImpl partialAdaptor = open(partial);
            partialAdaptor.Connect();
            await(BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING, BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTING, BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED);
            partialAdaptor.Delete();
        }
    }

    @Test
    public void connectToFotaDeviceThenReadAndWrite() throws InterruptedException {
        // The default adaptor is deleted before it is replaced, because tearDown only deletes the
        // one left in the field.
        adaptor.Delete();
        standIn = new BleDeviceStandIn(ADDRESS, true);
        adaptor = open(standIn);
        connect(adaptor);
        assertEquals(514, adaptor.Send2MTU());
        BluetoothGattCharacteristic data = standIn.characteristic(BleDeviceStandIn.fota(0x01));
        // Connecting is expected to switch the first fota characteristic to write without
        // response.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, data.getWriteType());

        BleResult read = adaptor.Read("", BleDeviceStandIn.fota(0x02).toString());
        assertEquals(BLE_RESULT_READ_DONE, read.result);
        assertArrayEquals(new byte[] {0x02}, read.data);
        assertEquals(BLE_RESULT_WRITE_DONE, adaptor.Write("", data.getUuid().toString(), new byte[] {1, 2, 3}).result);
        assertArrayEquals(new byte[] {1, 2, 3}, standIn.writes.get(0));
    }

    @Test
    public void readCharacteristicInAnyCase() throws InterruptedException {
        connect(adaptor);
        // The upper-cased UUID still finds the characteristic; 87 is the value the device's
        // battery level was built with.
        BleResult battery = adaptor.Read("", BleDeviceStandIn.BATTERY_LEVEL.toString().toUpperCase());
        assertEquals(BLE_RESULT_READ_DONE, battery.result);
        assertArrayEquals(new byte[] {87}, battery.data);
    }

    @Test
    public void writeCharacteristic() throws InterruptedException {
        connect(adaptor);
        String volume = "4F85A002-8262-11E5-84A0-0002A5D5C51B";
        assertEquals(BLE_RESULT_WRITE_DONE, adaptor.Write("", volume, new byte[] {9}).result);
        // Reading the value back shows the write reached the device's characteristic.
        assertArrayEquals(new byte[] {9}, adaptor.Read("", volume).data);
    }

    @Test
    public void unknownCharacteristicIsDisabled() throws InterruptedException {
        connect(adaptor);
        String unknown = "0000ffff-0000-1000-8000-00805f9b34fb";
        // A UUID the device does not serve gives CHAR_DISABLED, not ERROR, for both Read and
        // Write.
        assertEquals(BLE_RESULT_CHAR_DISABLED, adaptor.Read("", unknown).result);
        assertEquals(BLE_RESULT_CHAR_DISABLED, adaptor.Write("", unknown, new byte[] {1}).result);
    }

    @Test
    public void callsWhileNotConnectedGiveError() {
        // Before Connect every call gives ERROR; NOT_CONNECTED comes only to a Receive2 that is
        // waiting when the link drops.
        assertEquals(BLE_RESULT_ERROR, adaptor.Read("", BleDeviceStandIn.BATTERY_LEVEL.toString()).result);
        assertEquals(BLE_RESULT_ERROR, adaptor.Write("", BleDeviceStandIn.BATTERY_LEVEL.toString(), new byte[] {1}).result);
        assertEquals(BLE_RESULT_ERROR, adaptor.Send2(new byte[] {1}).result);
        assertEquals(BLE_RESULT_ERROR, adaptor.Receive2().result);
    }

    @Test
    public void notificationsReachDelegate() throws InterruptedException {
        connect(adaptor);
        // The notifications arrive in push order with an empty service string. They reach the
        // delegate only because connecting subscribed to both characteristics.
        standIn.push(BleDeviceStandIn.BATTERY_LEVEL, new byte[] {50});
        standIn.push(BleDeviceStandIn.EVENT, new byte[] {1, 2});
        assertEquals(adaptor.globalRef() + " '' " + BleDeviceStandIn.BATTERY_LEVEL + " [50]", values.poll(5, TimeUnit.SECONDS));
        assertEquals(adaptor.globalRef() + " '' " + BleDeviceStandIn.EVENT + " [1, 2]", values.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void sendWritesFragmentsWithControlBytes() throws InterruptedException {
        connect(adaptor);
        byte[] data = new byte[40];
        Arrays.fill(data, (byte) 0x55);
        assertEquals(BLE_RESULT_WRITE_DONE, adaptor.Send((byte) 0x42, data).result);
        assertEquals(3, standIn.writes.size());
        // The device reads bit 0 as message start and bit 1 as message end: 0x01 starts, 0x98 has
        // neither bit and 0x1A ends. The other bits are checked only as exact values.
        assertArrayEquals(new int[] {0x01, 0x98, 0x1A}, new int[] {standIn.writes.get(0)[0], standIn.writes.get(1)[0] & 0xFF, standIn.writes.get(2)[0]});
        // The command plus 40 bytes makes 41 bytes, sent as 19, 19 and 3 after one control byte
        // each, so the writes are 20, 20 and 4 bytes long.
        assertArrayEquals(new int[] {20, 20, 4}, new int[] {standIn.writes.get(0).length, standIn.writes.get(1).length, standIn.writes.get(2).length});
        assertEquals(0x42, standIn.writes.get(0)[1]);

        assertEquals(BLE_RESULT_WRITE_DONE, adaptor.Send((byte) 0x43, new byte[] {1, 2, 3, 4, 5}).result);
        // A 6-byte message fits in one write, so its control byte 0x2B has both the start and the
        // end bit set.
        assertArrayEquals(new byte[] {0x2B, 0x43, 1, 2, 3, 4, 5}, standIn.writes.get(3));
    }

    @Test
    public void sendAfterTimedOutSendWaitsForItsOwnWrite() throws Exception {
        connect(adaptor);
        // A non-null heldWrites makes the device hold every write answer until the test runs it,
        // so the first Send times out.
        standIn.heldWrites = new LinkedList<>();
        // The loop runs once with Send and once with Send2 as the call that follows the timed-out
        // Send.
        for (Callable<BleResult> send : Arrays.<Callable<BleResult>>asList(() -> adaptor.Send((byte) 2, new byte[] {2}), () -> adaptor.Send2(new byte[] {2}))) {
            assertEquals(BLE_RESULT_TIMED_OUT, adaptor.Send((byte) 1, new byte[] {1}).result);
            // The timed-out write's answer arrives late here. The next call must not take it as
            // its own, so that call stays pending until its own held answer is run.
            standIn.heldWrites.remove().run();

            FutureTask<BleResult> next = new FutureTask<>(send);
            new Thread(next).start();
            Thread.sleep(500);
            assertFalse(next.isDone());
            standIn.heldWrites.remove().run();
            assertEquals(BLE_RESULT_WRITE_DONE, next.get(5, TimeUnit.SECONDS).result);
        }
    }

    @Test
    public void receiveGathersReadsUpToLength() throws InterruptedException {
        connect(adaptor);
        // The message sent back is the command 0 followed by 1 to 40; 30 bytes take 20, then 10
        byte[] message = new byte[41];
        for (int i = 0; i < message.length; i++) message[i] = (byte) i;
        adaptor.Send((byte) 0, Arrays.copyOfRange(message, 1, 41));
        BleResult received = adaptor.Receive(30);
        assertEquals(BLE_RESULT_READ_DONE, received.result);
        assertArrayEquals(Arrays.copyOf(message, 30), received.data);
    }

    @Test
    public void send2WritesFramedData() throws InterruptedException {
        connect(adaptor);
        assertTrue(adaptor.SupportV2());
        byte[] data = {1, 0, 2};
        assertEquals(BLE_RESULT_WRITE_DONE, adaptor.Send2(data).result);
        // The single write equals frame(data), with delimiters around the COBS-encoded data plus
        // CRC, so the 0 inside data never appears between the delimiters.
        assertArrayEquals(frame(data), standIn.writes.get(0));
    }

    @Test
    public void send2RefusesLongDataAndChunksByMtu() throws InterruptedException {
        connect(adaptor);
        // 1021 bytes are refused before anything is written; 1020 bytes are accepted just below.
        assertEquals(BLE_RESULT_ERROR, adaptor.Send2(new byte[1021]).result);
        assertTrue(standIn.writes.isEmpty());

        byte[] data = new byte[1020];
        Arrays.fill(data, (byte) 0x11);
        assertEquals(BLE_RESULT_WRITE_DONE, adaptor.Send2(data).result);
        int sent = frame(data).length;
        // The frame goes out in 514-byte chunks with the remainder last. 1020 bytes plus 4 CRC
        // bytes encode to 1029 bytes and frame to 1031, so the chunks are 514, 514 and 3.
        assertArrayEquals(new int[] {514, 514, sent - 1028}, standIn.writes.stream().mapToInt(w -> w.length).toArray());
    }

    @Test
    public void receive2GivesFramesSentBackInOrder() throws InterruptedException {
        connect(adaptor);
        // The device echoes each Send2 on RECV2, so both frames queue up and Receive2 returns them
        // one per call in send order.
        adaptor.Send2(new byte[] {7, 0, 8});
        adaptor.Send2(new byte[] {9});
        BleResult received = adaptor.Receive2();
        assertEquals(BLE_RESULT_READ_DONE, received.result);
        assertArrayEquals(new byte[] {7, 0, 8}, received.data);
        assertArrayEquals(new byte[] {9}, adaptor.Receive2().data);
    }

    @Test
    public void receive2JoinsSplitFrameAfterFirstDelimiter() throws InterruptedException {
        connect(adaptor);
        byte[] sent = frame(new byte[] {5, 6, 7});
        // sent[0] is the opening delimiter, so the leading 9, 9 must be dropped. The frame is
        // split across two notifications and has to be joined.
        standIn.push(BleDeviceStandIn.RECV2, new byte[] {9, 9, sent[0], sent[1], sent[2]});
        standIn.push(BleDeviceStandIn.RECV2, Arrays.copyOfRange(sent, 3, sent.length));
        BleResult received = adaptor.Receive2();
        assertEquals(BLE_RESULT_READ_DONE, received.result);
        assertArrayEquals(new byte[] {5, 6, 7}, received.data);
    }

    @Test
    public void receive2ErrorTimeoutAndDisconnect() throws Exception {
        connect(adaptor);
        byte[] corrupted = frame(new byte[] {5, 6, 7});
        // Flipping one bit of the encoding leaves valid COBS but breaks the CRC, so Receive2 gives
        // ERROR; the next call finds nothing queued and times out.
        corrupted[2] ^= 1;
        standIn.push(BleDeviceStandIn.RECV2, corrupted);
        assertEquals(BLE_RESULT_ERROR, adaptor.Receive2().result);
        assertEquals(BLE_RESULT_TIMED_OUT, adaptor.Receive2().result);

        // A Receive2 that is already waiting when the link goes down returns NOT_CONNECTED instead
        // of timing out.
        FutureTask<BleResult> waiting = new FutureTask<>(adaptor::Receive2);
        new Thread(waiting).start();
        Thread.sleep(500);
        disconnect(adaptor);
        assertEquals(BLE_RESULT_NOT_CONNECTED, waiting.get(5, TimeUnit.SECONDS).result);
    }

    @Test
    public void disconnectClosesGattAndFreesConnectSlot() throws InterruptedException {
        shadowOf(standIn.device).setBondState(BluetoothDevice.BOND_NONE);
        connect(adaptor);
        disconnect(adaptor);
        assertTrue(shadowOf(shadowOf(standIn.device).getBluetoothGatts().get(0)).isClosed());
        // Taken until the disconnect, the slot would hold the next connect for 15 s
        connect(adaptor);
    }

    @Test
    public void failedConnectionIsRetriedTwice() throws InterruptedException {
        // Three failures with status 133 cover the first try and both retries. Three GATTs are
        // created, and the state goes straight from CONNECTING to DISCONNECTED.
        standIn.failures = 3;
        standIn.failStatus = 133;
        adaptor.Connect();
        await(BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING, BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED);
        assertEquals(3, shadowOf(standIn.device).getBluetoothGatts().size());
    }

    @Test
    public void bondingFreesConnectSlotAndBluetoothOffDisconnects() throws InterruptedException {
        // The first device is still bonding, so it keeps the connect slot and the other adaptor
        // stays at CONNECTING. The broadcast that bonding finished frees the slot, and the other
        // adaptor connects.
        shadowOf(standIn.device).setBondState(BluetoothDevice.BOND_BONDING);
        connect(adaptor);
        BleCommunicationAdaptorImpl other = open(new BleDeviceStandIn("C0:B1:E0:00:00:02", false));
        other.Connect();
        await(BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTING);

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, standIn.device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // Robolectric delivers broadcasts on the main looper, so the looper must be idled before
        // the receivers run.
        shadowOf(Looper.getMainLooper()).idle();
        await(BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED);

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Bluetooth off disconnects both adaptors, so DISCONNECTED arrives twice. other is deleted
        // here because tearDown handles only adaptor.
        await(BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED, BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED);
        other.Delete();
    }
}
