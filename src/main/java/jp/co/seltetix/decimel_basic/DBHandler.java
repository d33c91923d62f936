/*
 * Keeps lock records, their unlock log entries and electric key records in an on-device SQLite
 * database file named "config" with three tables. Each public method builds its own DBOpenHelper,
 * opens a connection, runs its SQL and closes the connection before returning normally. Instance
 * methods use the static context stored by the constructor, so a DBHandler must be constructed
 * before any of them is called; the two static methods take their own Context instead. Values are
 * spliced into SQL text with String.format, and byte arrays become hex blob literals through
 * byteArrayToBlobString. Times are stored as whole seconds, as Calendar milliseconds divided by
 * 1000, and are multiplied by 1000 again when loaded.
 */
package jp.co.seltetix.decimel_basic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.Date;

class DBHandler {
	private static final String TAG = "DBHandler";
	/**
	 * Shared by every DBHandler instance and overwritten by each constructor call, so instance
	 * methods use the Context of the most recently constructed handler; it stays null until the
	 * first construction.
	 */
	private static Context context = null;
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the helper run onUpgrade on an existing file,
	 * which drops and recreates all three tables and so discards every stored row.
	 */
	private static final int DB_VERSION = 1;

    /**
     * A new helper is built for each operation; SQLiteOpenHelper calls onCreate when the "config"
     * file has no schema yet and onUpgrade when its stored version is lower than DB_VERSION.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper{
        private static final String databaseFile = "config";

        public DBOpenHelper(Context context){
            super(context, databaseFile, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createElectronicLockTable( db );
            createUnlockLogTable( db );
            createElectricKeyTable( db );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Upgrading does not migrate data: the three tables are dropped, then onCreate
                // rebuilds them empty.
                removeTables(db);
            onCreate(db);
        }

        private void removeTables( SQLiteDatabase db ){
            String sql = "drop table " + tableUnlockLog + ";";
            db.execSQL(sql);
            sql = "drop table " + tableElectricKey + ";";
            db.execSQL(sql);
            sql = "drop table " + tableElectronicLock + ";";
            db.execSQL(sql);
        }

        /**
         * Same steps as onCreate, callable directly; because every CREATE uses IF NOT EXISTS,
         * running it on a database that already has the tables changes nothing, which is why the
         * constructor can call it unconditionally.
         */
        private void createTables( SQLiteDatabase db ){
            createElectronicLockTable( db );
            createUnlockLogTable( db );
            createElectricKeyTable( db );
        }

        /**
         * The unique constraint spans every column except rawData, so inserting an entry with the
         * same lockID, opener type, index, key number and timestamp fails with a constraint error
         * even if rawData differs; addLogEntry reports that as false and saveElectronicLock skips
         * it.
         */
        private void createUnlockLogTable( SQLiteDatabase db ){
            String sql =   "CREATE TABLE IF NOT EXISTS " + tableUnlockLog + "("
                    + "   lockID            integer,"
                    + "   openerType        integer,"
                    + "   registeredIndex   integer,"
                    + "   electricKeyNumber integer,"
                    + "   timestamp         integer,"
                    + "   rawData           blob,"
                    + "   unique( lockID, openerType, registeredIndex, electricKeyNumber, timestamp )" + ");";
            db.execSQL(sql);
        }

        /**
         * unique(companyID, keyNumber) makes a second insert of the same pair fail, which
         * saveElectricKey reports as false; several rows for one lockID are allowed, and
         * loadElectricKey chooses among them.
         */
        private void createElectricKeyTable( SQLiteDatabase db ){
            String sql =  "CREATE TABLE IF NOT EXISTS " + tableElectricKey + "("
                    + "   companyID       integer,"
                    + "   activate        integer,"
                    + "   expire          integer,"
                    + "   keyNumber       integer,"
                    + "   lockID          integer,"
                    + "   ownerPublicKeyX blob,"
                    + "   ownerPublicKeyY blob,"
                    + "   ownerSignatureR blob,"
                    + "   ownerSignatureS blob,"
                    + "   unique( companyID, keyNumber )" + ");";
            db.execSQL(sql);
        }

        /**
         * lockID is the primary key, so there is at most one row per lock; saveElectronicLock
         * depends on its bare insert failing for a known lockID and then updates that row column
         * by column.
         */
        private void createElectronicLockTable( SQLiteDatabase db ){
            String sql =  "CREATE TABLE IF NOT EXISTS " + tableElectronicLock + "("
                    + "   lockID                    integer primary key,"
                    + "   firmwareRevision          blob,"
                    + "   supplyVoltageLevel        integer,"
                    + "   batteryVoltageLevel       integer,"
                    + "   temperatureLevel          integer,"
                    + "   volumeSetting             integer,"
                    + "   mannerModeEnable          integer,"
                    + "   autoLockEnable            integer,"
                    + "   autoDetectionEnable       integer,"
                    + "   forceLockEnable           integer,"
                    + "   batteryLevelVisibleOnLock integer,"
                    + "   rtc                       integer,"
                    + "   peripheralIdentifier      text,"
                    + "   registeredDate            integer,"
                    + "   lastAccessDate            integer" + ");";
            db.execSQL(sql);
        }
    }

	// Constructor
	DBHandler( Context context ){
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		// Opening a writable database here is what triggers onCreate or onUpgrade for a new or
		// older file before any other method runs.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		dbOpenHelper.createTables(db);
		db.close();

		DBHandler.context = context;
	}

	// add LogEntry
	public boolean addLogEntry(long lockID, LogEntry logEntry){
		// Inserts one unlock log row for lockID and returns true only if execSQL did not throw;
		// SQLiteConstraintException is a subclass of SQLiteException, so a duplicate entry is
		// logged and gives false.
		boolean ret = false;

		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		String sql = "insert into " + tableUnlockLog + "( lockID, openerType, registeredIndex, electricKeyNumber, timestamp, rawData )";
		// Example: lockID 5, opener raw value 1, index 0, key number 3, timestamp 100 and raw data
		// {0x0A} produce " values( 5, 1, 0, 3, 100, X'0a' );"; null raw data becomes NULL.
		sql += String.format(" values( %d, %d, %d, %d, %d, %s );", lockID, logEntry.getOpenerType().rawValue(), logEntry.getRegisteredIndex(), logEntry.getElectricKeyNumber(), logEntry.getTimestamp(), byteArrayToBlobString( logEntry.getRawData() ) );

		try{
			db.execSQL(sql);
			ret = true;
		}catch( SQLiteException e ){
			Log.d( TAG, e.getMessage() );
		}

		db.close();

		return ret;
	}
	
	// remove unlock logs
	public void removeUnlockLog( long lockID ){
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		// There is no catch here, so an SQLiteException from the delete propagates to the caller;
		// endTransaction in the finally block still runs and, without setTransactionSuccessful,
		// nothing is committed.
		db.beginTransaction();
		try{
			String sql = "DELETE FROM " + tableUnlockLog + " WHERE lockID = " + lockID + ";";
			db.execSQL(sql);
		
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		db.close();
	}

	// get Number Of Keys
	public static int nElectricKey( Context context ){
		// Counts electric key rows across all companies and locks; returns 0 when the table is
		// empty or the query throws.
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		int ret=0;

		String sql = "SELECT keyNumber FROM " + tableElectricKey + ";";
		Log.d( TAG, sql );
		try{
			Cursor cursor = db.rawQuery(sql, new String[]{});
			cursor.moveToFirst();
			ret = cursor.getCount();
			cursor.close();
		}catch( SQLiteException e ){
			Log.d( TAG, e.getMessage() );
		}
		db.close();

		return ret;
	}

    /**
     * Returns the key numbers stored for companyID, or null, never a zero-length array, when there
     * are none or the query throws; callers must check for null, as updateKeyList does.
     */
    public long[] getElectricKeyNumberList( long companyID ){
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		long ret[]=null;

		String sql = "SELECT keyNumber FROM " + tableElectricKey + " WHERE companyID = " + companyID + ";";
		Log.d( TAG, sql );
		try{
			Cursor cursor = db.rawQuery(sql, new String[]{});
			cursor.moveToFirst();
			if( cursor.getCount() > 0 ){
				ret = new long[ cursor.getCount() ];
				// Walks the rows in step with the cursor: moveToFirst above positions row 0 and
				// moveToNext at the end of each pass moves to the next, so the loop must keep both
				// calls.
				for( int i=0; i<cursor.getCount(); i++ ){
					ret[i] = cursor.getLong( cursor.getColumnIndex( "keyNumber" ) );
					cursor.moveToNext();
				}
			}
			cursor.close();
		}catch( SQLiteException e ){
			Log.d( TAG, e.getMessage() );
		}
		db.close();

		return ret;
    }

	public void removeExpirationElectricKey(){
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		// Deletes keys of every company whose expire is earlier than the current time in seconds;
		// for example 5,000,123 ms becomes 5000, so a key with expire 4999 is removed and one with
		// expire 5000 is kept.
		String sql = "DELETE FROM " + tableElectricKey + " WHERE expire < " + Calendar.getInstance().getTime().getTime()/1000 + ";";
		try{
			db.execSQL(sql);
		}catch( SQLiteException e ){
			Log.d( TAG, e.getMessage() );
		}
		db.close();
	}
	
	/**
	 * Synchronises stored keys for companyID with keyIDList in three steps: delete stored keys not
	 * in the list, delete expired keys, then return the listed keys still missing from the table.
	 * Example: stored {1,2,3}, list {2,4}: 1 and 3 are deleted, 2 survives if unexpired and {4} is
	 * returned. keyIDList must not be null, since its length is read in the loops.
	 */
	public long[] updateKeyList( long companyID, long[] keyIDList ){
		long[] existKeyIDList = getElectricKeyNumberList( companyID );
		if( existKeyIDList != null ){
			DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			
			// The deletions of the first step run in one transaction; if any delete throws, the
			// exception is logged and endTransaction rolls all of them back, and the method
			// carries on with the next step.
			db.beginTransaction();
			try{
				for( int i=0; i<existKeyIDList.length; i++ ){
					boolean isContain = false;
					for( int j=0; j<keyIDList.length; j++ ){
						if( existKeyIDList[i] == keyIDList[j] ){
							isContain = true;
							break;
						}
					}
					if( !isContain ){
						String sql = "DELETE FROM " + tableElectricKey + " WHERE companyID = " + companyID + " AND keyNumber = " + existKeyIDList[i] + ";";
						db.execSQL(sql);
					}
				}
				
				db.setTransactionSuccessful();
			}catch( SQLiteException e ){
				Log.d( TAG, e.getMessage() );
			}finally{
				db.endTransaction();
			}
			db.close();
		}
		// delete expiration key
		removeExpirationElectricKey();
		
		// Re-read after both deletion steps so the comparison below is made against the keys that
		// actually remain.
		existKeyIDList = this.getElectricKeyNumberList( companyID );
		// When no keys remain for the company, this block is skipped and the caller gets keyIDList
		// back unchanged, the same array; in the example above, if key 2 had expired, {2,4} would
		// be returned.
		if( existKeyIDList != null ){
			int keyCount=0;
			// First pass only counts missing keys so the result array can be sized exactly; the
			// second pass repeats the same test to fill it. Duplicates in keyIDList are kept: a
			// list {4,4} with nothing stored as 4 gives {4,4}.
			for( int i=0; i<keyIDList.length; i++ ){
				boolean isContain = false;
				for( int j=0; j<existKeyIDList.length; j++ ){
					if( keyIDList[i] == existKeyIDList[j] ){
						isContain = true;
						break;
					}
				}
				if( !isContain ){
					keyCount++;
				}
			}
			
			if( keyCount == 0 ){
				// Null, not an empty array, signals that every listed key is already stored.
				keyIDList = null;
			}else{
				long[] addKeyIDList = new long[keyCount];
				keyCount=0;
				for( int i=0; i<keyIDList.length; i++ ){
					boolean isContain = false;
					for( int j=0; j<existKeyIDList.length; j++ ){
						if( keyIDList[i] == existKeyIDList[j] ){
							isContain = true;
							break;
						}
					}
					if( !isContain ){
						addKeyIDList[keyCount] = keyIDList[i];
						keyCount++;
					}
				}
				keyIDList = addKeyIDList;
			}
		}

		return keyIDList;
	}

    /**
     * Inserts one key row and returns true only if execSQL did not throw; a second key with the
     * same companyID and keyNumber hits the unique constraint and gives false. getOwnerPublicKey
     * and getOwnerSignature must not return null, since their parts are read before the insert.
     */
    public boolean saveElectricKey( ElectricKey electricKey ){
        boolean ret = false;
        
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        
        String ownerPublicKeyX = byteArrayToBlobString( electricKey.getOwnerPublicKey().getX() );
        String ownerPublicKeyY = byteArrayToBlobString( electricKey.getOwnerPublicKey().getY() );
        String ownerSignatureR = byteArrayToBlobString( electricKey.getOwnerSignature().getR() );
        String ownerSignatureS = byteArrayToBlobString( electricKey.getOwnerSignature().getS() );
        String sql = "insert into " + tableElectricKey + "( companyID, activate, expire, keyNumber, lockID, ownerPublicKeyX, ownerPublicKeyY, ownerSignatureR, ownerSignatureS )";
        sql += String.format(" values( %d, %d, %d, %d, %d, %s, %s, %s, %s );", electricKey.getCompanyID(), electricKey.getActivate(), electricKey.getExpire(), electricKey.getKeyNumber(), electricKey.getLockID(), ownerPublicKeyX, ownerPublicKeyY, ownerSignatureR, ownerSignatureS);

		try{
			db.execSQL(sql);
			ret = true;
		}catch( SQLiteException e ){
			Log.d( TAG, e.getMessage() );
		}
        
        db.close();
        return ret;
    }

	/**
	 * Deletes every key row stored for lockID, whatever its company or key number; an
	 * SQLiteException is logged and the delete is rolled back.
	 */
	public void removeElectricKey( long lockID ){
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		db.beginTransaction();
		try{
			String sql = "DELETE FROM " + tableElectricKey + " WHERE lockID = " + lockID + ";";
			db.execSQL(sql);		
			db.setTransactionSuccessful();
		}catch( SQLiteException e ){
			Log.d( TAG, e.getMessage() );
		}finally{
			db.endTransaction();
		}
		db.close();
	}

	public void removeElectricKey( ElectricKey electricKey ){
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        String ownerPublicKeyX = byteArrayToBlobString( electricKey.getOwnerPublicKey().getX() );
        String ownerPublicKeyY = byteArrayToBlobString( electricKey.getOwnerPublicKey().getY() );
		db.beginTransaction();
		try{
			// Matches on lockID, both public key parts, activate and expire; companyID, keyNumber
			// and the signature are not compared, so every row sharing these five values is
			// deleted. A null key part becomes the literal NULL, and "= NULL" matches no row in
			// SQL.
			String sql = "DELETE FROM " + tableElectricKey + " WHERE lockID = " + electricKey.getLockID() + " AND ownerPublicKeyX = " + ownerPublicKeyX + " AND ownerPublicKeyY = " + ownerPublicKeyY + " AND activate = " + electricKey.getActivate() + " AND expire = " + electricKey.getExpire() + ";";
			db.execSQL(sql);		
			db.setTransactionSuccessful();
		}catch( SQLiteException e ){
			Log.d( TAG, e.getMessage() );
		}finally{
			db.endTransaction();
		}
		db.close();
	}

    /**
     * Returns the key for lockID that is already active (activate not later than now in seconds)
     * with the latest expire, ties going to the highest keyNumber; returns null when no row
     * qualifies. expire only orders the rows here, and removeExpirationElectricKey is what deletes
     * expired keys.
     */
    public ElectricKey loadElectricKey( long lockID ){
        ElectricKey ret = new ElectricKey();
        
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        // Example: rows (expire 200, key 1), (expire 200, key 2) and (expire 100, key 9), all
        // active, sort as key 2, key 1, key 9, so only key 2 is read from the first row.
        String sql = "SELECT * FROM " + tableElectricKey + " WHERE lockID = " + lockID + " AND activate <= " + Calendar.getInstance().getTime().getTime()/1000 +" ORDER BY expire DESC, keyNumber DESC;";
		Log.d( TAG, sql );
		Cursor cursor = db.rawQuery(sql, new String[]{});
		cursor.moveToFirst();
		if( cursor.getCount() > 0 ){
			Log.d( TAG, "loadElectricKey:"+cursor.getCount() );
			if( cursor.getCount() > 0 ){
                long workLong;
                
                workLong = cursor.getLong( cursor.getColumnIndex( "companyID" ) );
                ret.setCompanyID( workLong );
                
                workLong = cursor.getLong( cursor.getColumnIndex( "expire" ) );
                ret.setExpire( workLong );
                
                workLong = cursor.getLong( cursor.getColumnIndex( "activate" ) );
                ret.setActivate( workLong );
                
                // keyNumber is read with getInt and then widened to long, unlike the other
                // columns, which use getLong.
                workLong = cursor.getInt( cursor.getColumnIndex( "keyNumber" ) );
                ret.setKeyNumber( workLong );
                
                workLong = cursor.getLong( cursor.getColumnIndex( "lockID" ) );
                ret.setLockID( workLong );
                
                {
                	byte[] workByteArray1 = cursor.getBlob( cursor.getColumnIndex( "ownerPublicKeyX" ) );
                	byte[] workByteArray2 = cursor.getBlob( cursor.getColumnIndex( "ownerPublicKeyY" ) );
                	// The two blob columns are combined back into one SPublicKey, mirroring how
                	// saveElectricKey split it into X and Y.
                	ret.setOwnerPublicKey( new SPublicKey( workByteArray1, workByteArray2 ) );
                }

                {
                	byte[] workByteArray1 = cursor.getBlob( cursor.getColumnIndex( "ownerSignatureR" ) );
                	byte[] workByteArray2 = cursor.getBlob( cursor.getColumnIndex( "ownerSignatureS" ) );
                	ret.setOwnerSignature( new SSignature( workByteArray1, workByteArray2 ) );
                }
			}
			cursor.close();
			db.close();
		}else{
			cursor.close();
			db.close();
			// With no matching row the ElectricKey built at the start is dropped, so callers must
			// test the result for null.
			ret = null;
		}
        
        return ret;
    }

	// save to SQLite electronicLock databases
	public boolean saveElectronicLock( ElectronicLock electronicLock ){
		// Stores a lock as an upsert: a bare insert creates the row if needed, per-column updates
		// then fill it, and finally its log entries are inserted. Returns false only when the
		// update transaction fails; failed log inserts do not change the result.
		boolean ret = true;
		Log.d( TAG, "saveElectronicLock" );
		
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		{ // Open entry
			// For a lockID already stored, this insert breaks the primary key and the
			// SQLiteConstraintException is logged and ignored, so the updates below overwrite the
			// existing row instead.
			String sql = String.format("insert into %s( lockID ) values( %d );", tableElectronicLock, electronicLock.getLockID() );
			
			try{
				db.execSQL( sql );
			}catch( SQLiteConstraintException e ){
				Log.d( TAG, "saveElectronicLock:"+e.getMessage() );
			}
		}

		try{
			// All column updates share one transaction: if any execSQL throws, endTransaction
			// rolls every update back, ret becomes false and the log entries are still attempted.
			db.beginTransaction();
			
			{
				// A null firmware revision is written as NULL through byteArrayToBlobString.
				String sql = String.format("update %s set firmwareRevision = %s          where lockID = %d;", tableElectronicLock, byteArrayToBlobString( electronicLock.getFirmwareRevision() ), electronicLock.getLockID() );
				db.execSQL( sql );
			}
			{
				String sql = String.format("update %s set supplyVoltageLevel = %d        where lockID = %d;", tableElectronicLock, electronicLock.getSupplyVoltageLevelByte(), electronicLock.getLockID() );
				db.execSQL( sql );
			}
			{
				String sql = String.format("update %s set batteryVoltageLevel = %d       where lockID = %d;", tableElectronicLock, electronicLock.getBatteryVoltageLevel(), electronicLock.getLockID() );
				db.execSQL( sql );
			}
			{
				String sql = String.format("update %s set temperatureLevel = %d          where lockID = %d;", tableElectronicLock, electronicLock.getTemperatureLevelByte(), electronicLock.getLockID() );	
				db.execSQL( sql );
			}
			{
				String sql = String.format("update %s set volumeSetting = %d             where lockID = %d;", tableElectronicLock, electronicLock.getVolumeSettingByte(), electronicLock.getLockID() );	
				db.execSQL( sql );
			}
			{
				String sql = String.format("update %s set mannerModeEnable = %d          where lockID = %d;", tableElectronicLock, electronicLock.getMannerModeEnableByte(), electronicLock.getLockID() );	
				db.execSQL( sql );
			}
			{
				String sql = String.format("update %s set autoLockEnable = %d            where lockID = %d;", tableElectronicLock, electronicLock.getAutoLockEnableByte(), electronicLock.getLockID() );	
				db.execSQL( sql );
			}
			{
				String sql = String.format("update %s set autoDetectionEnable = %d       where lockID = %d;", tableElectronicLock, electronicLock.getAutoDetectionEnableByte(), electronicLock.getLockID() );	
				db.execSQL( sql );
			}
			{
				String sql = String.format("update %s set forceLockEnable = %d           where lockID = %d;", tableElectronicLock, electronicLock.getForceLockEnableByte(), electronicLock.getLockID() );	
				db.execSQL( sql );
			}
			{
				String sql = String.format("update %s set batteryLevelVisibleOnLock = %d where lockID = %d;", tableElectronicLock, electronicLock.getBatteryLevelVisibleOnLockByte(), electronicLock.getLockID() );	
				db.execSQL( sql );
			}
			{
				// Calendar values are stored as seconds; for example 12,345,678 ms becomes 12345,
				// dropping the sub-second part. getRTC, getRegisteredDate and getLastAccessDate
				// must not return null, since getTime is called on them.
				String sql = String.format("update %s set rtc = %d                       where lockID = %d;", tableElectronicLock, electronicLock.getRTC().getTime().getTime()/1000, electronicLock.getLockID() );	
				db.execSQL( sql );
			}
			{
				// identifier is bound as a parameter instead of being spliced into the SQL text
				String sql = String.format("update %s set peripheralIdentifier = ?       where lockID = %d;", tableElectronicLock, electronicLock.getLockID() );	
				db.execSQL( sql, new Object[]{ String.valueOf( electronicLock.getIdentifier() ) } );
			}
			{
				String sql = String.format("update %s set registeredDate = %d            where lockID = %d;", tableElectronicLock, electronicLock.getRegisteredDate().getTime().getTime()/1000, electronicLock.getLockID() );	
				db.execSQL( sql );
			}
			{
				String sql = String.format("update %s set lastAccessDate = %d            where lockID = %d;", tableElectronicLock, electronicLock.getLastAccessDate().getTime().getTime()/1000, electronicLock.getLockID() );	
				db.execSQL( sql );
			}
			
			db.setTransactionSuccessful();
		}catch( SQLiteException e ){
			Log.d( TAG, e.getMessage() );
			ret = false;
		}finally{
			db.endTransaction();
		}

		// save log entry
		int m = electronicLock.nLog();
		// Log entries are inserted outside the transaction, so each one that succeeds is committed
		// alone; entries already stored hit the unique constraint and are skipped. Only
		// SQLiteConstraintException is caught here, so other SQLite errors propagate to the
		// caller.
		for( int i=0; i<m; i++ ){
			LogEntry logEntry = electronicLock.getLogEntry(i); 
			// log
			String sql = "insert into " + tableUnlockLog + "( lockID, openerType, registeredIndex, electricKeyNumber, timestamp, rawData )";
			sql += String.format(" values( %d, %d, %d, %d, %d, %s );", electronicLock.getLockID(), logEntry.getOpenerType().rawValue(), logEntry.getRegisteredIndex(), logEntry.getElectricKeyNumber(), logEntry.getTimestamp(), byteArrayToBlobString( logEntry.getRawData() ) );

			try{
				db.execSQL(sql);
			}catch( SQLiteConstraintException e ){
				Log.d( TAG, "saveElectronicLock:Lock Information Entry already exist:"+e.getMessage() );
			}
		}

		db.close();
		
		return ret;
	}

	/**
	 * Deletes only the lock row; unlock log and electric key rows with the same lockID stay, and
	 * removeUnlockLog and removeElectricKey(long) delete them. As in removeUnlockLog, an
	 * SQLiteException propagates after the transaction is rolled back.
	 */
	public void removeElectronicLock( long lockID ){
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		db.beginTransaction();
		try{
			String sql = "DELETE FROM " + tableElectronicLock + " WHERE lockID = " + lockID + ";";
			db.execSQL(sql);
		
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * True when the lock table holds at least one row, for any lockID; false when it is empty or
	 * the query throws.
	 */
	public static boolean isLockRegistered( Context context ){
		boolean ret = false;

		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
        String sql = "SELECT * FROM " + tableElectronicLock + ";";
		
		try{
			Cursor cursor = db.rawQuery(sql, new String[]{});
			cursor.moveToFirst();
			Log.d( TAG, "isLockRegistered:"+cursor.getCount() );
			if( cursor.getCount() > 0 ){
				ret = true;
			}
			cursor.close();
		}catch( SQLiteException e ){
			Log.d( TAG, "isLockRegistered:"+e.getMessage() );
		}
		
		db.close();
		
		return ret;
	}

	public boolean existLockIdentifier( String identifier ){
		boolean ret = false;

		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
        // Given a null argument, String.valueOf(Object) returns "null", so the query then looks
        // for that text rather than for an absent identifier.
        String sql = "SELECT * FROM " + tableElectronicLock + " WHERE peripheralIdentifier = ?;";
		Log.d( TAG, sql );
		
		try{
			Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf( identifier ) });
			cursor.moveToFirst();
			Log.d( TAG, "existLockIdentifier:"+cursor.getCount() );
			if( cursor.getCount() > 0 ){
				ret = true;
			}
			cursor.close();
		}catch( SQLiteException e ){
			Log.d( TAG, "existLockIdentifier:"+e.getMessage() );
		}
		
		db.close();
		
		return ret;
	}
	
	// load from SQLite electronicLock databases
	public ElectronicLock loadElectronicLock( long lockID ){
		// Loads the lock row for lockID and then its unlock log entries; returns null when no row
		// exists or the first query throws, in which case the log is not read.
		ElectronicLock ret = new ElectronicLock();

		DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
        {
	        String sql = "SELECT * FROM " + tableElectronicLock
	        			+ " WHERE lockID = " + lockID 
	        			+ ";";
			Log.d( TAG, sql );
			
	        try {
	            Cursor cursor = db.rawQuery(sql, new String[]{});
	            cursor.moveToFirst();
				Log.d( TAG, "loadElectronicLock:"+cursor.getCount() );
	            if( cursor.getCount() > 0 ){
	            	// lockID is the primary key, so this loop runs at most once.
	            	for( int i=0; i<cursor.getCount(); i++ ){
		                {
		                	long workLong;

		                	workLong = cursor.getLong( cursor.getColumnIndex( "lockID" ) );
		                	ret.setLockID( workLong );
		                }
		                {
		                	byte workByteArray[] = cursor.getBlob( cursor.getColumnIndex( "firmwareRevision" ) );
		                    // This setter and the ones for supply voltage, temperature and volume
		                    // return false for a value they reject; that is only logged and
		                    // loading carries on with the remaining columns.
		                    if( !ret.setFirmwareRevision( workByteArray ) ){
		                        Log.d( TAG, "Error:loadElectronicLock:firmwareRevision" );
		                    }
		                }
		        		{
		        			// The stored integer is cast to byte, keeping its low 8 bits, so 200
		        			// becomes -56 and 300 becomes 44.
		        			byte workByte = (byte)cursor.getInt( cursor.getColumnIndex( "supplyVoltageLevel" ) );
		                    if( !ret.setSupplyVoltageLevel( workByte ) ){
		                        Log.d( TAG, "Error:loadElectronicLock:supplyVoltageLevel" );
		                    }
		        		}
		        		{
		        			byte workByte = (byte)cursor.getInt( cursor.getColumnIndex( "batteryVoltageLevel" ) );
		        			ret.setBatteryVoltageLevel( workByte );
		        		}
		                {
		                	byte workByte = (byte)cursor.getInt( cursor.getColumnIndex( "temperatureLevel" ) );
		                    if( !ret.setTemperatureLevel( workByte ) ){
		                        Log.d( TAG, "Error:loadElectronicLock:temperatureLevel" );
		                    }
		                }
		        		{
		        			byte workByte = (byte)cursor.getInt( cursor.getColumnIndex( "volumeSetting" ) );
		                    if( !ret.setVolumeSetting( workByte ) ){
		                        Log.d( TAG, "Error:loadElectronicLock:volumeSetting" );
		                    }
		        		}
		        		{
		        			byte workByte = (byte)cursor.getInt( cursor.getColumnIndex( "mannerModeEnable" ) );
		        			ret.setMannerModeEnable( workByte );
		        		}
		        		{
		        			byte workByte = (byte)cursor.getInt( cursor.getColumnIndex( "autoLockEnable" ) );
		        			ret.setAutoLockEnable( workByte );
		        		}
		        		{
		        			byte workByte = (byte)cursor.getInt( cursor.getColumnIndex( "autoDetectionEnable" ) );
		        			ret.setAutoDetectionEnable( workByte );
		        		}
		        		{
		        			byte workByte = (byte)cursor.getInt( cursor.getColumnIndex( "forceLockEnable" ) );
		        			ret.setForceLockEnable( workByte );
		        		}
		        		{
		        			byte workByte = (byte)cursor.getInt( cursor.getColumnIndex( "batteryLevelVisibleOnLock" ) );
		        			ret.setBatteryLevelVisibleOnLock( workByte );
		        		}
	                    {
	                    	Calendar c = Calendar.getInstance();
		                	long workLong = cursor.getLong( cursor.getColumnIndex( "rtc" ) );
		                    // Stored seconds are turned back into milliseconds; for example 12345
		                    // becomes 12,345,000 ms.
		                    c.setTime( new Date( 1000*workLong ) );
		                    ret.setRTC(c);
		                }
	                    {
	                    	String workString = cursor.getString( cursor.getColumnIndex( "peripheralIdentifier" ) );
	                    	// A null or empty identifier is not passed to setIdentifier, so the
	                    	// value the new ElectronicLock starts with stays in place.
	                    	if( ( workString != null )
	    	                	&& !workString.equals( "" ) ){
	    	                	ret.setIdentifier( workString );
	    	                }
	                	}
	                    {
	                    	Calendar c = Calendar.getInstance();
		                	long workLong = cursor.getLong( cursor.getColumnIndex( "registeredDate" ) );
		                    c.setTime( new Date( 1000*workLong ) );
		                    ret.setRegisteredDate(c);

		                	workLong = cursor.getLong( cursor.getColumnIndex( "lastAccessDate" ) );
		                    c.setTime( new Date( 1000*workLong ) );
		                    ret.setLastAccessDate(c);
		                }

		                cursor.moveToNext();
	            	}
	            }else{
	            	// 見つからない為エラー
	            	ret = null;
	            }
	            cursor.close();
	        }catch( SQLiteException e ){
	        	ret = null;
				Log.d( TAG, "loadElectronicLock:"+e.getMessage() );
	        }
        }

        if( ret != null ){
	        // log
			{
		        String sql = "SELECT * FROM " + tableUnlockLog
		        			+ " WHERE lockID = " + lockID
		        			+ " ORDER BY timestamp DESC;";
		        // The log query runs outside any try block, so an SQLiteException here propagates
		        // to the caller; entries reach addLog newest first because of the descending
		        // timestamp order.
		        Cursor cursor = db.rawQuery(sql, new String[]{});
				cursor.moveToFirst();
				for( int i=0; i<cursor.getCount(); i++ ){
		        	LogEntry entry = new LogEntry();
		        	
	        		// openerType
	        		{
	        			byte workByte = (byte)cursor.getInt( cursor.getColumnIndex( "openerType" ) );
	        			entry.setOpenerType( workByte );
	        		}
	        		// registeredIndex
	        		{
	        			entry.setRegisteredIndex( cursor.getInt( cursor.getColumnIndex( "registeredIndex" ) ) );
	        		}
	        		// electricKeyNumber
	        		{
	        			entry.setElectricKeyNumber( cursor.getInt( cursor.getColumnIndex( "electricKeyNumber" ) ) );
	        		}
	        		// timestamp
	        		{
	        			// timestamp is read with getInt and then widened to long.
	        			long workLong = cursor.getInt( cursor.getColumnIndex( "timestamp" ) );
	        			entry.setTimestamp(workLong);
	        		}
	        		// rawData
					{
						byte[] workByteArray = cursor.getBlob( cursor.getColumnIndex( "rawData" ) );
						entry.setRawData(workByteArray);
					}
					ret.addLog(entry);
					
					cursor.moveToNext();
		        }
				Log.d( TAG, "loadElectronicLock:"+ret.nLog() );
				cursor.close();
			}
        }

        db.close();

		return ret;
	}

	/**
	 * Turns bytes into an SQLite hex blob literal for splicing into SQL text. For example, {0x0A,
	 * (byte)0xFF} gives "X'0aff'", because %02x prints a negative byte as its unsigned two-digit
	 * form. A null array gives NULL and a zero-length array the empty blob "X''".
	 */
	private static String byteArrayToBlobString( byte[] data ){
		String ret="NULL";

		if( data != null ){
			ret = "X'";
			for( int i=0; i<data.length; i++ ){
				ret += String.format( "%02x", data[i] );
			}
			ret += "'";
		}

		return ret;
	}
	
	// Table names
	private static final String tableElectronicLock = "electronicLock";
	/**
	 * These names are static so the nested DBOpenHelper can use them too; renaming one makes
	 * CREATE TABLE IF NOT EXISTS add a new empty table, and rows stored under the old name are no
	 * longer read.
	 */
	private static final String tableUnlockLog = "unlockLog";
	private static final String tableElectricKey = "electricKey";
}
