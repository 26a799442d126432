// Stand-in for the Udesk customer-service SDK's circular avatar crop for Glide: hands on to Glide's own CircleCrop.
package cn.udesk.widget;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

public class GlideCircleTransform extends CircleCrop {
}
