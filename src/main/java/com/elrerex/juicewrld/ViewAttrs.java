package com.elrerex.juicewrld;

/**
 * Hands on the styleable arrays that aapt generates in R, under the names the views read.
 */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
