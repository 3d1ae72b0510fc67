/*
 * Draws a horizontally scrolling ruler. Each item gets a main mark at index times mIntervalDis,
 * sub marks around it, and a label. The indicator sits at scroll X plus half the view width, and
 * the item under it is the selection. A GestureDetector routes touches to onScroll, onFling and
 * onSingleTapUp, which move the scroll directly or through an OverScroller. computeScroll applies
 * each scroller step and calls refreshCenter, which turns the scroll position into mCurrIndex and
 * notifies the listener. When a fling ends, autoSettle snaps to a main or sub mark depending on
 * mAtPlace, and touches are ignored until setItems supplies items.
 */
package cn.fensadex.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.OverScroller;

import cn.fensadex.common.CommonTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ruler view with a main mark and sub marks per item, a label under each main mark
 * and a center indicator; the item under the indicator is the selected one.
 */
public class RulerView extends View implements GestureDetector.OnGestureListener {
    /**
     * Alignment values for the marks. Top and left share 0 and bottom and right share 2, so each
     * pair is interchangeable, and onDraw compares only against 0, 1 and 2.
     */
    public static final int MARK_ALIGN_TOP = 0;
    public static final int MARK_ALIGN_LEFT = 0;
    public static final int MARK_ALIGN_CENTER = 1;
    public static final int MARK_ALIGN_BOTTOM = 2;
    public static final int MARK_ALIGN_RIGHT = 2;
    /**
     * Where the selection snaps: AT_MAIN_PLACE to whole items, AT_SUB_PLACE to sub marks,
     * AT_ANY_PLACE nowhere, with a change reported on every scroll step.
     */
    public static final int AT_MAIN_PLACE = 0;
    public static final int AT_SUB_PLACE = 1;
    public static final int AT_ANY_PLACE = 2;
    // interval distance relative to the widest label
    private static final float GAP_INTERVAL_DIS = 1.3f;
    // sub mark line height relative to the main mark line height
    private static final float GAP_MARK_RATIO = 0.7f;
    /**
     * getSubPosition rounds the in-item fraction to steps of 1/(mSubCount * DIS_RATIO), e.g.
     * twentieths for four sub marks.
     */
    private static final int DIS_RATIO = 5;
    /**
     * Sub mark stroke width, one dp in pixels; main marks use about 1.5 times this.
     */
    private float mMarkWidth;
    private float mTextSize;
    private float mTopSpace;
    private float mBottomSpace;
    /**
     * Width and height of the center indicator notch in pixels.
     */
    private float mCursorSize;
    private boolean mVertical = false;
    private boolean mRecycle = false;
    private boolean mCenterIndicator = true;
    /**
     * Divisions per interval; setSubCount below 1 forces AT_MAIN_PLACE.
     */
    private int mSubCount = 4;
    private int mAtPlace = AT_SUB_PLACE;
    private int mMarkAlign = MARK_ALIGN_TOP;
    /**
     * Pixels between adjacent main marks, set by calcIntervalDis; every conversion between index
     * and scroll pixels multiplies or divides by it.
     */
    private float mIntervalDis;
    /**
     * Index under the indicator, clamped to [mMinIndex, mMaxIndex] by refreshCenter; with
     * recycling it can leave the item range and labels wrap modulo mMarkCount.
     */
    private int mCurrIndex = 0;
    private Paint mMarkPaint;
    private TextPaint mTextPaint;
    private Paint mRangePaint;
    private RectF mContentRectF;
    /**
     * Holds the view bounds from onSizeChanged; onDraw reads its bottom for heights and overwrites
     * left and right as scratch while drawing ranges.
     */
    private RectF mRangeRect = new RectF();
    /**
     * Highlighted spans, start in item units mapped to length in item units; one span per distinct
     * start, drawn in HashMap order.
     */
    private Map<Float, Float> mValidRanges;
    private int mHighlightColor = 0xFFF74C39;
    private int mTextColor = 0xFF666666;
    private int mMarkColor = 0xFFEEEEEE;
    private int mRangeColor = 0x80FFFF80;
    /**
     * Item count, kept equal to mItems.size() by setItems.
     */
    private int mMarkCount;
    private List<String> mItems = new ArrayList<String>();
    /**
     * Scroll X at the last refreshCenter, compared against to detect sub-mark and any-place
     * changes.
     */
    private int mLastScroll;
    private Path mIndicatorPath = new Path();
    private float mIntervalFactor = GAP_INTERVAL_DIS;
    private float mMarkRatio = GAP_MARK_RATIO;
    /**
     * Text drawn right after the selected label; its width is added to the interval.
     */
    private String mAdditionMark;
    private float mAdditionMarkWidth;
    /**
     * Set from onFling until the scroller finishes in computeScroll; while set, ACTION_UP does not
     * refresh, and its end triggers autoSettle.
     */
    private boolean mFling = false;
    /**
     * Selection bounds, unbounded by default and narrowed to the item range by setItems when not
     * recycling.
     */
    private int mMinIndex = Integer.MIN_VALUE;
    private int mMaxIndex = Integer.MAX_VALUE;
    /**
     * Half the view width, the offset from scroll X to the indicator's content position.
     */
    private float mMaxDistance;
    private GestureDetector mGestureDetector;
    private OverScroller mScroller;
    private OnRulerChangedListener mOnRulerListener;
    /**
     * Number of intervals fitting in half the width, rounded up; onDraw draws that many items on
     * each side of the selection.
     */
    private int mViewScopeSize;

    public RulerView(Context context) {
        super(context);
        init(null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Sizes come from screen density: a 1 dp mark stroke, 18 dp text, an indicator half the text
     * size and a bottom gap a third of it. With no items yet, the interval comes from the
     * placeholder text; mMaxDistance and mViewScopeSize stay zero until onSizeChanged.
     */
    protected void init(AttributeSet attrs) {
        mMarkWidth = getResources().getDisplayMetrics().density;
        mTextSize = 18 * getResources().getDisplayMetrics().density;
        mCursorSize = mTextSize / 2;
        mBottomSpace = mTextSize / 3;
        mTopSpace = mCursorSize;

        mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRangePaint.setColor(mRangeColor);
        mValidRanges = new HashMap<Float, Float>();

        mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize);

        calcIntervalDis();

        mScroller = new OverScroller(getContext());

        mContentRectF = new RectF();

        mGestureDetector = new GestureDetector(getContext(), this);
    }

    /**
     * Interval is the widest label extent (height in vertical mode, width otherwise) plus the
     * addition mark's extent, times mIntervalFactor. E.g. a 40 px label and a 10 px mark give 50 *
     * 1.3 = 65 px. setTextSize and setItems recompute mContentRectF and mViewScopeSize from the
     * result.
     */
    private void calcIntervalDis() {
        int maxDis = 0;
        if (!mItems.isEmpty()) {
            Rect temp = new Rect();
            for (String item : mItems) {
                mTextPaint.getTextBounds(item, 0, item.length(), temp);
                int size;
                if (mVertical)
                    size = temp.height();
                else
                    size = temp.width();
                if (size > maxDis) maxDis = size;
            }
        } else {
            Rect temp = new Rect();
            mTextPaint.getTextBounds("88888", 0, 5, temp);
            if (mVertical)
                maxDis = temp.height();
            else
                maxDis = temp.width();
        }
        if (mAdditionMark != null && mAdditionMark.length() > 0) {
            Rect temp = new Rect();
            mTextPaint.getTextBounds(mAdditionMark, 0, mAdditionMark.length(), temp);
            int size;
            if (mVertical)
                size = temp.height();
            else
                size = temp.width();
            mAdditionMarkWidth = size;
            maxDis += size;
        }
        mIntervalDis = maxDis * mIntervalFactor;
    }

    /**
     * Width takes the spec size for EXACTLY and AT_MOST, else the suggested minimum. Horizontal
     * height wants the bottom gap, twice mTopSpace and the text, e.g. at density 2: 12 + 36 + 36 =
     * 84 px; EXACTLY takes the larger of that and the spec, AT_MOST the smaller. In vertical mode
     * the wanted height starts at 0, so only an EXACTLY spec gives it height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = 0;
        int measuredHeight = 0;
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        // width
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                measuredWidth = widthSpecSize;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                measuredWidth = getSuggestedMinimumWidth();
                break;
        }
        // height
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        if (!mVertical)
            measuredHeight = (int) (mBottomSpace + 2 * mTopSpace + mTextSize);
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                measuredHeight = Math.max(measuredHeight, heightSpecSize);
                break;

            case MeasureSpec.AT_MOST:
                measuredHeight = Math.min(measuredHeight, heightSpecSize);
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                break;
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Recomputes only on an actual size change. E.g. width 1080 with a 65 px interval gives
     * mMaxDistance 540 and mViewScopeSize ceil(8.3) = 9, and the content spans from the first to
     * the last main mark.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mRangeRect.left = 0;
            mRangeRect.top = 0;
            mRangeRect.right = w;
            mRangeRect.bottom = h;
            mMaxDistance = w / 2f;
            mContentRectF.set(0, 0, (mMarkCount - 1) * mIntervalDis, h);
            mViewScopeSize = (int) Math.ceil(mMaxDistance / mIntervalDis);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // endIndex is exclusive, so mViewScopeSize items are drawn on each side of the selection.
        int startIndex = mCurrIndex - mViewScopeSize, endIndex = mCurrIndex + mViewScopeSize + 1;
        // pre-render next section
        if (!mRecycle) {
            // Without recycling, drawing stops two scopes beyond the item range, and one extra
            // scope is drawn past whichever bound is selected so over-scroll still shows marks.
            startIndex = Math.max(startIndex, -mViewScopeSize * 2);
            endIndex = Math.min(endIndex, mMarkCount + mViewScopeSize * 2);
            if (mCurrIndex == mMaxIndex)
                endIndex += mViewScopeSize;
            else if (mCurrIndex == mMinIndex)
                startIndex -= mViewScopeSize;
        }
        // Only CENTER alignment leaves mTopSpace above the marks; main marks then run down to just
        // above the label area.
        float markStartY = 0f, markHeight;
        if (mMarkAlign == MARK_ALIGN_CENTER) {
            markStartY = mTopSpace;
        }
        markHeight = mRangeRect.bottom - mBottomSpace - mTextSize - markStartY;
        // Sub marks lose (1 - mMarkRatio) of the main height split over both ends, but keep at
        // least one stroke width. E.g. markHeight 40, ratio 0.7, stroke 2: min(19, 6) = 6 px per
        // end.
        float markShrinkY = markHeight * (1 - mMarkRatio) / 2;
        markShrinkY = Math.min((markHeight - mMarkWidth) / 2, markShrinkY);
        float textY = mRangeRect.bottom - mBottomSpace;
        // For BOTTOM alignment the marks hug the bottom edge and labels move to the top, baseline
        // at one text size.
        if (mMarkAlign == MARK_ALIGN_BOTTOM) {
            markStartY = mRangeRect.bottom - markHeight;
            textY = mTextSize;
        }
        // Ranges are in item units: start 2 and length 1.5 with a 65 px interval cover x 130 to
        // 227.5; those wholly outside the drawn index window are skipped.
        for (Map.Entry<Float, Float> item : mValidRanges.entrySet()) {
            float start = item.getKey();
            float length = item.getValue();
            if (start > endIndex || start + length < startIndex) continue;
            mRangeRect.left = mIntervalDis * start;
            mRangeRect.right = mRangeRect.left + mIntervalDis * length;
            canvas.drawRect(mRangeRect, mRangePaint);
        }
        // Item i sits at content x = i * mIntervalDis; the canvas is already shifted by the view's
        // scroll, so no scroll offset is added here.
        float drawPos = startIndex * mIntervalDis;
        // Main marks are 1.5 times the sub stroke, rounded to whole pixels; a 2 px stroke gives
        // (int) 3.505 = 3.
        float majorMarkWidth = (int) (1.5f * mMarkWidth + 0.505f);
        for (int i = startIndex; i < endIndex; i++, drawPos += mIntervalDis) {
            // Offset j = 0 is the item's main mark; other j place sub marks j * subGap from it.
            int minDis = -mSubCount / 2, maxDis = mSubCount - minDis;
            float subGap = mIntervalDis / mSubCount;
            for (int j = minDis; j < maxDis; j++) {
                float currPos = drawPos + j * subGap;
                if (j == 0) {
                    // Only the selected item's main mark is highlighted.
                    if (mCurrIndex == i)
                        mMarkPaint.setColor(mHighlightColor);
                    else
                        mMarkPaint.setColor(mMarkColor);
                    mMarkPaint.setStrokeWidth(majorMarkWidth);
                    canvas.drawLine(currPos, markStartY, currPos, markStartY + markHeight,
                            mMarkPaint);
                } else {
                    mMarkPaint.setColor(mMarkColor);
                    mMarkPaint.setStrokeWidth(mMarkWidth);
                    if (mMarkAlign == MARK_ALIGN_CENTER) {
                        canvas.drawLine(currPos, markStartY + markShrinkY, currPos, markStartY + markHeight - markShrinkY,
                                mMarkPaint);
                    } else if (mMarkAlign == MARK_ALIGN_TOP) {
                        canvas.drawLine(currPos, markStartY, currPos, markStartY + markHeight - 2
                                * markShrinkY, mMarkPaint);
                    } else {
                        canvas.drawLine(currPos, markStartY + 2
                                * markShrinkY, currPos, markStartY + markHeight, mMarkPaint);
                    }
                }
            }
            // Out-of-range indices wrap modulo the item count, e.g. -1 with 12 items labels item
            // 11; without recycling, indices more than one scope past an end get no label.
            int markIndex = i;
            // With no items the marks are still drawn, but labels are skipped.
            if (mMarkCount < 1) continue;
            if (markIndex < 0) {
                if (!mRecycle && markIndex < -mViewScopeSize) continue;
                while (markIndex < 0)
                    markIndex += mMarkCount;
            } else if (markIndex >= mMarkCount) {
                if (!mRecycle && markIndex > mMarkCount + mViewScopeSize) continue;
                while (markIndex >= mMarkCount)
                    markIndex -= mMarkCount;
            }
            CharSequence label = mItems.get(markIndex);
            if (mCurrIndex == i) {
                mTextPaint.setColor(mHighlightColor);
                // Both texts are center-aligned: the label's center moves left by half the mark's
                // width, and centering the mark at drawPos + currSize/2 puts its left edge at the
                // label's right edge.
                if (mAdditionMark != null && mAdditionMark.length() > 0) {
                    float offsetX = mAdditionMarkWidth / 2;
                    float currSize = mTextPaint.measureText(label, 0, label.length());
                    canvas.drawText(label, 0, label.length(), drawPos - offsetX, textY, mTextPaint);
                    canvas.drawText(mAdditionMark, currSize / 2 + drawPos, textY, mTextPaint);
                } else {
                    canvas.drawText(label, 0, label.length(), drawPos, textY, mTextPaint);
                }
            } else {
                mTextPaint.setColor(mTextColor);
                canvas.drawText(label, 0, label.length(), drawPos, textY, mTextPaint);
            }
        }
        // The notch is mCursorSize wide and centered on the view: straight sides of half its size,
        // then a V to a point, hanging from the top or rising from the bottom for BOTTOM
        // alignment. Adding getScrollX() converts the fixed screen position into content
        // coordinates.
        if (mCenterIndicator) {
            mIndicatorPath.reset();
            float halfLineWidth = mCursorSize / 2;
            float currPositionX = mMaxDistance - halfLineWidth + getScrollX();
            if (mMarkAlign != MARK_ALIGN_BOTTOM) {
                mIndicatorPath.moveTo(currPositionX, 0);
                mIndicatorPath.rLineTo(0, halfLineWidth);
                mIndicatorPath.rLineTo(halfLineWidth, halfLineWidth);
                mIndicatorPath.rLineTo(halfLineWidth, -halfLineWidth);
                mIndicatorPath.rLineTo(0, -halfLineWidth);
            } else {
                mIndicatorPath.moveTo(currPositionX, mRangeRect.bottom);
                mIndicatorPath.rLineTo(0, -halfLineWidth);
                mIndicatorPath.rLineTo(halfLineWidth, -halfLineWidth);
                mIndicatorPath.rLineTo(halfLineWidth, halfLineWidth);
                mIndicatorPath.rLineTo(0, halfLineWidth);
            }
            mIndicatorPath.close();
            mMarkPaint.setColor(mHighlightColor);
            canvas.drawPath(mIndicatorPath, mMarkPaint);
        }
    }

    /**
     * set orientation
     *
     * @param vertical vertical mode if true otherwise horizontal
     */
    public void setOrientation(boolean vertical) {
        // Label heights or widths change the interval, and the measured height depends on
        // orientation, hence the relayout.
        if (mVertical == vertical) return;
        mVertical = vertical;
        calcIntervalDis();
        requestLayout();
    }

    public boolean isVertical() {
        return mVertical;
    }

    public boolean isRecycle() {
        return mRecycle;
    }

    /**
     * set mark color
     *
     * @param color color value
     */
    public void setMarkColor(int color) {
        // Color setters redraw only when there are items to show.
        if (mMarkColor == color) return;
        mMarkColor = color;
        if (!mItems.isEmpty())
            postInvalidate();
    }

    public int getMarkColor() {
        return mMarkColor;
    }

    public void setTextColor(int color) {
        if (mTextColor == color) return;
        mTextColor = color;
        if (!mItems.isEmpty())
            postInvalidate();
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setHighlightColor(int color) {
        if (mHighlightColor == color) return;
        mHighlightColor = color;
        if (!mItems.isEmpty())
            postInvalidate();
    }

    public int getHighlightColor() {
        return mHighlightColor;
    }

    /**
     * Text size drives the measured height, so this both relayouts and redraws; mCursorSize,
     * mTopSpace and mBottomSpace keep the values set in init.
     */
    public void setTextSize(float textSize) {
        if (mTextSize == textSize) return;
        mTextSize = textSize;
        mTextPaint.setTextSize(mTextSize);
        // The labels' widths set the interval, and with it the content width and visible scope.
        calcIntervalDis();
        mContentRectF.right = (mMarkCount - 1) * mIntervalDis;
        mViewScopeSize = (int) Math.ceil(mMaxDistance / mIntervalDis);
        requestLayout();
        if (!mItems.isEmpty())
            postInvalidate();
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setMarkAlign(int markAlign) {
        if (mMarkAlign == markAlign) return;
        mMarkAlign = markAlign;
        if (mMarkCount > 0)
            postInvalidate();
    }

    public int getMarkAlign() {
        return mMarkAlign;
    }

    public void setAtPlace(int atPlace) {
        if (mAtPlace == atPlace) return;
        mAtPlace = atPlace;
        if (mMarkCount > 0)
            postInvalidate();
    }

    public int getAtPlace() {
        return mAtPlace;
    }

    /**
     * A count below 1 switches to whole-item snapping, so getSubPosition returns 0 and selectIndex
     * ignores sub offsets.
     */
    public void setSubCount(int subCount) {
        if (mSubCount == subCount) return;
        mSubCount = subCount;
        if (mSubCount < 1) mAtPlace = AT_MAIN_PLACE;
        if (mMarkCount > 0) {
            postInvalidate();
        }
    }

    public int getSubCount() {
        return mSubCount;
    }

    public void clearRange() {
        if (mValidRanges.size() < 1) return;
        mValidRanges.clear();
        if (mMarkCount > 0)
            postInvalidate();
    }

    /**
     * Redraws only if there is a range to recolor.
     */
    public void setRangeColor(int color) {
        mRangePaint.setColor(color);
        if (mMarkCount > 0 && mValidRanges.size() > 0)
            postInvalidate();
    }

    /**
     * pos and len are in item units; adding again at the same pos replaces the length.
     */
    public void addRange(float pos, float len) {
        mValidRanges.put(pos, len);
        if (mMarkCount > 0)
            postInvalidate();
    }

    public void setAdditionMark(String mark) {
        mAdditionMark = mark;
        calcIntervalDis();
        postInvalidate();
    }

    public int getSelectedIndex() {
        return mCurrIndex;
    }

    /**
     * Returns where the indicator falls inside its interval as a fraction in [0, 1): content x
     * over the interval, reduced to its fractional part by the loops. AT_SUB_PLACE rounds to
     * multiples of 1/(mSubCount * DIS_RATIO) and wraps 1 back to 0, e.g. 0.987 with four sub marks
     * rounds to 20/20 and becomes 0.
     */
    public float getSubPosition() {
        if (mAtPlace == AT_MAIN_PLACE) return 0;
        float currStartPosX = getScrollX() + mMaxDistance;
        float currUnitPos = currStartPosX / mIntervalDis;
        while (currUnitPos < 0) {
            currUnitPos += 1;
        }
        while (currUnitPos >= 1) {
            currUnitPos -= 1;
        }
        if (mAtPlace == AT_SUB_PLACE) {
            float round = mSubCount * DIS_RATIO;
            currUnitPos = Math.round(currUnitPos * round) / round;
            if (currUnitPos >= 1) {
                currUnitPos -= 1;
            }
        }
        return currUnitPos;
    }

    public void selectIndex(int index) {
        selectIndex(index, 0);
    }

    /**
     * Runs later on the UI thread via post. It scrolls so the index sits under the indicator,
     * adding subPos/mSubCount of an interval; e.g. index 3, subPos 2, four subs, 65 px interval,
     * width 1080: 195 - 540 + 32.5 = -312.5, cast to -312. refreshCenter then recomputes and
     * clamps mCurrIndex and notifies the listener only if its result differs.
     */
    public void selectIndex(final int index, final float subPos) {
        post(new Runnable() {
            @Override
            public void run() {
                mCurrIndex = index;
                float currStartPosX = mCurrIndex * mIntervalDis - mMaxDistance;
                if (subPos != 0 && mSubCount > 1 && mAtPlace != AT_MAIN_PLACE) {
                    currStartPosX += (mIntervalDis * subPos) / mSubCount;
                }
                mLastScroll = (int) (currStartPosX);
                scrollTo(mLastScroll, 0);
                invalidate();
                refreshCenter();
            }
        });
    }

    /**
     * Scrolls by the pixel distance between the target index and the current selection, starting
     * from the current scroll, so any sub offset is kept; computeScroll drives the animation and
     * updates the selection without snapping afterwards.
     */
    public void smoothSelectIndex(int index) {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        int dx = (int) ((index - mCurrIndex) * mIntervalDis);
        mScroller.startScroll(getScrollX(), 0, dx, 0);
        invalidate();
    }

    public int getMinIndex() {
        return mMinIndex;
    }

    /**
     * A minimum above the maximum is capped to it; a selection left outside the new bounds is
     * moved in with selectIndex.
     */
    public void setMinIndex(int minIndex) {
        mMinIndex = (minIndex > mMaxIndex) ? mMaxIndex : minIndex;
        int afterCenter = safeCenter(mCurrIndex);
        if (afterCenter != mCurrIndex)
            selectIndex(afterCenter);
    }

    public int getMaxIndex() {
        return mMaxIndex;
    }

    public void setMaxIndex(int maxIndex) {
        mMaxIndex = (maxIndex < mMinIndex) ? mMinIndex : maxIndex;
        int afterCenter = safeCenter(mCurrIndex);
        if (afterCenter != mCurrIndex)
            selectIndex(afterCenter);
    }

    public List<String> getItems() {
        return mItems;
    }

    /**
     * Copies the items, so later changes to the passed list have no effect. With recycling off the
     * bounds are only narrowed to the item range, never widened back; an empty list leaves
     * mCurrIndex at -1.
     */
    public void setItems(List<String> items, boolean recycle) {
        mItems.clear();
        mItems.addAll(items);
        mMarkCount = mItems.size();
        // The new labels' widths set the interval, and with it the content width and visible scope.
        calcIntervalDis();
        mContentRectF.set(0f, 0f, (mMarkCount - 1) * mIntervalDis, getMeasuredHeight());
        mViewScopeSize = (int) Math.ceil(mMaxDistance / mIntervalDis);
        // Changing items keeps the selection only up to the new last item.
        mCurrIndex = Math.min(mCurrIndex, mMarkCount - 1);
        mRecycle = recycle;
        if (mMarkCount > 0 && !mRecycle) {
            mMinIndex = Math.max(mMinIndex, 0);
            mMaxIndex = Math.min(mMaxIndex, mMarkCount - 1);
        }
        postInvalidate();
    }

    /**
     * Clamps into [mMinIndex, mMaxIndex]; the setters keep min no greater than max.
     */
    private int safeCenter(int center) {
        if (center < mMinIndex)
            center = mMinIndex;
        else if (center > mMaxIndex)
            center = mMaxIndex;
        return center;
    }

    // shifted into the positive range so the cast floors, with a small upward compensation
    private int smartRound(int offsetX) {
        // Floors offsetX / mIntervalDis for quotients above -1e7: adding 10000000.05 makes the
        // value positive so the int cast floors. E.g. -30 / 65 = -0.46 gives 9999999.59, cast
        // 9999999, result -1.
        return (int) ((offsetX / mIntervalDis) + 1.000000005E7) - 10000000;
    }

    private void refreshCenter() {
        refreshCenter(getScrollX());
    }

    /**
     * The indicator's content position is scroll plus half the width. The index is rounded to the
     * nearest mark for AT_MAIN_PLACE and floored otherwise. A change is reported when the index
     * changes, when the scroll moved at all in AT_ANY_PLACE, or in AT_SUB_PLACE when the floored
     * sub-mark count differs from that at mLastScroll. E.g. 65 px interval, 4 subs: positions 100
     * and 110 both give floor(400/65) = floor(440/65) = 6, so no report.
     */
    private void refreshCenter(int offsetX) {
        final int offset = (int) (offsetX + mMaxDistance);
        int tempIndex;
        if (mAtPlace == AT_MAIN_PLACE)
            tempIndex = Math.round(offset / mIntervalDis);
        else
            tempIndex = smartRound(offset);
        tempIndex = safeCenter(tempIndex);
        boolean tempChanged = false;
        if (mAtPlace == AT_ANY_PLACE)
            tempChanged = (offsetX != mLastScroll);
        else if (mAtPlace == AT_SUB_PLACE && mSubCount > 1) {
            int currSubCount = smartRound(mSubCount * offset);
            int scrollX = (int) (mLastScroll + mMaxDistance);
            int lastSubCount = smartRound(mSubCount * scrollX);
            tempChanged = (currSubCount != lastSubCount);
        }
        if (mCurrIndex != tempIndex) {
            mCurrIndex = tempIndex;
            tempChanged = true;
        }
        mLastScroll = offsetX;
        if (tempChanged && mOnRulerListener != null) {
            mOnRulerListener.onRulerChanged(this, mCurrIndex);
        }
    }

    /**
     * Scrolls the indicator onto the selected main mark, or for sub snapping onto the nearest sub
     * mark. That mark is clamped from mMinIndex * mSubCount to the last sub mark of mMaxIndex, and
     * unbounded limits stay unscaled. E.g. 65 px, 4 subs, indicator at 100: round(6.15) = 6,
     * target 97.5, scroll by Math.round(-2.5) = -2.
     */
    private void autoSettle(boolean isSub) {
        int sx = getScrollX();
        float dx;
        if (!isSub) {
            dx = mCurrIndex * mIntervalDis;
        } else {
            float currStartPosX = getScrollX() + mMaxDistance;
            int round = Math.round(mSubCount * currStartPosX / mIntervalDis);
            int minSub = mMinIndex;
            int maxSub = mMaxIndex;
            if (minSub != Integer.MIN_VALUE) minSub *= mSubCount;
            if (maxSub != Integer.MAX_VALUE) maxSub = (mMaxIndex + 1) * mSubCount - 1;
            if (round < minSub)
                round = minSub;
            else if (round > maxSub)
                round = maxSub;
            dx = round * mIntervalDis / mSubCount;
        }
        int offsetX = Math.round(dx - (sx + mMaxDistance));
        if (offsetX == 0) return;
        CommonTool.log(Log.INFO, "startScroll " + offsetX);
        mScroller.startScroll(sx, 0, offsetX, 0);
        invalidate();
    }

    public void setOnRulerChangedListener(OnRulerChangedListener onRulerListener) {
        mOnRulerListener = onRulerListener;
    }

    /**
     * Ignores input with no items or when disabled. A drag released without a fling only refreshes
     * the selection where it stopped, without snapping; during the drag itself the selection is
     * not updated.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mItems.isEmpty()) {
            return false;
        }
        if (!isEnabled()) {
            return false;
        }
        CommonTool.log(Log.INFO, "onTouchEvent: " + event.getAction());
        boolean gestureRes = mGestureDetector.onTouchEvent(event);

        if (!mFling && event.getAction() == MotionEvent.ACTION_UP) {
            // smooth up
            refreshCenter();
            postInvalidate();
        }

        return (gestureRes || super.onTouchEvent(event));
    }

    /**
     * Stops any running scroll and keeps the parent from intercepting the rest of the gesture;
     * returning true lets the detector deliver it.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if (!mScroller.isFinished())
            mScroller.forceFinished(true);
        mFling = false;
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Scrolls the tapped mark under the indicator: the tap's content x is rounded to the nearest
     * mark, e.g. 230 with a 65 px interval to 260, minus the indicator position taken from
     * mLastScroll.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        playSoundEffect(SoundEffectConstants.CLICK);
        float currX = e.getX() + getScrollX();
        float currUnitX = Math.round(currX / mIntervalDis) * mIntervalDis;
        currUnitX -= mLastScroll + mMaxDistance;
        mScroller.startScroll(getScrollX(), 0, Math.round(currUnitX), 0);
        invalidate();
        return true;
    }

    /**
     * Drag resistance at the ends: once the indicator passes mMinIndex or mMaxIndex, movement is
     * quartered for half a view width, then stops.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        float currPos = getScrollX();
        if (currPos < mMinIndex * mIntervalDis - 2 * mMaxDistance) {
            distanceX = 0;
        } else if (currPos < mMinIndex * mIntervalDis - mMaxDistance) {
            distanceX /= 4;
        } else if (currPos > mContentRectF.width() - (mMarkCount - mMaxIndex - 1) * mIntervalDis) {
            distanceX = 0;
        } else if (currPos > mContentRectF.width() - (mMarkCount - mMaxIndex - 1) * mIntervalDis - mMaxDistance) {
            distanceX /= 4;
        }
        scrollBy((int) distanceX, 0);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * A fling starting already beyond the allowed range is ignored, leaving the release to
     * onTouchEvent. Otherwise the scroller flings between the scroll positions that put mMinIndex
     * and mMaxIndex under the indicator, with half a width of overshoot. Velocity is negated
     * because scroll X grows opposite to finger motion.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int currentX = getScrollX();
        if (currentX < -mMaxDistance + mMinIndex * mIntervalDis
                || currentX > mContentRectF.width() - mMaxDistance - (mMarkCount - 1 - mMaxIndex) * mIntervalDis)
            return false;
        mFling = true;
        mScroller.fling(currentX, getScrollY(), (int) -velocityX, 0,
                (int) (-mMaxDistance + mMinIndex * mIntervalDis), (int) (mContentRectF.width() - mMaxDistance
                        - (mMarkCount - 1 - mMaxIndex) * mIntervalDis), 0, 0, (int) mMaxDistance, 0);
        postInvalidateOnAnimation();
        return true;
    }

    /**
     * While the scroller runs, each frame scrolls, refreshes the selection and requests another
     * frame; the first call after a fling's animation ends snaps to a mark unless any position is
     * allowed.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            // finger scroll or inertia roll interim
            refreshCenter();
            postInvalidate();
        } else if (mFling) {
            // inertia roll end
            mFling = false;
            if (mAtPlace != AT_ANY_PLACE)
                autoSettle(mAtPlace == AT_SUB_PLACE);
        }
    }

    /**
     * Listener notified when the selected position of the ruler changes.
     */
    public interface OnRulerChangedListener {
        /**
         * Called when the selected position changed.
         *
         * @param ruler scale ruler view action in
         * @param pos   currently selected index
         */
        void onRulerChanged(RulerView ruler, int pos);
    }
}
