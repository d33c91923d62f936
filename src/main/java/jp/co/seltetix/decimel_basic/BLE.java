/*
 * Wraps Android Bluetooth Low Energy scanning and GATT access for a list of discovered
 * peripherals. Scan results come from the Lollipop scanner with a name filter or from the older
 * adapter callback. They pass through addDevice into the shared devices list, where each BleDevice
 * keeps its parsed advertising structures, RSSI and connection state. Public requests look a
 * device up by its address string and forward to that BleDevice, which issues the GATT call;
 * results come back through gattCallback and are reported through bleCallbacks.pushReaction. Both
 * callback interfaces must be set first, and the Context must be an Activity, because the
 * callbacks cast it and call the interfaces without null checks.
 */
package jp.co.seltetix.decimel_basic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BLE{

	private final static String TAG = "BLE";
	/**
	 * Standard GATT Client Characteristic Configuration descriptor UUID; writing this descriptor
	 * is how notificationEnableRequest turns notifications on or off at the peripheral.
	 */
	private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * Scan while a scan is believed active, Connect while any device is not Idle (see
	 * updateBleStatus), Idle otherwise.
	 */
	public enum BleStatus {
		Idle,
		Scan,
		Connect,
	};
	/**
	 * Per-device connection state; aging measures time spent in any value but Idle.
	 */
	public enum DeviceStatus {
		Idle,
		Connecting,
		Connected,
		ServicesDiscovered,
		Disconnecting,
	};
	/**
	 * Kind of event passed to bleCallbacks.pushReaction: one per reported GATT callback, plus
	 * PeripheralDiscover for each scan hit.
	 */
	public enum Reaction {
		CharacteristicChanged,
		CharacteristicRead,
		CharacteristicWrite,
		ConnectionStateChange,
		ServicesDiscovered,
		PeripheralDiscover
	};
	/**
	 * One advertising data structure: the type byte followed by its payload, with type 0x09
	 * payloads stored as a UTF-8 String and every other type as the raw byte array.
	 */
	public class ADStructure {
		private int ADType;
		private Object ADData;
		ADStructure(byte[] Data) {
			// Masking with 0xff turns the signed byte into 0..255, so types above 0x7f compare
			// correctly.
			ADType = Data[0] & 0xff;
			// A zero type leaves ADData null; setAdvertisingData stops before building such a
			// structure.
			if(ADType == 0)return;
			byte[] data = Arrays.copyOfRange(Data, 1, Data.length);
			switch(ADType){
				default:
					ADData = data;
					break;
				case 0x09:
					try {
						ADData = new String(data, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// Falls back to the raw bytes so ADData is still set for this type.
						ADData = data;
						e.printStackTrace();
					}
					break;
			}
		}
		@Override
		public String toString() {
			String ret;
			ret = String.format("[0x%02x]:", ADType);
			if(ADData instanceof String){
				String temp = (String)ADData;
				ret += temp;
			}
			else {
				// Anything that is not a String is taken as the byte array from the constructor
				// and printed as space-separated hex pairs.
				byte[] temp = (byte[])ADData;
				for(int i=0; i<temp.length; i++){
					ret += String.format("%02x ", temp[i]);
				}
			}
			return ret;
		}
	}
	/**
	 * State for one discovered peripheral: its latest advertising structures and RSSI from
	 * scanning, plus the GATT handle and status driven by connect and disconnect requests and by
	 * gattCallback. The age counter is reset on each status change, which lets aging time out
	 * stalled states.
	 */
	public class BleDevice {
		List<ADStructure> AdvertisingData;
		BluetoothDevice device;
		BluetoothGatt gatt;
		public DeviceStatus status;
		int rssi;
		int age;
		BleDevice(){
			AdvertisingData = new ArrayList<ADStructure>();
			device = null;
			gatt = null;
			status = DeviceStatus.Idle;
			rssi = 0;
			age = 0;
		}
		private void setAdvertisingData(byte[] AdvData){
			AdvertisingData.clear();
			int m = AdvData.length;
			int size = 0;
			// Walks length-prefixed structures: the byte at i is the length of type plus payload,
			// so size also counts the length byte and i jumps to the next structure. For 02 01 06
			// 05 09 xx xx xx xx 00, i=0 gives size 3 and structure [01 06]; i=3 gives size 6 and a
			// type 0x09 string of four bytes; i=9 reads length 0, size 1, and stops.
			for(int i=0; i<m; i+=size){
				size = (AdvData[i] & 0xff) + 1;
				// Stops at zero-length padding or at a length that would run past the array, so a
				// truncated record keeps only its complete structures.
				if(size <= 1 || i + size > m)break;
				// A zero type byte also ends parsing.
				if(AdvData[i+1] == 0)break;
				AdvertisingData.add(new ADStructure(Arrays.copyOfRange(AdvData, i+1, i+size)));
			}
		}
		@Override
		public String toString(){
			// BluetoothDevice.toString gives the hardware address, which is the identifier string
			// used by searchDevice and passed to pushReaction.
			return device.toString();
		}
		private String advertisingDataToString(){
			String ret = "";
			int m = AdvertisingData.size();
			for(int i=0; i<m; i++) {
				ret += String.format("  %s\n", AdvertisingData.get(i).toString());
			}
			return ret;
		}
		/**
		 * Returns the payload of the first structure with this type: a String for 0x09, a byte[]
		 * otherwise, or null when the last scan record had none.
		 */
		public Object getAdvertisingData(int ADType){
			Object ret = null;
			int m = AdvertisingData.size();
			for(int i=0; i<m; i++) {
				if(AdvertisingData.get(i).ADType == ADType){
					ret = AdvertisingData.get(i).ADData;
					break;
				}
			}
			return ret;
		}
		private void setRssi(int rssi){
			this.rssi = rssi;
		}
		public void connectRequest(){
			// Only an Idle device without a GATT handle starts a connection, so repeated calls
			// while Connecting or Connected do nothing.
			if(status == DeviceStatus.Idle && gatt == null) {
				Handler handler = new Handler(Looper.getMainLooper());
				status = DeviceStatus.Connecting;
				age = 0;
				// connectGatt runs later on the main looper with autoConnect true, and gatt stays
				// null until then. Status is already Connecting, so aging can time out a
				// connection that never completes.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(device != null) gatt = device.connectGatt(context, true, gattCallback);
					}
				});
				updateBleStatus();
			}
		}
		public void disconnectRequest(){
			// Status changes even when gatt is null; the disconnect callback or aging then returns
			// the device to Idle.
			status = DeviceStatus.Disconnecting;
			age = 0;
			if(gatt != null)gatt.disconnect();
			updateBleStatus();
		}
		private void connected(){
			status = DeviceStatus.Connected;
			age = 0;
			updateBleStatus();
		}
		private void disconnected(){
			// Clears the scan data and releases the GATT handle, so the next connectRequest passes
			// its gatt == null check.
			AdvertisingData.clear();
			if(gatt != null){
				gatt.close();
				gatt = null;
			}
			status = DeviceStatus.Idle;
			age = 0;
			updateBleStatus();
		}
		/**
		 * Called once per tick through agingDevice, and Idle devices are never aged. The counter
		 * resets to 0 on each transition, so a Connected device returns to Idle on the 31st call
		 * without a status change, and any other non-Idle status on the 16th.
		 */
		private void aging(){
			if(status == DeviceStatus.Idle)return;
			age ++;
			if(status == DeviceStatus.Connected){
				if(age > 30){
					disconnected();
				}
			}
			else{
				if(age > 15){
					disconnected();
				}
			}
		}
		/**
		 * Resolves the service and then the characteristic from the discovered services by UUID
		 * string, logging which step failed and returning null; UUID.fromString throws
		 * IllegalArgumentException on a malformed string.
		 */
		private BluetoothGattCharacteristic buildCharacteristic(String service, String characteristic){
			BluetoothGattCharacteristic ret = null;
			if(gatt != null) {
				BluetoothGattService s = gatt.getService(UUID.fromString(service));
				if(s != null) {
					ret = s.getCharacteristic(UUID.fromString(characteristic));
					if(ret == null) {
						utils.putLog(TAG, String.format("buildCharacteristic:Characteristic not found:\n  %s\n  %s", service, characteristic));
					}
				}
				else {
					utils.putLog(TAG, String.format("buildCharacteristic:service not found:\n  %s\n  %s", service, characteristic));
				}
			}
			else {
				utils.putLog(TAG, String.format("buildCharacteristic:gatt null:\n  %s\n  %s", service, characteristic));
			}
			return ret;
		}
		private boolean readRequest(String service, String characteristic){
			boolean ret = false;
			BluetoothGattCharacteristic c = buildCharacteristic(service, characteristic);
			if(c != null) {
				if(gatt != null) {
					// True means the request was handed to gatt; the data comes back through
					// onCharacteristicRead.
					gatt.readCharacteristic(c);
					ret = true;
					utils.putLog(TAG, String.format("readRequest:\n  %s\n  %s", service, characteristic));
				}
				else {
					utils.putLog(TAG, String.format("readRequest:gatt null:%s", device.toString()));
				}
			}
			return ret;
		}
		/**
		 * Packs the BLEData into the characteristic by format and then issues the write;
		 * completion arrives in onCharacteristicWrite. The formats are byte arrays (byte[] or
		 * int[]), strings, the 0x3x float formats, and integer formats taken from a Long or any
		 * other Number.
		 */
		private boolean writeRequest(String service, String characteristic, BLEData value){
			boolean ret = false;
			boolean flag = false;
			BluetoothGattCharacteristic c = buildCharacteristic(service, characteristic);
			if(c != null){
				String value_log_str;
				if(value.formatType == BLEData.FORMAT_BYTE_ARRAY){
					if(value.value instanceof byte[]) {
						byte[] data = (byte[]) value.value;
						c.setValue(data);
						flag = true;
					}else if(value.value instanceof int[]) {
						int[] src = (int[]) value.value;
						byte[] data = new byte[src.length];
						// Each int keeps only its low eight bits, so 300 becomes 44 (0x12c & 0xff
						// = 0x2c).
						for(int i=0; i<src.length; i++)data[i] = (byte)(src[i] & 0xff);
						c.setValue(data);
						flag = true;
					}
					// A byte-array value of any other type leaves flag false, so nothing is
					// written and false is returned.
					value_log_str = value.toString();
				}
				else if(value.formatType == BLEData.FORMAT_STRING){
					if(value.value instanceof String) {
						String data = (String) value.value;
						c.setValue(data);
						flag = true;
					}
					value_log_str = value.toString();
				}
				else if((value.formatType & 0xf0) == 0x30){		// SFLOAT / FLOAT formats
					int data = (int)value.value;
					// The float formats take a mantissa and an exponent; the value is the mantissa.
					c.setValue(data, 0, value.formatType, 0);
					flag = true;
					value_log_str = value.toString();
				}
				else if(value.value instanceof Long){
					Long longValue = (Long)value.value;
					// Because the value goes through its decimal string, a Long outside the int
					// range throws NumberFormatException instead of wrapping.
					Integer data = Integer.valueOf(longValue.toString());
					// Encodes at offset 0, and the format type decides how many bytes the
					// characteristic value holds.
					c.setValue(data, value.formatType, 0);
					flag = true;
					value_log_str = String.format("%08x", data);
				}
				else {
					// Any other value must be a Number, otherwise the cast throws
					// ClassCastException.
					int data = ((Number)value.value).intValue();
					c.setValue(data, value.formatType, 0);
					flag = true;
					value_log_str = String.format("%08x", data);
				}
				if(flag) {
					if(gatt != null) {
						gatt.writeCharacteristic(c);
						ret = true;
						utils.putLog(TAG, String.format("writeRequest:\n  %s\n  %s\n  %s", service, characteristic, value_log_str));
					}
					else {
						utils.putLog(TAG, String.format("writeRequest:gatt null:%s", device.toString()));
					}
				}
			}
			return ret;
		}
		public boolean notificationEnableRequest(String service, String characteristic, boolean enable){
			boolean ret;
			BluetoothGattCharacteristic c = buildCharacteristic(service, characteristic);
			if(c != null) {
				if(gatt != null) {
					// setCharacteristicNotification only routes incoming notifications to
					// onCharacteristicChanged on this side, and the returned result reflects only
					// that local call. The descriptor write below is what tells the peripheral to
					// send them.
					ret = gatt.setCharacteristicNotification(c, enable);
					String tmp;
					if(enable)
						tmp = "enable";
					else
						tmp = "disable";
					utils.putLog(TAG, String.format("notificationEnableRequest:%s", tmp));
					// getDescriptor returns null when the characteristic has no client
					// configuration descriptor; there is then nothing to write.
					BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
					if(descriptor != null) {
						if(enable)descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						else descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(descriptor);
					}
				}
				else {
					ret = false;
				}
			}
			else {
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * A value with a format tag, used by writeRequest. The integer codes follow the
	 * BluetoothGattCharacteristic FORMAT_* scheme, and 0xa0 and 0xb0 mark byte arrays and strings.
	 */
	public static class BLEData {
		public static final int FORMAT_UINT8 = 0x11;
		public static final int FORMAT_BYTE_ARRAY = 0xa0;
		public static final int FORMAT_STRING = 0xb0;
		private int formatType;
		private Object value;
		BLEData(int formatType, Object value){
			this.formatType = formatType;
			this.value = value;
		}
		@Override
		public String toString(){
			// Mirrors writeRequest's format dispatch for logging; returns null when a byte-array
			// or string format holds a value of another type.
			String ret = null;
			if(formatType == FORMAT_BYTE_ARRAY){
				if(value instanceof byte[]) {
					byte[] data = (byte[])value;
					ret = String.format("%d byte:", data.length);
					int m = data.length;
					for(int i=0; i<m; i++){
						ret += String.format("%02x ",data[i]);
					}
				}
				else if(value instanceof int[]) {
					int[] data = (int[])value;
					// int[] elements are printed unmasked, so only values 0..255 give exactly two
					// hex digits.
					ret = String.format("%d byte:", data.length);
					int m = data.length;
					for(int i=0; i<m; i++){
						ret += String.format("%02x ",data[i]);
					}
				}
			}
			else if(formatType == FORMAT_STRING) {
				if(value instanceof String) {
					ret = (String) value;
				}
			}
			else if((formatType & 0xf0) == 0x30){
				int data = (int)value;
				ret = String.valueOf(data);
			}
			else if(value instanceof Long){
				Long longValue = (Long)value;
				Integer data = Integer.valueOf(longValue.toString());
				ret = String.valueOf(data);
			}
			else {
				int data = (int)value;
				ret = String.valueOf(data);
			}
			return ret;
		}

	}

	/**
	 * Logging hooks supplied by the caller; putLog is called from most paths, and
	 * bytesToDumpString formats read and notified values.
	 */
	public interface utilCallbacks {
		void putLog(String tag, String str);
		String bytesToDumpString(byte[] data);
	}
	/**
	 * Single event sink: device is the address string, service and characteristic are UUID strings
	 * or null, and value holds the characteristic bytes only for successful reads and for
	 * notifications.
	 */
	public interface bleCallbacks {
		void pushReaction(Reaction reaction, int gatt_result, String device, String service, String characteristic , byte[] value);
	}

	private Context context;
	/**
	 * Discovered peripherals, appended by addDevice and emptied only by clearDevices, so indices
	 * used by getDevice and agingDevice stay valid until then.
	 */
	private ArrayList<BleDevice> devices;
	private BluetoothAdapter bleAdapter;
	private BluetoothLeScanner bleScanner;
	private ScanCallback callback;
	private BleStatus ble_status;
	private utilCallbacks utils;
	private bleCallbacks bleUtils;

	public BLE(Context context){
		super();

		ble_status = BleStatus.Idle;
		devices = new ArrayList<BleDevice>();
		this.context = context;
		// init runs after devices exists because it ends with clearDevices.
		init();
		Log.d(TAG, "init");
	}
	/**
	 * Fetches the adapter, and sets up the LE scanner and its callback only if the adapter is
	 * enabled at this point. Otherwise bleScanner stays null, and startLeScan reports failure
	 * until init runs again with Bluetooth on. It also disconnects and drops every known device.
	 */
	public boolean init(){
		final BluetoothManager mBleManager;

		mBleManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		bleAdapter = mBleManager.getAdapter();
		boolean ret = isEnable();
		if(ret && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			bleScanner = bleAdapter.getBluetoothLeScanner();
			scanCallbackInit();
		}
		clearDevices();
		return ret;
	}
	public boolean isEnable(){
		if(bleAdapter != null){
			return bleAdapter.isEnabled();
		}
		else {
			return false;
		}
	}
	public void setUtilCallbacks(utilCallbacks utils) {
		this.utils = utils;
	}
	public void setBleCallbacks(bleCallbacks bleUtils) {
		this.bleUtils = bleUtils;
	}
	/**
	 * Any non-Idle device gives Connect, otherwise Idle; this overwrites Scan, so a device status
	 * change during a scan replaces the scan state.
	 */
	private void updateBleStatus(){
		boolean is_connect = false;
		int m = devices.size();
		for(int i=0; i<m; i++){
			if(devices.get(i).status != DeviceStatus.Idle){
				is_connect = true;
				break;
			}
		}
		if(is_connect)ble_status = BleStatus.Connect;
		else ble_status = BleStatus.Idle;
	}
	public BleStatus getBleStatus(){
		return ble_status;
	}
	public void clearDevices(){
		// Disconnect requests are issued before the list is dropped, so their later GATT callbacks
		// find no matching device and only close and log.
		disconnectAllDevice();
		devices.clear();
		ble_status = BleStatus.Idle;
	}
	/**
	 * Devices are matched by address string with a linear scan that returns the first match;
	 * addDevice never adds a second entry for the same address.
	 */
	private BleDevice searchDevice(String identifier){
		BleDevice ret = null;
		for(int i=0; i<devices.size(); i++){
			if(devices.get(i).device.toString().equals(identifier)){
				ret = devices.get(i);
				break;
			}
		}
		return ret;
	}
	/**
	 * Same match as above, taking the address from the scanned device.
	 */
	private BleDevice searchDevice(BluetoothDevice dev){
		BleDevice ret = null;
		for(int i=0; i<devices.size(); i++){
			if(devices.get(i).device.toString().equals(dev.toString())){
				ret = devices.get(i);
				break;
			}
		}
		return ret;
	}
	/**
	 * Maps a GATT callback back to its entry; returns null once clearDevices has removed it.
	 */
	private BleDevice searchDevice(BluetoothGatt gatt){
		BleDevice ret = null;
		for(int i=0; i<devices.size(); i++){
			if(devices.get(i).device.toString().equals(gatt.getDevice().toString())){
				ret = devices.get(i);
				break;
			}
		}
		return ret;
	}
	public int nDevice(){
		return devices.size();
	}
	public BleDevice getDevice(int index){
		if(index >= 0 && index < devices.size()){
			return devices.get(index);
		}
		else{
			return null;
		}
	}
	public BleDevice getDevice(String identifier){
		// Null or empty identifiers give null without searching.
		if(identifier != null && !identifier.equals("")){
			return searchDevice(identifier);
		}
		else{
			return null;
		}
	}

	/**
	 * Out-of-range indices are ignored, so callers can loop over 0..nDevice()-1.
	 */
	public void agingDevice(int index){
		if(index >= 0 && index < devices.size()){
			devices.get(index).aging();
		}
	}

	public boolean readRequest(String identifier, String service, String characteristic){
		boolean ret = false;
		BleDevice target = searchDevice(identifier);
		if(target != null){
			ret = target.readRequest(service, characteristic);
		}
		return ret;
	}
	public boolean writeRequest(String identifier, String service, String characteristic, BLEData value){
		boolean ret = false;
		BleDevice target = searchDevice(identifier);
		if(target != null){
			ret = target.writeRequest(service, characteristic, value);
		}
		return ret;
	}
	/**
	 * Returns true whenever the device is known, whether or not it had a GATT connection.
	 */
	public boolean disconnectRequest(String identifier){
		boolean ret = false;
		BleDevice target = searchDevice(identifier);
		if(target != null){
			target.disconnectRequest();
			ret = true;
		}
		return ret;
	}
	public boolean notificationEnableRequest(String identifier, String service, String characteristic, boolean enable){
		boolean ret = false;
		BleDevice target = searchDevice(identifier);
		if(target != null){
			ret = target.notificationEnableRequest(service, characteristic, enable);
		}
		return ret;
	}
	public void disconnectAllDevice(){
		int m = devices.size();
		for(int i=0; i<m; i++){
			// Idle and already Disconnecting devices are skipped.
			if(devices.get(i).status == DeviceStatus.Connecting ||
				devices.get(i).status == DeviceStatus.Connected ||
				devices.get(i).status == DeviceStatus.ServicesDiscovered){
				devices.get(i).disconnectRequest();
			}
		}
	}
	/**
	 * One callback object shared by every connection. Most methods re-post their work to the UI
	 * thread through the Activity, then look the device up again by address before touching its
	 * state or reporting.
	 */
	final private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BleDevice bleDevice = searchDevice(gatt);
					// The reaction is pushed before status is checked, so the listener sees every
					// state change, including failures.
					bleUtils.pushReaction(Reaction.ConnectionStateChange, status, gatt.getDevice().toString(), null, null, null);
					if (status == BluetoothGatt.GATT_SUCCESS) {
						if (newState == BluetoothProfile.STATE_CONNECTED) {
							// A repeated connected event for a device already Connected or
							// ServicesDiscovered is ignored, so discovery is not started twice.
							if(bleDevice != null && bleDevice.status != DeviceStatus.Connected && bleDevice.status != DeviceStatus.ServicesDiscovered) {
								// Stores the handle that the callback reports, so the device holds
								// it even if connectRequest's posted connectGatt has not set gatt
								// yet.
								bleDevice.gatt = gatt;
								try { Thread.sleep(600); } catch (InterruptedException e) { Log.d(TAG, e.getMessage()); }
								bleDevice.connected();
								// Discovery starts after the device is marked Connected; its
								// result arrives in onServicesDiscovered, and only then can
								// buildCharacteristic find services.
								gatt.discoverServices();
							}
						} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
							try { Thread.sleep(600); } catch (InterruptedException e) { Log.d(TAG, e.getMessage()); }
							gatt.close();
							if (bleDevice != null) {
								bleDevice.disconnected();
							}
							utils.putLog(TAG, "onConnectionStateChange:Disconnected");
						}
					} else {
						// Any non-success status returns the device to Idle through disconnected,
						// which closes its GATT handle.
						try { Thread.sleep(600); } catch (InterruptedException e) { Log.d(TAG, e.getMessage()); }
						utils.putLog(TAG, "Error:onConnectionStateChange:" + status + ":" + bleDevice);
						if (bleDevice != null) {
							bleDevice.disconnected();
						}
					}
				}
			});
		}
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						// Asks for high connection priority once services are known, before the
						// listener is told.
						gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
					}
					bleUtils.pushReaction(Reaction.ServicesDiscovered, status, gatt.getDevice().toString(), null, null, null);
				}
			});
		}
		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final BluetoothGattCharacteristic c = characteristic;
					if (status == BluetoothGatt.GATT_SUCCESS) {
						utils.putLog(TAG, String.format("onCharacteristicRead:GATT_SUCCESS\n  %s\n  %s\n  %s\n  %s", gatt.getDevice().getAddress(), c.getService().getUuid().toString(), c.getUuid().toString(), utils.bytesToDumpString(c.getValue())));
						// The value is passed on only on success; a failure reports its status
						// with a null value.
						bleUtils.pushReaction(Reaction.CharacteristicRead, status, gatt.getDevice().toString(), c.getService().getUuid().toString(), c.getUuid().toString(), c.getValue());
					} else {
						utils.putLog(TAG, String.format("onCharacteristicRead:%d\n  %s\n  %s\n  %s", status, gatt.getDevice().getAddress(), c.getService().getUuid().toString(), c.getUuid().toString()));
						bleUtils.pushReaction(Reaction.CharacteristicRead, status, gatt.getDevice().toString(), c.getService().getUuid().toString(), c.getUuid().toString(), null);
					}
				}
			});
		}
		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status){
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final BluetoothGattCharacteristic c = characteristic;
					if (status == BluetoothGatt.GATT_SUCCESS) {
						utils.putLog(TAG, String.format("onCharacteristicWrite:GATT_SUCCESS\n  %s\n  %s\n  %s", gatt.getDevice().getAddress(), c.getService().getUuid().toString(), c.getUuid().toString()));
						bleUtils.pushReaction(Reaction.CharacteristicWrite, status, gatt.getDevice().toString(), c.getService().getUuid().toString(), c.getUuid().toString(), null);
					} else {
						utils.putLog(TAG, String.format("onCharacteristicWrite:%d\n  %s\n  %s\n  %s", status, gatt.getDevice().getAddress(), c.getService().getUuid().toString(), c.getUuid().toString()));
						bleUtils.pushReaction(Reaction.CharacteristicWrite, status, gatt.getDevice().toString(), c.getService().getUuid().toString(), c.getUuid().toString(), null);
					}
				}
			});
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
			// Runs on the callback thread rather than the UI thread, so the listener gets
			// notifications there; status is reported as 0, the GATT_SUCCESS value.
			utils.putLog(TAG, String.format("onCharacteristicChanged:GATT_SUCCESS\n  %s\n  %s\n  %s\n  %s", gatt.getDevice().getAddress(), characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), utils.bytesToDumpString(characteristic.getValue())));
			bleUtils.pushReaction(Reaction.CharacteristicChanged, 0, gatt.getDevice().toString(), characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), characteristic.getValue());
		}
		@Override
		public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status){
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(status == BluetoothGatt.GATT_SUCCESS){
						BleDevice bleDevice = searchDevice(gatt);
						if(bleDevice != null) {
							// Logs only when the RSSI has changed.
							if(bleDevice.rssi != rssi) {
								utils.putLog(TAG, "RSSI:" + String.valueOf(rssi) + "dBm");
							}
							bleDevice.setRssi(rssi);
						}
					}
				}
			});
		}
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status){
		}
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status){
		}
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
		}
	};
	/**
	 * Pre-Lollipop scan path: unlike the newer path, it applies no name filter and passes the raw
	 * scan record straight to addDevice.
	 */
	final private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(device, rssi, scanRecord);
					// searchDevice finds the entry that addDevice just stored, so its parsed
					// structures can be logged.
					utils.putLog(TAG, "onLeScan:\n  " + device.toString() + "," + String.valueOf(rssi) + "\n" + searchDevice(device).advertisingDataToString());
				}
			});
		}
	};

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean addDevice(ScanResult result){
		byte[] AdvData;
		// A missing scan record becomes an empty array, which leaves the device with no
		// advertising structures.
		if(result.getScanRecord() != null)AdvData = result.getScanRecord().getBytes();
		else AdvData = new byte[0];
		return addDevice(result.getDevice(), result.getRssi(), AdvData);
	}
	/**
	 * Updates the RSSI and replaces the advertising data of a known address, or appends a new
	 * entry. It returns true only for a new device, while PeripheralDiscover is pushed on every
	 * hit, new or repeated.
	 */
	private boolean addDevice(BluetoothDevice device, int rssi, byte[] AdvData){
		BleDevice ble_device_temp;
		BleDevice ble_device_new;

		boolean ret = false;
		ble_device_temp = searchDevice(device);
		if(ble_device_temp != null){
			ble_device_temp.setRssi(rssi);
			ble_device_temp.setAdvertisingData(AdvData);
		}
		else {
			ble_device_new = new BleDevice();
			ble_device_new.device = device;
			ble_device_new.setRssi(rssi);
			ble_device_new.setAdvertisingData(AdvData);
			devices.add(ble_device_new);
			ret = true;
		}
		bleUtils.pushReaction(Reaction.PeripheralDiscover, 0, device.toString(), null, null, null);
		return ret;

	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void scanCallbackInit(){
		callback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, final ScanResult result) {
				super.onScanResult(callbackType, result);
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result != null && result.getDevice() != null) {
							utils.putLog(TAG, "result:" + result.getDevice().toString());
							addDevice(result);
						}
					}
				});
			}
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				// Batch results are not added to the device list.
				super.onBatchScanResults(results);
			}
			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				String errorMessage = "";
				switch (errorCode) {
					case SCAN_FAILED_ALREADY_STARTED:
						errorMessage = "onScanFailed:AlreadyStarted";
						break;
					case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
						errorMessage = "onScanFailed:ApplicationRegistrationFailed";
						break;
					case SCAN_FAILED_FEATURE_UNSUPPORTED:
						errorMessage = "onScanFailed:FeatureUnsupported";
						break;
					case SCAN_FAILED_INTERNAL_ERROR:
						errorMessage = "onScanFailed:InternalError";
						break;
					default:
						break;
				}
				utils.putLog(TAG, errorMessage);
				// ALREADY_STARTED means a scan is running, so status stays Scan. Any other failure
				// returns to Idle, including an unknown code, which logs an empty message.
				if(errorCode == SCAN_FAILED_ALREADY_STARTED)ble_status = BleStatus.Scan;
				else ble_status = BleStatus.Idle;
			}
		};
	}
	public void startLeScan(){
		boolean ret = false;
		// An active scan is stopped first; stopLeScan resets status to Idle before the new scan
		// begins.
		if(ble_status == BleStatus.Scan){
			stopLeScan();
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			if (bleScanner != null){
				// On this path, only peripherals advertising one of two fixed names are reported.
				ScanFilter scanFilter = new ScanFilter.Builder()
					.setDeviceName("DECIMEL")
					.build();
				ArrayList<ScanFilter> scanFilterList = new ArrayList();
				scanFilterList.add(scanFilter);
				scanFilter = new ScanFilter.Builder()
						.setDeviceName("DCMLENT")
						.build();
				scanFilterList.add(scanFilter);
				ScanSettings scanSettings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
					.build();
				bleScanner.startScan(scanFilterList, scanSettings, callback);
				// startScan returns nothing, so success is assumed here and a failure shows up
				// later in onScanFailed.
				ret = true;
			}
		}
		else{
			// The legacy call reports success directly.
			ret = bleAdapter.startLeScan(leScanCallback);
		}
		if(ret) {
			ble_status = BleStatus.Scan;
			utils.putLog(TAG, "startLeScan");
		}
		else {
			ble_status = BleStatus.Idle;
			utils.putLog(TAG, "startLeScan:Failed");
		}
	}
	public void stopLeScan(){
		// Status becomes Idle even when no scanner exists, which also replaces a Connect status
		// set by updateBleStatus.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			if(bleScanner != null){
				bleScanner.stopScan(callback);
			}
		}
		else{
			bleAdapter.stopLeScan(leScanCallback);
		}
		ble_status = BleStatus.Idle;
		utils.putLog(TAG, "stopLeScan");
	}
}
