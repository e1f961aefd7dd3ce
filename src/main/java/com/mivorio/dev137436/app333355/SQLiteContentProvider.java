/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, giving each thread its own value.
 */
package com.mivorio.dev137436.app333355;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<Boolean>();
}
