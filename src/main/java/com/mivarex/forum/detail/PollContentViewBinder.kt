/*
 * Renders a poll as a RecyclerView item: onBindViewHolder fills the header and builds one row per
 * option into poll_options. It also wires the option checkboxes and the vote button. While voting
 * is pending, option clicks go through onPollOptionClicked, which keeps the checked boxes in
 * pollSelected within maxChoices and enables vote. Vote then joins the selected option ids and
 * passes them to the listener given at construction. pollSelected belongs to the binder, not the
 * holder, so every bound poll shares it, and it is emptied on each bind.
 */
package com.mivarex.forum.detail

import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.Poll
import com.mivarex.forum.data.PollOption
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils

import kotlinx.android.synthetic.main.poll_layout.view.*
import kotlinx.android.synthetic.main.poll_option_item.view.*

import me.drakeet.multitype.ItemViewBinder

class PollContentViewBinder(val activity: Activity, private val listener: (String) -> Unit) : ItemViewBinder<Poll, PollContentViewBinder.ViewHolder>() {

    /**
     * Checked boxes in click order; the vote handler reads their PollOption tags to build the
     * submitted ids.
     */
    private val pollSelected = ArrayList<CheckBox>()
    private fun onPollOptionClicked(itemView: View, v: View, maxChoices: Int) {
        val cb = (v as CheckBox)
        // With one choice allowed the boxes act like radio buttons: checking one unchecks every
        // tracked box, and unchecking it leaves nothing selected.
        if (maxChoices == 1) {
            if (cb.isChecked) {
                for (cb1 in pollSelected) {
                    cb1.isChecked = false
                }
            }
            pollSelected.clear()
            if (cb.isChecked) {
                pollSelected.add(cb)
            }
        } else if (maxChoices > 1) {
            if (cb.isChecked) {
                if (pollSelected.size < maxChoices) {
                    pollSelected.add(cb)
                } else {
                    cb.isChecked = false
                }
            } else {
                pollSelected.remove(cb)
            }
        }
        // Vote is enabled only while at least one box is tracked.
        itemView.vote.isEnabled = (pollSelected.size > 0)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.poll_layout, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * allowvotetype values that end voting for this user; any other value counts as pending.
     */
    private val HAS_VOTED = 4
    private val DEADLINE_VOTE = 5
    override fun onBindViewHolder(holder: ViewHolder, item: Poll) {
        val itemView = holder.itemView
        val ctx = itemView.context
        val voters = item.voterscount
        val optionStatus = item.allowvotetype
        val pending = !(optionStatus == HAS_VOTED || optionStatus == DEADLINE_VOTE)
        val single = item.multiple == 0
        itemView.poll_title.text = ctx.getString(if (single) R.string.poll_single_selection else R.string.poll_multiple_selection)
        val maxChoices = item.maxchoices
        itemView.poll_desc_votes.text = ctx.getString(if (pending) R.string.poll_desc_open else R.string.poll_desc_closed, voters)
        if (item.expiration > 0) {
            // expiration is in seconds, the countdown needs milliseconds
            val duration = item.expiration * 1000 - TimeUtils.getMillisByNow(0, 1)
            itemView.dueTimeTV.text = ctx.getString(R.string.prefix_due)
            itemView.dueTimeCV.start(duration)
            itemView.dueTimeCV.visibility = View.VISIBLE
        } else {
            // Without an expiration the countdown is hidden and the label shows a closed or voting
            // status instead.
            itemView.dueTimeCV.visibility = View.GONE
            val statusDesc = if (item.allowvotetype == 5) ctx.getString(R.string.poll_closed) else ctx.getString(R.string.poll_voting)
            itemView.dueTimeTV.text = statusDesc
        }
        val hasVotedOptions = ArrayList<View>()
        // Rows from an earlier bind of this recycled view are removed before the new ones are
        // added.
        itemView.poll_options.removeAllViews()
        val if_layoutInflater = LayoutInflater.from(ctx)
        var index = 0
        // polloptions must be non-null here; the !! throws otherwise.
        for (option in item.polloptions!!) {
            val if_itemView = if_layoutInflater.inflate(R.layout.poll_option_item, itemView.poll_options, false)
            if_itemView.option_text.text = option.polloption
            // Pending polls show checkboxes and an empty bar; closed polls hide the checkboxes and
            // show percent, vote count and a filled bar.
            if_itemView.option.visibility = if (pending) View.VISIBLE else View.GONE
            if_itemView.option_percent.visibility = if (pending) View.GONE else View.VISIBLE
            if_itemView.option_count.visibility = if (pending) View.GONE else View.VISIBLE
            val percent = option.percent.toInt()
            if_itemView.progressBar.progress = if (pending) 0 else percent
            if_itemView.option_percent.text = "($percent%)"
            if_itemView.option_count.text = ctx.getString(R.string.poll_total_suffix, option.votes)
            if (pending) {
                // The tag links the checkbox back to its option so the vote handler can read
                // polloptionid.
                if_itemView.option.tag = option
                if_itemView.option.setOnClickListener {
                    when (item.allowvotetype) {
                        3 -> {//未获得权限
                            ToastUtils.showShort(R.string.poll_without_permission)
                        }
                        5 -> {//投票已截止
                            ToastUtils.showShort(R.string.poll_closed)
                        }
                        else -> {
                            onPollOptionClicked(itemView, it, maxChoices)
                        }
                    }
                }
            }
            if (option.myvoted) {
                hasVotedOptions.add(if_itemView)
            }
            val valueColor = ctx.getColor(if (pending) R.color.poll_progress_default else R.color.poll_progress_value)
            val progressBar = if_itemView.progressBar.progressDrawable as LayerDrawable
            // mutate() gives this row its own drawable state, so tinting the progress layer does
            // not recolor other bars built from the same resource; SRC mode replaces the layer's
            // color with the tint.
            val progressDrawable = progressBar.getDrawable(1).mutate()
            progressDrawable.setTintMode(PorterDuff.Mode.SRC)
            progressDrawable.setTint(valueColor)
            progressBar.setDrawable(1, progressDrawable)
            itemView.poll_options.addView(if_itemView, index++)
        }
        // Once voting is closed, the options this user voted for are retinted with the highlight
        // color, overriding the color set in the loop.
        if (!pending) {
            val maxValueColor = ctx.getColor(R.color.poll_progress_most)
            for (if_itemView in hasVotedOptions) {
                val progressBar = if_itemView.progressBar.progressDrawable as LayerDrawable
                val progressDrawable = progressBar.getDrawable(1).mutate()
                progressDrawable.setTintMode(PorterDuff.Mode.SRC)
                progressDrawable.setTint(maxValueColor)
                progressBar.setDrawable(1, progressDrawable)
            }
        }
        // Selections from any earlier bind are dropped so the vote button starts from an empty
        // choice.
        pollSelected.clear()
        if (item.allowvotetype == 4) {
            itemView.vote.text = ctx.getString(R.string.poll_submited)
        } else {
            itemView.vote.text = ctx.getString(R.string.poll_submit)
        }
        if (pending) {
            itemView.vote.isEnabled = false
            itemView.vote.setOnClickListener {

                // Stops here when Util.gotoLoginOrContinue returns false, before any state is
                // touched.
                if (!Util.gotoLoginOrContinue(activity, Util.COMMENT_ACTION)) {
                    return@setOnClickListener
                }
                // Disabling the button before calling the listener keeps a second tap from
                // submitting again; it is enabled again only when an option click leaves a box
                // selected.
                if (!itemView.vote.isEnabled)
                    return@setOnClickListener
                itemView.vote.isEnabled = false

                // Ids are joined with commas in selection order; for example, options 12 then 15
                // give "12,15".
                val pollOptionIds = StringBuilder()
                for (cb in pollSelected) {
                    val pollOption = cb.tag as PollOption
                    if (pollOptionIds.isNotEmpty()) {
                        pollOptionIds.append(",")
                    }
                    pollOptionIds.append(pollOption.polloptionid)
                }
                listener(pollOptionIds.toString())
            }
        } else {
            // Closed polls keep the button disabled, and this bind sets no click handler.
            itemView.vote.isEnabled = false
        }
    }

}
