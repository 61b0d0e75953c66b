/*
 * Builds Universal Image Loader DisplayImageOptions presets. Every preset caches on disk and
 * applies EXIF orientation, and all but the low-memory preset also cache in memory. They differ in
 * placeholder drawable, corner rounding, scale type and bitmap format. defaultBuilder provides the
 * grey-placeholder base that three presets extend before building.
 */
package com.talneza.molishuwu.util;

import android.graphics.Bitmap;

import com.talneza.molishuwu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImageOptions {

    /**
     * No placeholder images, so the view keeps its current content while loading and on failure.
     */
    public DisplayImageOptions createNoneOptions() {
        DisplayImageOptions option = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
        return option;
    }

    /**
     * Returns the builder unbuilt so callers can add a displayer or a scale type first; the grey
     * bg_eeeeee drawable shows while loading, for an empty URI and on failure.
     */
    public DisplayImageOptions.Builder defaultBuilder() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).showImageOnLoading(R.drawable.bg_eeeeee).showImageForEmptyUri(R.drawable.bg_eeeeee).showImageOnFail(R.drawable.bg_eeeeee);
        return builder;
    }

    /**
     * default options with placeholder drawables for loading, empty uri and failure
     */
    public DisplayImageOptions createOptions() {
        DisplayImageOptions option = defaultBuilder().build();
        return option;
    }

    /**
     * round corner for img
     */
    public DisplayImageOptions createEllipseOptions(int radius) {
        return defaultBuilder().displayer(new RoundedBitmapDisplayer(radius)).build();
    }

    /**
     * exactly scale type for img
     */
    public DisplayImageOptions createExactlyOptions() {
        // EXACTLY_STRETCHED scales the bitmap to exactly the target size, enlarging it if needed.
        return defaultBuilder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
    }

    public DisplayImageOptions createEllipseAvatarOptions(int radius) {
        // Same caching as the default, but default_avatar is the placeholder and corners use the
        // given radius.
        DisplayImageOptions option = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).showImageOnFail(R.drawable.default_avatar).showImageOnLoading(R.drawable.default_avatar).showImageForEmptyUri(R.drawable.default_avatar)
                .displayer(new RoundedBitmapDisplayer(radius)).build();
        return option;
    }


    public DisplayImageOptions createRoundAvatarOptions() {
        // A corner radius of 360 turns a square image of up to 720 pixels a side into a circle.
        DisplayImageOptions option = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).showImageOnFail(R.drawable.default_avatar).showImageOnLoading(R.drawable.default_avatar).showImageForEmptyUri(R.drawable.default_avatar)
                .displayer(new RoundedBitmapDisplayer(360)).build();
        return option;
    }

    public DisplayImageOptions createRoundAvatarNoneOptions() {
        // Circular like createRoundAvatarOptions, but with the none drawable as the placeholder.
        DisplayImageOptions option = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).showImageOnFail(R.drawable.none).showImageOnLoading(R.drawable.none).showImageForEmptyUri(R.drawable.none)
                .displayer(new RoundedBitmapDisplayer(360)).build();
        return option;
    }


    public DisplayImageOptions createOptionsForOom() {
        // For memory pressure: RGB_565 uses 2 bytes per pixel instead of 4, IN_SAMPLE_INT
        // subsamples by an integer factor, and the memory cache is off while the disk cache stays
        // on.
        DisplayImageOptions option = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(false).cacheOnDisk(true)
                .considerExifParams(true).showImageOnLoading(R.drawable.bg_eeeeee).showImageForEmptyUri(R.drawable.bg_eeeeee).showImageOnFail(R.drawable.bg_eeeeee)
                .build();
        return option;
    }
}
