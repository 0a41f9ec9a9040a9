/*
 * Checks NoticeMain's settings list against canned server answers. It covers which rows members
 * and admins see, and how the master switch and the type switches save push state and a summed
 * type flag. It also checks that a row opens NoticeReceiveList and that the link chosen there
 * reaches MainWeb's WebView. TYPES gives three types, News, Sale and Event, with a stored sum of 5
 * in api.
 */
package net.valdemex.app.notice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import app.util.AppUtil;
import net.valdemex.s.R;
import net.valdemex.s.TestServers;
import net.valdemex.s.browser.MainWeb;

/**
 * A tall screen lets all six rows be laid out at once, so every row has a view holder to inspect.
 */
@Config(qualifiers = "h1200dp")
public class NoticeMainTest extends NoticeTestBase {
    /**
     * The api value 5 is the sum the test expects to check News and Event, whose last fields are 1
     * and 4.
     */
    static final String TYPES = "{\"result\":\"Y\",\"info\":[\"News|n|x|1\",\"Sale|s|x|2\",\"Event|e|x|4\"],\"api\":\"5\"}";

    @Before
    public void start() throws Exception {
        answer("selectProfileInfo", NO);
        answer("selectNotiTypeInfo", TYPES);
        answer("savePushYN", YES);
        answer("saveNotiType", YES);
    }

    static RecyclerView opened(int rows) throws InterruptedException {
        return rows(Robolectric.buildActivity(NoticeMain.class).setup().get(), rows);
    }

    /** Each row's title, or with a switch id, whether each row's switch is checked. */
    static List<Object> rowsShow(RecyclerView rv, int id) {
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Row 1 is the heading row without a switch, so it is only read for titles.
            if (i == 1 && id != R.id.title) continue;
            Object view = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
            shown.add(id == R.id.title ? ((TextView) view).getText().toString()
                    : shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.checked);
        }
        return shown;
    }

    @Test
    public void listShowsTheServersTypesOrTwoFixedRowsAndTheChatRowOfTheRole() throws Exception {
        RecyclerView rv = opened(6);
        assertEquals(Arrays.asList(app.getString(R.string.notice_title1), app.getString(R.string.word_noti_class),
                "News", "Sale", "Event", app.getString(R.string.notice_title3)), rowsShow(rv, R.id.title));
        // Master, News and Event are checked (1 + 4 = 5); Sale and the chat row are not.
        assertEquals(Arrays.asList(true, true, false, true, false), rowsShow(rv, R.id.push));

        AppUtil.SetSharedPreferences(app, "IsClientAdmin", "Y");
        answer("selectNotiTypeInfo", NO);
        // An admin without server types gets three fixed rows, ending with the admin chat row.
        assertEquals(Arrays.asList(app.getString(R.string.notice_title1), app.getString(R.string.notice_title2),
                app.getString(R.string.notice_title4)), rowsShow(opened(3), R.id.title));
    }

    /** Taps a row's switch; returns the type sum of the n-th saveNotiType once the app has stored it. */
    String tapAndSum(RecyclerView rv, int row, int n) throws InterruptedException {
        rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.push).performClick();
        String sum = sent("saveNotiType", n).get("noti_type");
        // Waits until the app has stored the sum it sent, so the next tap starts from that state.
        TestServers.await(() -> sum.equals(AppUtil.GetSharedPreferences(app, "NotiTypeSum")));
        rows((Activity) rv.getContext(), 6);
        return sum;
    }

    @Test
    public void masterSwitchSetsPushAndEveryRowAndTypeSwitchesSaveTheSumOfTheirFlags() throws Exception {
        RecyclerView rv = opened(6);
        // Turning the master switch off sends push_yn N with a sum of 1 and unchecks every row.
        assertEquals("1", tapAndSum(rv, 0, 0));
        assertEquals("N", sent("savePushYN", 0).get("push_yn"));
        assertEquals("N", AppUtil.GetSharedPreferences(app, "PushYn"));
        assertEquals(Arrays.asList(false, false, false, false, false), rowsShow(rv, R.id.push));

        // Turning it back on checks every type: 1 + 2 + 4 = 7.
        assertEquals("7", tapAndSum(rv, 0, 1));
        assertEquals("Y", sent("savePushYN", 1).get("push_yn"));
        assertEquals(Arrays.asList(true, true, true, true, true), rowsShow(rv, R.id.push));

        // Unchecking News (row 2) from 7 leaves 2 + 4 = 6.
        assertEquals("6", tapAndSum(rv, 2, 2));
        // Without a sum from the server, the stored one checks the rows.
        answer("selectNotiTypeInfo", TYPES.replace("\"5\"", "\"0\""));
        // With api 0, the stored 6 = 2 + 4 checks Sale and Event alongside the master switch.
        assertEquals(Arrays.asList(true, false, true, true, false), rowsShow(opened(6), R.id.push));
    }

    @Test
    public void rowsOpenTheirNoticeListAndTheLinkChosenThereIsLoadedByMainWeb() throws Exception {
        MainWeb web = Robolectric.buildActivity(MainWeb.class).setup().get();
        // appSetting starts NoticeMain for a result; its intent is kept so NoticeMain's result can
        // be replayed into MainWeb.
        web.appSetting();
        Intent settings = shadowOf(web).getNextStartedActivityForResult().intent;
        NoticeMain main = Robolectric.buildActivity(NoticeMain.class, settings).setup().get();
        RecyclerView rv = rows(main, 6);
        Intent open = null;
        // Row 2 (News) sends noti_type 1 and row 4 (Event) sends noti_type 3; the last intent
        // opened is kept for the result.
        for (int[] rowAndType : new int[][] {{2, 1}, {4, 3}}) {
            rv.findViewHolderForAdapterPosition(rowAndType[0]).itemView.performClick();
            open = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(NoticeReceiveList.class.getName(), open.getComponent().getClassName());
            assertEquals(rowsShow(rv, R.id.title).get(rowAndType[0]), open.getStringExtra("noti_title"));
            assertEquals(rowAndType[1], open.getIntExtra("noti_type", 0));
        }
        // The list's link result passes through NoticeMain's own result to MainWeb, which loads it
        // in its WebView.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("link", "https://site.test/n/7"));
        shadowOf(web).receiveResult(settings, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        assertEquals("https://site.test/n/7", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        answer("selectNotiTypeInfo", NO);
        main = Robolectric.buildActivity(NoticeMain.class).setup().get();
        rows(main, 3).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Without server types, the second fixed row opens noti_type 1.
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("noti_type", 0));
    }
}
