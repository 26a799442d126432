/*
 * Shows a user's medal wall, with a profile header, a grid of common medals and a grid of rare
 * medals, and opens a detail or apply dialog when the owner taps a medal. onCreate reads the uid
 * and starts getAcquisitionTime. Each value that call emits runs initData, which zips user info
 * with the merged medal lists and hands the pair to showMedals to build a MultiTypeAdapter. Taps
 * flow from MedalBinder through the section binders into onMedalClicked, which routes by medal
 * type and status to a dialog or a detail request. The Rx subscriptions are kept in fields so
 * later requests can replace them and onDestroy can dispose them all.
 */
package com.mivarex.forum.my

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.PopupWindowCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper
import com.mivarex.forum.App
import com.mivarex.forum.BaseActivity
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.MedalBean
import com.mivarex.forum.data.MedalsMerged
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.glide.loadCircleBoardIcon
import com.mivarex.forum.widget.dialog.medal.CommonMedalLockedDialog
import com.mivarex.forum.widget.dialog.medal.CommonMedalUnlockedDialog
import com.mivarex.forum.widget.dialog.medal.RareMedalApplyFailedDialog
import com.mivarex.forum.widget.dialog.medal.RareMedalApplySuccessDialog
import com.mivarex.forum.widget.dialog.medal.RareMedalApplyingDialog
import com.mivarex.forum.widget.dialog.medal.RareMedalLockedDialog
import com.mivarex.forum.widget.dialog.medal.RareMedalNotPassDialog
import com.mivarex.forum.widget.dialog.medal.RareMedalUnlockedDialog
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import ezy.ui.layout.LoadingLayout

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.Items
import me.drakeet.multitype.MultiTypeAdapter

import retrofit2.HttpException

class MedalWallActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra key holding the Long uid whose wall is shown; onCreate finishes the screen
         * when it is absent.
         */
        const val UID = "UID"
        private const val TAG = "MedalWallActivity"
    }

    /**
     * -1 marks "no uid"; onCreate finishes before any request when the extra still holds this
     * value.
     */
    private var mUid = -1L
    private var mMedalsDisposable: Disposable? = null
    /**
     * The medal whose detail request was last started; onMedalClicked compares it with a new tap
     * so a repeat tap on the same medal is ignored while the request is in flight.
     */
    private var mBeanQuerying: MedalBean? = null
    private var mMedalDetailDisposable: Disposable? = null
    /**
     * Only the latest locked rare-medal dialog is kept, so its callback can be detached when a
     * newer dialog replaces it or the activity is destroyed.
     */
    private var mDialog: RareMedalLockedDialog? = null
    /**
     * Collects the apply requests that the locked dialog hands back, so onDestroy can cancel every
     * one of them at once.
     */
    private var mMedalApplyDisposables = CompositeDisposable()
    private var mUserInfo: UserInfo? = null
    private var mRareMedalsDisposable: Disposable? = null
    private var mAcquisitionTimeDisposable: Disposable? = null
    /**
     * This same list instance is wrapped in the rare MedalType item, so refilling it in
     * refreshRareMedals changes what the rare section shows on its next bind.
     */
    private val mRareMedals = arrayListOf<MedalBean>()

    private fun getAcquisitionTime(uid: Long) {
        // Every onNext triggers a full reload through initData; an error switches the loading
        // layout to its error view, whose retry button also calls initData.
        App.forumRepository.getAcquisitionTime(uid).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Any> {
                override fun onSubscribe(d: Disposable) {
                    mAcquisitionTimeDisposable = d
                }

                override fun onNext(t: Any) {
                    initData()
                }

                override fun onError(e: Throwable) {
                    Log.w(TAG, "getAcquisitionTime#onError: $e")
                    findViewById<LoadingLayout>(R.id.vg_loading).showError()
                }

                override fun onComplete() {
                }

            })
    }

    @SuppressLint("CheckResult")
    private fun getCommonMedalDetail(bean: MedalBean) {
        // Stored so onMedalClicked can tell whether a detail request is still running and can
        // dispose it before starting another.
        mMedalDetailDisposable =
            App.forumRepository.getCommonMedalDetail(bean.medalid).subscribeOn(Schedulers.io())
                .map {
                    // The map runs on the io thread, only logs the reply codes, and passes just
                    // the data payload on to the main thread.
                    Log.i(TAG, "getCommonMedalDetail#onSuccess: ${it.errornum}, ${it.errormsg}")
                    return@map it.data
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.i(TAG, "getCommonMedalDetail#accept.")
                    // Null or empty levels are treated as bad data: only a log line is written and
                    // no dialog opens.
                    if (it.levels?.isNotEmpty() == true) {
                        CommonMedalUnlockedDialog().setBean(it.levels)
                            .show(supportFragmentManager)
                    } else {
                        Log.e(TAG, "getCommonMedalDetail#accept: invalid data!")
                    }
                }, {
                    Log.i(TAG, "getCommonMedalDetail#onError: $it")
                    // An HttpException with a non-blank message is toasted as is; every other
                    // failure, including a blank message, falls through to the generic network
                    // string.
                    if (it is HttpException) {
                        if (!it.message().isNullOrBlank()) {
                            ToastUtils.showShort(it.message())
                            return@subscribe
                        }
                    }
                    ToastUtils.showShort(R.string.udesk_has_bad_net)
                })
    }

    @SuppressLint("CheckResult")
    private fun getRareMedalDetail(bean: MedalBean) {
        // Works like getCommonMedalDetail, but the payload goes straight to
        // RareMedalUnlockedDialog with no check on its content.
        mMedalDetailDisposable =
            App.forumRepository.getRareMedalDetail(bean.medalid).subscribeOn(Schedulers.io())
                .map {
                    Log.i(TAG, "getRareMedalDetail#onSuccess: ${it.errornum}, ${it.errormsg}")
                    return@map it.data
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.i(TAG, "getRareMedalDetail#accept.")
                    RareMedalUnlockedDialog().setBean(it).show(supportFragmentManager)
                }, {
                    Log.i(TAG, "getRareMedalDetail#onError: $it")
                    if (it is HttpException) {
                        if (!it.message().isNullOrBlank()) {
                            ToastUtils.showShort(it.message())
                            return@subscribe
                        }
                    }
                    ToastUtils.showShort(R.string.udesk_has_bad_net)
                })
    }

    @SuppressLint("CheckResult")
    private fun initData() {
        // The loading view stays up until the zip below succeeds or fails.
        findViewById<LoadingLayout>(R.id.vg_loading).showLoading()

        // Disposing the previous load first keeps a retry and an acquisition-time reload from both
        // calling showMedals.
        mMedalsDisposable?.dispose()
        // zip waits for both requests and pairs their first emissions; if either one fails, the
        // error branch runs and the other result is dropped.
        mMedalsDisposable = Observable.zip(
            App.forumRepository.getUserInfo(mUid).subscribeOn(Schedulers.io()),
            App.forumRepository.getMedalsMerged(mUid),
            BiFunction<UserInfo, MedalsMerged, RespMerged> { userInfo, medalsMerged ->
                userInfo.medalsUnlocked = medalsMerged.totalUnlocked
                // The unlocked total is copied onto UserInfo so HeaderBinder can show it from that
                // single item.
                return@BiFunction RespMerged(userInfo, medalsMerged)
            }).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe({
            // mUserInfo must be set before showMedals, which reads it and fails over to the error
            // view when it is null.
            mUserInfo = it.userInfo
            showMedals(it.medalsMerged)
        }, {
            Log.e(TAG, "onError: $it")

            if (it is HttpException) {
                Log.w(
                    TAG, "onError: [${it.code()}, ${it.message()}]"
                )
            }

            // These checks only add a log line; every error ends with the same error view.
            if ((it is SocketTimeoutException) or (it is UnknownHostException)) {
                Log.w(TAG, "onError: bad network!")
            }

            findViewById<LoadingLayout>(R.id.vg_loading).showError()
        })
    }

    private fun onCommonMedalClicked(bean: MedalBean) {
        // A missing or non-numeric status returns through the elvis before the when runs.
        Log.i(TAG, "onCommonMedalClicked: status is ${bean.status_value}")
        when (bean.status_value?.toIntOrNull() ?: return) {
            0 -> {
                // Status 0 opens a dialog from the list bean with no request, so
                // mMedalDetailDisposable keeps whatever state it had.
                CommonMedalLockedDialog().setBean(bean).show(supportFragmentManager)
            }
            1 -> {
                getCommonMedalDetail(bean)
            }
            else -> {
            }
        }
    }

    private fun onMedalClicked(bean: MedalBean) {
        // Both conditions must hold: the tap hits the medal being queried (== uses the bean's
        // equals) and its request is not yet disposed. Any other tap cancels the running request
        // and starts fresh.
        if ((bean == mBeanQuerying) and (mMedalDetailDisposable?.isDisposed == false)) {
            Log.i(TAG, "onMedalClicked: querying, pls wait...")
            return
        }
        mMedalDetailDisposable?.dispose()

        // type is set by the section binder just before this call: 1 for the common grid, 2 for
        // the rare grid.
        when (bean.type) {
            1 -> {
                Log.i(TAG, "onMedalClicked: common medal.")
                // Recorded before routing, so even a status that needs no request becomes the
                // medal compared against the next tap.
                mBeanQuerying = bean
                onCommonMedalClicked(bean)
            }
            2 -> {
                Log.i(TAG, "onMedalClicked: rare medal.")
                mBeanQuerying = bean
                onRareMedalClicked(bean)
            }
            else -> {
                Log.w(TAG, "onMedalClicked: invalid medal type!")
            }
        }
    }

    private fun onRareMedalClicked(bean: MedalBean) {
        Log.i(TAG, "onRareMedalClicked: status is ${bean.status_value}")
        // Each status maps to one dialog; -2 and 1 start network work, while 3, 2 and -1 only show
        // the tapped bean. Unknown or unparsable statuses do nothing.
        when (bean.status_value?.toIntOrNull() ?: return) {
            -2 -> {
                // The old dialog's callback is detached first so an apply result from an earlier
                // dialog cannot reach this activity.
                mDialog?.mCallback = null
                mDialog = RareMedalLockedDialog()
                mDialog?.mCallback = (object : RareMedalLockedDialog.Callback {
                    override fun onPositiveBtnClicked(disposable: Disposable) {
                        // The dialog starts the apply request itself and passes its Disposable
                        // here, so onDestroy can cancel it.
                        mMedalApplyDisposables.add(disposable)
                    }

                    override fun onApplyResultAccepted(resp: HttpResult<Unit>) {
                        // The result can arrive after the user has left the screen; showing
                        // fragments on a finishing or destroyed activity is skipped.
                        if (this@MedalWallActivity.isFinishing or this@MedalWallActivity.isDestroyed) {
                            return
                        }

                        Log.i(TAG, "onApply#accept: show dialog.")

                        when (resp.errornum) {
                            "E00000" -> {
                                // On E00000 the success dialog opens and the rare list is
                                // reloaded. E000001 does the same and also runs showRecordGuide.
                                RareMedalApplySuccessDialog().setBean(bean)
                                    .show(supportFragmentManager)
                                refreshRareMedals()
                            }
                            "E000001" -> {
                                RareMedalApplySuccessDialog().setBean(bean)
                                    .show(supportFragmentManager)
                                refreshRareMedals()
                                showRecordGuide()
                            }
                            "E00098" -> {
                                // A copy is changed so the bean held by the grid keeps its
                                // original status text and message; only the failure dialog sees
                                // the new values.
                                val medalBean = bean.copy()
                                medalBean.status_text = getString(R.string.medal_apply_fail)
                                medalBean.errormsg = resp.errormsg
                                RareMedalApplyFailedDialog().setBean(medalBean)
                                    .show(supportFragmentManager)
                            }
                            else -> {
                            }
                        }
                    }
                })
                // mDialog was just assigned on the main thread, so the !! cannot hit null here.
                mDialog!!.setBean(bean).show(supportFragmentManager)
            }
            1 -> {
                getRareMedalDetail(bean)
            }
            3 -> {
                RareMedalNotPassDialog().setBean(bean).show(supportFragmentManager)
            }
            2 -> {
                RareMedalApplyingDialog().setBean(bean).show(supportFragmentManager)
            }
            -1 -> {
                RareMedalApplyFailedDialog().setBean(bean).show(supportFragmentManager)
            }
            else -> {
            }
        }
    }

    private fun refreshRareMedals() {
        // A new refresh cancels one still in flight, so only the newest list is applied.
        mRareMedalsDisposable?.dispose()
        mRareMedalsDisposable =
            App.forumRepository.loadMedalWalls(mUid).subscribeOn(Schedulers.io())
                .map { it.data.medallist }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // An empty reply keeps the current medals instead of blanking the section, and
                    // errors are only logged.
                    if (it.isNotEmpty()) {
                        Log.i(TAG, "refreshRareMedals#accept: ${it.size}")
                        // replace old data.
                        mRareMedals.clear()
                        mRareMedals.addAll(it)
                        // notify ui
                        findViewById<RecyclerView>(R.id.rv_medals).adapter?.notifyDataSetChanged()
                    }
                }, {
                    Log.w(TAG, "refreshRareMedals#onError: $it")
                })
    }

    private fun showMedals(merged: MedalsMerged) {
        // Without user info the page cannot decide ownership or build the header, so the error
        // view is shown.
        val userInfo = mUserInfo ?: run {
            findViewById<LoadingLayout>(R.id.vg_loading).showError()
            return
        }

        // Only the owner's wall shows the rule link; on any other wall it is set to GONE.
        if (userInfo.profile?.isme == true) {
            findViewById<TextView>(R.id.tv_medal_rule).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_medal_rule).setOnClickListener {
                BsAutoTrackHelper.trackViewOnClick(it)
                startActivity(Intent(this, MedalRuleActivity::class.java))
            }
        } else {
            findViewById<TextView>(R.id.tv_medal_rule).visibility = View.GONE
        }

        findViewById<LoadingLayout>(R.id.vg_loading).showContent()

        // Item order is header, common section, then rare section; an empty section is left out,
        // so the list holds one to three items.
        val list = Items()
        list.add(userInfo)
        if (merged.commonMedals.isNotEmpty()) {
            list.add(MedalType(1, merged.commonMedals))
        }
        if (merged.rareMedals.isNotEmpty()) {
            // The shared list is refilled instead of replaced, so refreshRareMedals keeps updating
            // the same instance that the MedalType item wraps.
            mRareMedals.clear()
            mRareMedals.addAll(merged.rareMedals)
            list.add(MedalType(2, mRareMedals))
        }

        val adapter = MultiTypeAdapter(list)
        adapter.register(UserInfo::class.java, HeaderBinder())
        // Both binders handle MedalType; the linker chooses by type, with 2 going to the rare
        // binder and any other value to the common binder.
        adapter.register(MedalType::class.java).to(
            CommonMedalsBinder(),
            RareMedalsBinder()
        )
            .withClassLinker { item -> if (item.type == 2) RareMedalsBinder::class.java else CommonMedalsBinder::class.java }
        findViewById<RecyclerView>(R.id.rv_medals).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_medals).adapter = adapter

        // A listener is added on each showMedals call; reloads through initData therefore add more
        // listeners to the same RecyclerView.
        findViewById<RecyclerView>(R.id.rv_medals).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val firstItemView = recyclerView.getChildAt(0)
                // It only acts while the first visible child is a LinearLayout; once that child
                // scrolls away, the last values set stay in place.
                if (firstItemView is LinearLayout) {
                    val firstItemHeight = firstItemView.height / 2
                    val firstItemTop = Math.abs(firstItemView.top)

                    if (firstItemHeight != 0) {
                        // Progress is the scrolled distance over half the first item's height,
                        // capped at 1. Example: height 400 gives 200, top -100 gives 100, so
                        // alphaValue is 0.5.
                        val alphaValue =
                            1.0f.coerceAtMost(firstItemTop * 1.0f / firstItemHeight)


                        // The first item fades as the toolbar fills in. With alphaValue 0.5, the
                        // item alpha is 0.5 and the toolbar alpha is (0.5*255).toInt() = 127.
                        firstItemView.alpha = 1.0f - alphaValue
                        findViewById<Toolbar>(R.id.tool_bar).setBackgroundColor(Color.parseColor("#F4E5C4"))
                        findViewById<Toolbar>(R.id.tool_bar).background.alpha = (alphaValue * 255).toInt()
                        // The background moves at half the scroll speed; a top of -100 gives
                        // translationY -50.
                        findViewById<View>(R.id.content_bg).translationY =
                            -firstItemTop * 0.5f
                    }
                }
            }
        })
    }

    private fun showRecordGuide() {
        // The anchor is looked up among the views the RecyclerView currently holds; if no
        // btn_apply view is found, nothing happens.
        findViewById<RecyclerView>(R.id.rv_medals).findViewById<View>(R.id.btn_apply)
            ?.let { anchor ->
                val lastPosition =
                    findViewById<RecyclerView>(R.id.rv_medals).adapter?.itemCount?.minus(
                        1
                    ) ?: return
                // Position 0 is the header, so a list of one item has no section to scroll to.
                // With header, common and rare, lastPosition is 2.
                if (lastPosition < 1) {
                    return
                }

                findViewById<RecyclerView>(R.id.rv_medals).smoothScrollToPosition(lastPosition)

                val popWindow = MedalTipsPopupWindow(this)
                // The tips popup is shown at a fixed offset from the apply button found above, and
                // a new popup is created on each call.
                PopupWindowCompat.showAsDropDown(popWindow, anchor,-550,-100,8388611)

            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.setStatusbarTransparent(this)

        setContentView(R.layout.activity_medal_wall)
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            finish()
        }

        // A null intent or a missing extra both give -1.
        mUid = intent?.getLongExtra(UID, -1) ?: -1
        if (mUid == -1L) {
            Log.w(TAG, "onCreate: invalid uid!")
            finish()
            return
        }

        // The medal wall first loads only when this request emits. If it fails, the error view is
        // shown so retry can load the wall. If it completes empty, the page stays as it is. Its
        // reply is delivered on the main thread after
        // onCreate returns, so the loading layout set up below is ready by then.
        getAcquisitionTime(mUid)

        // These LoadingLayout settings must be in place before any showLoading or showError call
        // reaches the layout.
        findViewById<LoadingLayout>(R.id.vg_loading).setLoading(R.layout.layout_loading)
        findViewById<LoadingLayout>(R.id.vg_loading).setError(R.layout.layout_loading_error)

        findViewById<LoadingLayout>(R.id.vg_loading).setErrorText(getString(R.string.load_error))
        findViewById<LoadingLayout>(R.id.vg_loading).setTextColor(ColorUtils.getColor(R.color.title_text))

        findViewById<LoadingLayout>(R.id.vg_loading).setRetryText(
            getString(R.string.load_refresh)
        )
        findViewById<LoadingLayout>(R.id.vg_loading).setRetryListener {
            BsAutoTrackHelper.trackViewOnClick(it)
            // Retry only reruns initData; it does not repeat the acquisition-time request.
            initData()
        }
        findViewById<LoadingLayout>(R.id.vg_loading).setButtonBackground(
            resources.getDrawable(
                R.drawable.bg_load_error
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        // Every pending request is cancelled so no callback touches views or shows dialogs after
        // destroy. clear() disposes the collected apply requests but leaves the container
        // reusable.
        mMedalsDisposable?.dispose()
        mMedalDetailDisposable?.dispose()
        // Detaching the callback keeps a dialog that outlives this activity from calling back into
        // it.
        mDialog?.mCallback = null
        mMedalApplyDisposables.clear()
        mRareMedalsDisposable?.dispose()
        mAcquisitionTimeDisposable?.dispose()
    }

    /**
     * The zip result in initData, pairing the profile with the merged medal lists for a single
     * main-thread delivery.
     */
    data class RespMerged(
        val userInfo: UserInfo,
        val medalsMerged: MedalsMerged
    )

    /**
     * One section item in the outer list; type picks the binder (2 for rare, otherwise common) and
     * medals fills that section's grid.
     */
    data class MedalType(val type: Int, val medals: List<MedalBean>)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class HeaderBinder : ItemViewBinder<UserInfo, ViewHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
            return ViewHolder(
                inflater.inflate(
                    R.layout.layout_medalwall_header, parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, item: UserInfo) {
            // A null profile or avatar passes an empty string in place of null; failed loads show
            // avatar_default.
            Glide.with(holder.itemView.context)
                .load(item.profile?.avatar ?: "").error(R.drawable.avatar_default)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.imgv_avatar))

            holder.itemView.findViewById<TextView>(R.id.tv_nickname).text = item.username
            holder.itemView.findViewById<TextView>(R.id.tv_medal_unlocked).text =
                StringUtils.getString(R.string.medals_unlocked, item.medalsUnlocked)
        }
    }

    /**
     * Binds one medal cell; when listener is null, a tap is only tracked and does nothing else.
     */
    class MedalBinder(val listener: ((MedalBean) -> Unit)? = null) :
        ItemViewBinder<MedalBean, ViewHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
            return ViewHolder(
                inflater.inflate(
                    R.layout.item_my_medal, parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, item: MedalBean) {
            holder.itemView.findViewById<CircleImageView>(R.id.imgv_medal_icon)
                .loadCircleBoardIcon(item.medalImage)
            holder.itemView.findViewById<TextView>(R.id.tv_medal_name).text = item.name

            // Status 1 gets one name color, and every other status, including null or non-numeric,
            // gets the other.
            when (item.status_value?.toIntOrNull()) {
                1 -> {
                    holder.itemView.findViewById<TextView>(R.id.tv_medal_name)
                        .setTextColor(Color.parseColor("#CC000000"))
                }
                else -> {
                    holder.itemView.findViewById<TextView>(R.id.tv_medal_name)
                        .setTextColor(Color.parseColor("#4D000000"))
                }
            }

            holder.itemView.setOnClickListener {
                BsAutoTrackHelper.trackViewOnClick(it)
                // The tap passes the bound bean itself, so changes the caller makes to it, such as
                // setting type, stay on the list item.
                listener?.invoke(item)
            }
        }
    }

    /**
     * Inner class because it reads mUserInfo and calls onMedalClicked on the activity.
     */
    inner class CommonMedalsBinder : ItemViewBinder<MedalType, ViewHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
            return ViewHolder(
                inflater.inflate(
                    R.layout.layout_common_mdeals, parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, item: MedalType) {
            // Ownership is read at bind time; before user info loads, it counts as not the owner.
            val isMe = mUserInfo?.profile?.isme ?: false

            // A new inner adapter is built on each bind from a copy of the section's medals, so
            // rebinding picks up the current list contents.
            val adapter = MultiTypeAdapter(Items(item.medals))
            adapter.register(
                MedalBean::class.java,
                if (isMe) MedalBinder {
                    it.type = 1
                    onMedalClicked(it)
                } else {
                    MedalBinder()
                }
            )

            holder.itemView.findViewById<RecyclerView>(R.id.rv_common_medals).layoutManager =
                GridLayoutManager(holder.itemView.context, 3)
            holder.itemView.findViewById<RecyclerView>(R.id.rv_common_medals).adapter =
                adapter
        }
    }

    inner class RareMedalsBinder : ItemViewBinder<MedalType, ViewHolder>() {
        override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
            return ViewHolder(
                inflater.inflate(
                    R.layout.layout_rare_mdeals, parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, item: MedalType) {
            // Ownership is read the same way as in CommonMedalsBinder, so it is false until
            // mUserInfo is set.
            val isMe = mUserInfo?.profile?.isme ?: false

            val adapter = MultiTypeAdapter(Items(item.medals))
            adapter.register(
                MedalBean::class.java,
                if (isMe) MedalBinder {
                    it.type = 2
                    onMedalClicked(it)
                } else {
                    MedalBinder()
                }
            )

            holder.itemView.findViewById<RecyclerView>(R.id.rv_rare_medals).layoutManager =
                GridLayoutManager(holder.itemView.context, 3)
            holder.itemView.findViewById<RecyclerView>(R.id.rv_rare_medals).adapter =
                adapter

            // The apply-record link is shown only on the owner's wall and opens MedalLogsActivity.
            if (isMe) {
                holder.itemView.findViewById<TextView>(R.id.tv_apply_record).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_apply_record).setOnClickListener {
                    BsAutoTrackHelper.trackViewOnClick(it)
                    startActivity(Intent(this@MedalWallActivity, MedalLogsActivity::class.java))
                }
            } else {
                holder.itemView.findViewById<TextView>(R.id.tv_apply_record).visibility = View.GONE
            }
        }
    }
}
