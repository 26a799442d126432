/*
 * Handles a successful remove-from-favorites response, the counterpart of
 * ThreadDetailFavoriteAddConsumer. It clears isfavorited, resets favid to 0, shows the server's
 * errormsg as a long toast, refreshes the menu item and posts a ProfileChangeEvent.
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
 * 收藏取消响应
 */
internal class ThreadDetailFavoriteRemoveConsumer(
    private val detail: ThreadDetail,
    private val activity: ThreadDetailActivity,
    private val item: MenuItem
) :
    Consumer<HttpResult<Favorite>> {
    override fun accept(result: HttpResult<Favorite>) {
        detail.thread.isfavorited = 0
        detail.thread.favid = 0

        Toast.makeText(activity, result.errormsg, Toast.LENGTH_LONG).show()
        // Called only after both fields are cleared, so the refresh sees the removed state.
        activity.updateFavoriteMenuTitle(item)
        //notify profile page
        EventBus.getDefault().post(ProfileChangeEvent())
    }
}
