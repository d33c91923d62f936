/*
 * Main screen of a Bluetooth LE lock app. It binds the NewDDLSequencer service, listens for
 * Bluetooth adapter state broadcasts, and hosts two retained fragments, a top screen and an EULA
 * screen, which transitionFragment switches between. onCreate adds the fragments, resets the EULA
 * agreement when the stored build number differs, binds the service and registers the receiver.
 * onServiceConnected then wires the callbacks, initialises BLE, asks the user to enable Bluetooth
 * if needed, and shows either the top screen or the EULA. Sequencer step notifications come back
 * through notifyStateTransition and drive a progress dialog, the status image, toasts and the
 * battery button.
 */
package jp.co.seltetix.decimel_basic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Implements both sequencer callback interfaces. The sequencer is given this activity in
 * onServiceConnected and calls back into putLog, bytesToDumpString, updateDeviceList and
 * notifyStateTransition.
 */
public class MainActivity extends AppCompatActivity implements NewDDLSequencer.utilCallbacks, NewDDLSequencer.SequencerCallbacks {
    /**
     * The screens transitionFragment can be asked for. The EULA screen is not listed because it is
     * chosen by the agreement check, not by the caller.
     */
    private enum Display {
        TOP,
    }
    private static final String TAG = "LockApp";

    /**
     * Passed to startActivityForResult when the user is asked to enable Bluetooth, and matched
     * again in onActivityResult.
     */
    private static final short REQUEST_ENABLE_BLUETOOTH = 1185;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so the methods that can
     * run before binding check it first.
     */
    private NewDDLSequencer sequencer = null;

    private Log log;
    /**
     * Last known Bluetooth availability. FragmentTop reads it when it builds its view.
     * notificationBleEnable, notificationBleDisable, initBLE and onServiceConnected write it.
     */
    private SystemBleStatus ble_status = SystemBleStatus.IDLE;
    private Handler putLogHandler = new Handler();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main looper. notifyStateTransition and the no-BLE branch of onCreate rely on this.
     */
    private Handler handler = new Handler();
    /**
     * Lets the receiver react only to a transition into STATE_ON. Starting at STATE_OFF means the
     * first ON broadcast always triggers an init.
     */
    private int prev_ble_state = BluetoothAdapter.STATE_OFF;

    /**
     * IDLE is the initial value. NOT_SUPPORT is shown when the device lacks the BLE feature,
     * DISABLE when Bluetooth is off or init failed, and READY otherwise.
     */
    private enum SystemBleStatus {
        IDLE,
        NOT_SUPPORT,
        DISABLE,
        READY,
    }

    //region Fragment
    public static class FragmentTop extends Fragment {
        /**
         * Set in onAttachContext and null before the fragment is attached. Every use of it assumes
         * the host is a MainActivity.
         */
        private MainActivity parent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The instance survives configuration changes, and onAttach sets parent again on the
            // new activity. This is why onCreate adds fragments only when there is no saved state.
            setRetainInstance(true);
        }

        /**
         * Does nothing until the fragment's view exists. For READY or IDLE the text depends on
         * whether a lock is registered: with none registered, the registration prompt is shown;
         * with one registered, the message is cleared. Example: status READY and no lock
         * registered gives the registration prompt in red.
         */
        public void setNotificationMessage(SystemBleStatus status) {
            View v = getView();
            if (v != null) {
                TextView tv = (TextView) v.findViewById(R.id.message);
                if (status == SystemBleStatus.NOT_SUPPORT) {
                    tv.setText(getString(R.string.system_ble_notification_not_support));
                } else if (status == SystemBleStatus.DISABLE) {
                    tv.setText(getString(R.string.system_ble_notification_disable));
                } else {
                    if (DBHandler.isLockRegistered(parent)) {
                        tv.setText("");
                    } else {
                        tv.setText(getString(R.string.require_registration_message));
                    }
                }
                // The text appearance is applied before the colour because the style carries its
                // own text colour. Calling setTextColor afterwards keeps the message red.
                tv.setTextAppearance(parent, android.R.style.TextAppearance_Medium);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(Color.RED);

            }
        }

        /**
         * Levels 0 to 5 each pick their own icon and enable the button. Any other value, such as
         * the -1 passed from onCreateView, disables it and shows the no-battery icon. A null view
         * falls back to the fragment's own view. The lookup of fragment_top has to succeed before
         * the button is touched.
         */
        public void updateBatteryLevelNotification(int battery_level, View view) {
            if (null == view) {
                view = this.getView();
            }
            Log.d(TAG, "updateBatteryLevelNotification:" + battery_level);
            if (view != null) {
                view = view.findViewById(R.id.fragment_top);
                if (view != null) {
                    Button button = (Button) view.findViewById(R.id.button_battery);
                    switch (battery_level) {
                        case 0:
                            button.setEnabled(true);
                            button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.battery_level0, 0, 0);
                            break;
                        case 1:
                            button.setEnabled(true);
                            button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.battery_level1, 0, 0);
                            break;
                        case 2:
                            button.setEnabled(true);
                            button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.battery_level2, 0, 0);
                            break;
                        case 3:
                            button.setEnabled(true);
                            button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.battery_level3, 0, 0);
                            break;
                        case 4:
                            button.setEnabled(true);
                            button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.battery_level4, 0, 0);
                            break;
                        case 5:
                            button.setEnabled(true);
                            button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.battery_level5, 0, 0);
                            break;
                        default:
                            button.setEnabled(false);
                            button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.nobattery, 0, 0);
                    }
                    // The calendar is captured when the level is updated, not when the button is
                    // clicked. The toast therefore reports when the reading arrived. One is added
                    // to the month because Calendar months start at zero.
                    if (button.getVisibility() == View.VISIBLE) {
                        final Calendar cal = Calendar.getInstance();
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String msg = String.format("%s:%04d/%02d/%02d %02d:%02d", getString(R.string.update), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_top, container, false);

            setNotificationMessage(parent.ble_status);
            Button button = (Button) view.findViewById(R.id.button_manual);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the manual URL to whichever app handles ACTION_VIEW for it.
                    Uri uri = Uri.parse("http://www.vendor.example/manual/app_manual.pdf");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    parent.startActivity(intent);
                }
            });
            // -1 falls to the default branch, so the battery button starts disabled until an
            // Authentication run reaches Disconnect with a reading.
            updateBatteryLevelNotification(-1, view);
            Point size = new Point();
            Bitmap bm = BitmapFactory.decodeResource(parent.getResources(), R.drawable.bluetooth_blue);
            ImageView iv = (ImageView) view.findViewById(R.id.bluetooth_status);
            iv.setImageResource(R.drawable.bluetooth_blue);
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            // The icon height is one sixteenth of the current display height, and the width keeps
            // the bitmap's aspect ratio using integer division. Example: with a 1080x1920 display
            // and a 200x100 bitmap, the height is 120 and the width 240. Unlike setImageBluetooth,
            // this uses the current height, so the icon is smaller in landscape.
            size.y = size.y / 16;
            size.x = size.y * bm.getWidth() / bm.getHeight();
            FrameLayout frame = (FrameLayout) view.findViewById(R.id.bluetooth_frame);
            frame.setForegroundGravity(Gravity.START | Gravity.BOTTOM);
            iv.setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.START | Gravity.BOTTOM));
            return view;
        }

        /**
         * On API 23 and later the framework calls this overload, and it also calls the Activity
         * overload. The guard there keeps parent from being assigned twice on those versions.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            onAttachContext(context);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Older versions only call this overload, so it is the one that sets parent there.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                onAttachContext(activity);
            }
        }

        private void onAttachContext(Context context) {
            // Throws ClassCastException if the fragment is attached to any other activity.
            parent = (MainActivity) context;
        }
    }
//endregion

    //region BroadcastReceiver
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A missing extra is read as STATE_OFF. Every state other than STATE_ON, including
            // TURNING_ON and TURNING_OFF, is treated as disabled. Example: OFF, then TURNING_ON,
            // then ON shows the disabled message twice, then enables and initialises once.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_ON) {
                Log.d(TAG, "STATE_ON");
                if (prev_ble_state != BluetoothAdapter.STATE_ON) {
                    notificationBleEnable();
                    initBLE();
                }
            } else {
                Log.d(TAG, "STATE_OFF");
                notificationBleDisable();
            }
            // Stored after handling so the next broadcast can tell a fresh STATE_ON from a
            // repeated one.
            prev_ble_state = state;
        }
    };
//endregion

    //region Service
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("ServiceConnection", "onServiceConnected");
            // The binder is cast to the service's own binder type, which works for a service
            // running in this process.
            sequencer = ((NewDDLSequencer.ServiceBinder) service).getService();
            // Callbacks are set before initBLE and before any sequencer mode change, so
            // notifications raised from here on reach this activity.
            sequencer.setUtilCallbacks(MainActivity.this);
            sequencer.setSequencerCallbacks(MainActivity.this);
            sequencer.setInit(MainActivity.this);
            // BLE対応状況の通知がまだであれば処理する
            FragmentTop top = (FragmentTop) getFragmentManager().findFragmentByTag("top");
            if (top != null) {
                top.setNotificationMessage(ble_status);
            }

            // The binding has set the sequencer, so initBLE reaches it here.
            initBLE();

            // If Bluetooth is off, the system prompt is opened, and the outcome arrives in
            // onActivityResult under REQUEST_ENABLE_BLUETOOTH.
            if (sequencer.isBleEnable()) {
                ble_status = SystemBleStatus.READY;
            } else {
                // Bluetoothの有効化を要求する
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            }
            // Now that a sequencer is bound, the agreement check can pass, so this shows the top
            // screen or the EULA.
            transitionFragment(Display.TOP);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("ServiceConnection", "onServiceDisconnected");
            // After this, initBLE returns early and transitionFragment shows the EULA until the
            // service binds again.
            sequencer = null;
        }
    };
//endregion

    //region EULA
    private void reAgreeEULA() {
        // The build number is kept in the "Preference" file. On a fresh install the default of 1
        // differs from 10, so the number is written and the agreement flag cleared. Example: a
        // stored 9 becomes 10 and agreedEULA becomes false. A stored 10 leaves both untouched.
        SharedPreferences pref = getSharedPreferences("Preference", Activity.MODE_PRIVATE);
        final int BUILD_VERSION = 10;
        int build_version = pref.getInt("BuildVersion", 1);
        if (build_version != BUILD_VERSION) { // Buildバージョンが変わったので再度確認する
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("BuildVersion", BUILD_VERSION);
            editor.putBoolean("agreedEULA", false);
            // commit writes synchronously, so the reset is on disk before onCreate goes on to bind
            // the service.
            editor.commit();
        }
    }

    /**
     * Called from the EULA button. Without a bound sequencer the agreement is not recorded, and
     * transitionFragment keeps the EULA shown.
     */
    public void agreeEULA() {
        if (sequencer != null)
            sequencer.agreeEULA();
        transitionFragment(Display.TOP);
    }
//endregion

    protected void initFragments() {
        // Both fragments go into the same root frame under the tags "top" and "eula". Every later
        // lookup uses these tags, so they must match.
        FragmentManager manager = getFragmentManager();
        Fragment top = new FragmentTop();
        Fragment eula = new FragmentEULA();

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.add(R.id.root_frame, top, "top");
        transaction.add(R.id.root_frame, eula, "eula");

        // 最初に表示するView
        transaction.show(top);
        transaction.commit();
    }

    /**
     * Both fragments are hidden first, so exactly one is shown afterwards. The EULA wins whenever
     * there is no sequencer or it reports no agreement. For TOP, the sequencer is also put into
     * Idle mode.
     */
    private void transitionFragment(Display view) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        FragmentTop top = (FragmentTop) manager.findFragmentByTag("top");
        transaction.hide(top);
        FragmentEULA eula = (FragmentEULA) manager.findFragmentByTag("eula");
        transaction.hide(eula);

        if (sequencer == null || !sequencer.agreedEULA()) {
            // 同意画面へ
            transaction.show(eula);
        } else {
            // 指定の画面へ
            switch (view) {
                case TOP:
                    sequencer.setSequencerMode(NewDDLSequencer.Mode.Idle);
                    transaction.show(top);
                    break;
            }
        }
        // commitAllowingStateLoss is used because this can run from service callbacks after the
        // activity state has been saved, where commit() would throw IllegalStateException.
        transaction.commitAllowingStateLoss();
    }

    //region Scan
    private void restartBleScan() {
        // Assumes a bound sequencer; there is no null check here.
        sequencer.restartBleScan();
    }
//endregion

    //region FragmentEULA
    public static class FragmentEULA extends Fragment {
        /**
         * Set in onAttachContext and used by the agree button to reach agreeEULA on the host
         * activity.
         */
        private MainActivity parent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained like FragmentTop, so the tag lookups in transitionFragment find the same
            // instance after rotation.
            setRetainInstance(true); // fragment保持
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.fragment_eula, container, false);
            final Button button = (Button) view.findViewById(R.id.agree_eula);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button does not change screens itself; agreeEULA records the agreement
                    // and calls transitionFragment.
                    parent.agreeEULA();
                }
            });

            return view;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            onAttachContext(context);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                onAttachContext(activity);
            }
        }

        /**
         * Same attach handling as FragmentTop: the host must be a MainActivity.
         */
        private void onAttachContext(Context context) {
            parent = (MainActivity) context;
        }
    }
//endregion

    //region Activity
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = false;

        // Back moves the whole task to the background instead of reaching the default handling
        // that would finish the activity. This keeps the service binding and fragments alive.
        // Every other key goes to the superclass.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            moveTaskToBack(true);
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The fragments must be added before the EULA and BLE setup, because later steps look them
        // up by the tags "top" and "eula". After a configuration change the retained ones are
        // restored under those tags instead.
        if (savedInstanceState == null)
            initFragments();
        // The soft keyboard is kept hidden whenever this window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        log = new Log(this);
        // Runs before the service is bound, so a reset agreement is already stored when
        // onServiceConnected calls transitionFragment.
        reAgreeEULA(); // ビルドが変わったら再度同意させる。

        // Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (sequencer == null)
                bindService(new Intent(this, NewDDLSequencer.class), connection, Context.BIND_AUTO_CREATE);
            // Only adapter state changes are received. Scan results and connections are handled by
            // the sequencer.
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered whether or not the service has connected yet. A STATE_ON
            // before binding leaves the init to onServiceConnected.
            registerReceiver(stateReceiver, filter);
        } else {
            // The fragment added in initFragments and its view exist only once the commit has run,
            // so the lookup is posted to the handler, as notifyStateTransition does.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FragmentTop top = (FragmentTop) getFragmentManager().findFragmentByTag("top");
                    if (top != null) {
                        top.setNotificationMessage(SystemBleStatus.NOT_SUPPORT);
                    }
                }
            });
        }

        // Created once and reused for every Authentication run. notifyStateTransition sets its
        // maximum, progress and visibility.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("開錠中");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException. The
        // same feature check as onCreate keeps the two in step.
        super.onDestroy();
        // レシーバとサービスはBLE対応端末でのみ登録している
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            unregisterReceiver(stateReceiver);

            unbindService(connection);
        }
    }
//endregion

    //region BLE
    private void notificationBleDisable() {
        // If the top fragment is not found, ble_status is left unchanged as well as the message.
        FragmentTop top = (FragmentTop) getFragmentManager().findFragmentByTag("top");
        if (top != null) {
            ble_status = SystemBleStatus.DISABLE;
            top.setNotificationMessage(SystemBleStatus.DISABLE);
        }
    }
    private void notificationBleEnable() {
        // Same as the disabled case: status and message change together, and only when the top
        // fragment exists.
        FragmentTop top = (FragmentTop) getFragmentManager().findFragmentByTag("top");
        if (top != null) {
            ble_status = SystemBleStatus.READY;
            top.setNotificationMessage(SystemBleStatus.READY);
        }
    }

    private void initBLE() {
        // Without a bound sequencer there is nothing to init yet; onServiceConnected does it.
        if (sequencer == null)
            return;
        // On success only ble_status changes and the message is not refreshed. On failure a toast
        // appears and the DISABLE message is shown.
        if(sequencer.initBLE()) {
            ble_status = SystemBleStatus.READY;
        } else {
            Toast.makeText(getApplicationContext(), "cannot init BLE", Toast.LENGTH_LONG).show();
            notificationBleDisable();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BLUETOOTH:
                // Any result other than RESULT_OK, such as the user declining, leaves Bluetooth
                // marked disabled. The receiver turns it back on later if the adapter is enabled
                // another way.
                if (Activity.RESULT_OK == resultCode) {
                    // Bluetooth OK
                    initBLE();
                } else {
                    // Bluetooth NG
                    notificationBleDisable();
                }
                break;
            default:
                break;
        }
    }
//endregion

    ProgressDialog progressDialog;

    //region NewDDLSequencer callbacks
    @Override
    public void updateDeviceList(BLE ble) {

    }

    @Override // Util
    public void putLog(final String tag, final String msg) {
        // Log lines from the sequencer go to Log.d under the tag it supplies.
        Log.d(tag, msg);
    }

    @Override // Util
    public String bytesToDumpString(final byte[] bytes) {
        // Produces the length, then each byte as two lowercase hex digits followed by a space.
        // Negative bytes print unsigned under %02x. Example: {0x0A, (byte)0xFF} gives "2byte:0a ff
        // ", and an empty array gives "0byte:".
        String retValue = String.valueOf(bytes.length)+"byte:";
        for (byte b:bytes){
            retValue = retValue + String.format("%02x ", b);
        }
        return retValue;
    }

    //<editor-fold desc="Sequencer">
    private void setImageBluetooth() {
        FragmentTop top = (FragmentTop) getFragmentManager().findFragmentByTag("top");
        if (top != null) {
            View topView = top.getView();
            if (topView != null) {
                Point size = new Point();
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.bluetooth_blue);
                ImageView iv = (ImageView) topView.findViewById(R.id.bluetooth_status);
                iv.setImageResource(R.drawable.bluetooth_blue);
                getWindowManager().getDefaultDisplay().getSize(size);
                // The larger display dimension is used, so the icon is the same size in either
                // orientation. Example: 1080x1920 or 1920x1080 gives a height of 120.
                size.y = (size.y < size.x) ? size.x : size.y;
                size.y = size.y / 16;
                size.x = size.y * bm.getWidth() / bm.getHeight();
                FrameLayout frame = (FrameLayout) topView.findViewById(R.id.bluetooth_frame);
                frame.setForegroundGravity(Gravity.START | Gravity.BOTTOM);
                iv.setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.START | Gravity.BOTTOM));
            }
        }
    }

    /**
     * Shows the wireless image centred in the frame during an active sequencer operation.
     */
    private void setImageWireless() {
        FragmentTop top = (FragmentTop) getFragmentManager().findFragmentByTag("top");
        if (top != null) {
            View topView = top.getView();
            if (topView != null) {
                Point size = new Point();
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.wireless_toright);
                ImageView iv = (ImageView) topView.findViewById(R.id.bluetooth_status);
                iv.setImageResource(R.drawable.wireless_toright);
                getWindowManager().getDefaultDisplay().getSize(size);
                size.y = (size.y < size.x) ? size.x : size.y;
                // One sixth of the larger dimension, so the image is much larger than the
                // Bluetooth icon. Example: 1920 gives a height of 320, and a 300x150 bitmap then
                // gets a width of 640.
                size.y = size.y / 6;
                size.x = size.y * bm.getWidth() / bm.getHeight();
                FrameLayout frame = (FrameLayout) topView.findViewById(R.id.bluetooth_frame);
                frame.setForegroundGravity(Gravity.CENTER);
                iv.setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER));
            }
        }
    }

    @Override // SequencerCallbacks
    public void notifyStateTransition(final NewDDLSequencer.Mode mode, final ID_Action step) {
        // All work is posted to the main-thread handler, so views and the dialog are touched there
        // whichever thread reports the step. mode and step are final so the runnable can capture
        // them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                View topView = null;
                // A status error is reported by toast in every mode, before the mode-specific
                // handling.
                if (step == ID_Action.DisconnectStatusError) {
                    Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                }
                FragmentTop top = (FragmentTop) getFragmentManager().findFragmentByTag("top");
                if (top != null) {
                    topView = top.getView();
                }
                // The Bluetooth icon is the default for every step. The active modes below swap in
                // the wireless image and restore the icon at Disconnect or DisconnectStatusError.
                // Modes without a case keep the icon.
                setImageBluetooth();
                switch (mode) {
                    case Authentication:
                        setImageWireless();
                        switch (step) {
                            case Noop:
                                // Noop is the first Authentication step, so the maximum is set
                                // and the dialog shown here. Each later step adds 10, up to 100
                                // at Disconnect.
                                progressDialog.setMax(100);
                                progressDialog.setProgress(10);
                                progressDialog.show();
                                break;
                            case WritePublicKeyX:
                                progressDialog.setProgress(20);
                                break;
                            case WritePublicKeyY:
                                progressDialog.setProgress(30);
                                break;
                            case ReadChallenge:
                                progressDialog.setProgress(40);
                                break;
                            case WriteSignR:
                                progressDialog.setProgress(50);
                                break;
                            case WriteSignS:
                                progressDialog.setProgress(60);
                                break;
                            case WriteGo:
                                progressDialog.setProgress(70);
                                break;
                            case ReadResult:
                                progressDialog.setProgress(80);
                                break;
                            case ReadBatteryLevel:
                                progressDialog.setProgress(90);
                                break;
                            case Disconnect:
                                progressDialog.setProgress(100);
                                // The dialog is closed and reset to 0, so the next run starts
                                // clean from Noop.
                                progressDialog.dismiss();
                                progressDialog.setProgress(0);
                                break;
                            default:
                                // Any other step, such as DisconnectStatusError, closes the dialog
                                // without resetting progress.
                                progressDialog.dismiss();
                        }
                        if (step == ID_Action.Noop) {
                            // Refreshes the message under READY at the start of a run, which shows
                            // either an empty message or the registration prompt.
                            if (top != null) top.setNotificationMessage(SystemBleStatus.READY);
                        } else if (step == ID_Action.Disconnect) {
                            setImageBluetooth();
                            // The result is read only at Disconnect. On success, the lock's
                            // battery level updates the button: 0 to 5 shows a level icon, and
                            // anything else shows no battery.
                            if (sequencer.getActionResult() != NewDDLSequencer.ActionResult.Success) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed), Toast.LENGTH_LONG).show();
                            } else {
                                ElectronicLock lock = sequencer.getLockInfomation();
                                if (top != null) top.updateBatteryLevelNotification(lock.getBatteryVoltageLevel(), null);
                            }
                        } else if (step == ID_Action.DisconnectStatusError) {
                            setImageBluetooth();
                        }
                        break;
                    case RegisterUser:
                        setImageWireless();
                        if (step == ID_Action.Disconnect) {
                            setImageBluetooth();
                            // On success the message view shows the completion text. On failure a
                            // toast appears and transitionFragment returns to the top screen,
                            // which also sets the sequencer to Idle.
                            if (sequencer.getActionResult() == NewDDLSequencer.ActionResult.Success) {
                                if (topView != null) {
                                    TextView tv = (TextView) topView.findViewById(R.id.message);
                                    tv.setText(getString(R.string.complete_register_autolock));
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.registration_failed), Toast.LENGTH_LONG).show();
                                transitionFragment(Display.TOP);
                            }
                        } else if (step == ID_Action.DisconnectStatusError) {
                            setImageBluetooth();
                        }
                        break;
                    case RegisterMaster:
                        setImageWireless();
                        if (step == ID_Action.Disconnect) {
                            setImageBluetooth();
                            // Only failure is reported for master registration. On failure, a
                            // toast appears and the screen returns to the top.
                            if (sequencer.getActionResult() != NewDDLSequencer.ActionResult.Success) {
                                Toast.makeText(getApplicationContext(), getString(R.string.registration_failed), Toast.LENGTH_LONG).show();
                                transitionFragment(Display.TOP);
                            }
                        } else if (step == ID_Action.DisconnectStatusError) {
                            setImageBluetooth();
                        }
                        break;
                    case DeregisterMaster:
                        setImageWireless();
                        if (step == ID_Action.Disconnect) {
                            setImageBluetooth();
                            // Deregistration reports its outcome by toast whether it succeeded or
                            // failed.
                            if (sequencer.getActionResult() == NewDDLSequencer.ActionResult.Success) {
                                Toast.makeText(getApplicationContext(), getString(R.string.deregistration_success), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.deregistration_failed), Toast.LENGTH_LONG).show();
                            }
                        } else if (step == ID_Action.DisconnectStatusError) {
                            setImageBluetooth();
                        }
                        break;
                    case LockConfiguration:
                        // Unlike the other modes, the status image is not switched to wireless
                        // here. Only a failed Disconnect is reported.
                        if (step == ID_Action.Disconnect) {
                            setImageBluetooth();
                            if (sequencer.getActionResult() != NewDDLSequencer.ActionResult.Success) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed), Toast.LENGTH_LONG).show();
                            }
                        }
                        // Each notification in this mode, Disconnect included, sets the sequencer
                        // back to LockConfiguration mode.
                        sequencer.setSequencerMode(NewDDLSequencer.Mode.LockConfiguration);
                        break;
                }
            }
        });
    }
    //</editor-fold>
}
