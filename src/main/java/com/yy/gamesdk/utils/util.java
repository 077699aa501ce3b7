/*
 * Gathers static helpers that reach the running process without a Context being passed in. Most of
 * them start from getGlobalApplicationContext, which finds the current Application by reflection
 * on the platform's ActivityThread and logs and returns null if that fails. The file helpers turn
 * a read or write failure into a log line and a null or empty result, not an exception.
 */
package com.yy.gamesdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class util {
	private static final String TAG = "util";
	private static final String PREFS_NAME = "yygamesdk";

	// The running Application, from the process's ActivityThread; not cached, as it is the one running now.
	public static Context getGlobalApplicationContext() {
		try {
			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			return (Context) activityThread.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			Log.e(TAG, "no current application: " + e);
			return null;
		}
	}

	// The activities of this process, from ActivityThread's records of them.
	public static Activity[] GetAllRunningActivities() {
		ArrayList<Activity> activities = new ArrayList<Activity>();
		try {
			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
			Field recordsField = activityThread.getDeclaredField("mActivities");
			recordsField.setAccessible(true);
			// The field names are looked up on each record's own class. Any reflective failure
			// jumps to the catch, keeping only the activities collected before it.
			for (Object record : ((Map<?, ?>) recordsField.get(thread)).values()) {
				Field activityField = record.getClass().getDeclaredField("activity");
				activityField.setAccessible(true);
				Activity activity = (Activity) activityField.get(record);
				if (activity != null) {
					activities.add(activity);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot list the running activities: " + e);
		}
		// Returns an array even after a failure, empty when nothing was found.
		return activities.toArray(new Activity[activities.size()]);
	}

	// Held by this app alone (signature level, declared in the manifest): the SDK's receivers take their
	// responses only from senders that hold it.
	public static String getBroadcastPermission() {
		return getGlobalApplicationContext().getPackageName() + ".permission.GAMESDK_BROADCAST";
	}

	public static SharedPreferences getSharedPreferences() {
		return getGlobalApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getConfigPath() {
		// The trailing slash lets callers append a bare file name, for example getConfigPath() +
		// "a.dat".
		return getGlobalApplicationContext().getFilesDir().getAbsolutePath() + "/";
	}

	public static Object getObjectFromFile(String path) {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			Log.e(TAG, "cannot read " + path + ": " + e);
			return null;
		}
	}

	/**
	 * The object must be Serializable. A failure only logs, and the method returns normally either
	 * way.
	 */
	public static void saveObjectToFile(Object obj, String path) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
			try {
				out.writeObject(obj);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot write " + path + ": " + e);
		}
	}

	/**
	 * A missing or unreadable file gives an empty Properties, so lookups return null rather than
	 * throwing.
	 */
	public static Properties loadConfig(String path) {
		Properties properties = new Properties();
		try {
			InputStream in = new FileInputStream(path);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot read " + path + ": " + e);
		}
		return properties;
	}

	public static String getCurrentTimeSec() {
		// Gives whole seconds since the epoch as a decimal string, so 1500 ms becomes "1".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static void toast_short(String text) {
		// Uses the application context, so it needs no activity but must run on a thread with a
		// looper.
		Toast.makeText(getGlobalApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	public static void toast_long(String text) {
		Toast.makeText(getGlobalApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	@SuppressWarnings("deprecation")
	public static AlertDialog showProgressDlg(Context context, String message, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	// The SIM's line number, or null when there is none or it may not be read.
	public static String getTelephoneNumber() {
		try {
			TelephonyManager tm = (TelephonyManager) getGlobalApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Without the phone permission this call throws the SecurityException caught below.
			return tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}
}
