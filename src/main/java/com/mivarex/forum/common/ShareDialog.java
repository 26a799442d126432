package com.mivarex.forum.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.analyticssdk.autotrack.BsAutoTrackHelper;
import com.mivarex.forum.R;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "ShareDialog";
    /**
     * Keys of the launching intent's string extras. onCreate reads each one with getStringExtra,
     * so a missing extra leaves the matching field null.
     */
    public static final String KEY_SHARE_URL = "key_share_url";
    public static final String KEY_SHARE_TITLE = "key_share_title";
    public static final String KEY_SHARE_DESCRIPTION = "key_share_description";
    public static final String KEY_SHARE_THUMBNAIL = "key_share_thumbnail";
    private GridView mShareList;
    private PackageManager mPackageManager;
    private ShareAdapter mAdapter;


    private String mUrl;
    private String mTitle;
    private String mDescription;
    private String mThumbnail;


    private List<ResolveInfo> mAvailableResolveInfo = new ArrayList<>();

    /**
     * Linear search by exact activity class name. Returns the first match, or null when nothing
     * matches, including when the list is empty.
     */
    private ResolveInfo getResolveInfoByActName(String actName) {
        for (int i = 0; i < mAvailableResolveInfo.size(); i++) {
            if (mAvailableResolveInfo.get(i).activityInfo.name.equals(actName)) {
                return mAvailableResolveInfo.get(i);
            }
        }

        return null;
    }

    /**
     * The four entries are built by hand and carry only a class name, an icon resource and a label
     * resource, with no package name. Their order in the list sets the grid order.
     */
    private List<ResolveInfo> getShareApps() {
        List<ResolveInfo> resInfos = new ArrayList<ResolveInfo>();
        ResolveInfo qq = new ResolveInfo();
        ActivityInfo info = new ActivityInfo();
        info.name = "com.tencent.mobileqq.activity.JumpActivity";
        info.icon = R.mipmap.ic_qq;
        info.labelRes = R.string.share_item_desc_qq;
        qq.activityInfo = info;

        ResolveInfo circle = new ResolveInfo();
        info = new ActivityInfo();
        info.name = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
        info.icon = R.mipmap.ic_wechat_moments;
        info.labelRes = R.string.share_item_desc_wechat_moments;
        circle.activityInfo = info;

        ResolveInfo wechat = new ResolveInfo();
        info = new ActivityInfo();
        info.name = "com.tencent.mm.ui.tools.ShareImgUI";
        info.icon = R.mipmap.ic_wechat;
        info.labelRes = R.string.share_item_desc_wechat;
        wechat.activityInfo = info;

        ResolveInfo copy = new ResolveInfo();
        info = new ActivityInfo();
        info.name = "com.mivarex.tools.COPY";
        info.icon = R.mipmap.ic_copy_the_link;
        info.labelRes = R.string.share_item_desc_copy_link;
        copy.activityInfo = info;

        resInfos.add(qq);
        resInfos.add(circle);
        resInfos.add(wechat);
        resInfos.add(copy);
        // The query result is stored in the field rather than returned, so the grid always shows
        // all four fixed entries whether or not they are installed.
        Intent itemIntent = new Intent(Intent.ACTION_SEND, null);
        itemIntent.addCategory(Intent.CATEGORY_DEFAULT);
        itemIntent.setType("image/*");
        List<ResolveInfo> availableActivities = mPackageManager.queryIntentActivities(itemIntent, 0);
        mAvailableResolveInfo.clear();
        mAvailableResolveInfo.addAll(availableActivities);
        return resInfos;

    }

    /**
     * android.os.SystemProperties is a hidden platform class, so its get(key, default) is called
     * through reflection with an empty default. Any non-empty value enables the custom share path,
     * and every reflection failure gives false.
     */
    private boolean isMivarexSdkShareEnabled() {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = null;
            method = clazz.getDeclaredMethod("get", new Class[]{String.class, String.class});
            method.setAccessible(true);
            String msg = (String) method.invoke(null, new Object[]{"ro.mivarex.sdkshare", ""});
            Log.i(TAG, "=== share property:" + msg);
            return !TextUtils.isEmpty(msg);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True only for the "user" build type. onItemClick needs both this and the property check to
     * take the custom share path.
     */
    private boolean isUserBuild() {
        return "user".equals(Build.TYPE);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 and 0 removes the exit animation, so the sheet vanishes at once.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_page);

        Intent data = getIntent();
        if (data == null) {
            finish();
            return;
        }

        mUrl = data.getStringExtra(KEY_SHARE_URL);
        mTitle = data.getStringExtra(KEY_SHARE_TITLE);
        mDescription = data.getStringExtra(KEY_SHARE_DESCRIPTION);
        mThumbnail = data.getStringExtra(KEY_SHARE_THUMBNAIL);

        mPackageManager = getPackageManager();
        mShareList = (GridView) findViewById(R.id.grid_share_list);
        mShareList.setSelector(new ColorDrawable(0));
        mShareList.setOnItemClickListener(this);
        // Must come after mPackageManager is assigned, because getShareApps queries it.
        mAdapter = new ShareAdapter(this, R.layout.share_item, getShareApps());
        mShareList.setAdapter(mAdapter);

        RelativeLayout root = (RelativeLayout) findViewById(R.id.relative_share_root);
        // A tap on the root layout outside the grid dismisses the sheet without sharing.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BsAutoTrackHelper.trackViewOnClick(v);
                finish();
            }
        });

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        BsAutoTrackHelper.trackViewOnClick(parent, view, position);
        ResolveInfo info = mAdapter.getItem(position);

        Log.i(TAG, "=== share to:" + info.activityInfo.name);
        // Custom share path. Each known class name maps to its own action and extras, so the
        // chosen target decides how the intent is built.
        if (isUserBuild() && isMivarexSdkShareEnabled()) {
            Log.i(TAG, "=== share with com.mivarex.sdkshare");

            final Intent intent = new Intent();
            if (info.activityInfo.name.equals("com.tencent.mm.ui.tools.ShareToTimeLineUI")) {
                intent.setAction("journeyui.share_to_wechat");
                intent.putExtra("zs_isFriendGroup", true);
                intent.putExtra("zs_shared_to_which", 2);

            } else if (info.activityInfo.name.equals("com.tencent.mm.ui.tools.ShareImgUI")){
                intent.setAction("journeyui.share_to_wechat");
                intent.putExtra("zs_isFriendGroup", false);
                intent.putExtra("zs_shared_to_which", 2);

            } else if (info.activityInfo.name.equals("com.tencent.mobileqq.activity.JumpActivity")){
                intent.setAction("journeyui.share_to_qq");
                intent.putExtra("zs_shared_to_which", 1);
            } else if (info.activityInfo.name.equals("com.mivarex.tools.COPY")) {
                cp2Clip(mUrl);
                finish();
                return;
            } else {
                // This branch sets an explicit class name taken from the clicked entry, sends the
                // URL as plain text through a chooser, and closes.
                intent.setAction("android.intent.action.SEND");
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, mUrl);
                startActivity(Intent.createChooser(intent, null));
                finish();
                return;
            }

            if (getResolveInfoByActName(info.activityInfo.name) == null) {
                ToastUtils.showShort(R.string.no_handle_activity);
                finish();
                return;
            }

            // The fallback bitmap is decoded before branching, so a missing thumbnail URL and a
            // failed thumbnail load both send the same placeholder.
            final Bitmap notFoundBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_thumbnail_default);
            if (!TextUtils.isEmpty(mThumbnail)) {
                // Glide's get() blocks until the image loads, so the map step runs on the io
                // scheduler at a 108 by 108 target size. The result is delivered on the main
                // thread, where startActivity is called.
                Observable.just(mThumbnail).map(new Function<String, Bitmap>() {
                    @Override
                    public Bitmap apply(String s) throws Exception {
                        return Glide.with(getApplicationContext()).asBitmap().load(s).into(108, 108).get();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Bitmap bm) {
                        // The same four extras are set on every custom send; only the bitmap
                        // changes between the loaded thumbnail and the placeholder.
                        intent.putExtra("zs_dataType", 3);
                        intent.putExtra("zs_title", mTitle);
                        intent.putExtra("zs_description", mDescription);
                        intent.putExtra("zs_webUrl", mUrl);
                        intent.putExtra("zs_bitmap", bm);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed thumbnail load still shares, falling back to the placeholder
                        // bitmap instead of dropping the share.
                        e.printStackTrace();
                        intent.putExtra("zs_dataType", 3);
                        intent.putExtra("zs_title", mTitle);
                        intent.putExtra("zs_description", mDescription);
                        intent.putExtra("zs_webUrl", mUrl);
                        intent.putExtra("zs_bitmap", notFoundBitmap);
                        startActivity(intent);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            } else {
                intent.putExtra("zs_dataType", 3);
                intent.putExtra("zs_title", mTitle);
                intent.putExtra("zs_description", mDescription);
                intent.putExtra("zs_webUrl", mUrl);
                intent.putExtra("zs_bitmap", notFoundBitmap);
                startActivity(intent);
            }
        } else {
            Log.i(TAG, "should NOT be here now");
            // Outside the custom path, copy still uses the clipboard, and every other target gets
            // the same plain-text chooser rather than a specific app.
            if (info.activityInfo.name.equals("com.mivarex.tools.COPY")) {
                cp2Clip(mUrl);
                finish();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, mUrl);
            Intent chosenIntent = Intent.createChooser(intent, null);
            // The chooser intent is resolved first, so a device with nothing to handle it shows a
            // toast instead of starting an activity that may not exist.
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(chosenIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                try {
                    startActivity(chosenIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtils.showShort(R.string.no_handle_activity);
            }
        }
        // Reached by every branch that does not return early.
        finish();
    }

    /**
     * A null or empty URL shows a failure toast and leaves the clipboard unchanged; otherwise the
     * URL is copied as plain text and a confirmation toast is shown.
     */
    private void cp2Clip(String url) {
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showShort(R.string.share_fail);
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("content_url", url);
        clipboard.setPrimaryClip(clip);
        ToastUtils.showShort(R.string.copied);
    }

    /**
     * Caches a cell's two child views in the row view's tag, so a recycled row skips findViewById.
     */
    private class ViewHolder {
        TextView mName;
        ImageView mIcon;
    }

    private class ShareAdapter extends ArrayAdapter<ResolveInfo> {

        public ShareAdapter(Context context, int resource, List<ResolveInfo> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View reuseConvertView, ViewGroup parent) {
            ViewHolder holder;

            if (reuseConvertView == null) {
                reuseConvertView = LayoutInflater.from(getContext()).inflate(R.layout.share_item, null);
                holder = new ViewHolder();
                holder.mIcon = (ImageView) reuseConvertView.findViewById(R.id.image_share_icon);
                holder.mName = (TextView) reuseConvertView.findViewById(R.id.text_share_text);
                reuseConvertView.setTag(holder);

            } else {
                holder = (ViewHolder) reuseConvertView.getTag();
            }

            holder.mIcon.setImageDrawable(ShareDialog.this.getDrawable(getItem(position).activityInfo.icon));
            holder.mName.setText(ShareDialog.this.getString(getItem(position).activityInfo.labelRes));

            return reuseConvertView;
        }
    }
}
