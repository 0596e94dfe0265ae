/*
 * Stand-in for the picture loader's configuration; hands on to Universal Image Loader
 * (com.nostra13.universalimageloader.core.ImageLoaderConfiguration).
 */
package b.e.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class e_2 {

    final ImageLoaderConfiguration configuration;

    private e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Returns the default configuration for the given context.
     */
    public static e_2 a(Context context) {
        return new e_2(ImageLoaderConfiguration.createDefault(context));
    }
}
