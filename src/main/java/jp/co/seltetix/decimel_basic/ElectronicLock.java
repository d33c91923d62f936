/*
 * Keeps one lock's state as fields: identification, status levels, settings, a clock, an access
 * log and two app-side dates. Many fields have a typed setter plus a byte overload, and a byte
 * getter that turns a flag into 0 or 1 or the volume into its ID. The byte overloads follow
 * different validation rules, so check each one before reusing it. copy pulls every field through
 * the setters and merges the log, and loadFromDB clears first so the result matches the stored
 * record.
 */
package jp.co.seltetix.decimel_basic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ElectronicLock {
	private static final String TAG = "ElectronicLock";

	/**
	 * The ids 1–3 are what getVolumeSettingByte returns and what setVolumeSetting(byte) accepts.
	 */
	public enum VolumeLevel {
		Quiet(1),
		Standard(2),
		Loud(3);

		private final int id;
		VolumeLevel(int id) {
			this.id = id;
		}
		public byte getID() {
			return (byte)id;
		}
	}

	private long lockID;
	private byte[] firmwareRevision;
	private boolean supplyVoltageLevel;
	private byte batteryVoltageLevel;
	private boolean temperatureLevel;
	private VolumeLevel volumeSetting;
	private boolean mannerModeEnable;
	private boolean autoLockEnable;
	private boolean autoDetectionEnable;
	private boolean forceLockEnable;
	private boolean batteryLevelVisibleOnLock;
	/**
	 * The Calendar setters store the reference they are given, so after copy both locks share the
	 * same Calendar objects, and a later setRTC(byte[]) on one moves the other's clock too.
	 */
	private Calendar rtc = Calendar.getInstance();
	private List<LogEntry> log = new ArrayList<>();

	private String identifier;
	private Calendar registeredDate = Calendar.getInstance();
	private Calendar lastAccessDate = Calendar.getInstance();

	ElectronicLock() {
		clear();
	}

	/**
	 * A new zeroed 4-byte firmware array is created here, and its length is the only one
	 * setFirmwareRevision will accept.
	 */
	public void clear() {
		lockID = 0;
		firmwareRevision = new byte[4];
		supplyVoltageLevel = false;
		batteryVoltageLevel = -1;
		temperatureLevel = false;
		volumeSetting = VolumeLevel.Standard;
		mannerModeEnable = false;
		autoLockEnable = false;
		autoDetectionEnable = false;
		forceLockEnable = false;
		batteryLevelVisibleOnLock = false;
		rtc.set(1970, 1, 1, 0, 0);
		log.clear();

		identifier = "";
		registeredDate.set(1970, 1, 1, 0, 0);
		lastAccessDate.set(1970, 1, 1, 0, 0);
	}

	/**
	 * The firmware bytes are copied into this lock's own array, but log entries go through addLog.
	 * Entries already held here therefore stay, and matching ones are skipped, so call clear first
	 * when an exact copy is needed.
	 */
	public void copy(ElectronicLock lock) {
		setLockID(lock.lockID);
		setFirmwareRevision(lock.firmwareRevision);
		setSupplyVoltageLevel(lock.supplyVoltageLevel);
		setBatteryVoltageLevel(lock.batteryVoltageLevel);
		setTemperatureLevel(lock.temperatureLevel);
		setVolumeSetting(lock.volumeSetting);
		setMannerModeEnable(lock.mannerModeEnable);
		setAutoLockEnable(lock.autoLockEnable);
		setAutoDetectionEnable(lock.autoDetectionEnable);
		setForceLockEnable(lock.forceLockEnable);
		setBatteryLevelVisibleOnLock(lock.batteryLevelVisibleOnLock);
		setRTC(lock.rtc);
		setIdentifier(lock.identifier);
		setRegisteredDate(lock.registeredDate);
		setLastAccessDate(lock.lastAccessDate);

		int m = lock.nLog();
		for (int i = 0; i<m; i++) {
			addLog(lock.getLogEntry(i));
		}
	}

	public void saveToDB(DBHandler db) {
		db.saveElectronicLock(this);
	}

	/**
	 * Clearing before copy empties the log so that earlier entries do not stay merged with the
	 * stored ones; when no record is found, the method returns false and nothing changes.
	 */
	public boolean loadFromDB(long lockID, DBHandler db) {
		boolean ret;
		ElectronicLock lock = db.loadElectronicLock(lockID);
		if(lock != null) {
			clear();
			copy(lock);
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	public long getLockID() {
		return lockID;
	}

	public void setLockID(long lockID) {
		this.lockID = lockID;
	}

	/**
	 * Needs at least four bytes and reads them big-endian; masking keeps each byte unsigned, so
	 * {0x80, 0, 0, 1} gives 2147483649 rather than a negative value.
	 */
	public void setLockID(byte[] lockID) {
		this.lockID = (((long)lockID[0] & 0xff) << 24) +
				(((long)lockID[1] & 0xff) << 16) +
				(((long)lockID[2] & 0xff) << 8) +
				((long)lockID[3] & 0xff);
	}

	public byte[] getFirmwareRevision() {
		return firmwareRevision;
	}

	/**
	 * Copies element by element into the existing array only when the lengths match (4 after
	 * clear); any other length returns false and keeps the old revision.
	 */
	public boolean setFirmwareRevision(byte[] firmwareRevision) {
		boolean ret = false;
		if (firmwareRevision.length == this.firmwareRevision.length) {
			int m = this.firmwareRevision.length;
			for (int i = 0; i < m; i++) {
				this.firmwareRevision[i] = firmwareRevision[i];
			}
			ret = true;
		}
		return ret;
	}

	public boolean getSupplyVoltageLevel() {
		return supplyVoltageLevel;
	}

	public byte getSupplyVoltageLevelByte() {
		return (supplyVoltageLevel ? (byte)1 : (byte)0);
	}

	public void setSupplyVoltageLevel(boolean supplyVoltageLevel) {
		this.supplyVoltageLevel = supplyVoltageLevel;
	}

	/**
	 * Only 0 and 1 are accepted; any other byte returns false and leaves the flag unchanged.
	 * setTemperatureLevel(byte) follows the same rule.
	 */
	public boolean setSupplyVoltageLevel(byte supplyVoltageLevel) {
		boolean ret = false;
		if(supplyVoltageLevel == 1) {
			this.supplyVoltageLevel = true;
			ret = true;
		}else if(supplyVoltageLevel == 0) {
			this.supplyVoltageLevel = false;
			ret = true;
		}
		return ret;
	}

	public byte getBatteryVoltageLevel() {
		return batteryVoltageLevel;
	}

	public void setBatteryVoltageLevel(byte batteryVoltageLevel) {
		this.batteryVoltageLevel = batteryVoltageLevel;
	}

	public boolean getTemperatureLevel() {
		return temperatureLevel;
	}

	public byte getTemperatureLevelByte() {
		return (temperatureLevel ? (byte)1 : (byte)0);
	}

	public void setTemperatureLevel(boolean temperatureLevel) {
		this.temperatureLevel = temperatureLevel;
	}

	public boolean setTemperatureLevel(byte temperatureLevel) {
		boolean ret = false;
		if(temperatureLevel == 1) {
			this.temperatureLevel = true;
			ret = true;
		}else if(temperatureLevel == 0) {
			this.temperatureLevel = false;
			ret = true;
		}
		return ret;
	}

	public VolumeLevel getVolumeSetting() {
		return volumeSetting;
	}

	public byte getVolumeSettingByte() {
		return volumeSetting.getID();
	}

	public void setVolumeSetting(VolumeLevel volumeSetting) {
		this.volumeSetting = volumeSetting;
	}

	/**
	 * Maps 1, 2 and 3 to Quiet, Standard and Loud; any other byte returns false with the setting
	 * unchanged.
	 */
	public boolean setVolumeSetting(byte volumeSetting) {
		boolean ret = true;
		if(volumeSetting == 1) {
			this.volumeSetting = VolumeLevel.Quiet;
		}else if(volumeSetting == 2) {
			this.volumeSetting = VolumeLevel.Standard;
		}else if(volumeSetting == 3) {
			this.volumeSetting = VolumeLevel.Loud;
		}else{
			ret = false;
		}
		return ret;
	}

	public boolean getMannerModeEnable() {
		return mannerModeEnable;
	}

	public byte getMannerModeEnableByte() {
		return (mannerModeEnable ? (byte)1 : (byte)0);
	}

	public void setMannerModeEnable(boolean mannerModeEnable) {
		this.mannerModeEnable = mannerModeEnable;
	}

	/**
	 * Any nonzero byte enables, so 2 counts as true here, as in the auto-lock, auto-detection and
	 * force-lock byte setters.
	 */
	public void setMannerModeEnable(byte mannerModeEnable) {
		this.mannerModeEnable = (mannerModeEnable != 0);
	}

	public boolean getAutoLockEnable() {
		return autoLockEnable;
	}

	public byte getAutoLockEnableByte() {
		return (autoLockEnable ? (byte)1 : (byte)0);
	}

	public void setAutoLockEnable(boolean autoLockEnable) {
		this.autoLockEnable = autoLockEnable;
	}

	public void setAutoLockEnable(byte autoLockEnable) {
		this.autoLockEnable = (autoLockEnable != 0);
	}

	public boolean getAutoDetectionEnable() {
		return autoDetectionEnable;
	}

	public byte getAutoDetectionEnableByte() {
		return (autoDetectionEnable ? (byte)1 : (byte)0);
	}

	public void setAutoDetectionEnable(boolean autoDetectionEnable) {
		this.autoDetectionEnable = autoDetectionEnable;
	}

	public void setAutoDetectionEnable(byte autoDetectionEnable) {
		this.autoDetectionEnable = (autoDetectionEnable != 0);
	}

	public boolean getForceLockEnable() {
		return forceLockEnable;
	}

	public byte getForceLockEnableByte() {
		return (forceLockEnable ? (byte)1 : (byte)0);
	}

	public void setForceLockEnable(boolean forceLockEnable) {
		this.forceLockEnable = forceLockEnable;
	}

	public void setForceLockEnable(byte forceLockEnable) {
		this.forceLockEnable = (forceLockEnable != 0);
	}

	public boolean getBatteryLevelVisibleOnLock() {
		return batteryLevelVisibleOnLock;
	}

	public byte getBatteryLevelVisibleOnLockByte() {
		return (batteryLevelVisibleOnLock ? (byte)1 : (byte)0);
	}

	public void setBatteryLevelVisibleOnLock(boolean batteryLevelVisibleOnLock) {
		this.batteryLevelVisibleOnLock = batteryLevelVisibleOnLock;
	}

	/**
	 * Here only exactly 1 enables; 2 or any other value disables.
	 */
	public void setBatteryLevelVisibleOnLock(byte batteryLevelVisibleOnLock) {
		this.batteryLevelVisibleOnLock = (batteryLevelVisibleOnLock == 1);
	}

	public Calendar getRTC() {
		return rtc;
	}

	public void setRTC(Calendar rtc) {
		this.rtc = rtc;
	}

	/**
	 * Reads four big-endian unsigned bytes as seconds since the Unix epoch and sets them, in
	 * milliseconds, on the Calendar already held. For example, {0, 0, 0x0E, 0x10} is 3600 s, one
	 * hour after the epoch. The long product cannot overflow even for 0xFFFFFFFF, and any length
	 * other than 4 returns false.
	 */
	public boolean setRTC(byte[] rtc) {
		boolean ret = false;
		if(rtc.length != 4) {
			return ret;
		}

		long work = ((long)rtc[0] & 0xff) << 24;
		work += ((long)rtc[1] & 0xff) << 16;
		work += ((long)rtc[2] & 0xff) << 8;
		work += (long)rtc[3] & 0xff;

		this.rtc.setTime(new Date(work*1000));
		ret = true;

		return ret;
	}

	public int nLog() {
		return log.size();
	}

	/**
	 * Returns null for an index at or beyond the end of the log.
	 */
	public LogEntry getLogEntry(int index) {
		LogEntry ret = null;
		if(index < log.size()) {
			ret = log.get(index);
		}
		return ret;
	}

	/**
	 * A linear equals scan over the whole log, so adding n entries one by one costs O(n²); a
	 * matching entry makes it return false without adding.
	 */
	public boolean addLog(LogEntry entry) {
		int m = log.size();
		boolean flag = true;
		for(int i=0; i<m; i++) {
			if(log.get(i).equals(entry)) {
				flag = false;
				break;
			}
		}
		if(flag) {
			log.add(entry);
		}
		return flag;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public Calendar getRegisteredDate() {
		return registeredDate;
	}

	public void setRegisteredDate(Calendar registeredDate) {
		this.registeredDate = registeredDate;
	}

	/**
	 * Replaces the reference with a new Calendar for now, so a Calendar fetched earlier keeps its
	 * old value; updateLastAccessDate works the same way.
	 */
	public void updateRegisteredDate() {
		registeredDate = Calendar.getInstance();
	}

	public Calendar getLastAccessDate() {
		return lastAccessDate;
	}

	public void setLastAccessDate(Calendar lastAccessDate) {
		this.lastAccessDate = lastAccessDate;
	}

	public void updateLastAccessDate() {
		lastAccessDate = Calendar.getInstance();
	}
}
