package uk.dralarix.sinach;

import com.bumptech.glide.f_2;

/**
 * Implements the {@link com.bumptech.glide.d.a_2} interface so that
 * images are decoded preferring ARGB_8888.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * Only this one value is set, and every other builder setting is left as it was.
     */
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
