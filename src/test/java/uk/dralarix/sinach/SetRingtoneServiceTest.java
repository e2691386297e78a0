/*
 * Drives SetRingtoneService the way a player's set-as-sound action does, and checks both outcomes
 * it reports over the local broadcast manager. A fake provider registered under the "media"
 * authority records every inserted row. The test can then read back the file path and flags the
 * service stored, and the URI the system default now points to. Broadcasts reach the shared
 * results list in call order, so the first call's outcome sits at index 0 and the second's at
 * index 1.
 */
package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The host's media store: keeps the registered rows' values. */
    public static class MediaStoreHost extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "audio/ogg"; }
        /**
         * The id is rows.size() after the add, so the first insert gets 1 and the second 2; the
         * test's expected default URI ending in /1 relies on this.
         */
        public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in arrival order; it is a field so the anonymous receiver
     * can append to it.
     */
    private final List<Intent> results = new ArrayList<>();

    /** Starts the service with the intent the players' setAsSound sends. */
    private void setAsSound(AudioItem item, int type) {
        // The extras carry the item, the asset subfolder its file is read from, and which system
        // sound slot (a RingtoneManager type) to fill.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("uk.dralarix.sinach.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("uk.dralarix.sinach.SetRingtoneService.AUDIO_FOLDER", "Audio628636")
                .putExtra("uk.dralarix.sinach.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread, so its file copy, insert and
        // settings change are done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so idling it hands the service's
        // broadcasts to the receiver before the caller reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackBecomesDefaultNotificationSoundAndLiveStreamIsRefused() {
        // Registering under the "media" authority makes the service's MediaStore inserts land in
        // this provider, where rows can be inspected.
        MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        IntentFilter filter = new IntentFilter("uk.dralarix.sinach.SetRingtoneService.RINGTONE_SET");
        filter.addAction("uk.dralarix.sinach.SetRingtoneService.ERROR");
        // An intent matches only if the filter lists every category it carries, so the default
        // category lets such broadcasts through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);

        // An asset track set as notification sound should bring a success broadcast and a copy in
        // the public notifications folder with the asset's byte length. It should also add a media
        // row pointing at that copy and flagged as a notification, and make the first inserted row
        // the system default.
        setAsSound(new AudioItem("morning.ogg", "Morning", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("uk.dralarix.sinach.SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "morning.ogg");
        assertEquals(new File("src/main/assets/Audio628636/morning.ogg").length(), copy.length());
        assertEquals(copy.getAbsolutePath(), media.rows.get(0).getAsString("_data"));
        assertTrue(media.rows.get(0).getAsBoolean("is_notification"));
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());

        // A live stream cannot become a ringtone: the service answers with an error broadcast
        // carrying the live-stream message, which lands second in results.
        setAsSound(new AudioItem("http://localhost:8000/stream", "Station", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_RINGTONE);
        assertEquals("uk.dralarix.sinach.SetRingtoneService.ERROR", results.get(1).getAction());
        assertEquals(app.getString(R.string.set_ringtone_live_stream), results.get(1).getStringExtra("uk.dralarix.sinach.extra.ERROR_MESSAGE"));
    }
}
