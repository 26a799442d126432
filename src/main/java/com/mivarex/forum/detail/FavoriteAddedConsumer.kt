/*
 * RxJava consumer for a successful add-favorite response: marks the shown thread as favorited,
 * stores the favorite id from the response data, toasts the server's message, then asks the
 * activity to refresh the menu item's title.
 */
package com.mivarex.forum.detail

import android.view.MenuItem
import android.widget.Toast
import com.mivarex.forum.data.Favorite
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.ThreadDetail
import io.reactivex.functions.Consumer

class FavoriteAddedConsumer(
    private val detail: ThreadDetail,
    private val activity: ThreadDetailActivity,
    private val item: MenuItem
) : Consumer<HttpResult<Favorite>> {
    override fun accept(result: HttpResult<Favorite>) {
        detail.thread.isfavorited = 1
        detail.thread.favid = result.data.favid
        Toast.makeText(activity, result.errormsg, Toast.LENGTH_LONG).show()
        activity.updateFavoriteMenuTitle(item)
    }

}
