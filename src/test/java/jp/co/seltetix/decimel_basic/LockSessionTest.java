/*
 * End-to-end lock sessions: AppHost starts MainActivity with a bound NewDDLSequencer, agreement is
 * clicked, and a LockStandIn plays the lock through Robolectric's Bluetooth shadows. Each check
 * polls with AppHost.waitUntil for up to SESSION milliseconds, running the main looper while the
 * app's own threads continue. The static helpers for starting, bringing a lock into range,
 * registering and detecting an unlock are shared with SequencerModeTest. Assertions read both the
 * app side (database, button state, toasts, dialogs) and what the LockStandIn recorded (requests,
 * keys, operation mode).
 */
package jp.co.seltetix.decimel_basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Lock sessions from MainActivity, agreement given, with the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockSessionTest {
    /**
     * Milliseconds; waitUntil returns as soon as its condition holds, so this only bounds how long
     * a failing check waits.
     */
    static final long SESSION = 20000;
    private final Context context = RuntimeEnvironment.getApplication();

    static MainActivity startAgreed() {
        return startAgreedController().get();
    }

    static ActivityController<MainActivity> startAgreedController() {
        // Bluetooth is on, and agreeing moves the app past the agreement screen.
        ActivityController<MainActivity> controller = AppHost.start(true);
        MainActivityTest.agree(controller.get());
        return controller;
    }

    /** Waits until the app scans and its sequencer is ready, then brings the lock into range. */
    static void bringIntoRange(LockStandIn lock) {
        // comeIntoRange is called only once the sequencer's transition table exists and a scan is
        // active.
        assertTrue(AppHost.waitUntil(() -> AppHost.sequencer.stateTransTable != null
                && !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty(), SESSION));
        lock.comeIntoRange();
    }

    /** The identifier the app stores a lock under: its BluetoothDevice's toString(). */
    static String identifier(LockStandIn lock) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address).toString();
    }

    static boolean toastShows(int text) {
        // The toast is posted from app work, so its text is polled rather than read once.
        return AppHost.waitUntil(() -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()), SESSION);
    }

    /** Registers this phone's key with the lock, in registration mode; the session then ends. */
    static void register(MainActivity activity, LockStandIn lock) {
        bringIntoRange(lock);
        // Registration counts as done once the message view shows complete_register_autolock.
        assertTrue(AppHost.waitUntil(() -> activity.getString(R.string.complete_register_autolock).equals(MainActivityTest.message(activity)), SESSION));
    }

    static boolean unlocks(MainActivity activity, LockStandIn lock) {
        bringIntoRange(lock);
        // An enabled battery button is taken as the sign that the session unlocked.
        return AppHost.waitUntil(() -> activity.findViewById(R.id.button_battery).isEnabled(), SESSION);
    }

    @Test
    public void registersWithALockInRegistrationMode() {
        MainActivity activity = startAgreed();
        LockStandIn lock = new LockStandIn();
        register(activity, lock);
        assertTrue(new DBHandler(context).existLockIdentifier(identifier(lock)));
        // After registration the LockStandIn holds exactly one key and its operation mode is back
        // to 0.
        assertEquals(1, lock.keys.size());
        assertEquals(0, lock.operationMode);
    }

    @Test
    public void refusedRegistrationShowsToast() {
        startAgreed();
        LockStandIn lock = new LockStandIn();
        lock.refusing = true;
        bringIntoRange(lock);
        assertTrue(toastShows(R.string.registration_failed));
        // A refused registration stores nothing under the lock's identifier.
        assertFalse(new DBHandler(context).existLockIdentifier(identifier(lock)));
    }

    @Test
    public void unlocksARegisteredLockAndShowsItsBattery() {
        MainActivity activity = startAgreed();
        LockStandIn lock = new LockStandIn();
        register(activity, lock);
        // Clearing the requests leaves only the unlock session's requests to check.
        lock.requests.clear();
        bringIntoRange(lock);
        assertTrue(AppHost.waitUntil(() -> activity.findViewById(R.id.button_battery).isEnabled(), SESSION));
        // The progress dialog is the latest dialog shown, and it is closed by the time the button
        // is enabled.
        assertSame(activity.progressDialog, ShadowDialog.getLatestDialog());
        assertFalse(activity.progressDialog.isShowing());
        // Requests are recorded as "write <characteristic> <value>" strings.
        assertTrue(lock.requests.contains("write 0498ff0a 2"));
        Button battery = (Button) activity.findViewById(R.id.button_battery);
        assertEquals(R.drawable.battery_level4, shadowOf(battery.getCompoundDrawables()[1]).getCreatedFromResId());
        battery.performClick();
        // Clicking the battery button shows a toast starting with the update label and a colon.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.update) + ":"));
    }

    @Test
    public void lockVariantDcmlentSkipsTheBatteryReadForItsSessionOnly() {
        MainActivity activity = startAgreed();
        LockStandIn lock = new LockStandIn();
        // With the name DCMLENT, the session still succeeds but never reads 0498ff0c; switching
        // the name back restores the battery icon, so the skip does not carry over to later
        // sessions.
        lock.name = "DCMLENT";
        register(activity, lock);
        lock.requests.clear();
        bringIntoRange(lock);
        assertTrue(AppHost.waitUntil(() -> lock.requests.contains("disconnect"), SESSION));
        assertEquals(NewDDLSequencer.ActionResult.Success, AppHost.sequencer.getActionResult());
        assertFalse(lock.requests.contains("read 0498ff0c"));

        lock.name = "DECIMEL";
        assertTrue(unlocks(activity, lock));
        Button battery = (Button) activity.findViewById(R.id.button_battery);
        assertEquals(R.drawable.battery_level4, shadowOf(battery.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void lockWithoutThisPhonesKeyRefusesTheUnlock() {
        MainActivity activity = startAgreed();
        LockStandIn lock = new LockStandIn();
        // Operation mode 0 without registering first means the lock has no key for this phone, so
        // the failed toast shows and the button stays disabled.
        lock.operationMode = 0;
        bringIntoRange(lock);
        assertTrue(toastShows(R.string.failed));
        assertFalse(activity.findViewById(R.id.button_battery).isEnabled());
    }

    @Test
    public void connectionErrorStatusShowsToast() {
        startAgreed();
        LockStandIn lock = new LockStandIn();
        // A connection status of 133 must show the connection error toast.
        lock.connectionStatus = 133;
        bringIntoRange(lock);
        assertTrue(toastShows(R.string.connection_error));
    }

    @Test
    public void silentLockIsTriedThreeTimesThenDisconnected() {
        startAgreed();
        LockStandIn lock = new LockStandIn();
        lock.answering = false;
        bringIntoRange(lock);
        assertTrue(AppHost.waitUntil(() -> lock.requests.contains("disconnect"), SESSION));
        // The exact list shows three reads of 0498ff01 with nothing else before the disconnect.
        assertEquals(Arrays.asList("read 0498ff01", "read 0498ff01", "read 0498ff01", "disconnect"), lock.requests);
    }

    @Test
    public void keyIsKeptAcrossStartsSoTheLockStillUnlocks() {
        ActivityController<MainActivity> first = startAgreedController();
        LockStandIn lock = new LockStandIn();
        register(first.get(), lock);
        // Waits for scanning to resume, so the registration session is over before the app is
        // stopped.
        assertTrue(AppHost.waitUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty(), SESSION));
        AppHost.stop(first);

        MainActivity again = AppHost.start(true).get();
        assertTrue(unlocks(again, lock));
        // The key survives the restart, so the lock still unlocks without registering a second
        // key.
        assertEquals(1, lock.keys.size());
    }
}
