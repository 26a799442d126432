/*
 * Declares a Glide BitmapTransformation subclass that overrides both the disk cache key update and
 * the bitmap transform step.
 */
package com.mivarex.forum.glide

import android.graphics.Bitmap

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

class GlideCircleTransform : BitmapTransformation() {
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        TODO("not implemented")
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        TODO("not implemented")
    }

}
