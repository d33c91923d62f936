/*
 * Provides static logging helpers that share one directory path. The Context constructor stores
 * the app's external files directory there. makeFilename then names a per-day yyyyMMdd.log file in
 * it, and removeOldLog deletes such files older than seven days; both helpers do nothing useful
 * while path is null. d discards its arguments and returns 0.
 */
package jp.co.seltetix.decimel_basic;

import android.content.Context;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class Log {
	private final static String TAG = "Log";

	private static final boolean logEnable = false;

    private static String path = null;

	Log() {
	}

    /**
     * path is static, so one construction sets it for every caller, and a null directory leaves
     * any earlier value in place.
     */
    Log(Context context) {
        File f = context.getExternalFilesDir(null);
        if(f == null || f.toString() == null) {
            return;
        } else {
	        path = f.toString();
        }
    }

	public static int d(String tag, String msg) {
		return 0;
	}

    private static String makeTimestamp() {
        String ret;

		Calendar c = Calendar.getInstance();
		ret = String.format("%02d:%02d:%02d",
				c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND));
        return ret;
    }

    private static String makeFilename() {
        String ret;

        if(path == null) {
	        ret = null;
        } else {
	        Calendar c = Calendar.getInstance();
	        // Calendar months run 0–11, hence the +1.
	        ret = String.format("%s/%04d%02d%02d.log", path, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
        }
        return ret;
    }

    private static void removeOldLog() {
		if(path == null) {
			return;
		}

    	// 日付100%固定のフォーマット
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		Calendar today = Calendar.getInstance();

		File[] files = new File(path).listFiles();
		for(int i=0; i<files.length; i++) {
			if(!files[i].isFile()) {
				continue;
			}
			if(!files[i].getName().endsWith(".log")) {
				continue;
			}

			Calendar c = Calendar.getInstance();
			// A name whose first eight characters do not parse as yyyyMMdd is logged and left in
			// place.
			try {
				c.setTime(formatter.parse(files[i].getName().substring(0, 8)));

				// Whole days come from truncating division. Names parse to midnight, so a file
				// named eight days back gives at least 8 and is deleted, while one named seven
				// days back gives 7 and stays.
				long keepDate = (today.getTime().getTime() - c.getTime().getTime())/(1000*60*60*24);
				if(keepDate > 7) {
					if (!files[i].delete()) {
						android.util.Log.d(TAG, "Error: remove log file");
					}
				}
			} catch (ParseException parseException) {
				android.util.Log.d("Log", parseException.getMessage());
			}
		}
	}
}
