/*
 * Extends WebView so touches can first go to an external GestureDetector whenever the stored
 * "GestureUI" setting is "1", "2" or "Y". Otherwise it falls back to plain WebView touch handling.
 * setGestureDetector must be called before touches arrive while that setting is on.
 */
package net.valdemex.s.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import app.util.AppUtil;

public class MyWebView extends WebView {

    private Context context;

    public MyWebView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    private GestureDetector gestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if ( "1".equals(AppUtil.getMyData(context,  "GestureUI")) ||
                "2".equals(AppUtil.getMyData(context,  "GestureUI")) ||
                "Y".equals(AppUtil.getMyData(context,  "GestureUI"))
        ) {
            // The || short-circuits, so when the detector consumes an event the WebView's own
            // scroll and click handling never sees it.
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        }
        else {
            return super.onTouchEvent(event);
        }

    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    // MyWebView(Context, AttributeSet) 생성자 재정의
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }
}
