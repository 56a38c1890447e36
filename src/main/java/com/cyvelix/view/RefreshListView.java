package com.cyvelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvelix.api.onScrollChange;
import com.cyvelix.api.onScrollState;
import com.cyvelix.utils.ResourceIDFinder;

/**
 * 下拉刷新的ListView. Its header (layout "refresh_list_header") is item 0 and is hidden by a
 * negative top padding of its own height. Pulling down at the top shows it at half the drag;
 * letting go once it is fully out starts a refresh, which onRefreshComplete ends.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * A pull goes DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH, then REFRESHING on ACTION_UP; only
     * onRefreshComplete brings REFRESHING back to DONE.
     */
    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    // 实际的padding与手指移动距离的比例
    private static final int RATIO = 2;

    private View headerView;
    private ImageView arrowImageView;
    private ProgressBar progressBar;
    private TextView tipsTextView;
    private int headerHeight;
    private int state = DONE;
    /**
     * True once the current gesture is at the top; startY is meaningful only while this is set.
     */
    private boolean isRecorded;
    private float startY;

    private OnRefreshListener refreshListener;
    private onScrollChange scrollChange;
    private onScrollState scrollState;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        ResourceIDFinder.init(context);
        headerView = LayoutInflater.from(context).inflate(ResourceIDFinder.getResLayoutID("refresh_list_header"), null);
        arrowImageView = (ImageView) headerView.findViewById(ResourceIDFinder.getResIdID("refresh_list_header_arrow"));
        progressBar = (ProgressBar) headerView.findViewById(ResourceIDFinder.getResIdID("refresh_list_header_progress"));
        tipsTextView = (TextView) headerView.findViewById(ResourceIDFinder.getResIdID("refresh_list_header_text"));
        // Measured before it is added, because headerHeight is needed to hide it straight away.
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        // Not selectable, so the header takes no item clicks or selection.
        addHeaderView(headerView, null, false);
        // Applies the DONE padding of -headerHeight, so the header starts hidden.
        changeHeaderView();
        // No over-scroll effect at the top, where a pull shows the header instead.
        setOverScrollMode(OVER_SCROLL_NEVER);
        // The list is its own scroll listener, so other code must use setOnScrollChange and
        // setOnScrollState; setOnScrollListener would replace this.
        setOnScrollListener(this);
    }

    /**
     * Measures a view that has no parent yet, so its height is known before the first layout.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The parent spec is 0 (UNSPECIFIED), so the width is only fixed when the params give an
        // exact width.
        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int heightSpec;
        if (params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else {
            // WRAP_CONTENT or MATCH_PARENT height: unconstrained, so the header takes its content
            // height.
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(widthSpec, heightSpec);
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setOnScrollChange(onScrollChange scrollChange) {
        this.scrollChange = scrollChange;
    }

    public void setOnScrollState(onScrollState scrollState) {
        this.scrollState = scrollState;
    }

    /**
     * 刷新完成: hides the header again.
     */
    public void onRefreshComplete() {
        // Safe to call with no refresh running; it just hides the header again.
        state = DONE;
        changeHeaderView();
    }

    /**
     * The pull is followed here rather than in onTouchEvent, so it is seen even when a row takes
     * the down event, the list intercepts only a later move, or it is not attached to a window.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean pulling = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts unrecorded and is recorded only if it begins at the top.
                isRecorded = false;
                if (isAtTop()) {
                    isRecorded = true;
                    startY = ev.getY();
                }
                pulling = isRecorded;
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                // A gesture that scrolls the list back to its top starts the pull from there, not
                // from its first touch.
                if (!isRecorded && isAtTop()) {
                    isRecorded = true;
                    startY = y;
                }
                // While refreshing, moves leave the header fully open.
                if (isRecorded && state != REFRESHING) {
                    // Half the finger travel: 300 px down with a 120 px header gives pull 150,
                    // past the header, so letting go refreshes.
                    int pull = (int) ((y - startY) / RATIO);
                    if (pull > 0) {
                        state = pull >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
                        changeHeaderView();
                        // Top padding is -120 at pull 0, 0 when fully out and positive beyond,
                        // with a 120 px header.
                        headerView.setPadding(0, pull - headerHeight, 0, 0);
                        if (getFirstVisiblePosition() != 0) {
                            // 头部未被布局时把它带回顶部
                            setSelection(0);
                        }
                        // Reported as handled even if super declines, so this view keeps getting
                        // the rest of the gesture.
                        pulling = true;
                    } else if (state != DONE) {
                        state = DONE;
                        changeHeaderView();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = isRecorded;
                // 松开时已拉出整个头部才刷新; 被取消的手势只收起头部
                if (state == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    state = REFRESHING;
                    changeHeaderView();
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
                    state = DONE;
                    changeHeaderView();
                }
                // The next gesture must find the top again before it can pull.
                isRecorded = false;
                break;
        }
        // super always runs, so rows and scrolling still see every event.
        boolean handled = super.dispatchTouchEvent(ev);
        return handled || pulling;
    }

    /**
     * The list is at its top when the header is the first visible item, or when the first row
     * touches the top edge: the hidden header is 0 high, so ListView may leave it out of the
     * laid-out children (it does when not in touch mode, selecting row 1).
     */
    private boolean isAtTop() {
        int first = getFirstVisiblePosition();
        if (first == 0 || getChildCount() == 0) {
            return true;
        }
        // Row 1 is the first data row; with its top at or below the list padding the list is at
        // its top.
        return first == 1 && getChildAt(0).getTop() >= getListPaddingTop();
    }

    private void changeHeaderView() {
        switch (state) {
            case RELEASE_TO_REFRESH:
                arrowImageView.setVisibility(View.VISIBLE);
                // The arrow is flipped while letting go would refresh.
                arrowImageView.setRotation(180);
                progressBar.setVisibility(View.GONE);
                tipsTextView.setText("松开刷新");
                break;
            case PULL_TO_REFRESH:
                arrowImageView.setVisibility(View.VISIBLE);
                arrowImageView.setRotation(0);
                progressBar.setVisibility(View.GONE);
                tipsTextView.setText("下拉刷新");
                break;
            case REFRESHING:
                arrowImageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                tipsTextView.setText("正在刷新...");
                // Padding 0 keeps the header fully shown while refreshing.
                headerView.setPadding(0, 0, 0, 0);
                break;
            default:
                arrowImageView.setVisibility(View.VISIBLE);
                arrowImageView.setRotation(0);
                progressBar.setVisibility(View.GONE);
                tipsTextView.setText("下拉刷新");
                // The header is hidden by a negative top padding of its own height.
                headerView.setPadding(0, -headerHeight, 0, 0);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (this.scrollState != null) {
            this.scrollState.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollChange != null) {
            scrollChange.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
