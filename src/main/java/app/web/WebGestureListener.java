package app.web;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.util.AppUtil;
import net.valdemex.s.browser.MainWeb;

/**
 * Gestures on the web view (MyWebView hands its touches here when GestureUI is on): a fling up
 * shows MainWeb's popup bar, a fling down hides it.
 */
public class WebGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final MainWeb mainWeb;

    public WebGestureListener(MainWeb mainWeb) {
        this.mainWeb = mainWeb;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) return false;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > AppUtil.GetPx(mainWeb, 50)) {
            if (dy < 0) {
                mainWeb.upToBottom();
            } else {
                mainWeb.downToBottom();
            }
        }
        // the web view still scrolls with the same fling
        return false;
    }
}
