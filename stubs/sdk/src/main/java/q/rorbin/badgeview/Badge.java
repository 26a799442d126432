// Stand-in for the BadgeView library (q.rorbin.badgeview), which no registry serves: a badge bound
// to a target view, drawn over it as a dot, a number or a short text. See QBadgeView.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    /** A number above 0 is drawn, a negative one draws a dot, 0 hides the badge. */
    Badge setBadgeNumber(int number);

    /** A text is drawn; null or empty hides the badge. */
    Badge setBadgeText(String text);

    Badge setShowShadow(boolean showShadow);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setBadgePadding(float padding, boolean isDpValue);

    Badge setBadgeTextSize(float size, boolean isSpValue);

    Badge setBadgeGravity(int gravity);

    Badge bindTarget(View target);

    void hide(boolean animate);
}
