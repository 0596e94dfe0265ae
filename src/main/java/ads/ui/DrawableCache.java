/*
 * LRU cache from arbitrary keys to Drawable values, built on the androidx LruCache.
 */
package ads.ui;

import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

/**
 * In-memory cache of Drawable resources.
 */
public final class DrawableCache extends LruCache<Object, Drawable>
{
    protected DrawableCache() {
        super(0);
    }

}
