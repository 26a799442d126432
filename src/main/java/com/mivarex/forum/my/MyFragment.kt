package com.mivarex.forum.my

import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import android.text.TextUtils
import android.util.Log
import android.view.View
import cn.udesk.UdeskSDKManager
import cn.udesk.config.UdeskConfig
import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.data.source.local.PreferenceHelper
import com.mivarex.forum.events.UnreadInformationEvent
import com.mivarex.forum.utils.NetConnectReceiver
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import udesk.core.utils.UdeskUtils

/**
 * The "my" page. It loads the user once the activity exists and reloads on network changes while
 * no user is loaded.
 */
class MyFragment : PreferenceFragmentCompat(), MedalWallPreference.ItemClickListener, UserBriefPreference.ItemClickListener, NetConnectReceiver.INetChangeRefreshState {
    private var lastVisibleState: Boolean = false
    private var currentVisibleState: Boolean = false
    companion object {
        const val KET_PREF_CONSULATION: String = "pref_consultation"
        const val TAG: String = "MyFragment"
        const val KEY_PREF_USER_BRIEF: String = "pref_user_brief"
        const val KEY_MEDAL_WALL_BRIEF: String = "pref_medal_wall"
    }

    override fun onCreatePreferences(p0: Bundle?, p1: String?) {
    }

    private var unReadMsgCount: Int = 0
    private var sdktoken: String? = null
    private lateinit var connectReceiver: NetConnectReceiver
    var myInfo: UserInfo? = null

    @Subscribe
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preference_my)
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
        doRegisterReceiver()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findPreference<Preference>(KEY_PREF_USER_BRIEF).apply {
            if (this !is UserBriefPreference)
                return@apply
            listener = this@MyFragment
        }
        findPreference<Preference>(KEY_MEDAL_WALL_BRIEF).apply {
            if (this !is MedalWallPreference)
                return@apply
            listener = this@MyFragment
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Log.d("MyFragment", "setUserVisibleHint-" + isVisibleToUser)
        // Only transitions change currentVisibleState. Repeated hints with the same value leave it
        // as is.
        if (isVisibleToUser == false && lastVisibleState == true) {
            Log.d("MyFragment", "frag stop")
            currentVisibleState = false
        }
        if (isVisibleToUser == true && lastVisibleState == false) {
            Log.d("MyFragment", "frag visible")
            currentVisibleState = true
        }
        lastVisibleState = isVisibleToUser;
    }


    /**
     * Each handled key needs a positive uid. A missing or non-positive uid starts login and the
     * click is consumed. Other keys go to the default handling.
     */
    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        when (preference?.key) {
            "pref_votes" -> {
                myInfo?.uid.let {
                    if (it == null || it <= 0) {
                        doLogin()
                        return true
                    }
                    App.navigator.gotoMyVotes(context, it.toLong())
                    return true
                }
            }
            "pref_favorites" -> {
                myInfo?.uid.let {
                    if (it == null || it <= 0) {
                        doLogin()
                        return true
                    }
                    App.navigator.gotoMyFavorite(context, it.toLong())
                    return true
                }

            }
            "pref_posts" -> {
                myInfo?.uid.let {
                    if (it == null || it <= 0) {
                        doLogin()
                        return true
                    }
                    App.navigator.gotoUserDetail(context, -1)
                    return true
                }
            }
            "pref_consultation" -> {
                myInfo?.uid.let {
                    if (it == null || it <= 0) {
                        doLogin()
                        return true
                    }
                    startChat()
                    return true
                }
            }

        }

        return super.onPreferenceTreeClick(preference)
    }

    /**
     * The unionid of the cached account JSON serves as the chat token. Malformed JSON gives null
     * instead of throwing.
     */
    private fun getSdkToken(): String? {
        val userinfo = PreferenceHelper.getStringPreference(context, "com.mivarex.forum.PREF_ACCOUNT_USERINFO")
        try {
            val user_temp = Gson().fromJson(userinfo, UserInfo::class.java)
            return user_temp?.unionid
        } catch (e: JsonSyntaxException) {
            return null
        }
    }

    private fun startChat() {
        sdktoken = getSdkToken()
        if (TextUtils.isEmpty(sdktoken)) {
            // After this login, loginCompleted only reloads user info. The chat is not opened
            // automatically.
            Util.navToLogin(activity, { loginCompleted(it) })
        } else {
            //通过编码构造UdeskConfig配置项
            val builder = UdeskConfig.Builder()
            //设置技能组Id
            builder.setGroupId("94625", true)
            // The avatar is set only when the profile is loaded. The caller checked only the uid.
            myInfo?.profile?.avatar?.let { builder.setCustomerUrl(it) }
            val map = hashMapOf<String, String>().apply {
                put("sdk_token", sdktoken!!.toString())
                put("nick_name", myInfo!!.username.toString())
            }
            //离线设置，当用户在没有连接客服前定义默认设置
            builder.setDefualtUserInfo(map)

            // map keeps the token and nick name as the offline defaults. map2 carries only the
            // nick name, as the update set.
            val map2 = hashMapOf<String, String>().apply {
                put("nick_name", myInfo!!.username.toString())
            }
            //离线设置
            builder.setDefualtUserInfo(map)
            //离线设置更新
            builder.setUpdateDefualtUserInfo(map2)
            //登录UdeskSDK，进入会话界面
            activity?.run {
                UdeskSDKManager.getInstance().entryChat(this.applicationContext, builder.build(), sdktoken)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        updateTips()
    }

    /**
     * Runs on every resume. The unread count is posted to EventBus before the consultation row is
     * updated.
     */
    private fun updateTips() {
        activity?.run {
            sdktoken = getSdkToken()
            unReadMsgCount = UdeskSDKManager.getInstance().getCurrentConnectUnReadMsgCount(applicationContext, sdktoken)
            EventBus.getDefault().post(UnreadInformationEvent(unReadMsgCount))
            findPreference<Preference>(KET_PREF_CONSULATION).apply {
                if (this !is ChaPrefrence)
                    // This return leaves updateTips entirely. Nothing follows, so it acts like
                    // return@apply.
                    return
                updateChat(unReadMsgCount)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        doUnregisterReceiver()
    }


    private fun updateUserBriefView(userInfo: UserInfo?) {
        findPreference<Preference>(KEY_PREF_USER_BRIEF).apply {
            if (this !is UserBriefPreference)
                return@apply
            updateUser(userInfo)
        }
        updateMedalWallBriefView(userInfo)
    }

    private fun updateMedalWallBriefView(userInfo: UserInfo?) {
        findPreference<Preference>(KEY_MEDAL_WALL_BRIEF).apply {
            if (this !is MedalWallPreference)
                // This return leaves the whole method, which ends here anyway.
                return
            updateMedalWall(userInfo)
        }
    }

    fun getUserInfo() {
        Log.d(TAG, "getUserInfo")
        // The result arrives on the main thread. isAdded is checked because it can arrive after
        // the fragment is detached.
        App.forumRepository.getUserInfo(0).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                Observer<UserInfo> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(value: UserInfo) {
                myInfo = value
                if (isAdded)
                    updateUserBriefView(value)
            }

            // On failure the brief views are reset with null. A null throwable is ignored.
            override fun onError(e: Throwable) {
                if (e != null) {
                    if (isAdded)
                        updateUserBriefView(null)
                    e.printStackTrace()
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getUserInfo()
    }

    override fun onItemClick(userInfo: UserInfo?) {
        Log.d(TAG, "onItemClick: " + userInfo)
        if (userInfo == null) {
            doLogin()
            return
        }
        // A null uid counts as 0, so it leads to login.
        if ((userInfo?.uid ?: 0) > 0) {
            navToMyProfile()
            return
        } else {
            doLogin()
        }
    }

    private fun navToMyProfile() {
        Log.d(TAG, "navToMyProfile")
        App.navigator.gotoMyProfile(activity)
    }

    private fun loginCompleted(info: UserInfo?) {
        Log.i(TAG, info.toString())
        if (info != null) {
            getUserInfo()
        }

    }

    /**
     * Fetches only when nothing is loaded yet. Once a user is held, network changes trigger no
     * refetch.
     */
    override fun refreshState() {
        if (myInfo == null)
            getUserInfo()
    }

    private fun doRegisterReceiver() {
        val intFilter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        // Assigned before registering, so the unregister in onDestroy always finds a receiver.
        connectReceiver = NetConnectReceiver(this)
        activity?.registerReceiver(connectReceiver, intFilter)
    }

    private fun doUnregisterReceiver() {
        connectReceiver?.run {
            activity?.unregisterReceiver(this)
        }
    }

    private fun doLogin() {
        // When offline, a toast is shown instead of opening login.
        if (NetworkUtils.isConnected()) {
            Util.navToLogin(activity) { loginCompleted(it) }
        } else
            UdeskUtils.showToast(context, resources.getString(R.string.udesk_has_wrong_net))
    }

    override fun onMedalWallItemClick(userInfo: UserInfo?) {
        if (userInfo == null) {
            doLogin()
            return
        }
        if ((userInfo.uid ?: 0) > 0) {
            // uid is non-null here because it compared above zero.
            App.navigator.gotoMyMedalWall(context, userInfo.uid!!.toLong())
        } else {
            doLogin()
        }
    }
}
