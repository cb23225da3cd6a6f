package com.elrerex.juicewrld;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * ARGB_8888 stores four bytes per pixel, trading memory for image quality.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer full-quality ARGB_8888 bitmaps
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
