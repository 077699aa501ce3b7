/*
 * Registers on the inbox URI with descendants included, so any change under it calls onChange.
 * Each call reads only the newest message by date and matches its body alone, so older messages
 * are never scanned. start and stop check a flag, so repeated calls register or unregister just
 * once.
 */
package com.yy.gamesdk.logic;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.yy.gamesdk.utils.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Watches the phone's SMS inbox; when a new message arrives whose body the pattern finds (the message
// goes on after the pattern, so find() and not matches()), hands the matcher over on the main thread.
public class SmsObserver extends ContentObserver {
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    public interface SmsMatcher {
        void onMatch(Matcher m);
    }

    private final Pattern mPattern;
    private final SmsMatcher mMatcher;
    private boolean mStarted = false;

    public SmsObserver(String pattern, SmsMatcher matcher) {
        // The handler's looper decides the thread that onChange runs on, and that is the thread
        // onMatch is called on.
        super(new Handler(Looper.getMainLooper()));
        mPattern = Pattern.compile(pattern);
        mMatcher = matcher;
    }

    public void start() {
        if (!mStarted) {
            resolver().registerContentObserver(SMS_INBOX, true, this);
            mStarted = true;
        }
    }

    public void stop() {
        if (mStarted) {
            resolver().unregisterContentObserver(this);
            mStarted = false;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor cursor = resolver().query(SMS_INBOX, new String[] {"body"}, null, null, "date desc");
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                // Column 0 is the body, the only column requested. A change that adds no message
                // still rereads the newest one, so the same message can match more than once.
                Matcher matcher = mPattern.matcher(cursor.getString(0));
                if (matcher.find()) {
                    mMatcher.onMatch(matcher);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The context is looked up on every call and is not held.
     */
    private ContentResolver resolver() {
        return util.getGlobalApplicationContext().getContentResolver();
    }
}
