/*
 * Shows the list of one-to-one notice messages for this device and opens a conversation when a row
 * is tapped. readData sends the app number, a page size of 20, the page number and the device UUID
 * to the server, and appends each returned message to items, the list the adapter draws from. Each
 * full refresh (the refresh menu, a chat_refresh broadcast, a new intent, or a RESULT_OK return
 * from the chat screen) first clears items and notifies the adapter, then asks for page 1, because
 * readData only appends. Scrolling near the end makes the endless scroll listener request later
 * pages, which go through the same readData path.
 */
package net.valdemex.app.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.valdemex.s.R;
import net.valdemex.s.Util.ServiceAPI;
import net.valdemex.s.data.ReceiveOne2OneData;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.util.ApiClient;
import app.util.AppUtil;
import app.util.DeviceInfo;
import app.util.DialogHelper;

import ui.EndlessScrollListener;

public class NoticeChatList extends AppCompatActivity {

    private EndlessScrollListener endlessScrollListener;
    private LinearLayout recyclerLayer, resultLayer;
    private View contentView;
    private RecyclerView recyclerView;
    private NoticeChatAdapter chatListAdapter;
    /**
     * NoticeChatAdapter is built over this same list, so every change here needs
     * notifyDataSetChanged before the rows update.
     */
    private List<NoticeMessage> items = new ArrayList<>();
    /**
     * targetUserId is a field, so it keeps its value between clicks; each click sets it from the
     * tapped row before the chat screen opens.
     */
    private String adminId, nickName, targetUserId;
    private DialogHelper loadingDialog;
    private Menu optionsMenu;

    private ReceiveOne2OneData receivedData;

    /**
     * Stays null until registerRefreshReceiver runs; the null check in unregisterRefreshReceiver
     * relies on that.
     */
    private BroadcastReceiver chatRefreshReceiver = null;
    // 채팅방에서 돌아오면 메시지 리스트 갱신
    private ActivityResultLauncher<Intent> chattingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Only RESULT_OK from the chat screen triggers a reload; a cancel or any other code
            // leaves the list as it is.
            if (result.getResultCode() == RESULT_OK) {
                // Clearing first matters because readData appends, so page 1 would otherwise be
                // added after the old rows.
                items.clear();
                chatListAdapter.notifyDataSetChanged();
                readData(1);
            }
        }
    });

    private void registerRefreshReceiver() {
        chatRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Matches the action that MyFirebaseMessagingService broadcasts when a chat push
                // arrives while a chat is open.
                if("net.valdemex.s.chat_refresh".equals(action)) {
                    reload();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("net.valdemex.s.chat_refresh");
        // The filter is copied into a new IntentFilter, and registration goes through
        // ContextCompat, which applies the exported flag.
        ContextCompat.registerReceiver(this, chatRefreshReceiver, new IntentFilter(filter), ContextCompat.RECEIVER_EXPORTED);
    }

    private void unregisterRefreshReceiver() {
        if(chatRefreshReceiver != null) {
            unregisterReceiver(chatRefreshReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notice_chat_list);
        contentView = findViewById(android.R.id.content);
        adminId = AppUtil.GetSharedPreferences(this, "ClientAdminID"); //가져올 데이터의 앱 관리자 아이디
        nickName = AppUtil.GetSharedPreferences(this, "ProfileNickName"); //프로필 닉네임

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);//액션바와 같게 만들어줌
        getSupportActionBar().setTitle(null);//기존 타이틀 지우기.

        resultLayer = findViewById(R.id.layerResult);
        recyclerLayer = findViewById(R.id.layerRecyclerView);

        // The receiver calls reload, which needs chatListAdapter; that adapter is set in
        // setRecyclerView below, before onCreate returns and any broadcast can reach this receiver
        // on the main thread.
        registerRefreshReceiver();

        // setRecyclerView must run before readData, since the response callback notifies
        // chatListAdapter and updates items.
        setControl();
        setRecyclerView();
        readData(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterRefreshReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any non-null new intent reloads from page 1; its extras are not read.
        if(intent != null) {
            reload();
        }
    }

    // 상단 메뉴바 아이템 클릭
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button and ibPrev both just close this screen.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.refresh) {
            items.clear();
            chatListAdapter.notifyDataSetChanged();
            //처음 페이지부터 다시 조회
            readData(1);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends one page request asynchronously and returns at once; rows are appended later in
     * onResponse, so a caller that wants a fresh list must clear items first.
     */
    public void readData(int page) {
        ApiClient apiClient = new ApiClient(this);
        ServiceAPI api = apiClient.createService(ServiceAPI.class);

        DeviceInfo deviceInfo = new DeviceInfo(this);

        String appSrno = this.getString(R.string.app_number);
        String pageNo = String.valueOf(page);
        int pageSize = 20;
        // Argument order is app number, page size, page number, then device UUID, each sent as a
        // multipart text part.
        Call<ReceiveOne2OneData> data = api.getOneList(
                RequestBody.create(MediaType.parse("multipart/form-data"), appSrno),
                RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(pageSize)),
                RequestBody.create(MediaType.parse("multipart/form-data"), pageNo),
                RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString())

        );
        data.enqueue(new Callback<ReceiveOne2OneData>() {
            @Override
            public void onResponse(Call<ReceiveOne2OneData> call, Response<ReceiveOne2OneData> response) {
                // Every Set-Cookie header value is handed to AppUtil.setCookieDataFromApi before
                // the body is read, whatever the result code.
                if(response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
                    List<String> cookies = response.headers().values("Set-Cookie");
                    AppUtil.setCookieDataFromApi(NoticeChatList.this, cookies);
                }
                if(response.body() != null) {
                    receivedData = response.body();
                    // Only a result of "Y" adds rows; any other result, a null body, or a network
                    // failure leaves items and both layers unchanged.
                    if("Y".equals(receivedData.getResult())) {
                        // Copies each server record into a NoticeMessage field by field, keeping
                        // the server order and appending after rows from earlier pages.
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

                            items.add(data);
                        }
                        chatListAdapter.notifyDataSetChanged();

                        // Visibility is switched only here, so a failed or non-Y first load leaves
                        // both layers as the layout defined them.
                        resultLayer.setVisibility(View.GONE);
                        recyclerLayer.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onFailure(Call<ReceiveOne2OneData> call, Throwable t) {
                // Failures are only logged; nothing is retried and the user sees no message.
                AppUtil.PrintLogInfo("readPushList error:"+t.getMessage());
            }
        });
    }

    /**
     * Used by both the broadcast receiver and onNewIntent; it empties the list and redraws it
     * before fetching page 1.
     */
    public void reload() {
        this.items.clear();
        chatListAdapter.notifyDataSetChanged();
        readData(1);
    }

    public void setControl() {
        loadingDialog = new DialogHelper(this);

        ImageButton ibPrev = findViewById(R.id.ibPrev);
        ibPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView ivTitle = findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.mipmap.ic_launcher);
        ivTitle.setVisibility(View.GONE);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.notice_title4));

    }

    public void setRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // When scrolling nears the end, the listener passes a page number to onLoadMore; that page
        // goes straight to readData and is appended.
        endlessScrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) { //페이지 번호
                readData(page);
            }
        };
        recyclerView.addOnScrollListener(endlessScrollListener);
        recyclerView.setHasFixedSize(false);
        // The adapter wraps items itself, so readData's appends appear after notifyDataSetChanged;
        // the third argument is passed as given.
        chatListAdapter = new NoticeChatAdapter(this, items, 1);
        recyclerView.setAdapter(chatListAdapter);

        //아이템 클릭 시 이벤트
        chatListAdapter.setOnItemClickListener(new NoticeChatAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, NoticeMessage data, int pos) {
                // The row is read from items by position; the data argument of the callback is not
                // used.
                NoticeMessage item = items.get(pos);
                if(item != null) {
                    // The peer is whichever of sender or receiver is not this user's nickname. For
                    // example, if nickName equals the sender ID, the receiver ID becomes
                    // target_user_id. If neither matches, targetUserId keeps its earlier value.
                    if(nickName.equals(item.getSEND_USER_ID())) {
                        targetUserId = item.getRECEIVE_USER_ID();
                    } else if(nickName.equals(item.getRECEIVE_USER_ID())) {
                        targetUserId = item.getSEND_USER_ID();
                    }

                    Intent intent = new Intent(NoticeChatList.this, NoticeChatting.class);
                    intent.putExtra("target_user_id", targetUserId);
                    // Launched through chattingLauncher so that a RESULT_OK from the chat screen
                    // reloads this list.
                    chattingLauncher.launch(intent);
                }
            }
        });
    }
}
