package com.mivarex.forum.common

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

/**
 * Added by CompatibleLinkMovementMethod so a click on a link inside the text does not also trigger
 * this view's own OnClickListener.
 */
class TextViewWorkWithHref: TextView {
    /**
     * Set by CompatibleLinkMovementMethod when the current touch was handled as a link; read by
     * performClick.
     */
    var mHrefClicked = false
    /**
     * This class intercepts ClickableSpan onClick events so we can
     * determine if an underlying href link has been clicked on our TextView.
     * A single lazily created instance is shared.
     */
    class CompatibleLinkMovementMethod private constructor() : LinkMovementMethod() {

        override fun onTouchEvent(widget: TextView, buffer:Spannable, event: MotionEvent):Boolean {

            val onTouchEvent = super.onTouchEvent(widget, buffer, event)
            // Only this view type has the flag, so other TextViews using this method just get
            // normal link handling.
            if (onTouchEvent && widget is TextViewWorkWithHref) {

                //Inform the hosting TextView that the click event intercepted by onTouchEvent
                //is reserved for action on the contained hypertext link so don't consume the click
                //by passing it on to performClick()
                widget.mHrefClicked = true
            }
            return onTouchEvent
        }
        companion object {
            private var sInstance: CompatibleLinkMovementMethod? = null
                get() {
                    if (field == null) {
                        field = CompatibleLinkMovementMethod()
                    }
                    return field
                }

            /**
             * Returns the one shared instance, creating it on first call.
             */
            fun get(): CompatibleLinkMovementMethod {
                return sInstance!!
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event:MotionEvent?):Boolean {
        // Reset before super so the flag reflects only this touch; the movement method sets it
        // again during super, before performClick runs.
        mHrefClicked = false
        return super.onTouchEvent(event)
    }

    override fun performClick():Boolean {

        //If a hypertext link has been clicked, don't pass the event to
        //performClick() because performClick() will invoke the onClick()
        //listener of this View

        return if (mHrefClicked)
            // Reports the click as handled so the OnClickListener is skipped.
            true
        else
            super.performClick()
    }

    constructor(context: Context): this(context, null)

    constructor(context: Context,  attrs:AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs:AttributeSet?, defStyleAttr:Int): this(context, attrs, defStyleAttr, 0) {

    }

    constructor(context: Context, attrs:AttributeSet?, defStyleAttr:Int, defStyleRes:Int): super(context, attrs, defStyleAttr, defStyleRes)

}
