/*
 * Shows the user's medal log as a list: it fetches the logs from the forum repository on an IO
 * thread and handles the result on the main thread, where the loading layout switches among
 * loading, empty, error and content views. A successful result refills the shared item list, and
 * the adapter, with MedalLogsViewBinder drawing each row, is then told to redraw. The layout must
 * be set, and the adapter created, before the first fetch runs. Every subscription is held in a
 * composite that is cleared when the activity is destroyed.
 */
package com.mivarex.forum.my

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.MedalLogBean

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_medal_logs.*

import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class MedalLogsActivity : BaseActivity() {

    /**
     * The same list instance is handed to the adapter, so it is changed in place and never
     * reassigned; the adapter shows new entries only after notifyDataSetChanged.
     */
    private val mMedals: Items = Items()
    /**
     * Assigned in initRecyclerView; reading it before then throws, so that call must come before
     * any fetch result arrives.
     */
    private lateinit var mAdapter: MultiTypeAdapter

    /**
     * Each fetch, including each retry, adds its subscription here so that onDestroy can dispose
     * them all together.
     */
    private val mDisposable = CompositeDisposable()

    companion object {
        var TAG: String = "MedalLogsActivity"
            private set
    }

    /**
     * A result ends in the empty view when the error code is not "E00000", when data is null, or
     * when medallogs is null or empty; only a non-empty list shows content. A stream error shows
     * the error view instead.
     */
    private fun getMedalLogs() {
        var disposable: Disposable = App.Companion.forumRepository.getMedalLogs()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({result ->
                if ("E00000" != result.errornum) {
                    Log.i(TAG, "onSuccess: error -> "
                        + result.errornum + ", " + result.errormsg)

                    loading.showEmpty()
                    return@subscribe
                }

                if (result.data == null) {
                    Log.i(TAG, "onSuccess: resp is null!")
                    loading.showEmpty()
                    return@subscribe
                }

                if (result.data.medallogs == null || result.data.medallogs.isEmpty()) {
                    Log.i(TAG, "onSuccess: empty logs.")
                    loading.showEmpty()
                    return@subscribe
                }

                loading.showContent()
                // Clearing first makes a retry replace the old rows rather than append to them.
                mMedals.clear()
                mMedals.addAll(result.data.medallogs)
                mAdapter.notifyDataSetChanged()

            }, {e -> Log.w(TAG, "onError: $e")
                loading.showError()})

        mDisposable.add(disposable)

    }

    private fun initLoadingLayout() {
        loading.setEmpty(R.layout.fragment_list_empty)
        loading.setEmptyImage(R.drawable.ic_no_pm)
        loading.setEmptyText(getString(R.string.no_medal_logs))

        loading.setError(R.layout.layout_loading_error)
        loading.setErrorText(getString(R.string.load_error))
        loading.setTextColor(resources.getColor(R.color.title_text))
        loading.setRetryText(getString(R.string.load_refresh))
        // Retry switches back to the loading view before refetching, so the user sees progress
        // until the new result picks empty, error or content.
        loading.setRetryListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                BsAutoTrackHelper.trackViewOnClick(v)
                loading.showLoading()
                getMedalLogs()
            }
        })

        val drawable = resources.getDrawable(R.drawable.bg_load_error)
        loading.setButtonBackground(drawable)
    }

    private fun initRecyclerView() {
        rv_logs.layoutManager = LinearLayoutManager(this)
        mAdapter = MultiTypeAdapter(mMedals)
        mAdapter.register(MedalLogBean::class.java, MedalLogsViewBinder())

        rv_logs.adapter = mAdapter
    }

    private fun initToolBar() {
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                BsAutoTrackHelper.trackViewOnClick(v)
                finish()
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Util.setStatusbarTransparent(this)
        setContentView(R.layout.activity_medal_logs)

        // These helpers touch views from the layout, so they must run after setContentView.
        initToolBar()
        initLoadingLayout()
        initRecyclerView()

        // The first fetch comes last, because its callback uses mAdapter, which initRecyclerView
        // sets.
        getMedalLogs()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the pending fetches keeps their callbacks from touching the views of a
        // destroyed activity.
        mDisposable.clear()
    }

}
