package uk.dralarix.sinach;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache index from app storage, one request after another, and registers it with
 * AudioCacheService under its file name before broadcasting LOADED (else FILE_NOT_FOUND or ERROR).
 * The broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("uk.dralarix.sinach.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("uk.dralarix.sinach.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
