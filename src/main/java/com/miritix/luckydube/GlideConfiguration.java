package com.miritix.luckydube;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets Glide's preferred bitmap decode format for the app.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Prefers full 32-bit ARGB_8888 decoding.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
