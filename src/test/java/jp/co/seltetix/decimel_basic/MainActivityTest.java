/*
 * Tests MainActivity's startup screens before any lock is in range: the agreement fragment tagged
 * "eula", the top fragment tagged "top", and the message text view. The "Preference" shared
 * preferences hold BuildVersion and agreedEULA, which decide whether agreement is asked again.
 * Bluetooth tests switch the shadow adapter and send ACTION_STATE_CHANGED broadcasts, then idle
 * the main looper so the app reacts before the message is checked.
 */
package jp.co.seltetix.decimel_basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app as it starts, before any lock is in range. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static boolean showsAgreement(MainActivity activity) {
        return activity.getFragmentManager().findFragmentByTag("eula").isVisible();
    }

    static String message(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    static void agree(MainActivity activity) {
        activity.findViewById(R.id.agree_eula).performClick();
        // Runs what the click posted to the main looper before tests read the screen.
        AppHost.idle();
    }

    @Test
    public void opensOnAgreementUntilAgreedAndAsksAgainForAnotherBuild() {
        SharedPreferences pref = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // A stored build of 9 with agreement given must make the app record build 10, clear the
        // agreement and show the agreement screen again.
        pref.edit().putInt("BuildVersion", 9).putBoolean("agreedEULA", true).commit();
        MainActivity activity = AppHost.start(true).get();
        assertTrue(showsAgreement(activity));
        assertFalse(pref.getBoolean("agreedEULA", true));
        assertEquals(10, pref.getInt("BuildVersion", 0));
    }

    @Test
    public void agreeShowsTopAskingToRegisterALock() {
        MainActivity activity = AppHost.start(true).get();
        agree(activity);
        assertFalse(showsAgreement(activity));
        assertTrue(activity.getFragmentManager().findFragmentByTag("top").isVisible());
        assertTrue(context.getSharedPreferences("Preference", Context.MODE_PRIVATE).getBoolean("agreedEULA", false));
        // With no lock stored, the top message asks the user to register one.
        assertEquals(context.getString(R.string.require_registration_message), message(activity));
    }

    @Test
    public void topMessageIsEmptyOnceALockIsStored() {
        ElectronicLock lock = new ElectronicLock();
        // Storing any lock before start makes the top message empty.
        lock.setLockID(66051);
        lock.saveToDB(new DBHandler(context));
        MainActivity activity = AppHost.start(true).get();
        agree(activity);
        assertEquals("", message(activity));
    }

    @Test
    public void bluetoothOffShowsDisabledAndAsksToTurnItOn() {
        MainActivity activity = AppHost.start(false).get();
        // With Bluetooth off, start shows the "cannot init BLE" toast and the disabled message,
        // and starts an enable request for a result.
        assertEquals("cannot init BLE", ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.system_ble_notification_disable), message(activity));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // Cancelling the enable request leaves the disabled message.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.system_ble_notification_disable), message(activity));

        // The shadow adapter is enabled first, so the adapter state matches the STATE_ON
        // broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppHost.idle();
        assertEquals(context.getString(R.string.require_registration_message), message(activity));

        // STATE_OFF returns the message to the disabled notice.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppHost.idle();
        assertEquals(context.getString(R.string.system_ble_notification_disable), message(activity));

        // The service goes away, then Bluetooth comes on before it is bound again.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppHost.idle();
        // Even with the service connection gone, STATE_ON still brings back the registration
        // prompt.
        assertEquals(context.getString(R.string.require_registration_message), message(activity));
    }

    @Test
    public void rotationKeepsOneTopAndOneAgreementScreen() {
        // recreate rebuilds the activity as a rotation does; root_frame must then hold exactly two
        // children, not a second copy of each fragment.
        MainActivity activity = AppHost.start(true).recreate().get();
        AppHost.idle();
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.root_frame)).getChildCount());
        agree(activity);
        assertEquals(context.getString(R.string.require_registration_message), message(activity));
    }

    @Test
    public void phoneWithoutBluetoothLeShowsNotSupported() {
        // The activity is built directly because AppHost.start would switch the Bluetooth LE
        // feature back on.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        assertEquals(context.getString(R.string.system_ble_notification_not_support), message(activity));
    }

    @Test
    public void manualButtonOpensTheManual() {
        MainActivity activity = AppHost.start(true).get();
        agree(activity);
        activity.findViewById(R.id.button_manual).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The manual opens as an ACTION_VIEW intent on this URL.
        assertEquals("http://www.vendor.example/manual/app_manual.pdf", intent.getDataString());
    }

    @Test
    public void batteryButtonStartsDisabledWithTheNoBatteryIcon() {
        MainActivity activity = AppHost.start(true).get();
        Button battery = (Button) activity.findViewById(R.id.button_battery);
        assertFalse(battery.isEnabled());
        // Before any session the battery button is disabled and shows the nobattery icon.
        assertEquals(R.drawable.nobattery, shadowOf(battery.getCompoundDrawables()[1]).getCreatedFromResId());
    }
}
