/*
 * Loads the medal rules from the forum repository and shows them as a list: the request runs on an
 * IO thread, and the response payload is handed to the main thread. There, an optional summary row
 * and then every rule are put into a MultiTypeAdapter, with one binder for each row type. The
 * loading layout switches between loading, error and content, and its retry button runs the same
 * fetch again. Each subscription goes into one CompositeDisposable, which is cleared in onDestroy.
 */
package com.mivarex.forum.my

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.MedalRule
import com.mivarex.forum.glide.loadBoardIcon
import com.blankj.utilcode.util.StringUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_medal_rule.*
import kotlinx.android.synthetic.main.layout_item_medal_rule.view.*
import kotlinx.android.synthetic.main.layout_item_medal_rule_summary.view.*

import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

class MedalRuleActivity : BaseActivity() {

    companion object {
        val TAG = "MedalRuleActivity"
    }

    /**
     * Collects the first fetch and every retry fetch, so clearing it in onDestroy stops all of
     * their callbacks.
     */
    private val mDisposable = CompositeDisposable()

    /**
     * Binds the header row, which holds the response's common text when the response has one.
     */
    class RuleSummaryBinder : ItemViewBinder<RuleSummary, ViewHolder>() {

        override fun onBindViewHolder(holder: ViewHolder, item: RuleSummary) {
            holder.itemView.tv_summary.text = item.summary
        }

        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
            val view = inflater.inflate(R.layout.layout_item_medal_rule_summary, parent, false)
            return MedalRuleActivity.ViewHolder(view)
        }

    }

    class MedalRuleBinder : ItemViewBinder<MedalRule, ViewHolder>() {

        override fun onBindViewHolder(holder: ViewHolder, item: MedalRule) {
            holder.itemView.imgv_medal.loadBoardIcon(item.medalImage)
            holder.itemView.tv_medal_name.text = item.medalName
            holder.itemView.tv_description.text = item.description
            // Tip text is cleared, then set only when medalEvent is non-null and not blank.
            holder.itemView.tv_tip.text = ""
            item.medalEvent?.takeIf { it.isNotBlank() }?.let {
                holder.itemView.tv_tip.text = StringUtils.getString(R.string.medal_notice, item.medalEvent)
            }
        }

        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
            val view = inflater.inflate(R.layout.layout_item_medal_rule, parent, false)
            return MedalRuleActivity.ViewHolder(view)
        }

    }

    data class RuleSummary(
        val summary: String
    )

    /**
     * Both binders use this holder; their views are reached through synthetic extensions on
     * itemView.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private fun getMedalRules() {
        val disposable = App.forumRepository.getMedalRule()
            .subscribeOn(Schedulers.io())
            .map {
                // Only the payload moves on; errornum and errormsg are logged and not checked. If
                // data is null, RxJava's map rejects the null and the error handler below runs.
                Log.i(TAG, "getMedalRules#onSuccess: ${it.errornum}, ${it.errormsg}")
                it.data
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                // A null or empty rule list counts as a failure even when a common summary is
                // present, so a summary is never shown alone.
                if (it.list == null || it.list.isEmpty()) {
                    Log.w(TAG, "getMedalRules#onSuccess: invalid data.")
                    loading.showError()
                    return@subscribe
                }
                Log.i(TAG, "getMedalRules#accept.")
                val items = Items()
                // The summary is added before the rules, so when present it is always the first
                // row.
                it.common?.let {
                    items.add(RuleSummary(it))
                }
                items.addAll(it.list)
                // The layout manager and adapter are built again on each success, so a retry
                // replaces the whole previous list.
                rv_rules.layoutManager = LinearLayoutManager(this)
                val adapter = MultiTypeAdapter(items).apply {
                    register(RuleSummary::class.java, RuleSummaryBinder())
                    register(MedalRule::class.java, MedalRuleBinder())
                }
                rv_rules.adapter = adapter
                loading.showContent()
            }, {
                Log.w(TAG, "onError: $it")
                loading.showError()
            })
        mDisposable.add(disposable)
    }

    private fun initLoadingLayout() {
        loading.setError(R.layout.layout_loading_error)
        loading.setErrorText(getString(R.string.load_error))
        loading.setTextColor(resources.getColor(R.color.title_text))
        loading.setRetryText(getString(R.string.load_refresh))
        // The retry shows the loading state first, then starts a new fetch whose outcome switches
        // the layout to error or content.
        loading.setRetryListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            loading.showLoading()
            getMedalRules()
        }
        val buttonBackground = resources.getDrawable(R.drawable.bg_load_error)
        loading.setButtonBackground(buttonBackground)
    }

    private fun initToolBar() {
        toolbar.setNavigationOnClickListener { view ->
            BsAutoTrackHelper.trackViewOnClick(view)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.setStatusbarTransparent(this)
        // This must come before initToolBar and initLoadingLayout, because both use synthetic view
        // references from this layout.
        setContentView(R.layout.activity_medal_rule)
        initToolBar()
        initLoadingLayout()
        getMedalRules()
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposable.clear()
    }
}
