/*
 * A translucent activity that works as a dialog for one medal. showMedalDialog picks by status: a
 * passed medal does nothing; an inactive one opens the dialog with its description and an apply
 * button; any other status first sends the apply request and opens a dialog without the button,
 * showing the server message, only when the reply is not a success code. In the dialog, tapping
 * apply sends the request; success broadcasts a refresh action and shows a success panel, other
 * codes show a fail panel, and either panel closes the activity after two seconds. The
 * subscription and timer are released in onDestroy.
 */
package com.mivarex.forum.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.forum.App;
import com.mivarex.forum.R;
import com.mivarex.forum.data.HttpResult;
import com.mivarex.forum.data.MedalBean;
import com.blankj.utilcode.util.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

public class MedalDialog extends Activity implements View.OnClickListener {
    private RelativeLayout medal_dialog_root;
    private LinearLayout tip_window_ll;
    private TextView medal_tip_tv, medal_apply_tv, tv_tip;
    private TextView medal_back;
    private RelativeLayout  apply_btn_rl;
    /**
     * Taken from the MEDAL_TIP_STYLE extra, defaulting to MEDAL_TIP_NO_APPLY; only
     * MEDAL_TIP_SHOW_APPLY makes apply_btn_rl visible.
     */
    private int applyBtnShowType;//申请按钮显示类型  1.显示申请按钮 2.不显示按钮
    public static final int MEDAL_TIP_SHOW_APPLY = 1;
    public static final int MEDAL_TIP_NO_APPLY = 2;
    public static final String MEDAL_TIP_STYLE = "MEDAL_TIP_STYLE";
    public static final String MEDAL_ID = "MEDAL_ID";
    public static final String MEDAL_TIP = "MEDAL_TIP";
    /**
     * Set to -1 when the MEDAL_ID extra is missing, and applyMedal still sends that value.
     */
    private int medalId;
    private String medalTip;
    private android.widget.LinearLayout result_tip_ll;
    /**
     * Auto-close timer; replaced on each showReplyTipView call and cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Holds the apply request's subscription so onDestroy can dispose it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ImageView iv_tip;
    private TextView medal_apply_fail_tv;
    /**
     * Compared with MedalBean status values in showMedalDialog; STATUS_CHECKING and STATUS_NO_PASS
     * have no branch of their own and fall into the final else.
     */
    public static final String STATUS_NO_ACTIVE = "4";  //未激活
    public static final String STATUS_PASS = "1";  //已通过
    public static final String STATUS_CHECKING = "2";   //审核中
    public static final String STATUS_NO_PASS = "3";  //未通过

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medal_dialog_page);
        // Must run before initView, which reads applyBtnShowType and medalTip; finish() only
        // schedules closing, so initView still runs after a null intent.
        initIntentData();
        initView();
    }

    private void initIntentData() {
        Intent intentFromOutSite = getIntent();
        if (intentFromOutSite == null) {
            finish();
        } else {
            applyBtnShowType = intentFromOutSite.getIntExtra(MEDAL_TIP_STYLE, MEDAL_TIP_NO_APPLY);
            medalId = intentFromOutSite.getIntExtra(MEDAL_ID, -1);
            medalTip = intentFromOutSite.getStringExtra(MEDAL_TIP);
        }
    }

    private void initView() {
        medal_dialog_root = findViewById(R.id.medal_dialog_root);
        tip_window_ll = findViewById(R.id.tip_window_ll);
        medal_tip_tv = findViewById(R.id.medal_tip_tv);
        medal_apply_tv = findViewById(R.id.medal_apply_tv);
        medal_back = findViewById(R.id.medal_back);
        apply_btn_rl = findViewById(R.id.apply_btn_rl);
        result_tip_ll = findViewById(R.id.result_tip_ll);
        iv_tip = findViewById(R.id.iv_tip);
        tv_tip = findViewById(R.id.tv_tip);
        medal_apply_fail_tv = findViewById(R.id.medal_apply_fail_tv);

        // Consumes every touch on the result panel so it never reaches medal_dialog_root, whose
        // click closes the dialog.
        result_tip_ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // 拦截 tip_window_ll 的触摸事件，否则事件会分发到下层的 medal_dialog_root
        tip_window_ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        if (applyBtnShowType == MEDAL_TIP_SHOW_APPLY) {
            apply_btn_rl.setVisibility(View.VISIBLE);
        } else {
            apply_btn_rl.setVisibility(View.GONE);
        }
        // An empty or missing message keeps the layout's default text.
        if (!TextUtils.isEmpty(medalTip)) {
            medal_tip_tv.setText(medalTip);
        }
        medal_dialog_root.setOnClickListener(this);
        medal_apply_tv.setOnClickListener(this);
        medal_back.setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations make every close instant, including the one from the timer, because all
        // of them go through this override.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The root fills the area around the panels, so a tap outside them closes the dialog.
            case R.id.medal_dialog_root:
                //点击空白部分
                finish();
                break;
            case R.id.medal_apply_tv:
                applyMedal();

                break;
            case R.id.medal_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the request on an io thread and handles the reply on the main thread; the Disposable
     * goes into disposables so onDestroy can stop delivery after the activity is gone.
     */
    private void applyMedal() {
        App.forumRepository.applyMedal(medalId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<HttpResult<Unit>>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
                Log.i("MedalDialog", "onSubscribe: ");
            }

            @Override
            public void onNext(HttpResult<Unit> result) {
                Log.i("MedalDialog", "value: " + result.getErrornum());
                // Both "E00000" and "E000001" count as success; the second also puts
                // NEED_SHOW_GUIDE_TIP=true on the refresh broadcast.
                if (result.getErrornum().equals("E00000")) {
                    sendBroadcast(new Intent("com.mivarex.forum.refresh_medal_wall"));
                    showReplyTipView(true, getString(R.string.medal_apply_commit_success));
                } else if (result.getErrornum().equals("E000001")) {
                    Intent intent=new Intent("com.mivarex.forum.refresh_medal_wall");
                    intent.putExtra("NEED_SHOW_GUIDE_TIP",true);
                    sendBroadcast(intent);
                    showReplyTipView(true, getString(R.string.medal_apply_commit_success));
                } else {
                    // Any other code shows the fail panel with the server's error message.
                    showReplyTipView(false, result.getErrormsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                // On a network or parse error the dialog toasts and closes without showing a
                // result panel.
                Log.i("MedalDialog", "e: " + e.toString());
                ToastUtils.showShort(R.string.load_error);
                finish();
            }

            @Override
            public void onComplete() {
                Log.i("MedalDialog", "onComplete: ");
            }
        });

    }

    /**
     * 根据勋章状态显示对应的提示框
     */
    public static void showMedalDialog(Context context, MedalBean mData) {
        // A null bean or empty status does nothing. For example, status "4" opens the dialog with
        // the apply button, while "2" or "3" go through getErrorMessage.
        if (null != mData && !TextUtils.isEmpty(mData.getStatus_value())) {
            if (mData.getStatus_value().equals(STATUS_PASS)) {
                // 已通过状态点击无效果

            } else if (mData.getStatus_value().equals(STATUS_NO_ACTIVE)) {

                // The medal_description format takes the name first and the description second.
                String message = context.getString(R.string.medal_description, mData.getName(), mData.getDescription());
                goTipsDialog(context, mData.getMedalid(), message, MEDAL_TIP_SHOW_APPLY);
            } else {
                getErrorMessage(context, mData.getMedalid());
            }

        }
    }


    /**
     * Shared launcher for both status paths; its three extras are read back in initIntentData.
     */
    public static void goTipsDialog(Context context, int medalId, String message, int applyStyle) {
        Intent intent = new Intent(context, MedalDialog.class);
        intent.putExtra(MEDAL_TIP_STYLE, applyStyle);
        intent.putExtra(MEDAL_ID, medalId);
        intent.putExtra(MEDAL_TIP, message);
        context.startActivity(intent);
    }

    /**
     * Swaps the question panel for the result panel; isSucess picks the icon and whether the fail
     * text shows, and an empty errorMsg keeps tv_tip's current text.
     */
    private void showReplyTipView(boolean isSucess, String errorMsg) {
        tip_window_ll.setVisibility(View.GONE);
        result_tip_ll.setVisibility(View.VISIBLE);
        if (isSucess) {
            medal_apply_fail_tv.setVisibility(View.GONE);
            iv_tip.setBackgroundResource(R.drawable.my_medal_success);
        } else {
            medal_apply_fail_tv.setVisibility(View.VISIBLE);
            iv_tip.setBackgroundResource(R.drawable.my_medal_fail);
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            tv_tip.setText(errorMsg);
        }
        // Cancelling the earlier timer leaves only one pending close; the new task calls finish
        // 2000 ms later on the Timer's own thread.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the request so its callbacks no longer touch this activity's views.
        disposables.clear();
        if (timer != null) {
            // Stops a pending auto-close scheduled by showReplyTipView.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Sends the same applyMedal(medalId) request that the apply button sends, and opens a dialog
     * without the apply button, carrying the server's message, only when the reply is not one of
     * the two success codes; on success nothing is shown.
     */
    private static void getErrorMessage(Context context, int medalId) {
        App.forumRepository.applyMedal(medalId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<HttpResult<Unit>>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log.i("MedalDialog", "onSubscribe: ");
            }

            @Override
            public void onNext(HttpResult<Unit> result) {
                Log.i("MedalDialog", "value: " + result.getErrornum());
                if (!result.getErrornum().equals("E00000") && !result.getErrornum().equals("E000001")) {
                    goTipsDialog(context, medalId, result.getErrormsg(), MEDAL_TIP_NO_APPLY);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.i("MedalDialog", "e: " + e.toString());
                // No dialog exists yet on this path, so a failure only shows a toast.
                ToastUtils.showShort(R.string.load_error);

            }

            @Override
            public void onComplete() {
                Log.i("MedalDialog", "onComplete: ");
            }
        });
    }

}
