/*
 * Glide module that sets only the preferred decode format; it leaves the component registry as it
 * is.
 */
package com.miritix.luckydube;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Asks for 32-bit ARGB bitmaps, favouring colour quality over memory.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // The app adds no components of its own; Glide's defaults stay.
    }

}
