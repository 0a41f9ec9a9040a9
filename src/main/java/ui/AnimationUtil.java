package ui;

import android.view.View;

/**
 * Slide-in of list rows as they are first bound.
 */
public class AnimationUtil {

    private static final long DURATION = 300;
    private static final long DELAY_PER_ROW = 100;

    /**
     * type 1 slides the row up from below, any other type in from the left. The start is delayed
     * by position rows; -1 starts at once.
     */
    public static void animate(View view, int position, int type) {
        boolean fromBottom = type == 1;
        float distance = fromBottom ? view.getResources().getDisplayMetrics().heightPixels / 4f
                : -view.getResources().getDisplayMetrics().widthPixels;
        if (fromBottom) {
            view.setTranslationY(distance);
        } else {
            view.setTranslationX(distance);
        }
        view.setAlpha(0f);
        view.animate().translationX(0f).translationY(0f).alpha(1f)
                .setStartDelay(position < 0 ? 0 : position * DELAY_PER_ROW)
                .setDuration(DURATION)
                .start();
    }
}
