package com.mivarex.forum.detail

import com.mivarex.forum.data.ThreadPost
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder

// link post data to different binder
// post data with replies is linked to RepliedPostBinder, otherwise BasicPostBinder
internal object ThreadPostClassLinker : ClassLinker<ThreadPost> {
    override fun index(post: ThreadPost): Class<out ItemViewBinder<ThreadPost, *>> {
        // A null reply list and an empty one both map to BasicPostBinder, since a null safe call
        // compared with true gives false.
        return if (post.replies?.isNotEmpty() == true) {
            RepliedPostBinder::class.java
        } else {
            BasicPostBinder::class.java
        }
    }
}
