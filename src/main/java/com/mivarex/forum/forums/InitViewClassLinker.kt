package com.mivarex.forum.forums

import com.mivarex.forum.data.Thread
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder

/**
 * Picks a forum thread's card: polls first, then by image count (none: text, 1 or 2: one
 * thumbnail, 3 or more: three thumbnails).
 */
object InitViewClassLinker : ClassLinker<Thread> {

    override fun index(t: Thread): Class<out ItemViewBinder<Thread, *>> {
        return when {
            t.isPoll -> PollCardBinder::class.java
            t.images.isEmpty() -> TextThreadCardBinder::class.java
            t.images.size < 3 -> ThumbnailThreadCardBinder::class.java
            else -> ThreeThumbnailsThreadCardBinder::class.java
        }
    }
}
