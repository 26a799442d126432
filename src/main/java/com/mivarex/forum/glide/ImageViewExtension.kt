/*
 * Extension functions that load an image URL into an ImageView through Glide. Each one sets its
 * own placeholder and error drawable, disk cache policy and, for some, a transformation, each
 * suited to one kind of picture. Most use DiskCacheStrategy.RESOURCE, so only the decoded and
 * transformed result is written to disk, and a repeat load with the same options skips decoding.
 * userIconImage is the exception and bypasses both caches.
 */
package com.mivarex.forum.glide

import android.widget.ImageView

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.mivarex.forum.R
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

/**
 * 加载全屏图片
 */
fun ImageView.detailLoadContentImage(url: String?){
    val options= RequestOptions()
        .placeholder(R.drawable.ic_logo_place_holder)
        .error(R.drawable.ic_logo_place_holder)
        .transform(GlideRoundTransform(6))
    Glide.with(context).load(url).apply(options).into(this)
}

/**
 * 加载用户头像
 */
fun CircleImageView.loadAvatar(url: String?){
    Glide.with(context).load(url)
        .placeholder(R.drawable.avatar_default)
        .error(R.drawable.avatar_default)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .into(this)
}

fun ImageView.loadBoardBannerImage(url: String?){
    // Sets a background drawable behind the image, separate from the placeholder and error
    // drawables Glide draws in the view's content.
    background = context.getDrawable(R.drawable.bg_place_holder)
    Glide.with(context)
            .load(url)
            .placeholder(R.drawable.board_head_default)
            .error(R.drawable.board_head_default)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .into(this)
}


fun ImageView.loadBoardIcon(url: String?) {
    Glide.with(context).load(url)
        .placeholder(R.drawable.ic_board_default)
        .error(R.drawable.ic_board_default)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .into(this)
}
fun ImageView.loadCircleBoardIcon(url: String?) {
    Glide.with(context)
            .load(url)
            .placeholder(R.drawable.ic_board_default)
            .error(R.drawable.ic_board_default)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .into(this)
}

/**
 * 加载中间显示图
 */
fun ImageView.loadContentImage(url: String?){
    this.scaleType = ImageView.ScaleType.CENTER
    val options= RequestOptions()
        .placeholder(R.drawable.ic_logo_place_holder)
        .error(R.drawable.ic_logo_place_holder)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .transform(GlideRoundTransform(6))
    Glide.with(context).load(url).apply(options).into(this)
}

fun ShapedImageView.loadThumbnailImage(url: String?) {
    this.scaleType = ImageView.ScaleType.CENTER
    val options = RequestOptions()
        .centerCrop()
        .placeholder(R.drawable.home_bg_image)
        .error(R.drawable.home_bg_image)
        .priority(Priority.HIGH)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .transform(GlideRoundTransform())

    Glide.with(context).load(url).apply(options).into(this)
}

/**
 * Disables both disk caching and the memory cache, so each call fetches and decodes the avatar
 * again; the circle crop comes from the cn.udesk.widget transform.
 */
fun ImageView.userIconImage(url: String){
    val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .error(R.drawable.avatar_default)
            .placeholder(R.drawable.avatar_default)
            .transform(cn.udesk.widget.GlideCircleTransform())
            .skipMemoryCache(true)
    Glide.with(context).load(url).apply(options).into(this)


}

/**
 * 加载全屏图片
 */
fun ImageView.detailLoadContentImage(url: String?, width: Int, height: Int){
    // Same as the single-argument version, except that override makes Glide decode to the given
    // width and height instead of the view's measured size.
    val options= RequestOptions()
        .placeholder(R.drawable.ic_logo_place_holder)
        .error(R.drawable.ic_logo_place_holder)
        .transform(GlideRoundTransform(6))
        .override(width, height)
    Glide.with(context).load(url).apply(options).into(this)
}
