/*
 * Drives a connected BLE lock through a request sequence chosen by a mode. A typical sequence
 * writes a key, signs a challenge, writes a command and reads a result, then runs mode-specific
 * reads or writes whose replies fill an ElectronicLock and the database. Control runs in a loop:
 * each BLE event enters pushReaction, which parses the reply and picks the next step from an
 * explicit branch or the state transition table, then calls doAction, which records and reports
 * the step and has action() send one read or write. A polling thread resends a step once its
 * two-second deadline passes and disconnects at a retry limit. setInit must run before any BLE
 * use, and the mode for the next connection is staged with setSequencerMode.
 */
package jp.co.seltetix.decimel_basic;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import java.util.Calendar;
import java.util.Date;

public class NewDDLSequencer
        extends Service
        implements BLE.utilCallbacks, BLE.bleCallbacks {
    private final static String TAG="NewDDLSequencer";

    /**
     * Host-side hooks: BLE calls putLog and bytesToDumpString on this service, which forwards them
     * here, and the polling loop calls updateDeviceList after each one-second pass.
     */
    public interface utilCallbacks {
        void putLog(String tag, String text);
        void updateDeviceList(BLE ble);
        String bytesToDumpString(byte[] dump_bytes);
    }
    /**
     * Receives the mode and the new step each time doAction(String, ID_Action) moves the sequence,
     * and Disconnect when the retry limit ends a step.
     */
    public interface SequencerCallbacks {
        void notifyStateTransition(Mode mode, ID_Action step);
    }

    /**
     * Selects which payload builder action() uses and which rows of the state transition table
     * apply; a connection made in Idle only reads the operation mode, whose reply then picks
     * Authentication or RegisterUser.
     */
    public enum Mode {
        Idle, Open, Authentication, RegisterUser, RegisterMaster, DeregisterMaster, RegisterElectricKey, ReadInformation, LockConfiguration,
        CC2650TEST
    }

    /**
     * Outcome of the current sequence as seen through getActionResult: each sequence's first step
     * sets Incomplete, and result replies, the RTC write reply or a lock missing from the database
     * set Success or Failed.
     */
    public enum ActionResult {
        Failed(-1),
        Incomplete(0),
        Success(1);
        private final int raw_value;
        private ActionResult(int value) {
            this.raw_value = value;
        }
        /**
         * Narrows to a byte, so Failed becomes 0xFF, Incomplete 0 and Success 1.
         */
        public byte rawValue() {
            return (byte)raw_value;
        }
    }

    /**
     * The advertised name of the lock discovered for the current connection. Authentication skips
     * the battery read for a "DCMLENT" lock.
     */
    private String devtype = "";
    /**
     * Context passed to setInit; Crypto and the BLE and database helpers are built from it.
     */
    private Context context;
    /**
     * Assigned on the init thread; the key and signature steps call it, so they depend on that
     * thread having finished.
     */
    private Crypto crypto=null;
    private BLE ble;
    /**
     * Current mode; pushReaction sets it from modeNext, from the operation mode reply or from
     * table rows, and action() resets it to Idle on every disconnect.
     */
    private Mode mode;
    /**
     * Mode staged by setSequencerMode for the next ServicesDiscovered event, which copies it into
     * mode and resets this to modeDefault, so a staged mode is used for one connection.
     */
    private Mode modeNext = Mode.Idle;
    /**
     * Only ever read here: it stays Idle and is the mode restored after a staged mode is consumed
     * and after the retry limit.
     */
    private Mode modeDefault = Mode.Idle;
    /**
     * Current step; action() maps it to a characteristic through the action table, and steps
     * absent from that table, such as Noop or Wait, send nothing.
     */
    private ID_Action step;
    /**
     * Times the current step has been issued; doAction(String, ID_Action) resets it and counts the
     * first issue as 1, and the polling retry path disconnects when it reaches 3.
     */
    private int retry;
    /**
     * Deadline in milliseconds since the epoch before which the current step is not resent, or 0
     * for none; each issue sets it two seconds ahead, and disconnects and idle steps clear it.
     */
    private long pending;
    private SequencerCallbacks sequencer;
    private utilCallbacks utils;
    /**
     * Fetched at WritePublicKeyX and reused for the WritePublicKeyY write, so the Y step relies on
     * the X step having run earlier in the same sequence.
     */
    private SPublicKey publicKeyApp;
    /**
     * Signature over challenge made at WriteSignR; WriteSignS writes its second half, so the S
     * step relies on the R step having produced it.
     */
    private SSignature signature;
    /**
     * Only a reply of exactly eight bytes overwrites this buffer, and WriteSignR signs whatever it
     * holds at that moment.
     */
    private byte[] challenge = new byte[8];
    private DBHandler dbHandler;
    /**
     * Key data loaded from the database by lock ID during RegisterElectricKey and written to the
     * lock field by field.
     */
    private ElectricKey electricKey;
    /**
     * Accumulates what the lock reports (ID, levels, configuration, log entries) and is saved to
     * and reloaded from the database; callers read it through getLockInfomation.
     */
    private ElectronicLock electronicLock = new ElectronicLock();
    private ActionResult actionResult = ActionResult.Incomplete;

    /**
     * The loop keeps running only while this refers to its own thread, so clearing it from another
     * thread stops the loop; volatile makes that write visible to the polling thread.
     */
    private volatile Thread bleThread = null;
    /**
     * Started once by setInit to build Crypto, the profile and both tables away from the calling
     * thread.
     */
    private Thread initThread = null;
    /**
     * Polling loop that runs once a second until the service is destroyed. In the Connect state,
     * every connected device gets a retry check through doAction(String); every device is aged
     * each pass.
     */
    private Runnable bleRunnable = new Runnable() {
        @Override
        public void run() {
            while(bleThread == Thread.currentThread()) {
                if (ble.isEnable()) {
                    if (ble.getBleStatus() == BLE.BleStatus.Scan) {
                        Log.d(TAG,"Scan");
                    } else if (ble.getBleStatus() == BLE.BleStatus.Connect) {
                        // The device count is read once per pass, and each device is aged whether
                        // or not it is connected.
                        int m = ble.nDevice();
                        for (int i=0; i<m; ++i) {
                           Log.d(TAG,"Connect" + ble.getDevice(i).status );
                            if (ble.getDevice(i).status == BLE.DeviceStatus.Connected) {
                                doAction(ble.getDevice(i).toString());
                                ble.agingDevice(i);
                            } else {
                                ble.agingDevice(i);
                            }
                        }
                    } else {
                        Log.d(TAG,"else");
                        // Any status other than Scan or Connect restarts scanning, except while a
                        // step deadline is still running.
                        if (!isPending()) {
                            ble.startLeScan();
                        }
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after every pass, even while Bluetooth is off, so utils must be set within
                // the first second after setInit.
                utils.updateDeviceList(ble);
            }
        }
    };

    /**************************************************************************/
    /*  インタフェース処理(バインダー用)                                         */
    /**************************************************************************/
    private final IBinder binder = new ServiceBinder();
    /**
     * Returned from onBind so a bound component in the same package can call getService and use
     * this instance directly.
     */
    public class ServiceBinder extends Binder {
        NewDDLSequencer getService() {
            return NewDDLSequencer.this;
        }
    }
    /**
     * Builds a fresh BLE and DBHandler on each call, registers this service as both of BLE's
     * callback targets and resets the sequence to modeDefault and Noop. The polling and init
     * threads start only while their fields are null, so they start on the first call only.
     */
    public void setInit(Context context){
        this.context = context;
        ble = new BLE(context);
        dbHandler = new DBHandler(context);
        ble.setUtilCallbacks(this);
        ble.setBleCallbacks(this);
        mode = modeDefault;
        step = ID_Action.Noop;
        pending = 0;
        retry = 0;
        electricKey = new ElectricKey(context);
        if (bleThread == null) {
            bleThread = new Thread(bleRunnable);
            bleThread.start();
        }
        if (initThread == null) {
            initThread = new Thread(initRunnable);
            initThread.start();
        }
    }
    /**
     * Builds the crypto helper, the characteristic profile and the two lookup tables; action() and
     * pushReaction read these fields, so they need this to have completed before the first step or
     * event.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            //init Crypto
            crypto = new Crypto(context);
            decimelProfile = new DecimelProfile();
            // Maps each step to the characteristic it reads or writes. Several steps share one
            // characteristic, such as the four public key steps on AuthPublicKeyField, so the two
            // halves of a key go to the same field one after the other.
            actionTable = new ActionTable(new Action[]{
                    new Action(ID_Action.ReadOperationMode, ID_Characteristic.BaseOperationMode),
                    new Action(ID_Action.ReadSerialNumber, ID_Characteristic.BaseSerialNumber),
                    new Action(ID_Action.ReadFirmwareRevision, ID_Characteristic.BaseFirmwareRevision),
                    new Action(ID_Action.ReadChallenge, ID_Characteristic.AuthChallenge),
                    new Action(ID_Action.WritePublicKeyX, ID_Characteristic.AuthPublicKeyField),
                    new Action(ID_Action.WritePublicKeyY, ID_Characteristic.AuthPublicKeyField),
                    new Action(ID_Action.WriteOwnerPublicKeyX, ID_Characteristic.AuthPublicKeyField),
                    new Action(ID_Action.WriteOwnerPublicKeyY, ID_Characteristic.AuthPublicKeyField),
                    new Action(ID_Action.WriteSignR, ID_Characteristic.AuthSignField),
                    new Action(ID_Action.WriteSignS, ID_Characteristic.AuthSignField),
                    new Action(ID_Action.WriteOwnerSignR, ID_Characteristic.AuthSignField),
                    new Action(ID_Action.WriteOwnerSignS, ID_Characteristic.AuthSignField),
                    new Action(ID_Action.WriteElectricKeyNumber, ID_Characteristic.AuthElectricKeyNumber),
                    new Action(ID_Action.WriteElectricKeyActivate, ID_Characteristic.AuthElectricKeyActivate),
                    new Action(ID_Action.WriteElectricKeyExpire, ID_Characteristic.AuthElectricKeyExpire),
                    new Action(ID_Action.WriteGo, ID_Characteristic.AuthControl),
                    new Action(ID_Action.ReadResult, ID_Characteristic.AuthControl),
                    new Action(ID_Action.ReadPowerLevel, ID_Characteristic.InfoPowerLevel),
                    new Action(ID_Action.ReadBatteryLevel, ID_Characteristic.InfoBatteryLevel),
                    new Action(ID_Action.ReadTemperatureLevel, ID_Characteristic.InfoTemperatureLevel),
                    new Action(ID_Action.ReadConfig, ID_Characteristic.Config),
                    new Action(ID_Action.ReadConfigRTC, ID_Characteristic.ConfigRTC),
                    new Action(ID_Action.ReadLogEntry, ID_Characteristic.Log),
                    new Action(ID_Action.WriteConfig, ID_Characteristic.Config),
                    new Action(ID_Action.WriteConfigRTC, ID_Characteristic.ConfigRTC),
                    new Action(ID_Action.LasVegasOpen,ID_Characteristic.BaseSerialNumber),
                    //CC2650 Test
                    new Action(ID_Action.CC2650_ReadConfigure,ID_Characteristic.CC2650_IO_Config),
                    new Action(ID_Action.CC2650_WriteConfigureRemoteMode ,ID_Characteristic.CC2650_IO_Config ),


                    new Action(ID_Action.CC2650_ReadData,ID_Characteristic.CC2650_IO_Data),
                    new Action(ID_Action.CC2650_WriteDataRedLED ,ID_Characteristic.CC2650_IO_Data ),
                    new Action(ID_Action.CC2650_WriteDataGreenLED ,ID_Characteristic.CC2650_IO_Data ),
                    new Action(ID_Action.CC2650_WriteDataBuzzer ,ID_Characteristic.CC2650_IO_Data ),
            });

            // Rows are matched on current mode, current step and event type, and the first match
            // gives the next mode and step. Steps whose outcome depends on reply content, such as
            // ReadOperationMode, ReadResult, ReadLogEntry and every test-mode step, have no row
            // and are advanced by branches in pushReaction. Example: in Authentication, a write
            // event at WriteSignS moves to WriteGo.
            stateTransTable = new StateTransition[]{
                    new StateTransition(Mode.Authentication, ID_Action.WritePublicKeyX, BLE.Reaction.CharacteristicWrite, Mode.Authentication, ID_Action.WritePublicKeyY),
                    new StateTransition(Mode.Authentication, ID_Action.WritePublicKeyY, BLE.Reaction.CharacteristicWrite, Mode.Authentication, ID_Action.ReadChallenge),
                    new StateTransition(Mode.Authentication, ID_Action.ReadChallenge, BLE.Reaction.CharacteristicRead, Mode.Authentication, ID_Action.WriteSignR),
                    new StateTransition(Mode.Authentication, ID_Action.WriteSignR, BLE.Reaction.CharacteristicWrite, Mode.Authentication, ID_Action.WriteSignS),
                    new StateTransition(Mode.Authentication, ID_Action.WriteSignS, BLE.Reaction.CharacteristicWrite, Mode.Authentication, ID_Action.WriteGo),
                    new StateTransition(Mode.Authentication, ID_Action.WriteGo, BLE.Reaction.CharacteristicWrite, Mode.Authentication, ID_Action.ReadResult),
                    new StateTransition(Mode.Authentication, ID_Action.ReadBatteryLevel, BLE.Reaction.CharacteristicRead, Mode.Authentication, ID_Action.Disconnect),

                    new StateTransition(Mode.RegisterUser, ID_Action.WritePublicKeyX, BLE.Reaction.CharacteristicWrite, Mode.RegisterUser, ID_Action.WritePublicKeyY),
                    new StateTransition(Mode.RegisterUser, ID_Action.WritePublicKeyY, BLE.Reaction.CharacteristicWrite, Mode.RegisterUser, ID_Action.WriteGo),
                    new StateTransition(Mode.RegisterUser, ID_Action.WriteGo, BLE.Reaction.CharacteristicWrite, Mode.RegisterUser, ID_Action.ReadResult),
                    new StateTransition(Mode.RegisterUser, ID_Action.ReadSerialNumber, BLE.Reaction.CharacteristicRead, Mode.RegisterUser, ID_Action.Disconnect),

                    new StateTransition(Mode.RegisterMaster, ID_Action.WritePublicKeyX, BLE.Reaction.CharacteristicWrite, Mode.RegisterMaster, ID_Action.WritePublicKeyY),
                    new StateTransition(Mode.RegisterMaster, ID_Action.WritePublicKeyY, BLE.Reaction.CharacteristicWrite, Mode.RegisterMaster, ID_Action.WriteGo),
                    new StateTransition(Mode.RegisterMaster, ID_Action.WriteGo, BLE.Reaction.CharacteristicWrite, Mode.RegisterMaster, ID_Action.ReadResult),
                    new StateTransition(Mode.RegisterMaster, ID_Action.ReadSerialNumber, BLE.Reaction.CharacteristicRead, Mode.RegisterMaster, ID_Action.Disconnect),

                    new StateTransition(Mode.DeregisterMaster, ID_Action.WritePublicKeyX, BLE.Reaction.CharacteristicWrite, Mode.DeregisterMaster, ID_Action.WritePublicKeyY),
                    new StateTransition(Mode.DeregisterMaster, ID_Action.WritePublicKeyY, BLE.Reaction.CharacteristicWrite, Mode.DeregisterMaster, ID_Action.ReadChallenge),
                    new StateTransition(Mode.DeregisterMaster, ID_Action.ReadChallenge, BLE.Reaction.CharacteristicRead, Mode.DeregisterMaster, ID_Action.WriteSignR),
                    new StateTransition(Mode.DeregisterMaster, ID_Action.WriteSignR, BLE.Reaction.CharacteristicWrite, Mode.DeregisterMaster, ID_Action.WriteSignS),
                    new StateTransition(Mode.DeregisterMaster, ID_Action.WriteSignS, BLE.Reaction.CharacteristicWrite, Mode.DeregisterMaster, ID_Action.WriteGo),
                    new StateTransition(Mode.DeregisterMaster, ID_Action.WriteGo, BLE.Reaction.CharacteristicWrite, Mode.DeregisterMaster, ID_Action.ReadResult),

                    new StateTransition(Mode.ReadInformation, ID_Action.WritePublicKeyX, BLE.Reaction.CharacteristicWrite, Mode.ReadInformation, ID_Action.WritePublicKeyY),
                    new StateTransition(Mode.ReadInformation, ID_Action.WritePublicKeyY, BLE.Reaction.CharacteristicWrite, Mode.ReadInformation, ID_Action.ReadChallenge),
                    new StateTransition(Mode.ReadInformation, ID_Action.ReadChallenge, BLE.Reaction.CharacteristicRead, Mode.ReadInformation, ID_Action.WriteSignR),
                    new StateTransition(Mode.ReadInformation, ID_Action.WriteSignR, BLE.Reaction.CharacteristicWrite, Mode.ReadInformation, ID_Action.WriteSignS),
                    new StateTransition(Mode.ReadInformation, ID_Action.WriteSignS, BLE.Reaction.CharacteristicWrite, Mode.ReadInformation, ID_Action.WriteGo),
                    new StateTransition(Mode.ReadInformation, ID_Action.WriteGo, BLE.Reaction.CharacteristicWrite, Mode.ReadInformation, ID_Action.ReadResult),
                    new StateTransition(Mode.ReadInformation, ID_Action.ReadSerialNumber, BLE.Reaction.CharacteristicRead, Mode.ReadInformation, ID_Action.ReadFirmwareRevision),
                    new StateTransition(Mode.ReadInformation, ID_Action.ReadFirmwareRevision, BLE.Reaction.CharacteristicRead, Mode.ReadInformation, ID_Action.ReadPowerLevel),
                    new StateTransition(Mode.ReadInformation, ID_Action.ReadPowerLevel, BLE.Reaction.CharacteristicRead, Mode.ReadInformation, ID_Action.ReadBatteryLevel),
                    new StateTransition(Mode.ReadInformation, ID_Action.ReadBatteryLevel, BLE.Reaction.CharacteristicRead, Mode.ReadInformation, ID_Action.ReadTemperatureLevel),
                    new StateTransition(Mode.ReadInformation, ID_Action.ReadTemperatureLevel, BLE.Reaction.CharacteristicRead, Mode.ReadInformation, ID_Action.ReadConfig),
                    new StateTransition(Mode.ReadInformation, ID_Action.ReadConfig, BLE.Reaction.CharacteristicRead, Mode.ReadInformation, ID_Action.ReadConfigRTC),
                    new StateTransition(Mode.ReadInformation, ID_Action.ReadConfigRTC, BLE.Reaction.CharacteristicRead, Mode.ReadInformation, ID_Action.ReadLogEntry),

                    new StateTransition(Mode.LockConfiguration, ID_Action.WritePublicKeyX, BLE.Reaction.CharacteristicWrite, Mode.LockConfiguration, ID_Action.WritePublicKeyY),
                    new StateTransition(Mode.LockConfiguration, ID_Action.WritePublicKeyY, BLE.Reaction.CharacteristicWrite, Mode.LockConfiguration, ID_Action.ReadChallenge),
                    new StateTransition(Mode.LockConfiguration, ID_Action.ReadChallenge, BLE.Reaction.CharacteristicRead, Mode.LockConfiguration, ID_Action.WriteSignR),
                    new StateTransition(Mode.LockConfiguration, ID_Action.WriteSignR, BLE.Reaction.CharacteristicWrite, Mode.LockConfiguration, ID_Action.WriteSignS),
                    new StateTransition(Mode.LockConfiguration, ID_Action.WriteSignS, BLE.Reaction.CharacteristicWrite, Mode.LockConfiguration, ID_Action.WriteGo),
                    new StateTransition(Mode.LockConfiguration, ID_Action.WriteGo, BLE.Reaction.CharacteristicWrite, Mode.LockConfiguration, ID_Action.ReadResult),

                    new StateTransition(Mode.RegisterElectricKey, ID_Action.ReadSerialNumber, BLE.Reaction.CharacteristicRead, Mode.RegisterElectricKey, ID_Action.WritePublicKeyX),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WritePublicKeyX, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.WritePublicKeyY),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WritePublicKeyY, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.ReadChallenge),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.ReadChallenge, BLE.Reaction.CharacteristicRead, Mode.RegisterElectricKey, ID_Action.WriteSignR),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WriteSignR, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.WriteSignS),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WriteSignS, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.WriteElectricKeyNumber),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WriteElectricKeyNumber, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.WriteElectricKeyActivate),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WriteElectricKeyActivate, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.WriteElectricKeyExpire),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WriteElectricKeyExpire, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.WriteOwnerPublicKeyX),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WriteOwnerPublicKeyX, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.WriteOwnerPublicKeyY),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WriteOwnerPublicKeyY, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.WriteOwnerSignR),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WriteOwnerSignR, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.WriteOwnerSignS),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WriteOwnerSignS, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.WriteGo),
                    new StateTransition(Mode.RegisterElectricKey, ID_Action.WriteGo, BLE.Reaction.CharacteristicWrite, Mode.RegisterElectricKey, ID_Action.ReadResult),

                    new StateTransition(Mode.Open, ID_Action.LasVegasOpen, BLE.Reaction.CharacteristicWrite, Mode.Open, ID_Action.Disconnect)
            };
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");
        // Every bind gets the same binder.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        Log.d(TAG,"onUnbind");
        // Returning true asks the system to call onRebind on a later bind instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so setup still depends on setInit.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
        // Ends the polling loop after its current pass.
        bleThread = null;
    }

    public ElectronicLock getLockInfomation() {
        // Returns the live instance the sequences fill, so callers see later updates.
        return electronicLock;
    }

    public ActionResult getActionResult() {
        return actionResult;
    }

    public Mode getSequencerMode() {
        return mode;
    }

    public void setSequencerMode(Mode next_mode) {
        // Takes effect only at the next ServicesDiscovered event; the current mode and step are
        // untouched.
        modeNext = next_mode;
    }

    public ID_Action getSequencerStep() {
        return step;
    }

    /**
     * Lets a caller move a ReadInformation sequence out of Wait, which pushReaction enters after
     * the last log entry; any other mode or step is refused with false. The new step is sent by
     * the polling retry path once the current deadline has passed.
     */
    public boolean setSequencerStep(ID_Action change_step) {
        boolean ret = false;
        if (mode == Mode.ReadInformation && step == ID_Action.Wait) {
            step = change_step;
            ret = true;
        }
        return ret;
    }

    public void setUtilCallbacks(utilCallbacks set_utilCallback) {
        utils = set_utilCallback;
    }

    public void setSequencerCallbacks(SequencerCallbacks set_sequencerCallback) {
        sequencer = set_sequencerCallback;
    }

    public void putLog(String tag, String line) {
        utils.putLog(tag, line);
    }

    public String bytesToDumpString(byte[] dump_bytes) {
        return utils.bytesToDumpString(dump_bytes);
    }

    /**
     * Clears the deadline once it has passed, so calling this has a side effect. Example: pending
     * 10,000 and a clock of 10,500 sets pending to 0 and returns false; a clock of 9,500 returns
     * true.
     */
    public boolean isPending() {
        boolean isPending = false;
        if (pending != 0) {
            if (pending < System.currentTimeMillis()) {
                pending = 0;
            } else {
                isPending = true;
            }
        }
        return isPending;
    }

    private void clearStatus() {
        retry = 0;
        pending = 0;
    }

    /**
     * Starts a step: resets retry, sets a two-second deadline, records and reports the step, sends
     * it and counts that as the first issue. The report comes before action(), so a Noop start is
     * reported as Noop even though the mode builder then replaces it with the first real step.
     */
    public void doAction(String identifier, ID_Action next_step) {
        clearStatus();
        pending = System.currentTimeMillis()+2000;
        step = next_step;
        sequencer.notifyStateTransition(mode, step);
        action(identifier);
        retry++;
    }

    /**
     * Retry path used by the polling loop and by result replies that are not final. Inside the
     * deadline it does nothing; otherwise it resends the current step and counts it. Example:
     * first issued at 0 s with retry 1, it is resent at the first poll after 2 s (retry 2) and
     * again after 4 s (retry 3), where it disconnects.
     */
    public synchronized void doAction(String identifier) {
        if (!isPending()) {
            pending = System.currentTimeMillis()+2000;
            action(identifier);
            retry++;
            // The disconnect goes through action(), which already sets mode to Idle; the sequence
            // is then left at Noop and modeDefault.
            if (retry >= 3) {
                sequencer.notifyStateTransition(mode, ID_Action.Disconnect);
                step = ID_Action.Disconnect;
                action(identifier);
                step = ID_Action.Noop;
                mode = modeDefault;
            }
        }
    }

    /**
     * Builds the Authentication payload for the current step; a null return makes action() read
     * the step's characteristic instead of writing, as for ReadChallenge, ReadResult and
     * ReadBatteryLevel.
     */
    private BLE.BLEData actionSubAuthentication() {
        BLE.BLEData ret = null;
        switch (step) {
            // Falls through on purpose, so the first call both moves to WritePublicKeyX and builds
            // its payload.
            case Noop:
                step = ID_Action.WritePublicKeyX;
            case WritePublicKeyX:
                actionResult = ActionResult.Incomplete;
                publicKeyApp = crypto.getPublicKey();
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getX());
                break;
            case WritePublicKeyY:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getY());
                break;
            case WriteSignR:
                signature = crypto.getSignature(challenge);
                // Without a signature the step becomes Disconnect and nothing is built; action()
                // checks for Disconnect after this returns and drops the connection.
                if(signature==null) {
                    step = ID_Action.Disconnect;
                    break;
                }
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, signature.getR());
                break;
            case WriteSignS:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, signature.getS());
                break;
            // Authentication writes command byte 0x02 to the control characteristic; RegisterUser
            // and RegisterMaster write 0x01 and RegisterElectricKey writes 0x03.
            case WriteGo:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x02);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Same key-write opening as Authentication but with no challenge or signature; the table goes
     * straight from WritePublicKeyY to WriteGo.
     */
    private BLE.BLEData actionSubRegisterUser() {
        BLE.BLEData ret = null;
        switch (step) {
            case Noop:
                step = ID_Action.WritePublicKeyX;
            case WritePublicKeyX:
                actionResult = ActionResult.Incomplete;
                publicKeyApp = crypto.getPublicKey();
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getX());
                break;
            case WritePublicKeyY:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getY());
                break;
            case WriteGo:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x01);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Payloads match the RegisterUser builder step for step; the two modes also share the same
     * table rows and reply handling.
     */
    private BLE.BLEData actionSubRegisterMaster() {
        BLE.BLEData ret = null;
        switch (step) {
            case Noop:
                step = ID_Action.WritePublicKeyX;
            case WritePublicKeyX:
                actionResult = ActionResult.Incomplete;
                publicKeyApp = crypto.getPublicKey();
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getX());
                break;
            case WritePublicKeyY:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getY());
                break;
            case WriteGo:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x01);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Payloads match the Authentication builder; after ReadResult this mode has no follow-up, and
     * pushReaction disconnects on any final result.
     */
    private BLE.BLEData actionSubDeregisterMaster() {
        BLE.BLEData ret = null;
        switch (step) {
            case Noop:
                step = ID_Action.WritePublicKeyX;
            case WritePublicKeyX:
                actionResult = ActionResult.Incomplete;
                publicKeyApp = crypto.getPublicKey();
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getX());
                break;
            case WritePublicKeyY:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getY());
                break;
            case WriteSignR:
                signature = crypto.getSignature(challenge);
                if(signature==null) {
                    step = ID_Action.Disconnect;
                    break;
                }
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, signature.getR());
                break;
            case WriteSignS:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, signature.getS());
                break;
            case WriteGo:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x02);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Starts with a plain read of the serial number, whose reply decides in pushReaction whether
     * key data for that lock exists, before the key and signature writes and the key's own fields.
     */
    private BLE.BLEData actionSubRegisterElectricKey() {
        BLE.BLEData ret = null;
        switch (step) {
            // Falls through, so the first call both sets ReadSerialNumber and marks the result
            // Incomplete; with no payload the step is sent as a read.
            case Noop:
                step = ID_Action.ReadSerialNumber;
            case ReadSerialNumber:
                actionResult = ActionResult.Incomplete;
                break;
            case WritePublicKeyX:
                publicKeyApp = crypto.getPublicKey();
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getX());
                break;
            case WritePublicKeyY:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getY());
                break;
            case WriteSignR:
                signature = crypto.getSignature(challenge);
                if(signature==null) {
                    step = ID_Action.Disconnect;
                    break;
                }
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, signature.getR());
                break;
            case WriteSignS:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, signature.getS());
                break;
            case WriteGo:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x03);
                break;
             // Key number, validity bounds, owner key and owner signature all come from
             // electricKey as loaded for the serial number read at the start.
             case WriteElectricKeyNumber:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, electricKey.getKeyNumberByte());
                break;
            case WriteElectricKeyActivate:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, electricKey.getActivateByte());
                break;
            case WriteElectricKeyExpire:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, electricKey.getExpireByte());
                break;
            case WriteOwnerPublicKeyX:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, electricKey.getOwnerPublicKey().getX());
                break;
            case WriteOwnerPublicKeyY:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, electricKey.getOwnerPublicKey().getY());
                break;
            case WriteOwnerSignR:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, electricKey.getOwnerSignature().getR());
                break;
            case WriteOwnerSignS:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, electricKey.getOwnerSignature().getS());
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Payloads match the Authentication builder; the information reads after ReadResult have no
     * case here, so they return null and are sent as reads.
     */
    private BLE.BLEData actionSubReadInformation() {
        BLE.BLEData ret = null;
        switch (step) {
            case Noop:
                step = ID_Action.WritePublicKeyX;
            case WritePublicKeyX:
                actionResult = ActionResult.Incomplete;
                publicKeyApp = crypto.getPublicKey();
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getX());
                break;
            case WritePublicKeyY:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getY());
                break;
            case WriteSignR:
                signature = crypto.getSignature(challenge);
                if(signature==null) {
                    step = ID_Action.Disconnect;
                    break;
                }
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, signature.getR());
                break;
            case WriteSignS:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, signature.getS());
                break;
            case WriteGo:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x02);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Adds one write beyond the shared opening: the current time for the lock's RTC
     * characteristic.
     */
    private BLE.BLEData actionSubLockConfiguration() {
        BLE.BLEData ret = null;
        switch (step) {
            case Noop:
                step = ID_Action.WritePublicKeyX;
            case WritePublicKeyX:
                actionResult = ActionResult.Incomplete;
                publicKeyApp = crypto.getPublicKey();
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getX());
                break;
            case WritePublicKeyY:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, publicKeyApp.getY());
                break;
            case WriteSignR:
                signature = crypto.getSignature(challenge);
                if(signature==null) {
                    step = ID_Action.Disconnect;
                    break;
                }
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, signature.getR());
                break;
            case WriteSignS:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, signature.getS());
                break;
            case WriteGo:
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x02);
                break;
            case WriteConfigRTC:
                Calendar c = Calendar.getInstance();
                Date d = c.getTime();
                // Seconds since the Unix epoch; only the low 32 bits are kept, sent most
                // significant byte first. Example: 16,909,060 s (0x01020304) becomes {1, 2, 3, 4}.
                long sys_rtc = d.getTime()/1000;
                int[] write_rtc = new int[4];
                write_rtc[0] = (int)((sys_rtc >>24)&0xff);
                write_rtc[1] = (int)((sys_rtc >>16)&0xff);
                write_rtc[2] = (int)((sys_rtc >>8)&0xff);
                write_rtc[3] = (int)(sys_rtc&0xff);
                ret = new BLE.BLEData(BLE.BLEData.FORMAT_BYTE_ARRAY, write_rtc);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Turns the current mode and step into at most one GATT request and returns what BLE's read or
     * write call returned, or false when nothing was sent; Open's Noop returns true. A null
     * payload means read and a payload means write, while a Disconnect step, set before the call
     * or by a builder, disconnects and resets to Idle and Noop.
     */
    private boolean action(String identifier) {
        boolean ret = false;
        BLE.BLEData data = null;
        utils.putLog(TAG, "action:mode:"+mode+", step:"+step);
        // DisconnectStatusError is handled only here, so it never reaches a builder or the table
        // lookup.
        if (step == ID_Action.Disconnect ||
                step == ID_Action.DisconnectStatusError) {
            pending = 0;
            ble.disconnectRequest(identifier);
            step = ID_Action.Noop;
            mode = Mode.Idle;
        } else {
            // In Idle only ReadOperationMode produces a request. Noop clears the retry state, so
            // polling never reaches the retry limit, and any other step drops the connection.
            if (mode == Mode.Idle) {
                if (step == ID_Action.Noop) {
                    retry = 0;
                    pending = 0;
                } else if (step != ID_Action.ReadOperationMode) {
                    pending = 0;
                    ble.disconnectRequest(identifier);
                }
            } else if (mode == Mode.Open) {
                // Noop sends nothing because the action table has no Noop entry; LasVegasOpen
                // writes 0x01.
                switch(step) {
                    case Noop:
                        retry = 0;
                        pending = 0;
                        ret=true;
                        break;
                    case LasVegasOpen:
                        data = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x01);
                        break;
                }

            } else if (mode == Mode.Authentication) {
                data = actionSubAuthentication();
            } else if (mode == Mode.RegisterUser) {
                data = actionSubRegisterUser();
            } else if (mode == Mode.RegisterMaster) {
                data = actionSubRegisterMaster();
            } else if (mode == Mode.DeregisterMaster) {
                data = actionSubDeregisterMaster();
            } else if (mode == Mode.RegisterElectricKey) {
                data = actionSubRegisterElectricKey();
            } else if (mode == Mode.ReadInformation) {
                data = actionSubReadInformation();
            } else if (mode == Mode.LockConfiguration) {
                data = actionSubLockConfiguration();
            } else if (mode == Mode.CC2650TEST) {
                // Noop becomes CC2650_ReadConfigure with no payload, so the first request reads
                // the IO configuration. Config writes send 0x01; data writes send 0x00 for the red
                // LED, 0x01 for green and 0x02 for the buzzer.
                switch(step) {
                    case Noop:
                        step = ID_Action.CC2650_ReadConfigure;
                        break;
                    case CC2650_WriteConfigureRemoteMode:
                        data = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x01);
                        break;
                    case CC2650_WriteDataRedLED:
                        data = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x00);
                        break;
                    case CC2650_WriteDataGreenLED:
                        data = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x01);
                        break;
                    case CC2650_WriteDataBuzzer:
                        data = new BLE.BLEData(BLE.BLEData.FORMAT_UINT8, (byte)0x02);
                        break;
                }
            }
            // Catches a Disconnect set by a builder during this call, such as after a missing
            // signature.
            if (step == ID_Action.Disconnect) {
                pending = 0;
                ble.disconnectRequest(identifier);
                step = ID_Action.Noop;
                mode = Mode.Idle;
            } else {
                // A step with no table entry, or a characteristic unknown to the profile, sends
                // nothing and leaves ret false.
                Action action = actionTable.getAction(step);
                if (action != null) {
                    Characteristic c = decimelProfile.getCharacteristic(action.getCharacteristicID());
                    Log.d(TAG,"action:"+c+":"+action);
                    if (c != null) {
                        if (data == null) {
                            ret = ble.readRequest(identifier, c.getService().getUUID(), c.getUUID());
                        } else {
                            ret = ble.writeRequest(identifier, c.getService().getUUID(), c.getUUID(), data);
                        }
                    }
                }
            }
        }
        return ret;
    }
    /**
     * Assigned on the init thread; looked up by characteristic ID in action() and by lowercased
     * service and characteristic strings in pushReaction.
     */
    CustomProfile decimelProfile;

    /**
     * Entry point for every BLE event; synchronized with doAction(String), so a reply and a
     * polling retry do not interleave. Checks run in priority order: the EULA gate, discovery,
     * services found and connection state, then replies judged by mode and step. Each reply picks
     * the next step through an explicit branch or the state transition table.
     */
    public synchronized void pushReaction(BLE.Reaction react, int status, String identifier, String service, String characteristic, byte[] data) {
        Characteristic c = null;
        utils.putLog(TAG, "pushReaction:"+react+":"+status);
        utils.putLog(TAG, "mode:"+mode+", step:"+step);
        // Events without a service and characteristic leave c null; only the test-mode branch
        // below reads it.
        if (service != null && characteristic != null) {
            c = decimelProfile.getCharacteristic(service.toLowerCase(), characteristic.toLowerCase());
        }
        // Every event is swallowed here until agreement is stored: no device is connected, and the
        // calling thread pauses while holding this object's lock.
        if(!agreedEULA()){
            // EULA未同意時、スキャンは継続する。
            // なので、スキャン結果消去を継続して実施する
           restartBleScan();
        }else if (react == BLE.Reaction.PeripheralDiscover) {
            // Only a device in Idle status is connected, so a repeat advertisement from a device
            // already being connected is ignored.
            BLE.BleDevice device = ble.getDevice(identifier);
            if (device != null && device.status == BLE.DeviceStatus.Idle) {
                String localName = (String)device.getAdvertisingData(0x09); // Complete Local Name
                // Either accepted name starts a connection; the name is kept in devtype and
                // scanning stops first.
                if (localName != null && (localName.equals("DECIMEL")||localName.equals("DCMLENT"))) {
                    devtype = localName;
                    ble.stopLeScan();
                    utils.putLog(TAG, "connectRequest:pushReaction:"+device.status);
                    device.connectRequest();
                }
            }
        } else if (react == BLE.Reaction.ServicesDiscovered) {
            // The staged mode is consumed here and modeNext is reset below, so the next connection
            // falls back to Idle unless a mode is staged again.
            mode = modeNext;
            if (mode == Mode.Idle) {
                doAction(identifier,ID_Action.ReadOperationMode);
            } else {
                boolean do_next = true;
                // Both modes need the lock to be known in the database already; otherwise the
                // result becomes Failed and the connection is dropped before any request is sent.
                if (mode == Mode.ReadInformation ||
                        mode == Mode.LockConfiguration) {
                    if (!dbHandler.existLockIdentifier(identifier)) {
                        do_next = false;
                        actionResult = ActionResult.Failed;
                    }
                }
                if (do_next) {
                    doAction(identifier,ID_Action.Noop);
                } else {
                    doAction(identifier,ID_Action.Disconnect);
                }
            }
            modeNext = modeDefault;
        } else if (react == BLE.Reaction.ConnectionStateChange) {
            // Only failures act: a non-success status sets DisconnectStatusError, which action()
            // turns into a disconnect; a successful connection waits for ServicesDiscovered.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                doAction(identifier, ID_Action.DisconnectStatusError);
            }
        } else if (mode == Mode.Idle) {
            // Only the operation mode reply matters in Idle: a first byte of 0 starts
            // Authentication and 1 starts RegisterUser; any other value, or an empty or missing
            // reply, disconnects.
            if (react == BLE.Reaction.CharacteristicRead) {
                if (step == ID_Action.ReadOperationMode) {
                    boolean do_next = false;
                    if (data != null && data.length > 0) {
                        switch(data[0]) {
                            case 0:
                                mode = Mode.Authentication;
                                dbHandler.existLockIdentifier(identifier);
                                do_next = true;
                                break;
                            case 1:
                                mode = Mode.RegisterUser;
                                do_next = true;
                                break;
                        }
                    }
                    if (do_next) {
                        doAction(identifier, ID_Action.Noop);
                    } else {
                        doAction(identifier,ID_Action.Disconnect);
                    }
                }
            }
        } else if (mode == Mode.ReadInformation && step == ID_Action.ReadLogEntry) {
            // A log reply of all zero bytes, or no data, counts as the end of the log.
            boolean entry_valid = false;
            if (data != null) {
                for (int i = 0, m = data.length; i < m; ++i) {
                    if (data[i] != 0) {
                        entry_valid = true;
                        break;
                    }
                }
            }
            // Only ten-byte entries are stored; the high bit of the first byte marks the last
            // entry. Example: replies starting 0x05 and then 0x86 store two entries and stop after
            // the second.
            if (entry_valid) {
                if (data.length == 10) {
                    LogEntry entry = new LogEntry(data);
                    electronicLock.addLog(entry);
                }
                if ((data[0] & 0x80) != 0) {
                    // After the last entry the gathered information is saved under this identifier
                    // and reloaded by lock ID, and the sequence parks in Wait.
                    electronicLock.setIdentifier(identifier);
                    electronicLock.saveToDB(dbHandler);
                    electronicLock.loadFromDB(electronicLock.getLockID(), dbHandler);
                    // Wait has no action table entry, so polling resends send nothing but still
                    // count; unless setSequencerStep replaces the step, the connection drops when
                    // retry reaches 3.
                    step = ID_Action.Wait;
                } else {
                   doAction(identifier,ID_Action.ReadLogEntry);
                }
            } else {
                electronicLock.setIdentifier(identifier);
                electronicLock.saveToDB(dbHandler);
                electronicLock.loadFromDB(electronicLock.getLockID(), dbHandler);
                step = ID_Action.Wait;
            }
        } else if (mode == Mode.LockConfiguration &&
                step == ID_Action.WriteConfigRTC) {
            // Any event at this step counts as success, whatever its status; no table row follows
            // WriteConfigRTC, so the connection ends through the polling retry limit.
            actionResult = ActionResult.Success;
        } else if (step == ID_Action.ReadResult) {
            // Only one-byte replies are judged; longer or shorter ones change nothing and leave
            // the read to polling. A negative byte is final: 0xFE means failure and 0xFF success,
            // and other negative values leave actionResult as it was but still lead to a
            // disconnect.
            if (data != null && data.length == 1) { // 戻り値確認
                if (data[0] < 0) {
                    if (data[0] == (byte)(0xfe)) {
                        actionResult = ActionResult.Failed;
                    } else if (data[0] == (byte)(0xff)) {
                        actionResult = ActionResult.Success;
                    }
                    // 認証に成功した時のみ、次のステップに進む
                    switch (mode) {
                        // These two modes disconnect on any final result, success included.
                        case DeregisterMaster:
                        case RegisterElectricKey:
                            doAction(identifier, ID_Action.Disconnect);
                            break;
                        case RegisterUser:
                        case RegisterMaster:
                        case ReadInformation:
                        case LockConfiguration:
                            // On success RegisterUser, RegisterMaster and ReadInformation go on to
                            // read the serial number, and LockConfiguration writes the RTC.
                            if (data[0] == (byte) (0xff)) {
                                if (mode == Mode.RegisterUser ||
                                        mode == Mode.RegisterMaster ||
                                        mode == Mode.ReadInformation) {
                                    doAction(identifier, ID_Action.ReadSerialNumber);
                                } else if(mode == Mode.LockConfiguration) {
                                    doAction(identifier,ID_Action.WriteConfigRTC);
                                }
                            }else{doAction(identifier, ID_Action.Disconnect);}
                            break;
                        case Authentication:
                            // After success, devtype decides between disconnecting at once and
                            // reading the battery level; the table disconnects after that read.
                            if (data[0] == (byte) (0xff)) {
                                if(devtype.equals("DCMLENT")){
                                        doAction(identifier, ID_Action.Disconnect);
                                }else{doAction(identifier, ID_Action.ReadBatteryLevel);}

                            }else{doAction(identifier, ID_Action.Disconnect);}
                            break;
                    }
                } else {
                    // A non-negative byte means the result is not final yet; the read is repeated
                    // by the retry path once the deadline passes, within the usual retry limit.
                    doAction(identifier);
                }
            }
        } else {
            // 認証系処理　書き込み系処理の応答(ReadResult)以外はここ
            boolean do_next = true;
            // Only replies carrying data are parsed; an empty reply still advances through the
            // table below.
            if (data != null && data.length > 0) {
                // The challenge is taken at this step in any mode, ahead of the per-mode branches.
                if (step == ID_Action.ReadChallenge) {
                    if (data.length == 8) {
                        for (int i=0, m=data.length; i<m; ++i) {
                            challenge[i] = data[i];
                        }
                    }
                } else if (mode == Mode.Authentication) {
                    if (step == ID_Action.ReadBatteryLevel) {
                        if (data.length == 1) {
                            electronicLock.setBatteryVoltageLevel(data[0]);
                        }
                    }
                } else if (mode == Mode.RegisterUser || mode == Mode.RegisterMaster) {
                    if (step == ID_Action.ReadSerialNumber) {
                        if (data.length == 4) {
                            // Four bytes, most significant first, form the lock ID: bytes 00 00 01
                            // 02 give 258. The lock record is cleared and then saved with this ID
                            // and identifier.
                            long lock_id = ((long)(data[0] & 0xff) << 24) + ((long)(data[1] & 0xff) << 16) + ((long)(data[2] & 0xff) << 8) + (long)(data[3] & 0xff);
                            electronicLock.clear();
                            electronicLock.setLockID(lock_id);
                            electronicLock.setIdentifier(identifier);
                            electronicLock.saveToDB(dbHandler);
                        }
                    }
                } else if (mode == Mode.DeregisterMaster) {
                    ; // no operations
                } else if (mode == Mode.RegisterElectricKey) {
                    if (step == ID_Action.ReadSerialNumber) {
                        if (data.length == 4) {
                            long lock_id = ((long)(data[0] & 0xff) << 24) + ((long)(data[1] & 0xff) << 16) + ((long)(data[2] & 0xff) << 8) + (long)(data[3] & 0xff);
                            // Without stored key data for this lock ID, or with a reply that is
                            // not four bytes, do_next is cleared and the connection drops instead
                            // of moving on to the key writes.
                            if (!electricKey.loadFromDB(lock_id, dbHandler)) {
                                do_next = false;
                            }
                        } else {
                            do_next = false;
                        }
                    }
                } else if (mode == Mode.ReadInformation) {
                    // Each reading is stored only if its length matches: 4 bytes for serial,
                    // firmware and RTC, 1 for each level and 6 for the configuration flags.
                    switch(step) {
                        case ReadSerialNumber:
                            if (data.length == 4) {
                                electronicLock.setLockID(data);
                            }
                            break;
                        case ReadFirmwareRevision:
                            if (data.length == 4) {
                                electronicLock.setFirmwareRevision(data);
                            }
                            break;
                        case ReadPowerLevel:
                            if (data.length == 1) {
                                electronicLock.setSupplyVoltageLevel(data[0]);
                            }
                            break;
                        case ReadBatteryLevel:
                            if (data.length == 1) {
                                electronicLock.setBatteryVoltageLevel(data[0]);
                            }
                            break;
                        case ReadTemperatureLevel:
                            if (data.length == 1) {
                                electronicLock.setTemperatureLevel(data[0]);
                            }
                            break;
                        case ReadConfig:
                            if (data.length == 6) {
                                electronicLock.setVolumeSetting(data[0]);
                                electronicLock.setMannerModeEnable(data[1]);
                                electronicLock.setAutoLockEnable(data[2]);
                                electronicLock.setAutoDetectionEnable(data[3]);
                                electronicLock.setForceLockEnable(data[4]);
                                electronicLock.setBatteryLevelVisibleOnLock(data[5]);
                            }
                            break;
                        case ReadConfigRTC:
                            if (data.length == 4) {
                                electronicLock.setRTC(data);
                            }
                            break;
                    }
                }
            }
            // The first row matching mode, step and event sets the mode and starts its next step;
            // with no match nothing is sent now, and the current step is left to the polling retry
            // path.
            if (do_next) {
                for(int i = 0, m=stateTransTable.length; i < m; ++i) {
                    if (mode == stateTransTable[i].current_mode &&
                            step == stateTransTable[i].current_step &&
                            react == stateTransTable[i].reaction) {
                        mode = stateTransTable[i].next_mode;
                        doAction(identifier,stateTransTable[i].next_step);
                        break;
                    }
                }
            } else {
                doAction(identifier, ID_Action.Disconnect);
            }

            // Runs after the table. A Disconnect reached through the table has already set mode to
            // Idle in action(), so Open is seen here only when no disconnect happened; then a
            // write event disconnects and any other event sends the LasVegasOpen write.
            if(mode==Mode.Open){
                if(react == BLE.Reaction.CharacteristicWrite){
                    doAction(identifier,ID_Action.Disconnect);
                }else{doAction(identifier,ID_Action.LasVegasOpen);}
            }else if(mode==Mode.CC2650TEST){
                // Reply content, not the table, drives the test mode. A config read of 0 writes
                // remote mode and any other value reads the data; each write is followed by a read
                // of the same characteristic. If the lock echoes each written byte, the data cycle
                // runs red LED, green LED, buzzer, then disconnect.
                if(c!=null) {
                    if (react == BLE.Reaction.CharacteristicRead) {
                        if (data != null && data.length > 0) {
                            if (c.getID() == ID_Characteristic.CC2650_IO_Config) {
                                if (data[0] == 0x00) {
                                    doAction(identifier,ID_Action.CC2650_WriteConfigureRemoteMode);
                                }else{
                                    doAction(identifier,ID_Action.CC2650_ReadData);
                                }
                            } else if (c.getID() == ID_Characteristic.CC2650_IO_Data) {
                                if(data[0]==0x00){
                                    doAction(identifier,ID_Action.CC2650_WriteDataGreenLED);
                                }else if(data[0]==0x01){
                                    doAction(identifier,ID_Action.CC2650_WriteDataBuzzer);
                               }
                                else if(data[0]==0x02){
                                    doAction(identifier,ID_Action.Disconnect);
                                }
                                else {
                                    doAction(identifier,ID_Action.CC2650_WriteDataRedLED);

                                }
                            }
                        }
                    } else if (react == BLE.Reaction.CharacteristicWrite) {
                        if (c.getID() == ID_Characteristic.CC2650_IO_Config) {
                            doAction(identifier,ID_Action.CC2650_ReadConfigure);
                        }else if(c.getID() == ID_Characteristic.CC2650_IO_Data){
                            doAction(identifier,ID_Action.CC2650_ReadData);
                        }
                    }
                }
            }


        }
    }

    // Sequence table
    public class StateTransition {
        /**
         * current_mode, current_step and reaction form the match key; next_mode and next_step are
         * the result.
         */
        Mode current_mode;
        ID_Action current_step;
        BLE.Reaction reaction;
        Mode next_mode;
        ID_Action next_step;
        StateTransition(Mode mode, ID_Action step, BLE.Reaction react, Mode next_mode, ID_Action next_step) {
            this.current_mode = mode;
            this.current_step = step;
            this.reaction = react;
            this.next_mode = next_mode;
            this.next_step = next_step;
        }
    };
    /**
     * Searched linearly in pushReaction; if two rows shared a key, the earlier one would win.
     */
    StateTransition[] stateTransTable;

    // Action table
    class Action {
        /**
         * The step this entry answers for, and the characteristic action() reads or writes for it.
         */
        ID_Action actionID;
        ID_Characteristic characteristicID;
        Action(ID_Action actionID, ID_Characteristic characteristicID) {
            this.actionID = actionID;
            this.characteristicID = characteristicID;
        }
        ID_Action getActionID() {
            return actionID;
        }
        ID_Characteristic getCharacteristicID() {
            return characteristicID;
        }
    }
    /**
     * Wraps the array given at construction; a lookup returns the first entry for a step, or null,
     * which makes action() send nothing.
     */
    class ActionTable {
        Action[] actions;
        ActionTable(Action[] action_table) {
            this.actions = action_table;
        }
        Action getAction(ID_Action actionID) {
            Action ret_action = null;
            for (int i=0, m=actions.length; i<m; ++i) {
                if (actions[i].getActionID() == actionID) {
                    ret_action = actions[i];
                    break;
                }
            }
            return ret_action;
        }
    }
    /**
     * Built on the init thread together with the profile.
     */
    ActionTable actionTable;
    /**
     * Clears BLE's device list and sleeps the calling thread for 100 ms; it does not start a scan
     * itself.
     */
    public void restartBleScan(){
        ble.clearDevices();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Delegates to BLE, so setInit must have created it first; returns BLE's own result.
     */
    public boolean initBLE(){
        return ble.init();
    }
    public boolean isBleEnable(){return ble.isEnable();}

    /**
     * EULAに同意したかの状態を返す
     */
    public boolean agreedEULA() {
        // Reads the flag from the app's private preference file; it is false until agreeEULA has
        // stored true.
        SharedPreferences data = getApplicationContext().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        return data.getBoolean("agreedEULA", false);
    }

    /**
     * EULAに同意したことを記録する
     */
    public void agreeEULA() {
        SharedPreferences data = getApplicationContext().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // commit() writes synchronously; its success flag is not checked.
        data.edit().putBoolean("agreedEULA", true).commit();
    }
}
