/*
 * Tests DBHandler's rules for electric keys and unlock logs against the Robolectric application
 * context. storeKey builds a 208-byte key whose bytes 64 to 79 hold the lock ID, key number,
 * activation time and expiry time as big-endian ints, and saves it under a company ID. Times are
 * set relative to now, in seconds, so active, expired and not-yet-active keys come from one clock
 * reading.
 */
package jp.co.seltetix.decimel_basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store's rules for electric keys and unlock logs. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DBHandler db = new DBHandler(context);
    /**
     * Seconds, matching the 32-bit times written into key data.
     */
    private final long now = Calendar.getInstance().getTimeInMillis() / 1000;

    /** An electric key in its 208-byte form, stored. */
    static void storeKey(DBHandler db, long companyID, long lockID, long keyNumber, long activate, long expire) {
        byte[] data = new byte[208];
        Arrays.fill(data, (byte) 0x5a);
        // wrap with offset 64 and length 16 writes into data itself; each long is truncated to 32
        // bits.
        ByteBuffer.wrap(data, 64, 16).putInt((int) lockID).putInt((int) keyNumber).putInt((int) activate).putInt((int) expire);
        ElectricKey key = new ElectricKey();
        assertTrue(key.setByteData(companyID, data));
        key.saveToDB(db);
    }

    @Test
    public void updateKeyListRemovesUnlistedAndExpiredKeysAndReturnsOnlyNewOnes() {
        storeKey(db, 1, 5, 1, now - 100, now + 1000);
        storeKey(db, 1, 5, 2, now - 100, now + 1000);
        storeKey(db, 1, 5, 3, now - 1000, now - 100);
        storeKey(db, 2, 5, 1, now - 100, now + 1000);
        // Company 1 stores keys 1, 2 and 3, and key 3 is expired. Against the list {2,3,4}, key 1
        // goes as unlisted and key 3 as expired, so only 2 remains, and {3,4}, the listed numbers
        // not stored, come back. Company 2's key 1 is untouched.
        assertArrayEquals(new long[]{3, 4}, db.updateKeyList(1, new long[]{2, 3, 4}));
        assertArrayEquals(new long[]{2}, db.getElectricKeyNumberList(1));
        assertArrayEquals(new long[]{1}, db.getElectricKeyNumberList(2));
        // When no listed number is new, the result is null rather than an empty array.
        assertNull(db.updateKeyList(1, new long[]{2}));
    }

    @Test
    public void loadElectricKeyTakesTheNewestActiveKey() {
        storeKey(db, 1, 5, 1, now - 100, now + 1000);
        storeKey(db, 1, 5, 2, now - 100, now + 2000);
        storeKey(db, 1, 5, 3, now + 500, now + 5000);
        storeKey(db, 1, 6, 4, now + 500, now + 5000);
        // Lock 5 has active keys 1 and 2 and a not-yet-active key 3; key 2 is chosen. Lock 6's
        // only key is not active yet, so it yields null.
        assertEquals(2, db.loadElectricKey(5).getKeyNumber());
        assertNull(db.loadElectricKey(6));
        ElectricKey key = new ElectricKey(context);
        assertTrue(key.loadFromDB(5, db));
        // The key number comes back as four big-endian bytes.
        assertArrayEquals(new byte[]{0, 0, 0, 2}, key.getKeyNumberByte());
        assertFalse(key.loadFromDB(6, db));
    }

    @Test
    public void aRepeatedUnlockLogEntryIsStoredOnce() {
        byte[] raw = {0x31, 0x00, 0x00, 0x00, 0x00, 0x00, 0x5e, 0x0b, (byte) 0xd0, 0x00};
        ElectronicLock lock = new ElectronicLock();
        lock.setLockID(9);
        assertTrue(lock.addLog(new LogEntry(raw.clone())));
        // addLog refuses an identical entry, and saving twice still leaves one stored row.
        assertFalse(lock.addLog(new LogEntry(raw.clone())));
        lock.saveToDB(db);
        lock.saveToDB(db);
        ElectronicLock loaded = db.loadElectronicLock(9);
        assertEquals(1, loaded.nLog());
        assertEquals(0x5e0bd000L, loaded.getLogEntry(0).getTimestamp());
        assertNull(db.loadElectronicLock(10));

        // An entry loaded from a row without raw data is saved again with its lock.
        loaded.addLog(new LogEntry());
        // The empty entry differs from the stored one, so the reload has two.
        assertTrue(db.saveElectronicLock(loaded));
        assertEquals(2, db.loadElectronicLock(9).nLog());
    }
}
