/*
 * Shows a dialog pinned to the bottom of the screen where the user types a reply to a thread post,
 * or to one reply within it, sends it through App.forumRepository and reports success to a
 * Listener. Callers create it with newInstance, which stores the listener, and must call
 * setReplyDest before it is shown, since onCreate dismisses it when no post is set. The send
 * button is visible only while the text box holds non-blank text. Tapping it swaps the button for
 * a progress bar and runs the request on the io scheduler. On success the box is cleared, the
 * listener gets the post and the returned reply, and the dialog closes; onDestroyView disposes a
 * request still in flight.
 */
package com.mivarex.forum.message

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.mivarex.forum.App
import com.mivarex.forum.R
import com.mivarex.forum.Util
import com.mivarex.forum.data.HttpResult
import com.mivarex.forum.data.ThreadPost
import com.blankj.utilcode.util.ToastUtils
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ReplyFragment : DialogFragment() {

    companion object {
        val TAG = "ReplyFragment"

        /**
         * The bundle stays empty, and the listener is kept only in a field.
         */
        fun newInstance(listener: Listener): ReplyFragment {
            val bundle = Bundle()
            val fragment = ReplyFragment()
            fragment.arguments = bundle
            fragment.mListener = listener
            return fragment
        }
    }

    /**
     * Set by setReplyDest and read when the reply is sent and when the listener is called.
     */
    private lateinit var mThreadPost: ThreadPost
    /**
     * Null means the reply targets mThreadPost itself; otherwise its pid is the target and its
     * author goes into the hint.
     */
    private var mReply: ThreadPost? = null
    private var im : InputMethodManager? = null
    private val mHandler = Handler()
    private var mReplyDisposable: Disposable? = null
    var mListener : Listener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Kept so onResume can open the soft keyboard for the text box.
        im = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog_MinWidth)
        // Recreated by the system (a rotation, a restored process), it has no post and no listener: it closes.
        if (!::mThreadPost.isInitialized) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.fragment_reply, container, false)
        // Each text change becomes a non-blank flag. RxTextView emits the current text on
        // subscribe, so an empty box starts with the button hidden.
        RxTextView.textChanges(v.findViewById<EditText>(R.id.replyET)).map {
            !it.isBlank()
        }.subscribe({
            val visibility = if (it) {
                View.VISIBLE
            } else {
                View.GONE
            }
            v.findViewById<ImageView>(R.id.replyBtn).visibility = visibility

        }, {
            Util.handleError(TAG, it)
        })

        v.findViewById<ImageView>(R.id.replyBtn).setOnClickListener {
            // The target pid is mReply's pid when a reply was chosen and the thread post's pid
            // otherwise; for example, a reply with pid 42 sends 42 even though the thread post has
            // its own pid.
            submitReply(mThreadPost.tid, mReply?.pid ?: mThreadPost.pid)
        }

        if (mReply != null){
            v.findViewById<EditText>(R.id.replyET).hint = "${getString(R.string.post_detail_reply_to)}${mReply?.author}:"
        }

        return v
    }

    override fun onResume() {
        super.onResume()
        // Focus and keyboard are posted to the handler, so they run after onResume returns rather
        // than inside it.
        mHandler.postDelayed({
            view?.findViewById<EditText>(R.id.replyET)?.requestFocus()
            im?.showSoftInput(view?.findViewById<EditText>(R.id.replyET), 0)
        }, 1)

    }

    fun setReplyDest(post: ThreadPost, reply : ThreadPost?){
        mThreadPost = post
        mReply = reply
    }

    private fun submitReply(tid: Long, rpid: Long): Boolean {
        // The text is trimmed, so a box holding only spaces returns false and sends nothing.
        val replyText = view?.findViewById<EditText>(R.id.replyET)?.text.toString().trim()
        if (replyText.isEmpty()) {
            return false
        }
        // Hiding the button while sending keeps a second tap from starting another request;
        // doFinally restores it.
        view?.findViewById<ImageView>(R.id.replyBtn)?.visibility = View.GONE
        view?.findViewById<ProgressBar>(R.id.replySendProgress)?.visibility = View.VISIBLE
        mReplyDisposable = App.forumRepository.sendReply(tid, rpid, replyText)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // The result can arrive after the fragment is removed, so the views are touched
                // only while it is still added.
                if (this@ReplyFragment.isAdded) {
                    view?.findViewById<ImageView>(R.id.replyBtn)?.visibility = View.VISIBLE
                    view?.findViewById<ProgressBar>(R.id.replySendProgress)?.visibility = View.GONE
                }
            }
            .subscribe ({
                handleReplyCallback(it, replyText)
            }, {
                // On a failed request the dialog stays open and the typed text is kept.
                Util.handleError(TAG, it)
            })
        return true
    }

    private fun handleReplyCallback(resp: HttpResult<ThreadPost>, replyText: String) {
        // Any other errornum shows errormsg and returns, leaving the text in place for another
        // try.
        if (resp.errornum != "E00000") {
            ToastUtils.showShort(resp.errormsg)
            return
        }
        val reply = resp.data

        view?.findViewById<EditText>(R.id.replyET)?.setText("")
        Toast.makeText(activity, R.string.reply_success, Toast.LENGTH_SHORT).show()

        // The returned reply's message is replaced with the text that was sent before it goes to
        // the listener.
        reply.message = replyText
        mListener?.onReplySucceeded(mThreadPost, reply)
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        val window = dialog!!.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val metrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
        val params = window.attributes
        // Gravity, full width and wrapped height pin the dialog to the bottom edge, over a
        // transparent window background.
        params.gravity = Gravity.BOTTOM
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = params
    }

    override fun onDestroyView() {
        // Disposal comes before super, so a late result cannot reach a destroyed view.
        mReplyDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Implemented by the caller to receive the thread post and the new reply after a successful
     * send.
     */
    interface Listener {
        fun onReplySucceeded(post: ThreadPost, reply: ThreadPost)
    }
}
