/*
 * Tests each NewDDLSequencer.Mode a bound caller selects, run against a LockStandIn. run sets the
 * mode on AppHost.sequencer before bringing the lock into range, so the mode is in place when the
 * session starts. Most tests first use registeredLock, which registers this phone, waits for that
 * session's disconnect and clears the request log so later checks see only the mode's own session.
 * ends polls for the "disconnect" request. Assertions compare exact request lists, what DBHandler
 * stored, or fields the LockStandIn recorded.
 */
package jp.co.seltetix.decimel_basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The modes a bound caller sets with setSequencerMode, run against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SequencerModeTest {
    private static final long SESSION = LockSessionTest.SESSION;
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the app with a lock that has registered this phone's key; that session has ended. */
    private LockStandIn registeredLock(MainActivity activity) {
        LockStandIn lock = new LockStandIn();
        LockSessionTest.register(activity, lock);
        // register returns once the message shows, but that session must also disconnect before
        // another begins.
        assertTrue(AppHost.waitUntil(() -> lock.requests.contains("disconnect"), SESSION));
        lock.requests.clear();
        return lock;
    }

    private static void run(NewDDLSequencer.Mode mode, LockStandIn lock) {
        // Setting the mode must come first; the session starts when the lock appears.
        AppHost.sequencer.setSequencerMode(mode);
        LockSessionTest.bringIntoRange(lock);
    }

    private static boolean ends(LockStandIn lock) {
        return AppHost.waitUntil(() -> lock.requests.contains("disconnect"), SESSION);
    }

    @Test
    public void registerMasterStoresTheLock() {
        LockSessionTest.startAgreed();
        LockStandIn lock = new LockStandIn();
        // RegisterMaster runs on a fresh lock without the usual registration step, and still
        // stores the lock and gives it one key.
        run(NewDDLSequencer.Mode.RegisterMaster, lock);
        assertTrue(ends(lock));
        assertTrue(new DBHandler(context).existLockIdentifier(LockSessionTest.identifier(lock)));
        assertEquals(1, lock.keys.size());
    }

    @Test
    public void deregisterMasterReportsSuccess() {
        MainActivity activity = LockSessionTest.startAgreed();
        LockStandIn lock = registeredLock(activity);
        run(NewDDLSequencer.Mode.DeregisterMaster, lock);
        assertTrue(LockSessionTest.toastShows(R.string.deregistration_success));
    }

    @Test
    public void deregisterMasterReportsRefusal() {
        LockSessionTest.startAgreed();
        LockStandIn lock = new LockStandIn();
        lock.operationMode = 0;
        // A fresh lock in mode 0 has no key for this phone, so deregistration is refused.
        run(NewDDLSequencer.Mode.DeregisterMaster, lock);
        assertTrue(LockSessionTest.toastShows(R.string.deregistration_failed));
    }

    @Test
    public void readInformationReadsAndStoresTheLockThenWaits() {
        MainActivity activity = LockSessionTest.startAgreed();
        LockStandIn lock = registeredLock(activity);
        // Two 10-byte log entries; the second carries key number 0x012c, which is 300.
        lock.logEntries.add(new byte[]{0x31, 0x00, 0x00, 0x00, 0x00, 0x00, 0x5e, 0x0b, (byte) 0xd0, 0x00});
        lock.logEntries.add(new byte[]{(byte) 0xc2, 0x01, 0x00, 0x00, 0x01, 0x2c, 0x5e, 0x0b, (byte) 0xe0, 0x00});
        run(NewDDLSequencer.Mode.ReadInformation, lock);
        // ReadInformation does not disconnect by itself; the session stops at ID_Action.Wait.
        assertTrue(AppHost.waitUntil(() -> AppHost.sequencer.getSequencerStep() == ID_Action.Wait, SESSION));

        ElectronicLock read = AppHost.sequencer.getLockInfomation();
        ElectronicLock stored = new DBHandler(context).loadElectronicLock(66051);
        // The same checks hold for what the sequencer read and what was stored under lock ID
        // 66051.
        for (ElectronicLock info : Arrays.asList(read, stored)) {
            assertEquals(66051, info.getLockID());
            assertArrayEquals(lock.firmwareRevision, info.getFirmwareRevision());
            assertTrue(info.getSupplyVoltageLevel());
            assertEquals(4, info.getBatteryVoltageLevel());
            assertFalse(info.getTemperatureLevel());
            assertEquals(ElectronicLock.VolumeLevel.Loud, info.getVolumeSetting());
            assertTrue(info.getMannerModeEnable() && info.getAutoLockEnable() && !info.getAutoDetectionEnable()
                    && info.getForceLockEnable() && info.getBatteryLevelVisibleOnLock());
            // The RTC holds seconds, so 0x5e0be100 seconds is compared as that value times 1000 in
            // milliseconds.
            assertEquals(0x5e0be100L * 1000, info.getRTC().getTimeInMillis());
            assertEquals(2, info.nLog());
        }
        // Setting the step to Disconnect ends the waiting session.
        assertTrue(AppHost.sequencer.setSequencerStep(ID_Action.Disconnect));
        assertTrue(ends(lock));
    }

    @Test
    public void lockConfigurationSetsTheLockClock() {
        MainActivity activity = LockSessionTest.startAgreed();
        LockStandIn lock = registeredLock(activity);
        // The clock written to the lock must fall between the seconds read before and after the
        // session.
        long before = Calendar.getInstance().getTimeInMillis() / 1000;
        run(NewDDLSequencer.Mode.LockConfiguration, lock);
        assertTrue(ends(lock));
        // The masked big-endian int reads the lock's four RTC bytes as unsigned seconds.
        long clock = ByteBuffer.wrap(lock.rtc).getInt() & 0xffffffffL;
        assertTrue(clock >= before && clock <= Calendar.getInstance().getTimeInMillis() / 1000);
        assertEquals(NewDDLSequencer.ActionResult.Success, AppHost.sequencer.getActionResult());
    }

    @Test
    public void lockConfigurationRefusesALockNeverStored() {
        LockSessionTest.startAgreed();
        LockStandIn lock = new LockStandIn();
        lock.operationMode = 0;
        run(NewDDLSequencer.Mode.LockConfiguration, lock);
        assertTrue(LockSessionTest.toastShows(R.string.failed));
        // Only a disconnect is sent: no reads or writes happen before the refusal.
        assertEquals(Arrays.asList("disconnect"), lock.requests);
    }

    @Test
    public void registerElectricKeyWritesTheKeyStoredForTheLock() {
        MainActivity activity = LockSessionTest.startAgreed();
        LockStandIn lock = registeredLock(activity);
        byte[] data = new byte[208];
        Arrays.fill(data, (byte) 0x5a);
        // Key number 7 for lock 66051, active from 0 to 0x7fffffff seconds, so it is active now.
        ByteBuffer.wrap(data, 64, 16).putInt(66051).putInt(7).putInt(0).putInt(0x7fffffff);
        ElectricKey key = new ElectricKey(context);
        // Stored under company ID 1; RegisterElectricKey must find it and write it, and the lock
        // records number 7.
        assertTrue(key.setByBase64String(1, Base64.getEncoder().encodeToString(data)));
        key.saveToDB(new DBHandler(context));
        run(NewDDLSequencer.Mode.RegisterElectricKey, lock);
        assertTrue(ends(lock));
        assertEquals(Arrays.asList(7L), lock.electricKeys);
    }

    @Test
    public void registerElectricKeyDisconnectsWhenNoneIsStored() {
        MainActivity activity = LockSessionTest.startAgreed();
        LockStandIn lock = registeredLock(activity);
        run(NewDDLSequencer.Mode.RegisterElectricKey, lock);
        assertTrue(ends(lock));
        // With no key stored, the session reads 0498ff02 once and then disconnects.
        assertEquals(Arrays.asList("read 0498ff02", "disconnect"), lock.requests);
    }

    @Test
    public void openWritesTheOpenCommandWhenTheLockNotifies() {
        LockSessionTest.startAgreed();
        LockStandIn lock = new LockStandIn();
        run(NewDDLSequencer.Mode.Open, lock);
        // notifyApp is called only once the sequencer is in Open mode; the notification must then
        // produce exactly one write of 1 to 0498ff02.
        assertTrue(AppHost.waitUntil(() -> AppHost.sequencer.getSequencerMode() == NewDDLSequencer.Mode.Open, SESSION));
        lock.notifyApp();
        assertTrue(ends(lock));
        assertEquals(Arrays.asList("write 0498ff02 1", "disconnect"), lock.requests);
    }

    @Test
    public void cc2650TestStepsRedGreenBuzzerAndEnds() {
        LockSessionTest.startAgreed();
        LockStandIn lock = new LockStandIn();
        run(NewDDLSequencer.Mode.CC2650TEST, lock);
        assertTrue(ends(lock));
        // The test expects I/O configuration 0x01 and the values 0, 1 and 2 written to f000aa65 in
        // that order; the filter ignores all other requests.
        assertEquals(0x01, lock.ioConfig);
        assertEquals(Arrays.asList("write f000aa65 0", "write f000aa65 1", "write f000aa65 2"),
                lock.requests.stream().filter(r -> r.startsWith("write f000aa65")).collect(Collectors.toList()));
    }
}
