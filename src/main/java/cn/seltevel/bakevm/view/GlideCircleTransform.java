package cn.seltevel.bakevm.view;

import android.content.Context;

import com.bumptech.glide.Glide;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Crops a picture to a circle (the avatar on the me tab).
 */
public class GlideCircleTransform extends CropCircleTransformation {

    public GlideCircleTransform(Context context) {
        // Takes bitmaps from Glide's shared pool, so cropping reuses memory.
        super(Glide.get(context).getBitmapPool());
    }
}
