// Stand-in for the LoadingLayout library (ezy.ui.layout), which no registry serves: a FrameLayout
// that shows either its content child or a loading, empty or error view. The empty and error views
// are the layouts the callers pass in (their views empty_image, empty_text, error_text and
// retry_button take the texts, colours and listener set here), else plain views built in code.
package ezy.ui.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivarex.forum.R;

public class LoadingLayout extends FrameLayout {
    private static final int CONTENT = 0, LOADING = 1, EMPTY = 2, ERROR = 3;

    private View content;
    private final View[] views = new View[4];
    private final int[] layouts = new int[4];
    private int state = CONTENT;

    private int emptyImage;
    private String emptyText;
    private String errorText;
    private String retryText;
    private Integer textColor;
    private Drawable buttonBackground;
    private View.OnClickListener retryListener;

    public LoadingLayout(Context context) {
        super(context);
    }

    /**
     * The attributes in attrs only reach FrameLayout, so the empty, error and loading settings
     * come solely from the setters. The library's LoadingLayout also reads these settings from its
     * own styled layout attributes.
     */
    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) content = getChildAt(0);
    }

    public void showContent() { show(CONTENT); }

    public void showLoading() { show(LOADING); }

    public void showEmpty() { show(EMPTY); }

    public void showError() { show(ERROR); }

    public void setLoading(int layoutId) { setLayout(LOADING, layoutId); }

    public void setEmpty(int layoutId) { setLayout(EMPTY, layoutId); }

    public void setError(int layoutId) { setLayout(ERROR, layoutId); }

    public void setEmptyImage(int resId) {
        emptyImage = resId;
        apply();
    }

    public void setEmptyText(String text) {
        emptyText = text;
        apply();
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String text) {
        errorText = text;
        apply();
    }

    public void setRetryText(String text) {
        retryText = text;
        apply();
    }

    public void setRetryListener(View.OnClickListener listener) {
        retryListener = listener;
        apply();
    }

    public void setTextColor(int color) {
        textColor = color;
        apply();
    }

    public void setButtonBackground(Drawable drawable) {
        buttonBackground = drawable;
        apply();
    }

    private void setLayout(int which, int layoutId) {
        layouts[which] = layoutId;
        if (views[which] != null) {
            removeView(views[which]);
            views[which] = null;
            if (state == which) show(which);
        }
    }

    private void show(int which) {
        state = which;
        if (which != CONTENT && views[which] == null) {
            views[which] = layouts[which] != 0
                    ? LayoutInflater.from(getContext()).inflate(layouts[which], this, false)
                    : defaultView(which);
            addView(views[which]);
            apply();
        }
        if (content != null) content.setVisibility(which == CONTENT ? VISIBLE : GONE);
        for (int i = LOADING; i <= ERROR; i++) {
            if (views[i] != null) views[i].setVisibility(i == which ? VISIBLE : GONE);
        }
    }

    private View defaultView(int which) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (which == LOADING) {
            box.addView(new ProgressBar(getContext()));
        } else if (which == EMPTY) {
            ImageView image = new ImageView(getContext());
            image.setId(R.id.empty_image);
            box.addView(image);
            box.addView(text(R.id.empty_text, "暂无内容"));
        } else {
            box.addView(text(R.id.error_text, "加载失败"));
            Button retry = new Button(getContext());
            retry.setId(R.id.retry_button);
            retry.setText("重试");
            box.addView(retry);
        }
        return box;
    }

    private TextView text(int id, String text) {
        TextView view = new TextView(getContext());
        view.setId(id);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private void apply() {
        View empty = views[EMPTY], error = views[ERROR];
        if (empty != null) {
            ImageView image = empty.findViewById(R.id.empty_image);
            if (image != null && emptyImage != 0) image.setImageResource(emptyImage);
            setText(empty.findViewById(R.id.empty_text), emptyText, true);
        }
        if (error != null) {
            setText(error.findViewById(R.id.error_text), errorText, true);
            View retry = error.findViewById(R.id.retry_button);
            if (retry != null) {
                setText(retry, retryText, false);
                if (buttonBackground != null) retry.setBackground(buttonBackground);
                retry.setOnClickListener(retryListener);
            }
        }
    }

    private void setText(View view, String text, boolean colored) {
        if (!(view instanceof TextView)) return;
        if (text != null) ((TextView) view).setText(text);
        if (colored && textColor != null) ((TextView) view).setTextColor(textColor);
    }
}
