/*
 * Wraps one scrolling child and adds a hidden spinner, deciding during touch handling whether a
 * gesture is a pull. onInterceptTouchEvent records where the finger went down and claims the
 * gesture once it moves down more than the touch slop while the child is at its top. onTouchEvent
 * finishes the gesture and starts a refresh on release if the pull went past 64 dp. While
 * refreshing, new pulls are ignored until the owner calls setRefreshing(false).
 */
package cn.fensadex.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh container for one list. Pulling the list down from its top by more than 64dp
 * starts a refresh and tells the listener; a spinner at the top shows while it is refreshing.
 */
public class RefreshLayout extends FrameLayout
{
    public interface OnRefreshListener
    {
        public void onRefresh();
    }

    private OnRefreshListener _listener;
    private ProgressBar _spinner;
    private boolean _refreshing = false;
    /**
     * True once a gesture has been claimed as a pull; reset on down, up and cancel.
     */
    private boolean _pulling = false;
    /**
     * Y of the last down event, the starting point for both the slop test and the 64 dp distance.
     */
    private float _downY;
    private int _touchSlop;

    public RefreshLayout(Context context)
    {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _spinner = new ProgressBar(context);
        _spinner.setVisibility(View.GONE);
        // Added through super.addView; bringToFront in setRefreshing keeps it above a list added
        // later.
        super.addView(_spinner, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener)
    {
        _listener = listener;
    }

    public boolean isRefreshing()
    {
        return _refreshing;
    }

    public void setRefreshing(boolean refreshing)
    {
        _refreshing = refreshing;
        _spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        _spinner.bringToFront();
    }

    /**
     * The list below the spinner: the last child added.
     */
    private View content()
    {
        View child = getChildAt(getChildCount() - 1);
        // When the spinner is the last child, the first child is taken instead; if the spinner is
        // the only child, that is the spinner itself.
        return child == _spinner ? getChildAt(0) : child;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            _downY = event.getY();
            _pulling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            View list = content();
            // Only a downward pull while the list cannot scroll further up is taken over.
            if (!_refreshing && event.getY() - _downY > _touchSlop
                    && (list == null || !list.canScrollVertically(-1)))
                _pulling = true;
            break;
        }
        // Returning true takes the rest of the gesture away from the child, which then receives a
        // cancel.
        return _pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            _downY = event.getY();
            // Claiming the down keeps the rest of a gesture that no child took coming to this
            // view.
            return true;
        case MotionEvent.ACTION_MOVE:
            // A list too short to take the touch leaves the whole gesture here.
            onInterceptTouchEvent(event);
            return true;
        case MotionEvent.ACTION_UP:
            // At density 2, the finger must end more than 128 px below its down point; shorter
            // pulls just end.
            if (_pulling && !_refreshing && event.getY() - _downY > CommonTool.pixelByDP(64)) {
                setRefreshing(true);
                if (_listener != null)
                    _listener.onRefresh();
            }
            _pulling = false;
            return true;
        case MotionEvent.ACTION_CANCEL:
            _pulling = false;
            return true;
        }
        return _pulling;
    }
}
