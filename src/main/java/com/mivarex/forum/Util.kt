/*
 * Collects app-wide helpers: the login flow, relative-time and link formatting, color and window
 * styling, thread reporting, runtime permission requests and account data sync. Login starts at
 * gotoLoginOrContinue or navToLogin. checkBSAccountVersion then picks one of two routes.
 * useXiaoMiAccount logs in through the repository, asking first when a system account exists.
 * useBSAccount runs bsAccountIsLogin, then has getToken wait for a token broadcast that
 * getuseBSAccount exchanges for a UserInfo. The shared state is the single broadcastReceiver field
 * plus SPUtils keys such as bsAccountNickName, isLoginFirst and MainActivityLogin. Every Rx call
 * subscribes on the io scheduler and observes on the main thread, so callbacks, toasts and dialogs
 * run on the UI thread.
 */
package com.mivarex.forum

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.mivarex.forum.common.SyncDialog
import com.mivarex.forum.data.SyncData
import com.mivarex.forum.data.UserInfo
import com.mivarex.forum.data.source.local.PreferenceHelper
import com.mivarex.forum.data.source.remote.ForumRemoteDataSource
import com.mivarex.forum.events.BSAccountRefreshUserDetailsEvent
import com.mivarex.forum.events.LoginLogoutEvent
import com.mivarex.forum.events.RefreshRedDotEvent
import com.mivarex.forum.my.FirstLoginBSAccountActivity
import com.mivarex.forum.my.SettingActivity
import com.mivarex.forum.my.SyncHistoryDataActivity
import com.mivarex.forum.utils.PackageUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RequestExecutor
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic
import kotlin.math.ceil
import kotlin.math.max
import org.greenrobot.eventbus.EventBus

/**
 * Everything callable sits in the companion object, so callers write Util.name; the only mutable
 * state it holds is broadcastReceiver.
 */
class Util {
    companion object {
        val TAG = "BaseUtil"

        val FROM_INSERT_CODE = "from_insert_code"
        /**
         * Op code compared in gotoLoginOrContinue; only this value opens the post-thread page
         * after the login check.
         */
        val POST_THREAD_PAGE = 0

        val CATEGORY_LIST_NAME = "category_list_name"
        val CATEGORY_LIST_TYPE = "category_list_type"

        val BLOCK_FID = "block_fid"
        val BLOCK_NAME = "block_name"
        val SUBTYPE_FID = "subtype_fid"
        val SUBTYPE_NAME = "subtype_name"
        val IF_HAS_SUBTYPE = "isHasType"
        /**
         * BSAccount Login
         */
        val GET_TOKEN_BCR = "com.mivarex.forum.GetAuthToken"
        /** Held by this app alone (signature level): only its own token broadcast reaches the receiver. */
        val GET_TOKEN_PERMISSION = "com.mivarex.forum.permission.GET_AUTH_TOKEN"
        /**
         * The one pending token receiver. getToken replaces it, and the receiver clears it after
         * handling a broadcast, so at most one waits at a time.
         */
        var broadcastReceiver: BroadcastReceiver? = null

        /**
         * 判断是否登录，登录则执行请求
         * 未登录则通过回调函数进行下一步
         * @param context
         * @param afterLoginOpCode
         * @param data 跳转发帖页时携带的数据
         */
        fun gotoLoginOrContinue(context: Context, afterLoginOpCode: Int, data: Intent? = null): Boolean {
            // When logged in, any op code returns true, but only POST_THREAD_PAGE navigates; other
            // codes do nothing beyond the true result.
            if (App.forumRepository.isLoggedIn()) {
                if (afterLoginOpCode == POST_THREAD_PAGE) {
                    App.navigator.gotoPostThread(context, 1, data)
                }
                return true
            } else {
                // On this path context must be an Activity or the cast throws. False comes back at
                // once, before the asynchronous login finishes.
                Util.navToLogin(context as Activity) {
                    Util.defaultCallback(it)
                }
                return false
            }
        }

        /**
         * 登录后打开回调
         */
        fun defaultCallback(data: UserInfo?) {
            // A null UserInfo means the login failed or took the first-login route, so no toast
            // appears.
            if ( data!=null) {
                ToastUtils.showShort(R.string.logged_in)
            }
        }

        /**
         * 登录用快捷授权页面
         * @param activity
         * @param callback
         */
        fun navToLogin(activity: Activity?, callback: (UserInfo?) -> Unit) {
            // A null activity throws here. A true result picks the older login route, false the BS
            // account route.
            if (checkBSAccountVersion(activity!!)) {
                useXiaoMiAccount(activity, callback)
            } else {
                useBSAccount(activity, callback)
            }
        }

        /**
         * 检查bsaccount版本
         * 如果版本低于要求版本，使用原有登录
         * @param context
         * @return
         */
        fun checkBSAccountVersion(context: Context): Boolean {
            // True unless both packages are installed; with both present, true only while
            // bsaccount is below 7 and account below 8, so bsaccount at 7 and account at 5 gives
            // false.
            return if (PackageUtils.isInstalled(context, "com.mivarex.bsaccount") && PackageUtils.isInstalled(context, "com.mivarex.account")) {
                PackageUtils.getVersionCode(context, "com.mivarex.bsaccount") < 7 && PackageUtils.getVersionCode(context, "com.mivarex.account") < 8
            } else true
        }

        /**
         * 使用原有登录
         * @param activity
         * @param callback
         */
        fun useXiaoMiAccount(activity: Activity?, callback: (UserInfo?) -> Unit) {
            Log.i(TAG, "navToLogin")
            // With a null activity the whole block is skipped and callback is never called.
            activity?.run {
                val androidXiaomiAccount = App.forumRepository.getAndroidXiaomiAccount()
                // With no system account, login goes straight to loginViaXiaomi with no dialog.
                if (androidXiaomiAccount == null) {
                    App.forumRepository.loginViaXiaomi(activity)
                            .subscribeOn(
                                    Schedulers.io()
                            )
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Observer<UserInfo> {
                                override fun onComplete() {
                                    Log.d(TAG, "login onComplete")
                                }

                                override fun onSubscribe(d: Disposable) {
                                    Log.d(TAG, "login onSubscribe")
                                }

                                // callback runs before LoginLogoutEvent is posted, so the caller's
                                // reaction comes first and event listeners follow.
                                override fun onNext(t: UserInfo) {
                                    Log.d(TAG, "login onNext")
                                    callback(t)
                                    EventBus.getDefault().post(LoginLogoutEvent())
                                }

                                override fun onError(e: Throwable) {
                                    Log.d(TAG, "login onError")
                                    // Only on this direct path does a failure reach callback, as
                                    // null.
                                    callback(null)
                                    e.printStackTrace()
                                }

                            })
                } else {
                    // A system account exists, so the dialog offers it through the positive
                    // button; the negative button falls back to the same loginViaXiaomi call as
                    // the direct path.
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(R.string.title_hint_use_sys_account_login).setMessage(getString(R.string.message_hint_use_sys_account_login, androidXiaomiAccount.name)).setPositiveButton(
                            R.string.positive_btn_use_sys_account_login
                    ) { dialog, which ->
                        App.forumRepository.loginViaSysXiaomi(activity)
                                .subscribeOn(
                                        Schedulers.io()
                                )
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : Observer<UserInfo> {
                                    override fun onComplete() {
                                        Log.d(TAG, "login onComplete")
                                    }

                                    override fun onSubscribe(d: Disposable) {
                                        Log.d(TAG, "login onSubscribe")
                                    }

                                    override fun onNext(t: UserInfo) {
                                        Log.d(TAG, "login onNext")
                                        callback(t)
                                        EventBus.getDefault().post(LoginLogoutEvent())
                                    }

                                    // In both dialog routes an error only prints the stack trace;
                                    // callback is not invoked.
                                    override fun onError(e: Throwable) {
                                        Log.d(TAG, "login onError")
                                        e.printStackTrace()
                                    }

                                })
                    }.setNegativeButton(
                            R.string.negative_btn_use_sys_account_login
                    ) { dialog, which ->
                    App.forumRepository.loginViaXiaomi(activity)
                                .subscribeOn(
                                        Schedulers.io()
                                )
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : Observer<UserInfo> {
                                    override fun onComplete() {
                                        Log.d(TAG, "login onComplete")
                                    }

                                    override fun onSubscribe(d: Disposable) {
                                        Log.d(TAG, "login onSubscribe")
                                    }

                                    override fun onNext(t: UserInfo) {
                                        Log.d(TAG, "login onNext")
                                        callback(t)
                                        EventBus.getDefault().post(LoginLogoutEvent())
                                    }

                                    override fun onError(e: Throwable) {
                                        Log.d(TAG, "login onError")
                                        e.printStackTrace()
                                    }

                                })
                    }

                    val dialog = builder.create()
                    dialog.show()
                }
            }
        }

        /**
         * 使用ＢＳ　Ａccount登录
         * @param activity
         * @param callback
         */
        fun useBSAccount(activity: Activity?, callback: (UserInfo?) -> Unit){
            Log.d(TAG, "Use BS Account Login")
            // The Boolean result is ignored. The check runs, and may start App.bsLogin, before the
            // token receiver below is registered.
            Util.bsAccountIsLogin(activity!!, 0)
            Util.getToken(activity, callback)
        }

        /**
         * 注册广播，接收BSAccount返回的token后登录
         * @param activity
         * @param callback
         */
        fun getToken(activity: Activity?, callback: (UserInfo?) -> Unit) {
            Log.d(TAG, "getToken")

            val filter = IntentFilter()
            filter.addAction(GET_TOKEN_BCR)

            try {
                // Drops the previous receiver first so only the newest callback gets the token;
                // unregistering one that is already gone throws, which is swallowed.
                if (broadcastReceiver != null) {
                    activity?.applicationContext?.unregisterReceiver(broadcastReceiver)
                }
            } catch (e: Exception) { /* ignore */
            }

            broadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // The token comes from the my_token extra; the !! below throws if the
                    // broadcast lacks it.
                    val token = intent?.getStringExtra("my_token")
                    Log.d(TAG, "BSAccount_Token received")
                    Util.getuseBSAccount(activity, token!!, callback)
                    try {
                        activity?.applicationContext?.unregisterReceiver(this)
                        // The field is cleared only if it still points at this receiver, so a
                        // newer one registered by a later getToken call is kept.
                        if (broadcastReceiver === this) {
                            broadcastReceiver = null
                        }
                    } catch (e: Exception) { /* ignore */
                    }

                }
            }
            // Registered on the application context with a broadcast permission, so only senders
            // holding GET_TOKEN_PERMISSION are delivered. The receiver keeps activity and callback
            // reachable until a broadcast arrives or the next getToken call.
            activity?.applicationContext?.registerReceiver(broadcastReceiver, filter, GET_TOKEN_PERMISSION, null)
        }

        /**
         * 使用ＢＳ　Accountlogin后跳转
         * @param activity
         * @param authToken BSAccount拿到的authToken
         * @param callback
         */
        fun getuseBSAccount(activity: Activity?, authToken: String, callback: (UserInfo?) -> Unit) {
            Log.d(TAG, "getuseBSAccount")
            App.forumRepository.getloginViaMivaRex(authToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<UserInfo> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onNext(data: UserInfo) {
                            Log.d(TAG, "getuseBSAccount onNext")
                            // isnew of 1 marks a first login. Any open FirstLoginBSAccountActivity
                            // instance is finished before a new one starts with bs_unionid, so
                            // only one stays on top.
                            if (data.isnew == 1) {
                                Log.d(TAG, "getuseBSAccount onNext isfirst")
                                if (FirstLoginBSAccountActivity.firstLoginBSAccountActivity != null) {
                                    FirstLoginBSAccountActivity.firstLoginBSAccountActivity!!.finish()
                                }
                                // A first login reports null to callback, because the flow
                                // continues in FirstLoginBSAccountActivity.
                                callback(null)
                                val intent = Intent(activity, FirstLoginBSAccountActivity::class.java)
                                intent.putExtra("unionid", data.bs_unionid)
                                activity?.startActivity(intent)
                            } else {
                                Log.d(TAG, "getuseBSAccount onNext else")
                                Log.d(TAG,"getuseBSAccount UserInfo miuid" + data.miuid)
                                Log.d(TAG,"getuseBSAccount UserInfo unionid" + data.unionid)
                                callback(data)
                                // Known accounts get callback(data), and isLoginFirst is stored as
                                // false.
                                val SP = SPUtils.getInstance()
                                SP.put("isLoginFirst", false)
                            }
                            // Both branches save the returned user info; a null activity throws
                            // here.
                            ForumRemoteDataSource.getInstance(activity!!).saveAccountUserInfo(activity, data)
                            // When the sync flag on data is set, the sync-finished toast is also
                            // shown.
                            if(data.`is_fuck_sync`){
                                Toast.makeText(activity, activity.resources.getString(R.string.sync_finish), Toast.LENGTH_SHORT).show()
                            }
                            // The refresh events go out only after the user info is saved, so
                            // listeners reading it see the new account.
                            EventBus.getDefault().post(RefreshRedDotEvent(true))
                            EventBus.getDefault().post(BSAccountRefreshUserDetailsEvent(true))
                            Log.d(TAG, "Forum Login success")
                        }

                        override fun onError(e: Throwable) {
                            // Any failure reports null to callback and logs the error.
                            callback(null)
                            Log.d(TAG, "Forum Login error")
                            Log.e(TAG, e.toString())
                        }

                        override fun onComplete() {}
                    })
        }

        /**
         * Use BSAccount Login
         * 判断是否ＢＳ　Ａccount登录
         */
        fun bsAccountIsLogin(context: Context, _returnKind: Int): Boolean {
            // Column 0 of each provider row is the account identity remembered under
            // bsAccountNickName; a null cursor counts the same as an empty one.
            val cursor = context.contentResolver.query(Uri.parse("content://com.mivarex.bsaccount.sdk.comm.provider/getUserProfile"), null, null, null, null)
            //获取数据库下一行
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val SP = SPUtils.getInstance()
                    // Read again on each row, so with several rows each is compared with the value
                    // stored by the previous row.
                    val currentId = SP.getString("bsAccountNickName")
                    val nextId = cursor.getString(0)
                    // A different identity means the account changed: the user is logged out,
                    // login flags are removed and a fresh background login starts.
                    if (!currentId.equals(nextId)) {
                        App.forumRepository.logout()
                        EventBus.getDefault().post(LoginLogoutEvent())
                        SPUtils.getInstance().remove("IS_BG_LOGIN")
                        SPUtils.getInstance().remove("isLoginFirst")
                        // Only a _returnKind of 1 sets MainActivityLogin here.
                        if (_returnKind == 1) {
                            SPUtils.getInstance().put("MainActivityLogin", true)
                        }
                        App.registerToShark(context, autoLogin = false, resume = false)
                        App.bsLogin(true)
                    } else if (!App.forumRepository.isLoggedIn()) {
                        App.registerToShark(context, autoLogin = false, resume = false)
                        App.bsLogin(true)
                    }
                    SP.put("bsAccountNickName", nextId)
                }
                cursor.close()
                return true
            } else {
                // No account rows: _returnKind 0 starts a background login, any other value logs
                // out. Both cases return false.
                if (_returnKind == 0) {
                    App.registerToShark(context, autoLogin = false, resume = false)
                    App.bsLogin(true)
                } else {
                    App.forumRepository.logout()
                    EventBus.getDefault().post(LoginLogoutEvent())
                }
                SPUtils.getInstance().remove("isLoginFirst")
                cursor?.close()
                return false
            }
        }

        /**
         * 将透明度合成到颜色的alpha通道
         */
        fun getColorWithAlpha(alpha: Float, baseColor: Int): Int {
            // alpha is scaled, truncated and clamped to 0..255 before it becomes the top byte: 0.5
            // gives 127, so 0x7F000000; 1.5 clamps to 255.
            val a = Math.min(255, Math.max(0, (alpha * 255).toInt())) shl 24
            val rgb = 0x00ffffff and baseColor
            // Addition equals a bitwise or here, because a sets only the top byte and rgb only the
            // lower 24 bits.
            return a + rgb
        }

        fun getTimeString(second: Long): String {
            val time = 1000
            val minute = 60
            val hour = 3600
            // second is an epoch time in seconds, so diff is the age in seconds; a future time
            // gives a negative diff.
            val diff = Date().time / time - second

            val s: String
            // The ranges are inclusive and overlap at their ends, and the first match wins: diff
            // 60 is just now, and diff 3600 gives 60 minutes.
            s = if (diff in 0..minute) {
                "刚刚"
            } else if (diff in minute..hour) {
                // Whole minutes, rounded down: diff 125 gives 2 minutes ago.
                max(diff / minute, 1).toString() + "分钟前"
            } else if (diff in hour..(hour * 12)) {
                // Hours round up: diff 3601 gives 2 hours ago, and the branch reaches at most 12
                // hours.
                ceil(diff.toDouble() / hour).toInt().toString() + "小时前"
            } else {
                // Reached for negative diff and for ages over 12 hours; formatted in the default
                // locale and time zone, from seconds times 1000.
                val datetimeFmt = "yyyy/MM/dd HH:mm"
                val df = SimpleDateFormat(datetimeFmt, Locale.getDefault())
                df.format(second * time)
            }
            return s
        }


        /**
         * 将回帖中的链接用[url]标签包裹
         * eg
         * abcdefg --> abcdefg
         * http://www.baidu.com --> [url]http://www.baidu.com[/url]
         */
        fun extractUrl(paragraph: StringBuilder): String {
            // An empty builder returns an empty string without running the regex.
            if (paragraph.isEmpty()) {
                return ""
            }

            val urls = ArrayList<String>()
            // content is the same builder as paragraph, so the caller's builder is rewritten in
            // place as well as returned as a string.
            var content = paragraph
            val p = Pattern.compile("(http://|https://|www\\.|bbs\\.)([0-9A-Za-z:/\\-_#?=.&%]+)")
            val m = p.matcher(content)
            while (m.find()) {
                Log.i(TAG, "url: " + m.group())
                urls.add(m.group())
            }

            var idx = 0
            for (i in urls.indices) {
                val s = urls[i]
                // The search starts at idx, past the links already wrapped, so repeated text lands
                // on its next occurrence and not inside an earlier tag.
                idx = content.indexOf(s, idx, false)
                content = content.replace(idx, idx + urls[i].length, "[url]" + urls[i] + "[/url]")
                idx += urls[i].length + 6 + 5
            }
            return content.toString()
        }

        @JvmStatic
        fun initCustomToolbarBackRes(toobar: Toolbar) {
            val drawable = toobar.context.getDrawable(R.mipmap.zs_svg_back)
            // mutate() keeps the tint on this toolbar's icon, not on other users of the same
            // drawable resource.
            drawable.mutate().setTint(toobar.context.getColor(R.color.color_10_opacity))
            toobar.navigationIcon = drawable
        }

        @JvmStatic
        fun setStatusbarTransparent(activity: Activity) {
            val window = activity.window
            // Translucent bar flags are cleared so the window draws the bar backgrounds itself and
            // the transparent status color takes effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            // OR keeps the flags already set; the layout flags let content extend under the status
            // bar.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or 0x4000
        }

        /** A failed request: logged under the caller's tag, and the network error toast shown. */
        fun handleError(tag: String, t: Throwable) {
            Log.e(tag, t.message ?: t.toString(), t)
            ToastUtils.showShort(R.string.hint_network_err)
        }

        fun navToReport(context: Context, reportUid: Long, requestTid: Long, requestFid: Long): Boolean {
            // A report dialog appears only for a positive tid and fid; reportUid is not checked.
            if (requestTid>0 && requestFid > 0) {
                val reportTypesArray = context.resources.getStringArray(R.array.report_reasons)
                AlertDialog.Builder(context)
                        .setTitle(R.string.report_title)
                        .setItems(reportTypesArray) { dialog, which ->
                            val message = reportTypesArray[which]
                            // The selected reason's own text is sent as the report message.
                            App.forumRepository.reportThread(reportUid, requestTid, requestFid, message)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(Consumer {
                                        // An errornum of E00000 is treated as success; any other
                                        // value shows the server's errormsg.
                                        if ("E00000" == it.errornum) {
                                            Toast.makeText(context, R.string.report_success, Toast.LENGTH_LONG).show()
                                        } else {
                                            Toast.makeText(context, it.errormsg, Toast.LENGTH_LONG).show()
                                        }
                                    }, Consumer {
                                        // Request failures are only logged; the user sees no
                                        // message.
                                        Log.e(TAG, it.message)
                                    })

                        }
                        .create().show()
                // True means the dialog was shown, not that a report was sent.
                return true
            }
            return false
        }

        fun rotateImage(origin: Bitmap, degree: Int): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(degree.toFloat())
            // With filtering on, the result is smoothed; its size is the rotated bounding box, so
            // for 90 degrees width and height swap.
            return Bitmap.createBitmap(origin, 0, 0, origin.width, origin.height, matrix, true)
        }

        @Throws(PermissionFormatException::class)
        fun dealPermission(context: Context, permission: Any, cb: PermissionCallback): Boolean {

            // Accepts either one permission String or an array of them; any other type throws
            // PermissionFormatException.
            if (permission is String) {
                // True means already granted, and cb is then not called, so the caller must
                // continue itself. False means a request was started.
                if (!checkPermission(context, permission)) {
                    Log.i(TAG, "need permission : $permission ========> ")
                    AndPermission.with(context)
                            .permission(permission)
                            .onGranted(object: Action {
                                override fun onAction(permissions: MutableList<String>?) {
                                    // cb.granted runs only from this grant callback; a denial of a
                                    // single permission is only logged.
                                    cb.granted()
                                }
                            })
                            .onDenied(object: Action {
                                override fun onAction(permissions: MutableList<String>?) {
                                    Log.e(TAG, "permission request is denied ========> ")
                                }
                            })
                            .start()
                    return false
                }
                return true
            } else if (permission is Array<*>) {
                // Only the first element's type is checked before the array is cast to
                // Array<String>.
                if (permission[0] is String) {
                    if (!checkPermission(context, permission)) {
                        Log.i(TAG, "need permission : ${permission[0]} ========> ")
                        AndPermission.with(context)
                                .permission(permission as Array<String>)
                                .onGranted(object: Action {
                                    override fun onAction(permissions: MutableList<String>?) {
                                        cb.granted()
                                    }
                                })
                                .onDenied(object: Action {
                                    override fun onAction(permissions: MutableList<String>?) {
                                        Log.e(TAG, "permissions request is denied ========> ")
                                        // If any permission is permanently denied, a toast
                                        // explains why and the app's system settings page opens.
                                        val hasAlwaysDeniedPermission = AndPermission.hasAlwaysDeniedPermission(context, permission.asList())
                                        if (hasAlwaysDeniedPermission) {
                                            ToastUtils.showShort(context.getString(R.string.permission_require))
                                            PermissionUtils.launchAppDetailsSettings()
                                        }
                                    }
                                })
                                .start()
                        return false
                    }
                    return true
                } else {
                    Log.e(TAG, "the permissions parameter type are incorrect =======> ")
                    throw PermissionFormatException("Error permission parameters format.")
                }

            } else {
                Log.e(TAG, "the permission parameter type is incorrect =======> ")
                throw PermissionFormatException("Error permission parameters format.")
            }
        }

        /**
         * Check if the permission, or every permission of an array, was granted.
         * @param context context of caller
         * @param permission a single permission or an array of permissions
         * @return all being granted or not; false for any other parameter type
         */
        fun checkPermission(context: Context, permission: Any): Boolean {
            if (permission is String) {
                return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            }
            if (permission is Array<*>) {
                for (s in permission) {
                    // Each element is cast to String. An empty array grants trivially and returns
                    // true.
                    if (context.checkSelfPermission(s as String) != PackageManager.PERMISSION_GRANTED) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        fun getCurrentUserId(context: Context): Int {
            val mGson = Gson()
            var userInfo: UserInfo? = null
            try {
                // The stored account JSON is parsed into UserInfo; malformed JSON leaves userInfo
                // null.
                userInfo = mGson.fromJson(
                        PreferenceHelper.getStringPreference(
                                context,
                                "com.mivarex.forum.PREF_ACCOUNT_USERINFO"
                        ),
                        UserInfo::class.java
                )
            } catch (e: JsonSyntaxException) {
                // malformed stored data counts as no user
            }
            // No user parsed gives -1.
            return userInfo?.uid ?: -1
        }

        fun getSyncDataMessage(context: Context) {
            App.forumRepository.postSyncData()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<SyncData> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onNext(data: SyncData) {
                            // A check_status of 1 opens the sync history page; anything else runs
                            // the sync right away behind a progress dialog.
                            if (data.check_status == 1) {
                                context.startActivity(Intent(context, SyncHistoryDataActivity::class.java))
                            } else {
                                val dialog = SyncDialog(context)
                                dialog.show()
                                dialog.setMessage(context.resources.getString(R.string.sync_data_in))
                                // getSyncData starts one second after the dialog appears, on the
                                // main looper, so the dialog shows before the request.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    getSyncData(context, dialog)
                                }, 1000)
                            }
                        }

                        override fun onComplete() {}
                        override fun onError(e: Throwable) {
                            Util.handleError(TAG, e)
                        }
                    })
        }

        fun getSyncData(context: Context, syncDialog: SyncDialog) {
            App.forumRepository.postSync(0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<UserInfo> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onNext(data: UserInfo) {
                            // On success any open settings page is finished, the dialog closes
                            // with a toast, and a background login restarts with MainActivityLogin
                            // set.
                            if (SettingActivity.settingActivity != null) {
                                SettingActivity.settingActivity!!.finish()
                            }
                            syncDialog.setMessage(context.resources.getString(R.string.sync_finish))
                            syncDialog.dismiss()
                            Toast.makeText(context, context.resources.getString(R.string.sync_finish), Toast.LENGTH_SHORT).show()
                            App.registerToShark(context, autoLogin = false, resume = false)
                            App.bsLogin(true)
                            SPUtils.getInstance().put("MainActivityLogin", true)
                        }

                        override fun onComplete() {}
                        // On failure the dialog is only dismissed; no error is shown.
                        override fun onError(e: Throwable) {
                            syncDialog.dismiss()
                        }
                    })
        }

        val COMMENT_ACTION = 1
        val COMMENT_THUMB_UP = 2
    }

    /**
     * shared permission RationaleListener, show dialog and re-request this permission
     */
    class DefaultRationale : Rationale {
        /**
         * Shown before a permission request is retried: the dialog cannot be cancelled, so the
         * user must pick resume, which re-runs the request, or cancel, which ends it.
         */
        override fun showRationale(context: Context, permissions: MutableList<String>, executor: RequestExecutor) {

            // Lists the readable names of the requested permissions, one per line, inside the
            // rationale message.
            val message = context.getString(R.string.message_permission_rationale, TextUtils.join("\n", Permission.transformText(context, permissions)))
            ToastUtils.showShort("hello, permissions")
            // show dialog
            AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(R.string.title_dialog)
                    .setMessage(message)
                    .setPositiveButton(R.string.resume) { dialog, which ->
                        executor.execute()
                    }
                    .setNegativeButton(R.string.cancel) { dialog, which ->
                        executor.cancel()
                    }
                    .show()
        }
    }

    /**
     * Callback for dealPermission; granted is invoked only after a request it started is granted.
     */
    interface PermissionCallback {
        fun granted()
    }

    /**
     * Thrown by dealPermission when the permission argument is neither a String nor an array whose
     * first element is a String.
     */
    class PermissionFormatException : Exception {

        constructor(cause: Throwable?) : super(cause)

        constructor(message: String?, cause: Throwable?) : super(message, cause)

        constructor(message: String?, cause: Throwable?, enableSuppression: Boolean, writableStackTrace: Boolean) : super(message, cause, enableSuppression, writableStackTrace)

        constructor() : super()

        constructor(message: String?) : super(message)

    }
}
