/*
 * Hands GATT calls for the device at LockStandIn.inRange's address to that lock; other devices
 * fall through to Robolectric's shadow.
 */
package jp.co.seltetix.decimel_basic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Host stand-in: Robolectric's BluetoothGatt shadow answers writes at once and never answers
 * reads. This one hands the app's GATT calls for the lock in range to LockStandIn instead.
 */
@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private LockStandIn lock;

    /** ShadowBluetoothDevice.connectGatt hands the app's callback here: the connection begins. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        LockStandIn inRange = LockStandIn.inRange;
        if (inRange != null && inRange.address.equals(gatt.getDevice().getAddress())) {
            lock = inRange;
            for (BluetoothGattService service : lock.services()) {
                addDiscoverableService(service);
            }
            lock.connect(gatt, callback);
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (lock == null) {
            return super.discoverServices();
        }
        new Handler(Looper.getMainLooper()).post(() -> super.discoverServices());
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (lock == null) {
            return super.readCharacteristic(characteristic);
        }
        lock.read(characteristic);
        // Always true, unlike Android, which gives false while another request is still pending.
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (lock == null) {
            return super.writeCharacteristic(characteristic);
        }
        lock.write(characteristic);
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (lock == null) {
            super.disconnect();
        } else {
            lock.disconnect();
        }
    }
}
