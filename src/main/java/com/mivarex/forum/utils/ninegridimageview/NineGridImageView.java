/*
 * setImagesData fixes the column and row counts and brings the child cells to the image count.
 * onMeasure then sizes every cell as one square, and onLayout places the cells row by row. The
 * adapter makes each new cell and draws each image, and a tap asks the view for the cell's current
 * index.
 */
package com.mivarex.forum.utils.ninegridimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivarex.forum.R;

import java.util.List;

/**
 * Lays out up to nine images in a grid: one image alone at two thirds of the width, four in two
 * columns, any other count in three. The adapter makes the cells, shows the images and answers
 * taps.
 */
public class NineGridImageView extends ViewGroup {
    private static final int MAX_IMAGES = 9;

    private final int mGap;
    private int mColumns;
    private int mRows;
    private int mCellSize;
    private List<String> mImagesData;
    private NineGridImageViewAdapter mAdapter;

    public NineGridImageView(Context context) {
        this(context, null);
    }

    public NineGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGap = getResources().getDimensionPixelSize(R.dimen.nine_grid_gap);
    }

    public void setAdapter(NineGridImageViewAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Shows the first nine of the images through the adapter; cells of an earlier call are reused.
     */
    public void setImagesData(List<String> lists) {
        if (mAdapter == null || lists == null) {
            return;
        }
        mImagesData = lists.size() > MAX_IMAGES ? lists.subList(0, MAX_IMAGES) : lists;
        int count = mImagesData.size();
        // 5 images give 3 columns and (5 + 2) / 3 = 2 rows; 4 give 2 and 2; 1 gives one of each.
        mColumns = count == 1 ? 1 : count == 4 ? 2 : 3;
        mRows = (count + mColumns - 1) / mColumns;
        // Surplus cells go from the end and missing ones are added, so kept cells keep their
        // listeners.
        if (getChildCount() > count) {
            removeViews(count, getChildCount() - count);
        }
        while (getChildCount() < count) {
            addView(createCell());
        }
        for (int i = 0; i < count; i++) {
            mAdapter.onDisplayImage(getContext(), (ImageView) getChildAt(i), mImagesData.get(i));
        }
        requestLayout();
    }

    private ImageView createCell() {
        ImageView cell = mAdapter.generateImageView(getContext());
        // Index and list are read at tap time, so a reused cell reports its current position and
        // images.
        cell.setOnClickListener(v -> mAdapter.onItemImageClick(getContext(), (ImageView) v, indexOfChild(v), mImagesData));
        cell.setOnLongClickListener(v -> mAdapter.onItemImageLongClick(getContext(), (ImageView) v, indexOfChild(v), mImagesData));
        return cell;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int inner = width - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        int height = getPaddingTop() + getPaddingBottom();
        if (count > 0) {
            // With inner 300 px, gap 6 and 3 columns, a cell is (300 - 12) / 3 = 96 px; one image
            // alone gets 300 * 2 / 3 = 200.
            mCellSize = count == 1 ? inner * 2 / 3 : (inner - mGap * (mColumns - 1)) / mColumns;
            int cellSpec = MeasureSpec.makeMeasureSpec(mCellSize, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(cellSpec, cellSpec);
            }
            // Two rows of 96 add 96 * 2 + 6 = 198 to the padding; with no cells only the padding
            // remains.
            height += mCellSize * mRows + mGap * (mRows - 1);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // With 3 columns of 96 px, cell 4 sits in column 1 of row 1, at padding plus 96 + 6 =
            // 102 on both axes.
            int left = getPaddingLeft() + (mCellSize + mGap) * (i % mColumns);
            int top = getPaddingTop() + (mCellSize + mGap) * (i / mColumns);
            View child = getChildAt(i);
            child.layout(left, top, left + mCellSize, top + mCellSize);
        }
    }
}
