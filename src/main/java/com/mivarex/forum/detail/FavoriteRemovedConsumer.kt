/*
 * Counterpart of the add consumer for a successful removal response: clears the thread's favorited
 * flag, resets its favid to zero, toasts the server's message, then asks the activity to refresh
 * the menu item's title.
 */
package com.mivarex.forum.detail

import android.view.MenuItem
import android.widget.Toast
import com.mivarex.forum.data.Favorite
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.ThreadDetail
import io.reactivex.functions.Consumer

class FavoriteRemovedConsumer(
    private val detail: ThreadDetail,
    private val activity: ThreadDetailActivity,
    private val item: MenuItem
) : Consumer<HttpResult<Favorite>> {
    override fun accept(it: HttpResult<Favorite>) {
        detail.thread.isfavorited = 0
        detail.thread.favid = 0
        Toast.makeText(activity, it.errormsg, Toast.LENGTH_LONG).show()
        activity.updateFavoriteMenuTitle(item)
    }
}
