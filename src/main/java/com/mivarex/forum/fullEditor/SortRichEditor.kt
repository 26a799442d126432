package com.mivarex.forum.fullEditor

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import com.bumptech.glide.Glide
import com.mivarex.forum.R
import com.mivarex.forum.data.SharkCode
import com.mivarex.forum.fullEditor.adapter.ViewHolder
import com.mivarex.forum.fullEditor.view.DragImageView
import com.mivarex.forum.fullEditor.view.DragRelativeLayout

/**
 * The body editor of a new thread: a column of rows, each a line of text, a picture or a share
 * code. A long press on a picture or a share code, or sort(), starts sorting: every row shrinks
 * to a bar of the same height that can be dragged to another place.
 */
class SortRichEditor : ScrollView, SEditorDataI {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    interface sortStatusListener {
        fun onSortStatusChanged(isSorting: Boolean)
    }

    interface replacePhotoCallback {
        fun replacePhoto()
    }

    /**
     * One row as a draft keeps it: rowImgPath for a picture, rowText and sharkCode for a share
     * code, rowText alone for text.
     */
    inner class SimpleRowDraft {
        var rowText: String? = null
        var rowImgPath: String? = null
        var sharkCode: SharkCode? = null
    }

    /**
     * What a picture or share code row holds; text rows are the edit texts themselves.
     */
    private class RowContent(val imagePath: String?, val code: SharkCode?, val text: String?)

    private val container = LinearLayout(context)
    private val rowContents = HashMap<View, RowContent>()
    private val imageLoader = SEImageLoader.getInstance(3, SEImageLoader.Type.LIFO)
    private val sortRowHeight = resources.getDimensionPixelSize(R.dimen.sort_rich_editor_sort_row_height)
    private val rowGap = resources.getDimensionPixelSize(R.dimen.sort_rich_editor_row_gap)
    private var mSortStatusListener: sortStatusListener? = null
    private var mReplacePhotoCallback: replacePhotoCallback? = null
    private var lastFocusedText: EditText? = null
    private var photoToReplace: View? = null
    private var isSorting = false
    private var anchorTop = 0
    private var dragRow: View? = null
    private var lastDragY = 0f

    private val onDeleteKey = View.OnKeyListener { v, keyCode, event ->
        keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && onDeleteAtStart(v as EditText)
    }

    init {
        isFillViewport = true
        container.orientation = LinearLayout.VERTICAL
        addView(container, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A tap below the rows goes on typing in the last line.
        container.setOnClickListener { lastTextRow()?.let { focusText(it, it.length()) } }
        ensureTextRows()
    }

    fun setSortStatusListener(listener: sortStatusListener) {
        mSortStatusListener = listener
    }

    fun setReplacePhotoCallback(callback: replacePhotoCallback) {
        mReplacePhotoCallback = callback
    }

    /**
     * The editor's top on screen, which the drag compares the finger with to scroll near the edges.
     */
    fun setAnchorPositionOfTop(top: Int) {
        anchorTop = top
    }

    fun isDoSorting(): Boolean = isSorting

    /**
     * Starts or ends sorting and returns whether it sorts now. Sorting leaves out empty lines;
     * ending it brings the rows back at full size, with a line to type after each picture.
     */
    fun sort(): Boolean {
        isSorting = !isSorting
        if (isSorting) {
            lastFocusedText?.clearFocus()
            for (i in container.childCount - 1 downTo 0) {
                val row = container.getChildAt(i)
                if (row is EditText && row.length() == 0) removeRow(row) else setSortLook(row, true)
            }
        } else {
            rows().forEach { setSortLook(it, false) }
            ensureTextRows()
        }
        mSortStatusListener?.onSortStatusChanged(isSorting)
        return isSorting
    }

    override fun generateOutputDataOfEditor(): List<SEditorData> {
        val screen = resources.displayMetrics
        return rows().map { row ->
            val content = rowContents[row]
            SEditorData().apply {
                when {
                    content == null -> inputStr = (row as EditText).text.toString()
                    content.imagePath != null -> {
                        imagePath = content.imagePath
                        // A picture still loading is decoded here.
                        bitmap = (((row as ViewGroup).getChildAt(0) as ImageView).drawable as? BitmapDrawable)?.bitmap
                            ?: imageLoader.compressBitmap(content.imagePath, PointF(screen.widthPixels.toFloat(), screen.heightPixels.toFloat()))
                    }
                    else -> {
                        inputStr = content.text
                        code = content.code
                    }
                }
            }
        }
    }

    /**
     * Adds a draft of every row to data; false when there is none.
     */
    fun bakUpDataOfEditor(data: MutableList<SimpleRowDraft>): Boolean {
        for (row in rows()) {
            val content = rowContents[row]
            data.add(SimpleRowDraft().apply {
                if (content == null) {
                    rowText = (row as EditText).text.toString()
                } else {
                    rowImgPath = content.imagePath
                    rowText = content.text
                    sharkCode = content.code
                }
            })
        }
        return data.isNotEmpty()
    }

    /**
     * Replaces the editor's rows with the drafted ones.
     */
    fun restoreDataOfEditor(data: List<SimpleRowDraft>) {
        if (isSorting) sort()
        container.removeAllViews()
        rowContents.clear()
        lastFocusedText = null
        photoToReplace = null
        for (draft in data) {
            val imagePath = draft.rowImgPath
            val code = draft.sharkCode
            container.addView(when {
                imagePath != null -> createImageRow(imagePath)
                code != null -> createCodeRow(draft.rowText ?: "", code)
                else -> createTextRow(draft.rowText ?: "")
            })
        }
        ensureTextRows()
    }

    fun genSharkCodeDraft(code: String, name: String, icon: String): List<SimpleRowDraft> =
        listOf(SimpleRowDraft().apply {
            rowText = context.getString(R.string.sharkcode_str_template, code, name)
            sharkCode = SharkCode(code, name, icon)
        })

    /**
     * Inserts the picture at the cursor: the text after the cursor moves to a line below the
     * picture, and typing goes on there.
     */
    override fun addImage(imageFilePath: String) {
        if (isSorting) sort()
        val focused = lastFocusedText?.takeIf { it.parent === container }
        var index = container.childCount
        if (focused != null) {
            index = container.indexOfChild(focused) + 1
            val cursor = focused.selectionStart.coerceAtLeast(0)
            val rest = focused.text.subSequence(cursor, focused.length()).toString()
            focused.text.delete(cursor, focused.length())
            if (rest.isNotEmpty()) container.addView(createTextRow(rest), index)
        }
        container.addView(createImageRow(imageFilePath), index)
        ensureTextRows()
        (container.getChildAt(index + 1) as? EditText)?.let { focusText(it, 0) }
    }

    override fun addImageList(imageFilePathList: List<String>) {
        imageFilePathList.forEach { addImage(it) }
    }

    override fun addImageArray(imageFilePathArray: Array<String>) {
        addImageList(imageFilePathArray.asList())
    }

    /**
     * Puts the picture at imageFilePath in the place of the one chosen for replacing; without one,
     * adds it.
     */
    fun removePhotoBefReplace(imageFilePath: String) {
        val old = photoToReplace?.takeIf { it.parent === container }
        photoToReplace = null
        if (old == null) {
            addImage(imageFilePath)
            return
        }
        val index = container.indexOfChild(old)
        removeRow(old)
        container.addView(createImageRow(imageFilePath), index)
        if (!isSorting) ensureTextRows()
    }

    /**
     * The screen keeps the title in its own field; the editor holds the body only.
     */
    override fun getTitleData(): String = ""

    /**
     * True unless a row holds a picture or the rows' text together is longer than size.
     */
    override fun isContentEmpty(size: Int): Boolean {
        var length = 0
        for (row in rows()) {
            val content = rowContents[row]
            if (content?.imagePath != null) return false
            length += content?.text?.length ?: (row as EditText).length()
            if (length > size) return false
        }
        return true
    }

    override fun getImageCount(): Int = rowContents.values.count { it.imagePath != null }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isSorting || super.onInterceptTouchEvent(ev)

    /**
     * While sorting, the row under the finger follows it and takes the place it is dragged to.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isSorting) return super.onTouchEvent(ev)
        val y = ev.y + scrollY
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val row = dragRow
                if (row == null) {
                    dragRow = rows().firstOrNull { y >= it.top && y < it.bottom }?.also { it.alpha = 0.6f }
                } else {
                    row.translationY += y - lastDragY
                    moveDraggedRow(row)
                    autoScroll(row, ev.rawY)
                }
                lastDragY = ev.y + scrollY
            }
            else -> {
                dragRow?.apply {
                    translationY = 0f
                    alpha = 1f
                }
                dragRow = null
            }
        }
        return true
    }

    /**
     * All rows are sortRowHeight high while sorting, so the dragged row's place follows from where
     * it is drawn.
     */
    private fun moveDraggedRow(row: View) {
        val from = container.indexOfChild(row)
        val to = ((from * sortRowHeight + row.translationY + sortRowHeight / 2) / sortRowHeight).toInt()
            .coerceIn(0, container.childCount - 1)
        if (to != from) {
            container.removeView(row)
            container.addView(row, to)
            row.translationY += (from - to) * sortRowHeight
        }
    }

    private fun autoScroll(row: View, rawY: Float) {
        val yInEditor = rawY - anchorTop
        val step = when {
            yInEditor < sortRowHeight -> -sortRowHeight / 4
            yInEditor > height - sortRowHeight -> sortRowHeight / 4
            else -> return
        }
        val before = scrollY
        scrollBy(0, step)
        row.translationY += scrollY - before
    }

    private fun setSortLook(row: View, sorting: Boolean) {
        row.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (sorting) sortRowHeight else ViewGroup.LayoutParams.WRAP_CONTENT
        )
        row.setBackgroundResource(if (sorting) R.drawable.bg_sort_rich_editor_row else 0)
        if (row is EditText) {
            row.isEnabled = !sorting
        } else if (rowContents[row]?.imagePath != null) {
            val image = (row as ViewGroup).getChildAt(0) as ImageView
            image.adjustViewBounds = !sorting
            image.scaleType = if (sorting) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_START
            image.layoutParams.height = if (sorting) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    private fun createTextRow(text: CharSequence): EditText {
        val editText = SEDeletableEditText(context)
        editText.background = null
        editText.gravity = Gravity.TOP or Gravity.START
        editText.setText(text)
        editText.setOnKeyListener(onDeleteKey)
        editText.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) lastFocusedText = v as EditText }
        return editText
    }

    private fun createImageRow(path: String): View {
        val row = DragRelativeLayout(context)
        val imageView = DragImageView(context)
        imageView.adjustViewBounds = true
        imageView.scaleType = ImageView.ScaleType.FIT_START
        imageView.setDeleteListener(object : DragImageView.onDeletePopListener {
            override fun deleteItem() = removeRow(row)
        })
        imageView.setReplaceListener(object : DragImageView.onReplacePopListener {
            override fun replaceItem() {
                photoToReplace = row
                mReplacePhotoCallback?.replacePhoto()
            }
        })
        imageView.setOnLongClickListener {
            row.performLongClick()
            true
        }
        row.addView(imageView, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        imageLoader.loadImage(path, imageView)
        return makeSortable(row, RowContent(path, null, null))
    }

    private fun createCodeRow(text: String, code: SharkCode): View {
        val row = DragRelativeLayout(context)
        val holder = ViewHolder.get(context, null, row, R.layout.item_sort_rich_editor_sharkcode)
        holder.setText(R.id.sharkcodeTV, text)
        Glide.with(context).load(code.icon).into(holder.getView<ImageView>(R.id.sharkcodeIconIV))
        row.addView(holder.convertView)
        return makeSortable(row, RowContent(null, code, text))
    }

    private fun makeSortable(row: DragRelativeLayout, content: RowContent): View {
        row.setPadding(0, rowGap, 0, rowGap)
        row.isLongClickable = true
        row.setLongClickListener(object : DragRelativeLayout.onLongClickListener {
            override fun doSort() {
                if (!isSorting) sort()
            }
        })
        rowContents[row] = content
        return row
    }

    /**
     * Backspace at the start of a line deletes the picture or share code above it, or joins the
     * line to the text above.
     */
    private fun onDeleteAtStart(editText: EditText): Boolean {
        if (editText.selectionStart != 0 || editText.selectionEnd != 0) return false
        val index = container.indexOfChild(editText)
        if (index <= 0) return false
        val above = container.getChildAt(index - 1)
        if (above is EditText) {
            val joinAt = above.length()
            above.append(editText.text)
            removeRow(editText)
            focusText(above, joinAt)
        } else {
            removeRow(above)
        }
        return true
    }

    private fun removeRow(row: View) {
        container.removeView(row)
        rowContents.remove(row)
        if (row === lastFocusedText) lastFocusedText = null
        if (!isSorting) ensureTextRows()
    }

    /**
     * Keeps a line of text after every picture or share code, so there is always a place to type;
     * a lone line shows the hint.
     */
    private fun ensureTextRows() {
        var i = 0
        while (i < container.childCount) {
            if (container.getChildAt(i) !is EditText && container.getChildAt(i + 1) !is EditText) {
                container.addView(createTextRow(""), i + 1)
            }
            i++
        }
        if (container.childCount == 0) container.addView(createTextRow(""))
        val hint = if (container.childCount == 1) context.getString(R.string.editor_hint) else null
        rows().forEach { (it as? EditText)?.hint = hint }
    }

    private fun rows(): List<View> = (0 until container.childCount).map { container.getChildAt(it) }

    private fun lastTextRow(): EditText? = rows().lastOrNull { it is EditText } as EditText?

    private fun focusText(editText: EditText, position: Int) {
        editText.requestFocus()
        editText.setSelection(position.coerceAtMost(editText.length()))
    }
}
