/*
 * Acts as the class linker for Thread rows in LightTopicActivity, choosing for each item which
 * registered binder class draws it; it returns only the five classes passed to that registration.
 */
package com.mivarex.forum.forums

import com.mivarex.forum.data.Thread
import com.mivarex.forum.home.InfoPollCardBinder
import com.mivarex.forum.home.InfoTextCardBinder
import com.mivarex.forum.home.InfoThreadViewBinder
import com.mivarex.forum.home.ThreeThumbnailsInfoCardBinder
import com.mivarex.forum.home.ThumbnailInfoCardBinder

import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder

/**
 * Picks the binder for a thread by its show type, poll flag and image count.
 **/
object ThreadClassLinker:ClassLinker<Thread>{

    override fun index(t: Thread): Class<out ItemViewBinder<Thread, *>> {
        // Under show type 3 the poll check wins over images: 2 images give
        // ThumbnailInfoCardBinder, 5 give ThreeThumbnailsInfoCardBinder, and 0 fall through to
        // InfoTextCardBinder.
        if (t.showtype == 3) {
            if (t.special == 1) {
                return InfoPollCardBinder::class.java
            }
            val imagesCount = t.images.size
            if (imagesCount in 1..2) {
                return ThumbnailInfoCardBinder::class.java
            } else if (imagesCount in 3..Int.MAX_VALUE) {
                return ThreeThumbnailsInfoCardBinder::class.java
            }
        } else {
            if (t.special == 1) {
                return InfoPollCardBinder::class.java
            }
            return InfoThreadViewBinder::class.java
        }
        return InfoTextCardBinder::class.java

    }
}
