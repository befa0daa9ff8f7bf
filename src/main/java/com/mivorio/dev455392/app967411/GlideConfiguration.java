package com.mivorio.dev455392.app967411;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefers full 32-bit ARGB bitmaps for decodes built from this builder.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
