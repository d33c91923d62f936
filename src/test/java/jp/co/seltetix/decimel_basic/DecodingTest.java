/*
 * Tests for decoding bytes from the lock and data sent to it: LogEntry parsing of a 10-byte unlock
 * record, SSignature parsing DER into fixed 32-byte r and s halves, SPublicKey writing EC
 * coordinates as 32-byte arrays, and BLE splitting advertising data into type-tagged elements. The
 * three private helpers build the inputs: bytes narrows ints to bytes, filled gives a first byte
 * followed by a fill value, and concat joins parts in order. The advertising test gets the
 * ScanCallback that BLE registers with Robolectric's shadow scanner and calls it directly, as the
 * system would deliver scan results.
 */
package jp.co.seltetix.decimel_basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Decoding what the lock sends: unlock log entries, signatures, advertising data. */
@RunWith(RobolectricTestRunner.class)
public class DecodingTest {
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so tests can write unsigned hex such as 0xb2, which
            // becomes -78.
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static byte[] filled(int length, int first, int rest) {
        byte[] out = new byte[length];
        Arrays.fill(out, (byte) rest);
        // The first byte overrides the fill, so filled(32, 0x80, 0x11) gives 0x80 followed by 31
        // bytes of 0x11; a length of 0 would throw here.
        out[0] = (byte) first;
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int at = out.length;
            // copyOf grows the array with zeros, which arraycopy then overwrites, so concat(new
            // byte[1], x) yields x with one leading zero byte.
            out = Arrays.copyOf(out, at + part.length);
            System.arraycopy(part, 0, out, at, part.length);
        }
        return out;
    }

    @Test
    public void logEntryDecodesFlagsOpenerIndexKeyAndTimestamp() {
        // The asserts pin the layout: first byte 0xb2 gives the end flag, a smartphone opener and
        // sequence 2; 0x05 is the registered index; ff ff ff ff reads as 4294967295, so the key
        // number is unsigned; the last four bytes are the big-endian timestamp.
        LogEntry entry = new LogEntry(bytes(0xb2, 0x05, 0xff, 0xff, 0xff, 0xff, 0x5e, 0x0b, 0xe1, 0x00));
        assertTrue(entry.getEndFlag());
        assertEquals(LogEntry.OpenerType.BySmartPhone, entry.getOpenerType());
        assertEquals(2, entry.getSequenceNumber());
        assertEquals(5, entry.getRegisteredIndex());
        assertEquals(4294967295L, entry.getElectricKeyNumber());
        assertEquals(0x5e0be100L, entry.getTimestamp());

        LogEntry pin = new LogEntry(bytes(0x13, 0, 0, 0, 0x01, 0x2c, 0, 0, 0, 1));
        assertFalse(pin.getEndFlag());
        assertEquals(LogEntry.OpenerType.ByPinCode, pin.getOpenerType());
        // Bytes 0x01 0x2c make 0x012c, which is 300.
        assertEquals(300, pin.getElectricKeyNumber());
        assertEquals(LogEntry.OpenerType.None, new LogEntry(bytes(0x50, 0, 0, 0, 0, 0, 0, 0, 0, 1)).getOpenerType());
    }

    @Test
    public void signatureDerGivesPaddedThirtyTwoByteHalves() {
        byte[] r = filled(32, 0x80, 0x11);
        byte[] s = filled(32, 0x7f, 0x22);
        SSignature signature = new SSignature();
        // The outer length 0x45 (69) is 2+33+2+32; r carries a 0x00 sign byte because its first
        // byte 0x80 has the top bit set, and getR must drop it to leave 32 bytes.
        assertTrue(signature.setDER(concat(bytes(0x30, 0x45, 0x02, 0x21, 0x00), r, bytes(0x02, 0x20), s)));
        assertArrayEquals(r, signature.getR());
        assertArrayEquals(s, signature.getS());

        byte[] shortR = filled(31, 0x01, 0x33);
        // 0x43 (67) is 2+31+2+32; the 31-byte r is returned left-padded with one zero to 32 bytes.
        assertTrue(signature.setDER(concat(bytes(0x30, 0x43, 0x02, 0x1f), shortR, bytes(0x02, 0x20), s)));
        assertArrayEquals(concat(new byte[1], shortR), signature.getR());

        // r claims 34 bytes and starts with 0x01 rather than a zero sign byte, so it cannot be cut
        // down to 32 and is rejected.
        assertFalse(new SSignature().setDER(concat(bytes(0x30, 0x46, 0x02, 0x22, 0x01), r, bytes(0x02, 0x20), s)));
        // s claims 0x20 bytes but only 10 follow, so the input ends early.
        assertFalse(new SSignature().setDER(concat(bytes(0x30, 0x44, 0x02, 0x20), r, bytes(0x02, 0x20), filled(10, 1, 1))));
        // The outer tag 0x31 is not the DER SEQUENCE tag 0x30, and the data stops partway through
        // an element.
        assertFalse(new SSignature().setDER(bytes(0x31, 0x06, 0x02, 0x01, 0x01, 0x02)));
    }

    @Test
    public void publicKeyCoordinatesAreWrittenAsThirtyTwoBytes() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey key;
        // Keys are regenerated until Y's two's-complement form is shorter than 32 bytes, meaning Y
        // has a leading zero byte; that happens for roughly one key in 512, and it makes the test
        // check left padding.
        do {
            key = (ECPublicKey) generator.generateKeyPair().getPublic();
        } while (key.getW().getAffineY().toByteArray().length >= 32);
        SPublicKey publicKey = new SPublicKey();
        assertTrue(publicKey.setKey(key));
        // new BigInteger(1, ...) reads the bytes as unsigned, so an X with its top bit set still
        // compares equal.
        assertEquals(key.getW().getAffineX(), new BigInteger(1, publicKey.getX()));
        assertEquals(32, publicKey.getY().length);
        assertEquals(key.getW().getAffineY(), new BigInteger(1, publicKey.getY()));
    }

    @Test
    public void advertisingDataIsSplitIntoElementsUpToTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be enabled so that startLeScan registers a callback with the shadow
        // scanner.
        shadowOf(adapter).setEnabled(true);
        BLE ble = new BLE(activity);
        ble.setUtilCallbacks(new BLE.utilCallbacks() {
            public void putLog(String tag, String str) {
            }

            public String bytesToDumpString(byte[] data) {
                return "";
            }
        });
        ble.setBleCallbacks((reaction, status, device, service, characteristic, value) -> { });
        ble.startLeScan();
        // Only one scan has been started, so the first registered callback is BLE's.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        byte[] name = "DECIMEL".getBytes();

        BluetoothDevice whole = adapter.getRemoteDevice("00:00:00:00:00:01");
        // Elements are length, type, value: length 2, type 0x01, value 0x06; then length 8, type
        // 0x09 and the 7 name bytes; then three zero bytes of padding, which end parsing.
        callback.onScanResult(1, new ScanResult(whole, ScanRecord.parseFromBytes(concat(bytes(2, 0x01, 0x06, 8, 0x09), name, new byte[3])), -50, 0));
        assertArrayEquals(bytes(0x06), (byte[]) ble.getDevice(whole.toString()).getAdvertisingData(0x01));
        assertEquals("DECIMEL", ble.getDevice(whole.toString()).getAdvertisingData(0x09));

        BluetoothDevice truncated = adapter.getRemoteDevice("00:00:00:00:00:02");
        // The name element claims 9 bytes but only 3 follow, so it is dropped while the earlier
        // flags element is still kept.
        callback.onScanResult(1, new ScanResult(truncated, ScanRecord.parseFromBytes(concat(bytes(2, 0x01, 0x06, 9, 0x09), "DEC".getBytes())), -50, 0));
        assertArrayEquals(bytes(0x06), (byte[]) ble.getDevice(truncated.toString()).getAdvertisingData(0x01));
        assertNull(ble.getDevice(truncated.toString()).getAdvertisingData(0x09));

        BluetoothDevice typeZero = adapter.getRemoteDevice("00:00:00:00:00:03");
        // An element of type 0x00 ahead of the name leaves the name unread.
        callback.onScanResult(1, new ScanResult(typeZero, ScanRecord.parseFromBytes(concat(bytes(2, 0x00, 0x06, 8, 0x09), name)), -50, 0));
        assertNull(ble.getDevice(typeZero.toString()).getAdvertisingData(0x09));
    }
}
