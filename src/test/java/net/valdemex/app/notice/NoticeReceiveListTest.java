/*
 * Exercises NoticeReceiveList with paged answers: a first page of 20, a second page loaded on
 * scroll, and a refresh menu that reloads page 1. It also covers swipe deletion, including two
 * overlapping deletes and a refused one, and a tap that opens NoticeDetailActivity, whose link
 * returns through the list. Type 1 uses getNoticeList and deleteNotice; the other type tried uses
 * getNotiTypeList and deleteNotiTypeList.
 */
package net.valdemex.app.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import net.valdemex.s.R;
import net.valdemex.s.TestServers;

public class NoticeReceiveListTest extends NoticeTestBase {
    static final String LINK = "https://site.test/n/";
    @Before
    public void start() throws Exception {
        answer("deleteNotice", YES);
        answer("deleteNotiTypeList", YES);
    }

    /** A page of the notices first..first+n-1 under the answer's array name. */
    static String page(String array, int first, int n) {
        // Notice i gets title Ni, no image, link LINK + i and msgSq i; for example,
        // page("arrNoticeData", 21, 5) gives N21 to N25.
        return "{\"result\":\"Y\",\"" + array + "\":[" + IntStream.range(first, first + n).mapToObj(i -> String.format(
                "{\"title\":\"N%d\",\"msgImage\":\"\",\"msgPath\":\"%s%d\",\"msgSq\":\"%d\"}", i, LINK, i, i))
                .collect(Collectors.joining(",")) + "]}";
    }

    static String title(RecyclerView rv, int row) {
        return ((TextView) rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.title)).getText().toString();
    }

    static NoticeReceiveList open(int type) {
        Intent intent = new Intent().putExtra("noti_title", "News").putExtra("noti_type", type);
        return Robolectric.buildActivity(NoticeReceiveList.class, intent).setup().get();
    }

    @Test
    public void pagesOf20ScrollRefreshSwipeDeleteAndTheDetailsLinkReturns() throws Exception {
        // The answers are used in order: page 1, page 2 with 5 rows (25 in all), and page 1 again
        // for the refresh.
        answer("getNoticeList", page("arrNoticeData", 1, 20), page("arrNoticeData", 21, 5), page("arrNoticeData", 1, 20));
        NoticeReceiveList list = open(1);
        RecyclerView rv = rows(list, 20);
        // Pages are asked for 20 at a time, starting at page 1.
        assertEquals("20", sent("getNoticeList", 0).get("per_page"));
        assertEquals("1", sent("getNoticeList", 0).get("current_page"));

        // A large scroll reaches the end of the list and asks for page 2.
        rv.scrollBy(0, 100000);
        rv = rows(list, 25);
        assertEquals("2", sent("getNoticeList", 1).get("current_page"));

        shadowOf(list).clickMenuItem(R.id.refresh);
        assertEquals("1", sent("getNoticeList", 2).get("current_page"));
        // Scrolls back to the top so rows 1 and 2 have view holders to swipe.
        rows(list, 20).scrollToPosition(0);
        rv = rows(list, 20);

        // two rows swiped quickly: the first answer is handled after the second swipe
        list.swipeCallback.onSwiped(rv.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        Thread.sleep(300);
        list.swipeCallback.onSwiped(rv.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        // Each swipe sends its own row's msgSq, in either order.
        assertEquals(Set.of("2", "3"), Set.of(sent("deleteNotice", 0).get("msg_sq_info"), sent("deleteNotice", 1).get("msg_sq_info")));
        rv = rows(list, 18);
        // With N2 and N3 gone, 18 rows remain and row 1 shows N4.
        assertEquals("N4", title(rv, 1));

        // a row the server did not delete comes back
        answer("deleteNotice", NO);
        boolean[] restored = {false};
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                // A refused delete puts the row back, which is seen as a change starting at
                // position 0.
                restored[0] = start == 0;
            }
        });
        list.swipeCallback.onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        TestServers.await(() -> restored[0]);

        // a row that moved up opens its own notice
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent show = shadowOf(list).getNextStartedActivityForResult().intent;
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, show).setup().get();
        // The rows now run N1, N4, N5, so position 2 opens N5.
        assertEquals("N5", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        detail.findViewById(R.id.btnLink).performClick();
        shadowOf(list).receiveResult(show, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // The detail's msg_path comes back as the list's link with RESULT_OK, and the list
        // finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(LINK + 5, shadowOf(list).getResultIntent().getStringExtra("link"));
        assertTrue(list.isFinishing());

        // Other types come from their own calls.
        answer("getNotiTypeList", page("arrNotiTypeData", 50, 3));
        list = open(3);
        rv = rows(list, 3);
        // The chosen type is sent as noti_type.
        assertEquals("3", sent("getNotiTypeList", 0).get("noti_type"));
        list.swipeCallback.onSwiped(rv.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        // Type lists delete by msg_srno_info, here the row's msgSq 50.
        assertEquals("50", sent("deleteNotiTypeList", 0).get("msg_srno_info"));
        // The deleted row leaves two of the three.
        rows(list, 2);
    }
}
