/*
 * Runs a one-to-one chat screen. onCreate reads the partner id, wires the toolbar and send button,
 * builds the list with an EndlessScrollListener that asks readData for more pages, registers a
 * chat_refresh receiver and loads page 1. readData and sendMessage send multipart Retrofit
 * requests carrying the app number, device UUID and partner id, and save any Set-Cookie headers
 * through AppUtil. Both work on the items list that NoticeChatAdapter shows. reload empties that
 * list and fetches page 1 again; the receiver and a successful send both call it.
 */
package net.valdemex.app.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.valdemex.s.R;
import net.valdemex.s.Util.ServiceAPI;
import net.valdemex.s.data.ReceiveDataMessage;
import net.valdemex.s.data.ReceiveOne2OneData;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.util.ApiClient;
import app.util.AppUtil;
import app.util.DeviceInfo;

import ui.EndlessScrollListener;

/**
 * One-to-one chat with the user of the "target_user_id" extra, 20 messages a page. While it is
 * shown, IsChatting is "Y", so a chat push only sends chat_refresh, which reloads the list. A sent
 * message sets RESULT_OK so that NoticeChatList reloads on return.
 */
public class NoticeChatting extends AppCompatActivity {

    private RecyclerView recyclerView;
    private NoticeChatAdapter chatAdapter;
    private EndlessScrollListener endlessScrollListener;
    /**
     * Passed to NoticeChatAdapter in setRecyclerView; readData appends to it and reload clears it,
     * each time followed by notifyDataSetChanged.
     */
    private List<NoticeMessage> items = new ArrayList<>();
    /**
     * Set in onCreate before the first readData call and sent with every list and send request.
     */
    private String targetUserId;
    private EditText etMessage;

    /**
     * Stays null until registerRefreshReceiver runs, so onDestroy unregisters only a receiver that
     * was registered.
     */
    private BroadcastReceiver chatRefreshReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_chatting);

        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_bgcolor));

        targetUserId = getIntent().getStringExtra("target_user_id");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own title is cleared; tvTitle, set in setControl, shows the screen title
        // instead.
        getSupportActionBar().setTitle(null);

        setControl();
        setRecyclerView();
        registerRefreshReceiver();
        // Runs after setRecyclerView, because the response callback calls notifyDataSetChanged on
        // chatAdapter; page numbering starts at 1.
        readData(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every return to the foreground and set back to "N" in onPause, so it is "Y" only
        // while this screen is in front.
        AppUtil.SetSharedPreferences(this, "IsChatting", "Y");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtil.SetSharedPreferences(this, "IsChatting", "N");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chatRefreshReceiver != null) {
            // Pairs with the registration made from onCreate; a receiver left registered would
            // keep this activity referenced after it is destroyed.
            unregisterReceiver(chatRefreshReceiver);
        }
    }

    private void registerRefreshReceiver() {
        chatRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only this action triggers reload; anything else delivered to the receiver is
                // ignored.
                if ("net.valdemex.s.chat_refresh".equals(intent.getAction())) {
                    reload();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.valdemex.s.chat_refresh");
        // ContextCompat applies the export flag, which newer Android versions require for
        // receivers registered at runtime.
        ContextCompat.registerReceiver(this, chatRefreshReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    public void setControl() {
        ImageButton ibPrev = findViewById(R.id.ibPrev);
        ibPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.notice_title3));
        Drawable drawableBack = getResources().getDrawable(R.drawable.ic_arrow_back);
        // The back icon is tinted with the action bar text color so it matches tvTitle below.
        drawableBack.setTint(getResources().getColor(R.color.action_bar_textcolor));
        ibPrev.setBackground(drawableBack);
        tvTitle.setTextColor(getResources().getColor(R.color.action_bar_textcolor));

        etMessage = findViewById(R.id.etMessage);
        Button btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so a message of only spaces is never sent; the text box keeps its
                // content until a send succeeds.
                String message = etMessage.getText().toString().trim();
                if (!"".equals(message)) {
                    sendMessage(message);
                }
            }
        });
    }

    public void setRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Pages requested by EndlessScrollListener through onLoadMore are fetched by readData and
        // appended to items.
        endlessScrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                readData(page);
            }
        };
        recyclerView.addOnScrollListener(endlessScrollListener);
        recyclerView.setHasFixedSize(false);
        chatAdapter = new NoticeChatAdapter(this, items, 1);
        recyclerView.setAdapter(chatAdapter);
    }

    public void reload() {
        // Clearing first keeps page 1 from being appended below the pages already shown; the
        // adapter is told at once, so the list stays empty until the response arrives.
        items.clear();
        chatAdapter.notifyDataSetChanged();
        readData(1);
    }

    /**
     * Appends one page of this conversation to items; callers clear first when restarting at page 1.
     */
    public void readData(int page) {
        ServiceAPI api = new ApiClient(this).createService(ServiceAPI.class);
        DeviceInfo deviceInfo = new DeviceInfo(this);
        String appSrno = this.getString(R.string.app_number);
        // Fields in the order getOne2OneList takes them: app number, device UUID, partner id, page
        // size "20" and the page number as a string.
        Call<ReceiveOne2OneData> call = api.getOne2OneList(
                RequestBody.create(MediaType.parse("multipart/form-data"), appSrno),
                RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString()),
                RequestBody.create(MediaType.parse("multipart/form-data"), targetUserId),
                RequestBody.create(MediaType.parse("multipart/form-data"), "20"),
                RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(page))
        );
        call.enqueue(new Callback<ReceiveOne2OneData>() {
            @Override
            public void onResponse(Call<ReceiveOne2OneData> call, Response<ReceiveOne2OneData> response) {
                // Cookies are saved before the body is read, even when the result is not "Y".
                if (response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
                    AppUtil.setCookieDataFromApi(NoticeChatting.this, response.headers().values("Set-Cookie"));
                }
                if (response.body() != null) {
                    ReceiveOne2OneData receivedData = response.body();
                    // Only a "Y" result with a message array appends rows; any other response
                    // leaves items unchanged and shows nothing to the user.
                    if ("Y".equals(receivedData.getResult()) && receivedData.getArrOne2OneData() != null) {
                        for (int loop = 0; loop < receivedData.getArrOne2OneData().length; loop++) {
                            NoticeMessage data = new NoticeMessage();
                            data.msgSrno = receivedData.getArrOne2OneData()[loop].getMsgSrno();
                            data.userSrno = receivedData.getArrOne2OneData()[loop].getUserSrno();
                            data.appSrno = receivedData.getArrOne2OneData()[loop].getAppSrno();
                            data.contents = receivedData.getArrOne2OneData()[loop].getContents();
                            data.sendUserId = receivedData.getArrOne2OneData()[loop].getSendUserID();
                            data.receiveUserId = receivedData.getArrOne2OneData()[loop].getReceiveUserID();
                            data.sendDttm = receivedData.getArrOne2OneData()[loop].getSendDttm();
                            data.isSender = receivedData.getArrOne2OneData()[loop].getIsSender();
                            data.picPath = receivedData.getArrOne2OneData()[loop].getPicPath();
                            // Each server row is copied field by field into a NoticeMessage and
                            // added after the existing items, so pages stack in the order their
                            // responses arrive.
                            items.add(data);
                        }
                        chatAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<ReceiveOne2OneData> call, Throwable t) {
                // A failed page is only logged; items keep what they already had.
                AppUtil.PrintLogInfo("getOne2OneList error:" + t.getMessage());
            }
        });
    }

    /**
     * Sends the message to targetUserId as a push (title: this user's profile nickname). On "Y" the
     * input is cleared, RESULT_OK is set and the list reloads; otherwise the server's message is shown.
     */
    public void sendMessage(String message) {
        ServiceAPI api = new ApiClient(this).createService(ServiceAPI.class);
        DeviceInfo deviceInfo = new DeviceInfo(this);
        String appSrno = this.getString(R.string.app_number);
        String nickName = AppUtil.GetSharedPreferences(this, "ProfileNickName");
        Call<ReceiveDataMessage> call = api.sendPush4Message(
                RequestBody.create(MediaType.parse("multipart/form-data"), appSrno),
                RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString()),
                RequestBody.create(MediaType.parse("multipart/form-data"), targetUserId),
                RequestBody.create(MediaType.parse("multipart/form-data"), nickName),
                RequestBody.create(MediaType.parse("multipart/form-data"), message),
                // "chat": a 1:1 message; its push arrives with isChat "Y"
                RequestBody.create(MediaType.parse("multipart/form-data"), "chat")
        );
        call.enqueue(new Callback<ReceiveDataMessage>() {
            @Override
            public void onResponse(Call<ReceiveDataMessage> call, Response<ReceiveDataMessage> response) {
                // Cookies are stored the same way as in readData, whatever the result.
                if (response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
                    AppUtil.setCookieDataFromApi(NoticeChatting.this, response.headers().values("Set-Cookie"));
                }
                ReceiveDataMessage data = response.body();
                if (data != null) {
                    if ("Y".equals(data.getResult())) {
                        etMessage.setText("");
                        setResult(RESULT_OK);
                        // reload refetches from page 1 instead of adding the sent text locally, so
                        // the list shows the message as the server stored it.
                        reload();
                    } else if (data.getMessage() != null && !"".equals(data.getMessage())) {
                        // A refusal with a null or empty message gives no feedback.
                        AppUtil.showToast(NoticeChatting.this, data.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<ReceiveDataMessage> call, Throwable t) {
                // A network failure is only logged; the text stays in the box, so the user can
                // send it again.
                AppUtil.PrintLogInfo("sendPush4Message error:" + t.getMessage());
            }
        });
    }
}
