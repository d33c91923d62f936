package jp.co.seltetix.decimel_basic;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the door lock, a Bluetooth LE device. It offers the services and characteristics
 * of DecimelProfile and keeps only the state that the app's steps read and write. ShadowLockGatt
 * hands it the app's GATT calls; it answers each one later on the main looper, as a real stack
 * does.
 */
public class LockStandIn {
    /** The lock in range; ShadowLockGatt talks to it. */
    static LockStandIn inRange;

    public String name = "DECIMEL";
    public String address = "00:11:22:33:44:55";
    /** Non-zero: the connection is refused with this GATT status. */
    public int connectionStatus = BluetoothGatt.GATT_SUCCESS;
    /** False: reads and writes get no answer. */
    public boolean answering = true;
    /** True: every control command is refused. */
    public boolean refusing = false;

    public byte operationMode = 1;
    public byte[] serial = {0x00, 0x01, 0x02, 0x03};
    public byte batteryLevel = 4;
    /** Registered public keys, X then Y. */
    public final List<byte[]> keys = new ArrayList<>();
    public byte[] firmwareRevision = {0x01, 0x02, 0x00, 0x07};
    public byte powerLevel = 1;
    public byte temperatureLevel = 0;
    /** Volume, manner mode, auto lock, auto detection, force lock, battery level shown. */
    public byte[] config = {0x03, 0x01, 0x01, 0x00, 0x01, 0x01};
    /** The lock's clock: seconds since the epoch, big-endian. */
    public byte[] rtc = {0x5e, 0x0b, (byte) 0xe1, 0x00};
    /** Unlock log entries of 10 bytes, read one after another; the last has 0x80 in its first byte. */
    public final List<byte[]> logEntries = new ArrayList<>();
    /** Electric key numbers registered with control 0x03. */
    public final List<Long> electricKeys = new ArrayList<>();
    /** CC2650 IO service: configuration (0x01 remote mode) and the last data written. */
    public byte ioConfig = 0x00;
    public byte ioData = (byte) 0xff;
    /**
     * What the app did: "read uuid", "write uuid hex" (uuid being its first 8 digits) or
     * "disconnect".
     */
    public final List<String> requests = new ArrayList<>();

    private final List<byte[]> keyWrites = new ArrayList<>();
    private final List<byte[]> signWrites = new ArrayList<>();
    private byte[] challenge = new byte[8];
    private byte[] electricKeyNumber = new byte[4];
    private int logRead;
    private byte result = 0x00;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Advertises once: each active scan of the app whose filters match gets one result. */
    public void comeIntoRange() {
        inRange = this;
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        // Signal strength is fixed at -60 dBm and the timestamp at 0. A real scan reports the
        // measured strength and the time the advertisement was received.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), -60, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // A copy: the app's poll thread may start another scan meanwhile.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                main.post(() -> scan.scanCallback().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    /** Services and characteristics of DecimelProfile, each readable, writable and notifying. */
    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        DecimelProfile profile = new DecimelProfile();
        for (ID_Characteristic id : ID_Characteristic.values()) {
            Characteristic c = profile.getCharacteristic(id);
            UUID serviceUuid = UUID.fromString(c.getService().getUUID());
            BluetoothGattService service = null;
            for (BluetoothGattService s : services) {
                if (s.getUuid().equals(serviceUuid)) {
                    service = s;
                }
            }
            if (service == null) {
                service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                services.add(service);
            }
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(c.getUUID()),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return services;
    }

    void connect(BluetoothGatt gatt, BluetoothGattCallback callback) {
        this.gatt = gatt;
        this.callback = callback;
        keyWrites.clear();
        signWrites.clear();
        result = 0x00;
        logRead = 0;
        int state = connectionStatus == BluetoothGatt.GATT_SUCCESS ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        main.post(() -> callback.onConnectionStateChange(gatt, connectionStatus, state));
    }

    /** Notifies the app of a change of the operation mode characteristic. */
    public void notifyApp() {
        Characteristic mode = new DecimelProfile().getCharacteristic(ID_Characteristic.BaseOperationMode);
        BluetoothGattCharacteristic c = gatt.getService(UUID.fromString(mode.getService().getUUID()))
                .getCharacteristic(UUID.fromString(mode.getUUID()));
        main.post(() -> {
            c.setValue(new byte[]{operationMode});
            callback.onCharacteristicChanged(gatt, c);
        });
    }

    void disconnect() {
        requests.add("disconnect");
        main.post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    void read(BluetoothGattCharacteristic c) {
        ID_Characteristic id = idOf(c);
        requests.add("read " + c.getUuid().toString().substring(0, 8));
        if (!answering) {
            return;
        }
        byte[] value = read(id);
        main.post(() -> {
            c.setValue(value);
            callback.onCharacteristicRead(gatt, c, BluetoothGatt.GATT_SUCCESS);
        });
    }

    void write(BluetoothGattCharacteristic c) {
        ID_Characteristic id = idOf(c);
        byte[] value = c.getValue().clone();
        requests.add("write " + c.getUuid().toString().substring(0, 8) + " " + new BigInteger(1, value).toString(16));
        if (!answering) {
            return;
        }
        write(id, value);
        main.post(() -> callback.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS));
    }

    private static ID_Characteristic idOf(BluetoothGattCharacteristic c) {
        return new DecimelProfile().getCharacteristic(c.getService().getUuid().toString(), c.getUuid().toString()).getID();
    }

    private byte[] read(ID_Characteristic id) {
        switch (id) {
            case BaseOperationMode:
                return new byte[]{operationMode};
            case BaseSerialNumber:
                return serial.clone();
            case AuthChallenge:
                new SecureRandom().nextBytes(challenge);
                return challenge.clone();
            case AuthControl:
                return new byte[]{result};
            case InfoBatteryLevel:
                return new byte[]{batteryLevel};
            case BaseFirmwareRevision:
                return firmwareRevision.clone();
            case InfoPowerLevel:
                return new byte[]{powerLevel};
            case InfoTemperatureLevel:
                return new byte[]{temperatureLevel};
            case Config:
                return config.clone();
            case ConfigRTC:
                return rtc.clone();
            case Log:
                return logRead < logEntries.size() ? logEntries.get(logRead++).clone() : new byte[10];
            case CC2650_IO_Config:
                return new byte[]{ioConfig};
            case CC2650_IO_Data:
                return new byte[]{ioData};
            default:
                return new byte[0];
        }
    }

    private void write(ID_Characteristic id, byte[] value) {
        switch (id) {
            case AuthPublicKeyField:
                keyWrites.add(value);
                break;
            case AuthSignField:
                signWrites.add(value);
                break;
            case AuthControl:
                result = control(value[0]) ? (byte) 0xff : (byte) 0xfe;
                keyWrites.clear();
                signWrites.clear();
                break;
            case AuthElectricKeyNumber:
                electricKeyNumber = value;
                break;
            case ConfigRTC:
                rtc = value;
                break;
            case CC2650_IO_Config:
                ioConfig = value[0];
                break;
            case CC2650_IO_Data:
                ioData = value[0];
                break;
            default:
                break;
        }
    }

    /**
     * Carries out a control command: 0x01 registers the written key, 0x02 checks its signature of
     * the challenge, 0x03 checks it too and registers the written electric key.
     */
    private boolean control(byte command) {
        if (refusing || keyWrites.size() < 2) {
            return false;
        }
        byte[] key = concat(keyWrites.get(0), keyWrites.get(1));
        boolean signed = signWrites.size() >= 2 && verifies(key, challenge, concat(signWrites.get(0), signWrites.get(1)));
        switch (command) {
            case 0x01:
                if (operationMode != 1) {
                    return false;
                }
                keys.add(key);
                operationMode = 0;
                return true;
            case 0x02:
                return isRegistered(key) && signed;
            case 0x03:
                if (!signed) {
                    return false;
                }
                electricKeys.add(new BigInteger(1, electricKeyNumber).longValue());
                return true;
            default:
                return false;
        }
    }

    private boolean isRegistered(byte[] key) {
        for (byte[] k : keys) {
            if (Arrays.equals(k, key)) {
                return true;
            }
        }
        return false;
    }

    /** SHA256withECDSA over the data, R and S as they are, under the P-256 key X, Y. */
    static boolean verifies(byte[] key, byte[] data, byte[] signature) {
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "SunEC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(key, 0, 32)), new BigInteger(1, Arrays.copyOfRange(key, 32, 64)));
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format", "SunEC");
            verifier.initVerify(KeyFactory.getInstance("EC", "SunEC").generatePublic(
                    new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class))));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
