/*
 * Example caller, in place of the native program that drives the library: makes each call once
 * against the stand-in device (stubs/) under Robolectric and prints each call and callback.
 * Run it with: mvn -B -q test -Dtest=BleAdaptorExample
 */
package ca.soldator.androidble;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleAdaptorExample implements BleCommunicationAdaptorDelegate {
    /**
     * Holds the states from didUpdateState in arrival order; await drains this queue so the test
     * thread blocks until a given state shows up.
     */
    private final BlockingQueue<BleCommunicationAdaptorState> states = new LinkedBlockingQueue<>();

    @Override
    public void didUpdateState(long globalRef, BleCommunicationAdaptorState state, String errorDescription) {
        System.out.println("didUpdateState(" + globalRef + ", " + state + ", \"" + errorDescription + "\")");
        states.add(state);
    }

    @Override
    public void didUpdateValueFor(long globalRef, String service, String characteristic, byte[] value) {
        System.out.println("didUpdateValueFor(" + globalRef + ", \"" + service + "\", " + characteristic + ", " + Arrays.toString(value) + ")");
    }

    /**
     * errorDescription is printed only when set, because the constructors that do not take it
     * leave it null.
     */
    private static void print(String call, BleResult result) {
        System.out.println(call + " -> " + result.result + " " + Arrays.toString(result.data)
                + (result.errorDescription == null ? "" : " " + result.errorDescription));
    }

    /**
     * Takes and drops states until the wanted one arrives, so earlier states such as CONNECTING
     * are skipped; with no timeout, it blocks forever if that state never comes.
     */
    private void await(BleCommunicationAdaptorState state) throws InterruptedException {
        while (states.take() != state) ;
    }

    @Test
    public void run() throws InterruptedException {
        BleDeviceStandIn device = new BleDeviceStandIn("C0:B1:E0:00:00:01", false);
        BleCommunicationAdaptorImpl adaptor = new BleCommunicationAdaptorImpl(RuntimeEnvironment.getApplication(), device.device, -60, new byte[] {0x0b, 0x0c});
        System.out.println("Opened " + adaptor.Identity() + " \"" + adaptor.Name() + "\" ref " + adaptor.globalRef() + " rssi " + adaptor.Rssi());
        adaptor.RegisterDelegate(this);

        System.out.println("Connect()");
        adaptor.Connect();
        // The state change comes back through the delegate, so the example waits for CONNECTED
        // before any Read or Write.
        await(BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_CONNECTED);
        System.out.println("SupportV2() -> " + adaptor.SupportV2() + ", Send2MTU() -> " + adaptor.Send2MTU());

        // The service is left empty, so the characteristic is found by its UUID alone; the tests
        // show that the case of the UUID does not matter.
        print("Read(battery level)", adaptor.Read("", "00002a19-0000-1000-8000-00805f9b34fb"));
        BleResult manufacturer = adaptor.Read("", "00002A29-0000-1000-8000-00805F9B34FB");
        print("Read(manufacturer name) \"" + new String(manufacturer.data) + "\"", manufacturer);
        print("Write(VOLUME, [7])", adaptor.Write("", "4f85a002-8262-11e5-84a0-0002a5d5c51b", new byte[] {7}));
        print("Read(VOLUME)", adaptor.Read("", "4f85a002-8262-11e5-84a0-0002a5d5c51b"));

        byte[] message = "Hello over SEND, in fragments".getBytes();
        print("Send(0x21, \"" + new String(message) + "\")", adaptor.Send((byte) 0x21, message));
        // Asks for the command byte plus the message, so the printed text starts at offset 1 of
        // what comes back.
        BleResult received = adaptor.Receive(message.length + 1);
        print("Receive(" + (message.length + 1) + ") \"" + new String(received.data, 1, message.length) + "\"", received);

        // The zero byte in the data is allowed here, because Send2 frames are COBS-encoded.
        print("Send2([1, 0, 2, 3])", adaptor.Send2(new byte[] {1, 0, 2, 3}));
        // The device echoes Send2 data on its notify characteristic, so Receive2 returns the same
        // four bytes.
        print("Receive2()", adaptor.Receive2());

        System.out.println("Device pushes battery level 64");
        // This reaches didUpdateValueFor only because connecting enabled notifications for battery
        // level.
        device.push(BleDeviceStandIn.BATTERY_LEVEL, new byte[] {64});

        System.out.println("Disconnect()");
        adaptor.Disconnect();
        await(BleCommunicationAdaptorState.BLE_COMMUNICATION_ADAPTOR_STATE_DISCONNECTED);
        adaptor.Delete();
        System.out.println("Delete()");
    }
}
