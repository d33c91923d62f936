/*
 * Holds one electronic key record: a company ID supplied by the caller, plus a 208-byte block. The
 * block carries an owner public key, four 32-bit values (lock ID, key number, activate, expire), a
 * user public key and an owner signature. setByteData is the one decoder: setByBase64String,
 * loadKey and the private file loader each build a byte array and pass it there. copy and the
 * DBHandler methods move whole records between instances. Log calls here go to this package's Log
 * class, whose d method does nothing.
 */
package jp.co.seltetix.decimel_basic;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class ElectricKey {
	private static final String TAG = "ElectricKey";
	/**
	 * Set only by the Context constructor; load reads the external files directory through it, so
	 * load needs an instance built that way.
	 */
	private Context context;

	/**
	 * Not stored in the 208-byte block; setByteData takes it as a separate argument.
	 */
	private long companyID;

	private SPublicKey userPublicKey = new SPublicKey();	// 64byte
	private long activate;		// 4byte
	private long expire;		// 4byte
	private long keyNumber;		// 4byte
	private long lockID;		// 4byte

	private SPublicKey ownerPublicKey = new SPublicKey();	// 64byte
	private SSignature ownerSignature = new SSignature();	// 64byte

	ElectricKey() {
		clear();
	}

	ElectricKey(Context context) {
		clear();
		this.context = context;
	}

	public void clear() {
		companyID = 0;
		activate = 0;
		expire = 0;
		keyNumber = 0;
		lockID = 0;

		userPublicKey.clear();
		ownerPublicKey.clear();
		ownerSignature.clear();
	}

	/**
	 * Overwrites all eight data fields and leaves context as it is; the key and signature objects
	 * are filled through their own copy methods rather than replaced by the source's objects.
	 */
	public void copy(ElectricKey electricKey) {
		companyID = electricKey.companyID;
		activate = electricKey.activate;
		expire = electricKey.expire;
		keyNumber = electricKey.keyNumber;
		lockID = electricKey.lockID;

		userPublicKey.copy(electricKey.userPublicKey);
		ownerPublicKey.copy(electricKey.ownerPublicKey);
		ownerSignature.copy(electricKey.ownerSignature);
	}


	/**
	 * Reads test.ekey in the app's external files directory with a single read into a 208-byte
	 * buffer. It decodes the data under company ID 2 only when that read returned exactly 208
	 * bytes. A short read, a null directory or any IOException, including a missing file, returns
	 * false with every field unchanged.
	 */
	private boolean load() {
		boolean ret = false;

		File f = context.getExternalFilesDir(null);
		if(f == null || f.toString() == null) {
			return ret;
		}

		String filepath = f.toString();

		//ファイルから鍵情報読み込み
		filepath += "/test.ekey";

		File file = new File(filepath);
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            byte[] buf = new byte[208];
            int len = bufferedInputStream.read(buf);
            bufferedInputStream.close();
            fileInputStream.close();

            if(len == 208) {
            	setByteData(2, buf);
            	ret = true;
            }
        } catch (IOException e) {
        	Log.d(TAG, e.getMessage());
        }

		return ret;
	}

	private void dump() {
		Log.d(TAG, String.format("companyID:%08x, activate:%08x expire:%08x, keyNumber:%08x, lockID:%08x",
				companyID, activate, expire, keyNumber, lockID));
		Log.d(TAG, String.format("userPublicKey:%s", userPublicKey.toString()));
		Log.d(TAG, String.format("ownerPublicKey:%s", ownerPublicKey.toString()));
		Log.d(TAG, String.format("ownerSignature:%s", ownerSignature.toString()));
	}

	/**
	 * Decodes a 208-byte buffer built inside this method under company ID 1 and always reports
	 * true.
	 */
	public boolean loadKey(byte[] lockID) {
		boolean ret = false;

		// embedded electric key data (208 bytes)
		final byte[] embeddedElectricKey = new byte[208];

		setByteData(1, embeddedElectricKey);
		ret = true;

		return ret;
	}

	public void saveToDB(DBHandler db) {
		db.saveElectricKey(this);
	}

	/**
	 * Returns false and leaves the key untouched when DBHandler finds no record; otherwise copy
	 * overwrites every data field, so no clear is needed first.
	 */
	public boolean loadFromDB(long lockID, DBHandler db) {
		ElectricKey lock = db.loadElectricKey(lockID);
		boolean ret;
		if(lock != null) {
			copy(lock);
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Base64.decode throws IllegalArgumentException on malformed input; a valid string returns
	 * true only if it decodes to exactly 208 bytes, which is 280 padded characters.
	 */
	public boolean setByBase64String(long companyID, String base64string) {
		byte[] data;
		data = Base64.decode(base64string, Base64.NO_WRAP);
		return setByteData(companyID, data);
	}

	/**
	 * The layout is read in order: owner key X at 0–31 and Y at 32–63, lock ID at 64, key number
	 * at 68, activate at 72, expire at 76, user key X at 80–111 and Y at 112–143, signature R at
	 * 144–175 and S at 176–207. Any other length returns false before companyID or any other field
	 * changes.
	 */
	public boolean setByteData(long companyID, byte[] data) {
		boolean ret = false;
		byte[] work = new byte[32];

		if(data.length != 208) {
			return ret;
		}

		setCompanyID(companyID);
		int j = 0;
		for(int i=0; i<32; i++) {
			work[i] = data[j++];
		}
		ownerPublicKey.setX(work);
		for(int i=0; i<32; i++) {
			work[i] = data[j++];
		}
		ownerPublicKey.setY(work);

		// Big-endian unsigned 32-bit read: masking each byte with 0xff stops sign extension, so
		// bytes 80 00 00 01 give 2147483649 as a positive long.
		setLockID(((long)data[j] & 0xff) << 24
				| ((long)data[j + 1] & 0xff) << 16
				| ((long)data[j + 2] & 0xff) << 8
				| ((long)data[j + 3] & 0xff));
		j += 4;

		setKeyNumber(((long)data[j] & 0xff) << 24
				| ((long)data[j + 1] & 0xff) << 16
				| ((long)data[j + 2] & 0xff) << 8
				| ((long)data[j + 3] & 0xff));
		j += 4;

		setActivate(((long)data[j] & 0xff) << 24
				| ((long)data[j + 1] & 0xff) << 16
				| ((long)data[j + 2] & 0xff) << 8
				| ((long)data[j + 3] & 0xff));
		j += 4;

		setExpire(((long)data[j] & 0xff) << 24
				| ((long)data[j + 1] & 0xff) << 16
				| ((long)data[j + 2] & 0xff) << 8
				| ((long)data[j + 3] & 0xff));
		j += 4;

		for(int i=0; i<32; i++) {
			work[i] = data[j++];
		}
		userPublicKey.setX(work);
		for(int i=0; i<32; i++) {
			work[i] = data[j++];
		}
		userPublicKey.setY(work);

		for(int i=0; i<32; i++) {
			work[i] = data[j++];
		}
		ownerSignature.setR(work);
		for(int i=0; i<32; i++) {
			work[i] = data[j++];
		}
		ownerSignature.setS(work);

		ret = true;

		return ret;
	}

	public long getCompanyID() {
		return companyID;
	}

	void setCompanyID(long companyID) {
		this.companyID = companyID;
	}

	public long getActivate() {
		return activate;
	}

	/**
	 * Writes the low 32 bits big-endian, the inverse of the read in setByteData: activate
	 * 0x01020304 gives {1, 2, 3, 4}; getExpireByte and getKeyNumberByte work the same way.
	 */
	public byte[] getActivateByte() {
		byte[] ret = {
				(byte) ((activate >> 24) & 0xff),
				(byte) ((activate >> 16) & 0xff),
				(byte) ((activate >> 8) & 0xff),
				(byte) (activate & 0xff),
		};

		return ret;
	}

	public void setActivate(long activate) {
		this.activate = activate;
	}

	public long getExpire() {
		return expire;
	}

	public byte[] getExpireByte() {
		byte[] ret = {
				(byte) ((expire >> 24) & 0xff),
				(byte) ((expire >> 16) & 0xff),
				(byte) ((expire >> 8) & 0xff),
				(byte) (expire & 0xff),
		};

		return ret;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public long getKeyNumber() {
		return keyNumber;
	}

	public byte[] getKeyNumberByte() {
		byte[] ret = {
				(byte) ((keyNumber >> 24) & 0xff),
				(byte) ((keyNumber >> 16) & 0xff),
				(byte) ((keyNumber >> 8) & 0xff),
				(byte) (keyNumber & 0xff),
		};

		return ret;
	}

	public void setKeyNumber(long keyNumber) {
		this.keyNumber = keyNumber;
	}

	public long getLockID() {
		return lockID;
	}

	public void setLockID(long lockID) {
		this.lockID = lockID;
	}

	/**
	 * Returns the held object itself, so changes the caller makes to it alter this key.
	 */
	public SPublicKey getUserPublicKey() {
		return userPublicKey;
	}

	public void setUserPublicKey(SPublicKey userPublicKey) {
		this.userPublicKey.copy(userPublicKey);
	}

	public SPublicKey getOwnerPublicKey() {
		return ownerPublicKey;
	}

	public void setOwnerPublicKey(SPublicKey ownerPublicKey) {
		if (this.ownerPublicKey == null) {
			this.ownerPublicKey = new SPublicKey();
		}
		this.ownerPublicKey.copy(ownerPublicKey);
	}

	public SSignature getOwnerSignature() {
		return ownerSignature;
	}

	public void setOwnerSignature(SSignature ownerSignature) {
		if (this.ownerSignature == null) {
			this.ownerSignature = new SSignature();
		}
		this.ownerSignature.copy(ownerSignature);
	}
}
