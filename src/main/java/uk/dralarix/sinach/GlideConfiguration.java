package uk.dralarix.sinach;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

/**
 * Implements the {@link com.bumptech.glide.module.GlideModule} interface so that
 * images are decoded preferring ARGB_8888.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    /**
     * Only this one value is set, and every other builder setting is left as it was.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
