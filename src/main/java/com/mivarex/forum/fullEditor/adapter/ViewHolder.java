/*
 * Inflates a list-row layout once and caches lookups of its child views, so an adapter can reuse
 * rows. get() either builds a new holder, which inflates the layout and stores itself as the root
 * view's tag, or takes the holder back from a recycled row's tag. getView finds each child by id
 * once and then serves it from the sparse array, and the setters return the holder so calls can be
 * chained.
 */
package com.mivarex.forum.fullEditor.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**

 * Description: ViewHolder基类

 */
public class ViewHolder {
    /**
     * Child views keyed by view id; filled lazily by getView, never cleared.
     */
    private final SparseArray<View> views;
    private View convertView;


    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        this.views = new SparseArray<>();
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is how get() recovers this holder from a recycled row; a recycled row whose tag
        // is not a ViewHolder makes the cast in get() throw.
        convertView.setTag(this);
    }

    /**
     * 获得一个ViewHolder对象
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        // A null convertView means the adapter has no row to reuse.
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        return (ViewHolder) convertView.getTag();
    }

    /**
     * 获得一个控件实例
     *
     * @param id 要获取的控件的id
     * @return 返回对应类型的实例
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View v = views.get(id);
        if (v == null) {
            v = convertView.findViewById(id);
            views.put(id, v);
        }
        // Unchecked cast: the caller's target type must match the real view class, or a
        // ClassCastException is thrown where the result is assigned.
        return (T) v;
    }

    /**
     * 获得ViewHolder对象的convertView
     * @return  convertView
     */
    public View getConvertView() {
        return convertView;
    }


    /**
     * 设置TextView的文字
     *
     * @param id   TextView的id
     */
    public ViewHolder setText(int id, String text) {
        ((TextView) getView(id)).setText(text);
        return this;
    }


    /**
     * 设置textColor
     */
    public ViewHolder setTextColor(int id, int color) {
        ((TextView) getView(id)).setTextColor(color);
        return this;
    }

    
    /**
     * 设置ImageView
     */
    public ViewHolder setImageResource(int id, int resId) {
        ((ImageView) getView(id)).setImageResource(resId);
        return this;
    }
}
