/*
 * Stand-in for the picture loader the app uses for item pictures, logos and template screenshots; hands on to
 * Universal Image Loader (com.nostra13.universalimageloader.core.ImageLoader).
 */
package b.e.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {

    private static d_2 instance;

    private final ImageLoader loader;

    private d_2(ImageLoader loader) {
        this.loader = loader;
    }

    /**
     * Returns the one shared loader.
     */
    public static synchronized d_2 e() {
        if (instance == null) {
            instance = new d_2(ImageLoader.getInstance());
        }
        return instance;
    }

    /**
     * Sets the loader up with the given configuration (later calls are ignored by the loader).
     */
    public void a(e_2 configuration) {
        loader.init(configuration.configuration);
    }

    /**
     * Empties the memory cache.
     */
    public void a() {
        loader.clearMemoryCache();
    }

    /**
     * Empties the disk cache.
     */
    public void b() {
        loader.clearDiskCache();
    }

    /**
     * Stops all running loads.
     */
    public void c() {
        loader.stop();
    }

    /**
     * Loads the picture at the given URI into the view.
     */
    public void a(String uri, ImageView view) {
        loader.displayImage(uri, view);
    }

    /**
     * Loads the picture at the given URI into the view with the given options.
     */
    public void a(String uri, ImageView view, c_2 options) {
        loader.displayImage(uri, view, options == null ? null : options.options);
    }
}
