package jp.co.seltetix.decimel_basic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Host stand-in: the part of the phone that Robolectric plays. It gives the phone Bluetooth LE,
 * binds NewDDLSequencer as the system binds the service the manifest declares, and starts
 * MainActivity through its lifecycle. Its main method (README: mvn -q test-compile exec:exec)
 * starts the app, runs the main looper for a few seconds and prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** The service bound by the last start. */
    static NewDDLSequencer sequencer;
    private static ServiceController<NewDDLSequencer> service;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        MainActivity activity = start(true).get();
        runFor(3000);
        System.out.println(describe(activity));
    }

    /** Starts the app on a phone with Bluetooth LE, Bluetooth on or off. */
    public static ActivityController<MainActivity> start(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        Intent intent = new Intent(app, NewDDLSequencer.class);
        service = Robolectric.buildService(NewDDLSequencer.class, intent).create();
        sequencer = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NewDDLSequencer.class), sequencer.onBind(intent));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Ends the app as the system ends its process: the activity is destroyed, then the service it
     * unbound, and the app's Bluetooth scans are stopped.
     */
    public static void stop(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        service.destroy();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            scanner.stopScan(callback);
        }
    }

    /** Runs what the app's threads have posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for about the given time, while the app's own threads go on. */
    public static void runFor(long millis) {
        waitUntil(() -> false, millis);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        idle();
        return condition.getAsBoolean();
    }

    /** The screen that shows and the texts on it, with the last toast. */
    public static String describe(MainActivity activity) {
        android.app.Fragment eula = activity.getFragmentManager().findFragmentByTag("eula");
        android.app.Fragment top = activity.getFragmentManager().findFragmentByTag("top");
        android.app.Fragment shown = eula.isHidden() ? top : eula;
        StringBuilder out = new StringBuilder("Screen: " + (shown == eula ? "agreement (FragmentEULA)" : "top (FragmentTop)") + "\n");
        texts(shown.getView(), out);
        out.append("Last toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append("  ").append(view.getResources().getResourceEntryName(view.getId())).append(": \"")
                    .append(((TextView) view).getText()).append(view.isEnabled() ? "\"" : "\" (disabled)").append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
