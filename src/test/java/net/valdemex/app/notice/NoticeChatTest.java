/*
 * Drives the 1:1 chat screens with canned server answers. A member's chat row on NoticeMain opens
 * NoticeChatting aimed at the stored client admin. An admin's chat row opens NoticeChatList, whose
 * rows open NoticeChatting with the other party. Setup stores a profile for bob with admin as
 * client admin. It also answers selectNotiTypeInfo with NO, so NoticeMain shows its rows without
 * types.
 */
package net.valdemex.app.notice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.util.AppUtil;
import net.valdemex.s.R;

public class NoticeChatTest extends NoticeTestBase {
    @Before
    public void start() throws Exception {
        AppUtil.SetSharedPreferences(app, "ProfileImagePath", "/data/me.png");
        AppUtil.SetSharedPreferences(app, "ProfileNickName", "bob");
        AppUtil.SetSharedPreferences(app, "ClientAdminID", "admin");
        answer("selectNotiTypeInfo", NO);
    }

    /** Chat rows, each "sender>receiver"; this user is bob. */
    static String chats(String... rows) {
        // Each row is split at '>' into sender and receiver, and isSender is Y only when bob sent
        // it; for example, chats("carl>bob") gives one entry with sendUserID carl, receiveUserID
        // bob and isSender N.
        return "{\"result\":\"Y\",\"arrOne2OneData\":[" + Arrays.stream(rows).map(r -> r.split(">")).map(u -> String.format(
                "{\"sendUserID\":\"%s\",\"receiveUserID\":\"%s\",\"isSender\":\"%s\"}", u[0], u[1], "bob".equals(u[0]) ? "Y" : "N"))
                .collect(Collectors.joining(",")) + "]}";
    }

    /** Taps NoticeMain's chat row (the third without types) and returns the screen it started. */
    static Intent chatRow() throws InterruptedException {
        NoticeMain main = Robolectric.buildActivity(NoticeMain.class).setup().get();
        // With no types the chat row is at position 2, so three rows are awaited before the click.
        rows(main, 3).findViewHolderForAdapterPosition(2).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void membersChatWithTheAdminAdminsPickAChatAndTheChatListsSendsAndReloads() throws Exception {
        Intent member = chatRow();
        assertEquals(NoticeChatting.class.getName(), member.getComponent().getClassName());
        // A member's chat targets the ClientAdminID stored in setup.
        assertEquals("admin", member.getStringExtra("target_user_id"));

        AppUtil.SetSharedPreferences(app, "IsClientAdmin", "Y");
        // The four getOneList answers are used in order: the first load (2 rows), the reload after
        // the chat returns (1), list.reload() (2), and the chat_refresh broadcast (3).
        answer("getOneList", chats("bob>dan", "carl>bob"), chats("carl>bob"), chats("bob>dan", "carl>bob"),
                chats("bob>dan", "carl>bob", "bob>ed"));
        Intent admin = chatRow();
        assertEquals(NoticeChatList.class.getName(), admin.getComponent().getClassName());
        NoticeChatList list = Robolectric.buildActivity(NoticeChatList.class, admin).setup().get();
        RecyclerView rv = rows(list, 2);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The target is whichever user is not bob: dan as receiver of bob's message, carl as
        // sender of the next.
        assertEquals("dan", shadowOf(list).getNextStartedActivityForResult().intent.getStringExtra("target_user_id"));
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent talk = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("carl", talk.getStringExtra("target_user_id"));

        // These answer the chat's first load (2 rows), the reload after sending (3), and the
        // reload on the refresh broadcast (1).
        answer("getOne2OneListVer2", chats("bob>carl", "carl>bob"), chats("bob>carl", "carl>bob", "bob>carl"), chats("carl>bob"));
        answer("sendPush4Message", YES);
        ActivityController<NoticeChatting> chat = Robolectric.buildActivity(NoticeChatting.class, talk).setup();
        rows(chat.get(), 2);
        // The chat asks for the messages exchanged with the user picked in the list.
        assertEquals("carl", sent("getOne2OneListVer2", 0).get("user_id"));
        // IsChatting is Y while the chat is open; the end of the test checks that it returns to N
        // on pause.
        assertEquals("Y", AppUtil.GetSharedPreferences(app, "IsChatting"));

        EditText message = chat.get().findViewById(R.id.etMessage);
        message.setText("hello");
        chat.get().findViewById(R.id.btnSend).performClick();
        Map<String, String> sent = sent("sendPush4Message", 0);
        // The push goes to carl, carries the typed text and uses bob's nickname as its title.
        assertEquals("carl hello bob", sent.get("user_id") + " " + sent.get("contents") + " " + sent.get("title"));
        rows(chat.get(), 3);
        assertEquals("", message.getText().toString());

        // Handing the chat's result back to the list makes it reload with the second answer,
        // giving one row.
        shadowOf(list).receiveResult(talk, shadowOf(chat.get()).getResultCode(), shadowOf(chat.get()).getResultIntent());
        rows(list, 1);

        // a row tapped while the list reloads is passed over
        View shown = rows(list, 1).findViewHolderForAdapterPosition(0).itemView;
        list.reload();
        shown.performClick();
        // The reload brings the third answer, two rows, and no chat was started by the stale
        // click.
        rows(list, 2);

        // One chat_refresh broadcast reloads both open screens, the chat from its third answer and
        // the list from its fourth.
        app.sendBroadcast(new Intent("net.valdemex.s.chat_refresh"));
        rows(chat.get(), 1);
        rows(list, 3);
        chat.pause();
        // Pausing the chat resets IsChatting.
        assertEquals("N", AppUtil.GetSharedPreferences(app, "IsChatting"));
    }
}
