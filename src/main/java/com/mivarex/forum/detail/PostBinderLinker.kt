/*
 * Picks the binder class for each post in the multitype list, so posts with replies and posts
 * without them are laid out differently.
 */
package com.mivarex.forum.detail

import com.mivarex.forum.data.ThreadPost
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder

object PostBinderLinker : ClassLinker<ThreadPost> {
    override fun index(post: ThreadPost): Class<out ItemViewBinder<ThreadPost, *>> {
        // orEmpty makes a null replies list count as empty, so such a post gets BasicPostBinder
        // rather than RepliedPostBinder.
        return if (post.replies.orEmpty().isEmpty()) BasicPostBinder::class.java else RepliedPostBinder::class.java
    }
}
