/*
 * Stand-in for the picture loader's display options and their builder; hands on to Universal Image Loader
 * (com.nostra13.universalimageloader.core.DisplayImageOptions).
 */
package b.e.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class c_2 {

    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    /**
     * Builds display options.
     */
    public static class b_2 {

        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        /**
         * Sets the drawable shown while a picture loads.
         */
        public b_2 b(int drawableRes) {
            builder.showImageOnLoading(drawableRes);
            return this;
        }

        /**
         * Turns the memory cache on or off.
         */
        public b_2 a(boolean cacheInMemory) {
            builder.cacheInMemory(cacheInMemory);
            return this;
        }

        /**
         * Turns the disk cache on or off.
         */
        public b_2 b(boolean cacheOnDisk) {
            builder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        /**
         * Returns the options.
         */
        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
