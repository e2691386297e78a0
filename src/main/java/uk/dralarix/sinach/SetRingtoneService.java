package uk.dralarix.sinach;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's types): copies it to shared storage, registers it with the media store and
 * makes it the default. Reports RINGTONE_SET, or ERROR with its message, by local broadcast.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "uk.dralarix.sinach.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			if (item.type.isLiveStream()) {
				throw new IOException(getString(R.string.set_ringtone_live_stream));
			}
			String directory = Environment.DIRECTORY_RINGTONES;
			String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			if (type == RingtoneManager.TYPE_NOTIFICATION) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			} else if (type == RingtoneManager.TYPE_ALARM) {
				directory = Environment.DIRECTORY_ALARMS;
				kind = MediaStore.Audio.AudioColumns.IS_ALARM;
			}
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
			file.getParentFile().mkdirs();
			// Asset uris are relative to the playlist folder when one is set
			try (InputStream in = item.isAsset()
					? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
					: new URL(item.uri).openStream();
				 OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			String path = file.getAbsolutePath();
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// A file set before is registered anew
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(kind, true);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, getContentResolver().insert(table, values));
		} catch (IOException | RuntimeException e) {
			result = new Intent(PREFIX + "ERROR").putExtra("uk.dralarix.sinach.extra.ERROR_MESSAGE", e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
