/*
 * Abstract content provider base holding a per-thread transaction flag.
 */
package uk.dralarix.sinach;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	
	
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
    
}
