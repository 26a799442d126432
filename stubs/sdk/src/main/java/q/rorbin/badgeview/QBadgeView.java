// Stand-in for the BadgeView library's QBadgeView (q.rorbin.badgeview), which no registry serves:
// draws the badge (red, white text) at its gravity corner of the bound target, in the target's
// overlay; hide() removes it until a number or text is set again.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

public class QBadgeView extends View implements Badge {
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private boolean shown;
    private float padding, offsetX, offsetY;
    private int gravity = Gravity.END | Gravity.TOP;
    private View target;
    private final Drawable overlay = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            drawBadge(canvas, getBounds().width(), getBounds().height());
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };
    private final OnLayoutChangeListener resize = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            overlay.setBounds(0, 0, r - l, b - t);
        }
    };

    public QBadgeView(Context context) {
        super(context);
        background.setColor(0xFFE84E40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(px(11, TypedValue.COMPLEX_UNIT_SP));
        padding = px(4, TypedValue.COMPLEX_UNIT_DIP);
        offsetX = offsetY = px(1, TypedValue.COMPLEX_UNIT_DIP);
    }

    @Override
    public Badge setBadgeNumber(int number) {
        return show(number > 99 ? "99+" : number > 0 ? String.valueOf(number) : "", number != 0);
    }

    @Override
    public Badge setBadgeText(String text) {
        return show(text, text != null && !text.isEmpty());
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        if (showShadow) background.setShadowLayer(px(2, TypedValue.COMPLEX_UNIT_DIP), 0, px(1, TypedValue.COMPLEX_UNIT_DIP), 0x55000000);
        else background.clearShadowLayer();
        return refresh();
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? px(offsetX, TypedValue.COMPLEX_UNIT_DIP) : offsetX;
        this.offsetY = isDpValue ? px(offsetY, TypedValue.COMPLEX_UNIT_DIP) : offsetY;
        return refresh();
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        this.padding = isDpValue ? px(padding, TypedValue.COMPLEX_UNIT_DIP) : padding;
        return refresh();
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        textPaint.setTextSize(isSpValue ? px(size, TypedValue.COMPLEX_UNIT_SP) : size);
        return refresh();
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        return refresh();
    }

    @Override
    public Badge bindTarget(View target) {
        if (this.target != null) {
            this.target.getOverlay().remove(overlay);
            this.target.removeOnLayoutChangeListener(resize);
        }
        this.target = target;
        if (target != null) {
            overlay.setBounds(0, 0, target.getWidth(), target.getHeight());
            target.getOverlay().add(overlay);
            target.addOnLayoutChangeListener(resize);
        }
        return this;
    }

    /**
     * The animate flag is ignored: the badge simply stops drawing and keeps its text until a
     * number or text is set again. The library's QBadgeView can instead play an animation as it
     * hides the badge when animate is true.
     */
    @Override
    public void hide(boolean animate) {
        shown = false;
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBadge(canvas, getWidth(), getHeight());
    }

    private Badge show(String text, boolean shown) {
        this.text = text;
        this.shown = shown;
        return refresh();
    }

    private Badge refresh() {
        overlay.invalidateSelf();
        invalidate();
        return this;
    }

    private void drawBadge(Canvas canvas, int width, int height) {
        if (!shown) return;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float h = text.isEmpty() ? padding * 2 : textHeight + padding * 2;
        float w = text.isEmpty() ? h : Math.max(h, textPaint.measureText(text) + padding * 2);
        Rect area = new Rect();
        Gravity.apply(gravity, Math.round(w), Math.round(h), new Rect(0, 0, width, height),
                Math.round(offsetX), Math.round(offsetY), area, getLayoutDirection());
        canvas.drawRoundRect(new RectF(area), h / 2, h / 2, background);
        if (!text.isEmpty()) {
            canvas.drawText(text, area.exactCenterX(), area.exactCenterY() - (metrics.ascent + metrics.descent) / 2, textPaint);
        }
    }

    private float px(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }
}
