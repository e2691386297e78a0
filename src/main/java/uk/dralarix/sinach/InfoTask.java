package uk.dralarix.sinach;

import android.os.AsyncTask;

/**
 * Base of the track and station info lookups. A screen keeps the running one so that it can
 * cancel it; each task reports to its listener on the UI thread (onPostExecute).
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
