/*
 * Handles a successful add-to-favorites response. It marks the thread as favorited, stores the
 * returned favid, shows the server's errormsg as a long toast, refreshes the favorite menu item
 * and posts a ProfileChangeEvent.
 */
package com.mivarex.forum.detail

import android.view.MenuItem
import android.widget.Toast
import com.mivarex.forum.data.Favorite
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.ThreadDetail
import com.mivarex.forum.events.ProfileChangeEvent
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus

/**
 * 收藏响应
 */
internal class ThreadDetailFavoriteAddConsumer(
    private val detail: ThreadDetail,
    private val activity: ThreadDetailActivity,
    private val item: MenuItem
) :
    Consumer<HttpResult<Favorite>> {
    override fun accept(result: HttpResult<Favorite>) {
        detail.thread.isfavorited = 1

        detail.thread.favid = result.data.favid

        Toast.makeText(activity, result.errormsg, Toast.LENGTH_LONG).show()

        // The thread fields are updated first, so the menu title is refreshed after the new state
        // is set.
        activity.updateFavoriteMenuTitle(item)
        //notify profile page
        EventBus.getDefault().post(ProfileChangeEvent())
    }
}
