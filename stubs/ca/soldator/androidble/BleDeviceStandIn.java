/*
 * Stand-in for the BLE peripheral, which is a device and not part of this library: a plain GATT
 * server on Robolectric's Bluetooth shadows, used by the example and the tests. It serves the
 * COBLE, Battery and Device Information services, or the FOTA service alone, answers reads from
 * its values and hands back what is sent.
 */
package ca.soldator.androidble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

public class BleDeviceStandIn {
    static final UUID CCCD = uuid16(0x2902);
    static final UUID EVENT = coble(0x04);
    static final UUID RECV = coble(0x06);
    static final UUID SEND = coble(0x07);
    static final UUID SEND2 = coble(0x0a);
    static final UUID RECV2 = coble(0x0b);
    static final UUID BATTERY_LEVEL = uuid16(0x2a19);

    public final BluetoothDevice device;
    /** Services served to each new GATT; a test may remove one before connecting */
    public final List<BluetoothGattService> services = new ArrayList<>();
    /** Every characteristic write, in order */
    public final List<byte[]> writes = new ArrayList<>();
    /** Number of connection attempts to fail, and the GATT status they fail with */
    public int failures;
    public int failStatus;
    /** GATT status that service discovery reports instead of success, when not 0 */
    public int discoveryStatus;
    /** When set, write answers wait here until the test runs them */
    public Queue<Runnable> heldWrites;

    private final Set<UUID> subscribed = new HashSet<>();
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private ByteBuffer recv = ByteBuffer.allocate(0);
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;

    static UUID coble(int id) {
        return UUID.fromString(String.format("4f85a0%02x-8262-11e5-84a0-0002a5d5c51b", id));
    }

    static UUID fota(int id) {
        return UUID.fromString(String.format("b2152466-d6%02x-11e8-9f8b-f2801f1b9fd1", id));
    }

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    public BleDeviceStandIn(String address, boolean fotaMode) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(fotaMode ? "Stand-in FOTA" : "Stand-in");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        if (fotaMode) {
            BluetoothGattService fotaService = service(fota(0x00));
            for (int id = 0x01; id <= 0x07; id++) {
                add(fotaService, fota(id), rw | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[] {(byte) id});
            }
        } else {
            BluetoothGattService cobleService = service(coble(0x01));
            for (int id = 0x02; id <= 0x0d; id++) {
                boolean notify = coble(id).equals(EVENT) || coble(id).equals(RECV2);
                add(cobleService, coble(id), rw | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0), new byte[] {(byte) id});
            }
            add(service(uuid16(0x180f)), BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[] {87});
            BluetoothGattService dis = service(uuid16(0x180a));
            add(dis, uuid16(0x2a29), BluetoothGattCharacteristic.PROPERTY_READ, "Stand-in maker".getBytes());
            add(dis, uuid16(0x2a24), BluetoothGattCharacteristic.PROPERTY_READ, "SI-1".getBytes());
            add(dis, uuid16(0x2a25), BluetoothGattCharacteristic.PROPERTY_READ, "0001".getBytes());
            add(dis, uuid16(0x2a27), BluetoothGattCharacteristic.PROPERTY_READ, "A".getBytes());
        }
        shadowOf(device).setGattConnectionInterceptor(this::link);
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void add(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        c.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
        }
        service.addCharacteristic(c);
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getCharacteristic(uuid) != null) return service.getCharacteristic(uuid);
        }
        return null;
    }

    /**
     * Notifies a new value, when the phone has enabled notifications for it
     */
    public void push(UUID uuid, byte[] value) {
        if (subscribed.contains(uuid)) {
            BluetoothGattCharacteristic c = characteristic(uuid);
            c.setValue(value);
            phone.onCharacteristicChanged(gatt, c, value);
        }
    }

    /**
     * A new GATT from connectGatt: the device serves it and reports the link from its own thread,
     * up, or failed with failStatus while failures remain.
     */
    private void link(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services) shadow.addDiscoverableService(service);
        gatt = newGatt;
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new DeviceSide());
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            if (failures > 0) {
                failures--;
                phone.onConnectionStateChange(newGatt, failStatus, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadow.notifyConnection(device.getAddress());
            }
        }).start();
    }

    /**
     * Sees each request of the phone before the phone's callback gets its answer.
     */
    private class DeviceSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, discoveryStatus != 0 ? discoveryStatus : status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Any descriptor write subscribes the characteristic, whatever value is written. Under
            // the Bluetooth CCCD rules, a peripheral enables notifications only for a value with
            // the notification bit set, and a write of 0 turns them off.
            subscribed.add(descriptor.getCharacteristic().getUuid());
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            phone.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // RECV gives the message sent on SEND, 20 bytes a read
            if (c.getUuid().equals(RECV)) {
                byte[] part = new byte[Math.min(20, recv.remaining())];
                recv.get(part);
                c.setValue(part);
            }
            phone.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            writes.add(value);
            if (c.getUuid().equals(SEND)) {
                // Control byte: bit 0 starts a message, bit 1 ends it
                if ((value[0] & 0x01) != 0) sent.reset();
                sent.write(value, 1, value.length - 1);
                if ((value[0] & 0x02) != 0) recv = ByteBuffer.wrap(sent.toByteArray());
            } else if (c.getUuid().equals(SEND2)) {
                push(RECV2, value);
            }
            if (heldWrites != null) {
                heldWrites.add(() -> phone.onCharacteristicWrite(gatt, c, status));
            } else {
                phone.onCharacteristicWrite(gatt, c, status);
            }
        }
    }
}
