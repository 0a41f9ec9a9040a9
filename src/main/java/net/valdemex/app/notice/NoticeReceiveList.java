/*
 * Shows received notices as a paged list fed by one of two server calls, picked by the noti_type
 * extra: 1 uses the notice calls, and any other value uses the type calls and sends that value
 * along. Each page, requested with a limit of 20, is appended to items, the list the adapter
 * draws, and the endless scroll listener asks for later pages. Refresh clears items and reloads
 * page 1, a tap opens the detail screen, and a swipe removes a row locally only after the server
 * answers "Y". An OK result from the detail screen goes to the caller as "link" and closes this
 * screen.
 */
package net.valdemex.app.notice;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.valdemex.s.R;
import net.valdemex.s.Util.ServiceAPI;
import net.valdemex.s.data.ReceiveData;
import net.valdemex.s.data.ReceiveNotiTypeData;
import net.valdemex.s.data.ReceiveNoticeData;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ui.EndlessScrollListener;
import app.util.ApiClient;
import app.util.AppUtil;
import app.util.DeviceInfo;
import app.util.DialogHelper;

public class NoticeReceiveList extends AppCompatActivity {
    private RecyclerView recyclerView;
    private LinearLayout resultLayer;
    private LinearLayout recyclerLayer;
    private DialogHelper dialogHelper;
    private NoticeReceiveAdapter adapter;
    /**
     * The same list object the adapter draws from: loads append to it, refresh clears it and
     * deletes remove from it, and each change is followed by a notify call on adapter.
     */
    private List<NoticeMessage2> items = new ArrayList<>();
    private Menu menu;
    /**
     * Latest body of each load; it is only read inside its own response callback.
     */
    private ReceiveNoticeData noticeData;
    private ReceiveNotiTypeData notiTypeData;
    private EndlessScrollListener scrollListener;
    private View contentView;
    private String title;
    /**
     * From the noti_type extra, 1 when absent. A value of 1 selects readData and deleteItem; any
     * other value selects the type calls and is also sent to the server as a form field.
     */
    private int noticeType;

    private ActivityResultLauncher<Intent> detailLauncher;

    /**
     * Registration runs in the constructor, before the activity is created, because the result API
     * needs callers registered before the activity starts. Only RESULT_OK is acted on; any other
     * result leaves this screen open.
     */
    public NoticeReceiveList(){
        // When the detail screen asks to open a link, hand it back to the caller and close
        detailLauncher =  registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if(result.getResultCode() == RESULT_OK){
                            // The detail screen is expected to return the msg_path it was opened
                            // with.
                            String url = result.getData().getStringExtra("msg_path");
                            Intent intent = new Intent();
                            intent.putExtra("link", url);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_receive);

        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_bgcolor));

        this.contentView = findViewById(android.R.id.content);
        Intent intent = getIntent();
        // Shown by setControl, so it has to be read before that call.
        this.title = intent.getStringExtra("noti_title");
        // The default of 1 selects the plain notice list when the caller sends no type.
        this.noticeType = intent.getIntExtra("noti_type", 1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own title is cleared because the text goes in tvTitle instead.
        getSupportActionBar().setTitle(null);

        this.resultLayer = findViewById(R.id.layerResult);
        this.recyclerLayer = findViewById(R.id.layerRecyclerView);

        setControl();
        setRecyclerView();

        // The first load comes after setRecyclerView because the response callbacks call
        // adapter.notifyDataSetChanged.
        if(this.noticeType == 1)
            this.readData(1);
        else
            this.readNotiTypeData(1);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else if (item.getItemId() == R.id.refresh) {
            // Responses append to items, so the list is cleared before page 1 is fetched again.
            // Without this, every refresh would duplicate the rows.
            this.items.clear();
            // Notifying right after the clear stops the adapter from showing removed rows while
            // page 1 loads.
            adapter.notifyDataSetChanged();
            if(this.noticeType == 1)
                this.readData(1);
            else
                this.readNotiTypeData(1);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests page pageNum of the plain notice list as multipart parts: app number, device UUID,
     * page size and page, all sent as text. The call is asynchronous and rows are appended in
     * onResponse, so two pending pages add their rows in the order their answers arrive.
     */
    public void readData(int pageNum){
        ServiceAPI services = new ApiClient(this).createService(ServiceAPI.class);
        DeviceInfo deviceInfo = new DeviceInfo(this);
        String appNumber = this.getString(R.string.app_number);
        String page = String.valueOf(pageNum);
        // Page size, fixed at 20 and sent as text; readNotiTypeData uses the same value.
        String limit = "20";
        Call<ReceiveNoticeData> call = services.getNoticeList(
                RequestBody.create(MediaType.parse("multipart/form-data"), appNumber),
                RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString()),
                RequestBody.create(MediaType.parse("multipart/form-data"), limit),
                RequestBody.create(MediaType.parse("multipart/form-data"), page)
        );
        // Retrofit on Android runs these callbacks on the main thread, so items and the views can
        // be changed here directly.
        call.enqueue(new Callback<ReceiveNoticeData>() {
            @Override
            public void onFailure(Call<ReceiveNoticeData> call, Throwable t) {
                // A failure is only logged, and items and the visible layers stay as they were.
                AppUtil.PrintLogInfo("readPushList error:" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReceiveNoticeData> call, Response<ReceiveNoticeData> response) {
                // Every value of a non-empty Set-Cookie header is passed on before the body is
                // read, so cookies are stored even when the result is not "Y".
                if(response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()){
                    AppUtil.setCookieDataFromApi(NoticeReceiveList.this, response.headers().values("Set-Cookie"));
                }
                // Rows are added only for a non-null body with result "Y" and a non-null array; in
                // every other case the list is untouched and resultLayer stays as it was.
                if (response.body() != null) {
                    noticeData = response.body();
                    if("Y".equals(noticeData.getResult())){
                        if(noticeData != null){
                            if(noticeData.getArrNoticeData() != null){
                                for(int i=0; i<noticeData.getArrNoticeData().length; i++){
                                    NoticeMessage2 obj = new NoticeMessage2();
                                    obj.title = noticeData.getArrNoticeData()[i].getTitle();
                                    obj.date = noticeData.getArrNoticeData()[i].getNewDate();
                                    // Image path rules: an empty string gives null, a value
                                    // starting with "http" is used as is, and anything else gets
                                    // the server URL in front, so "img/a.png" becomes the server
                                    // URL followed by "img/a.png".
                                    if(!"".equals(noticeData.getArrNoticeData()[i].getMsgImage())){
                                        if(noticeData.getArrNoticeData()[i].getMsgImage().startsWith("http")){
                                            obj.path = noticeData.getArrNoticeData()[i].getMsgImage();
                                        } else {
                                            obj.path = AppUtil.getServerUrl(NoticeReceiveList.this) + noticeData.getArrNoticeData()[i].getMsgImage();
                                        }
                                    } else {
                                        obj.path = null;
                                    }
                                    obj.desc = noticeData.getArrNoticeData()[i].getContents();
                                    obj.goUrl = noticeData.getArrNoticeData()[i].getMsgPath();
                                    // msgSq is kept as a string because the delete calls send it
                                    // back as a form part.
                                    obj.msgSq = String.valueOf(noticeData.getArrNoticeData()[i].getMsgSq());
                                    items.add(obj);
                                }
                                // Once an array has been read, even an empty one, the list layer
                                // is shown and the result layer hidden.
                                adapter.notifyDataSetChanged();
                                resultLayer.setVisibility(View.GONE);
                                recyclerLayer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Same flow as readData against the type list call, with noticeType sent as a fifth part; rows
     * are mapped by the same rules, the image path included.
     */
    public void readNotiTypeData(int pageNum){
        ServiceAPI services = new ApiClient(this).createService(ServiceAPI.class);
        DeviceInfo deviceInfo = new DeviceInfo(this);
        String appNumber = this.getString(R.string.app_number);
        String page = String.valueOf(pageNum);
        String limit = "20";
        Call<ReceiveNotiTypeData> call = services.getNotiTypeList(
                RequestBody.create(MediaType.parse("multipart/form-data"), appNumber),
                RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString()),
                RequestBody.create(MediaType.parse("multipart/form-data"), limit),
                RequestBody.create(MediaType.parse("multipart/form-data"), page),
                RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(noticeType))
        );
        call.enqueue(new Callback<ReceiveNotiTypeData>() {
            @Override
            public void onFailure(Call<ReceiveNotiTypeData> call, Throwable t) {
                AppUtil.PrintLogInfo("readPushList error:" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReceiveNotiTypeData> call, Response<ReceiveNotiTypeData> response) {
                if(response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()){
                    AppUtil.setCookieDataFromApi(NoticeReceiveList.this, response.headers().values("Set-Cookie"));
                }
                if (response.body() != null) {
                    notiTypeData = response.body();
                    if("Y".equals(notiTypeData.getResult())){
                        if(notiTypeData != null){
                            if(notiTypeData.getArrNotiTypeData() != null){
                                for(int i=0; i<notiTypeData.getArrNotiTypeData().length; i++){
                                    NoticeMessage2 obj = new NoticeMessage2();
                                    obj.title = notiTypeData.getArrNotiTypeData()[i].getTitle();
                                    obj.date = notiTypeData.getArrNotiTypeData()[i].getNewDate();
                                    if(!"".equals(notiTypeData.getArrNotiTypeData()[i].getMsgImage())){
                                        if(notiTypeData.getArrNotiTypeData()[i].getMsgImage().startsWith("http")){
                                            obj.path = notiTypeData.getArrNotiTypeData()[i].getMsgImage();
                                        } else {
                                            obj.path = AppUtil.getServerUrl(NoticeReceiveList.this) + notiTypeData.getArrNotiTypeData()[i].getMsgImage();
                                        }
                                    } else {
                                        obj.path = null;
                                    }
                                    obj.desc = notiTypeData.getArrNotiTypeData()[i].getContents();
                                    obj.goUrl = notiTypeData.getArrNotiTypeData()[i].getMsgPath();
                                    obj.msgSq = String.valueOf(notiTypeData.getArrNotiTypeData()[i].getMsgSq());
                                    items.add(obj);
                                }
                                adapter.notifyDataSetChanged();
                                resultLayer.setVisibility(View.GONE);
                                recyclerLayer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Wires the back button to finish, hides the title image and sets the title text and colors.
     */
    public void setControl(){
        this.dialogHelper = new DialogHelper(this);
        ImageButton imageButton = findViewById(R.id.ibPrev);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView ivTitle = findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.mipmap.ic_launcher);
        ivTitle.setVisibility(View.GONE);

        TextView tvTitle = findViewById(R.id.tvTitle);
        // Only an empty title falls back to notice_title2; any other value is shown as given.
        if("".equals(this.title)){
            tvTitle.setText(getString(R.string.notice_title2));
        } else {
            tvTitle.setText(this.title);
        }

        // The back arrow is tinted to the action bar text color and set as the button's
        // background.
        Drawable drawableBack = getResources().getDrawable(R.drawable.ic_arrow_back);
        drawableBack.setTint(getResources().getColor(R.color.action_bar_textcolor));
        imageButton.setBackground(drawableBack);
        tvTitle.setTextColor(getResources().getColor(R.color.action_bar_textcolor));
    }

    /**
     * Sets up the list: a linear layout manager, the endless scroll listener, the adapter over
     * items, tap handling and swipe handling.
     */
    public void setRecyclerView(){
        this.recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(mLayoutManager);
        // EndlessScrollListener calls onLoadMore with the page it wants, and that page goes to the
        // load method that matches noticeType, so paging follows the same source as the first
        // load.
        this.scrollListener = new EndlessScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                if(noticeType == 1)
                    readData(currentPage);
                else
                    readNotiTypeData(currentPage);
            }
        };
        this.recyclerView.addOnScrollListener(scrollListener);
        this.recyclerView.setHasFixedSize(false);
        // The adapter gets items itself, not a copy, so rows appended by the load methods show
        // after notifyDataSetChanged.
        adapter = new NoticeReceiveAdapter(this, this.items, 1);
        this.recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new NoticeReceiveAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, NoticeMessage2 obj, int position) {
                NoticeMessage2 item = items.get(position);
                if(item != null){
                    Intent intent = new Intent(NoticeReceiveList.this, NoticeDetailActivity.class);
                    intent.putExtra("title", item.title);
                    intent.putExtra("new_date", item.date);
                    intent.putExtra("msg_image", item.path);
                    intent.putExtra("contents", item.desc);
                    intent.putExtra("msg_path", item.goUrl);
                    // Launched through detailLauncher so the result reaches the callback
                    // registered in the constructor.
                    detailLauncher.launch(intent);
                }
            }
        });

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(this.recyclerView);
    }

    // Swiping an item left or right deletes it on the server
    ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            AppUtil.showToast(NoticeReceiveList.this, "on Move");
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The position at swipe time picks the row. It leaves the list only after the server
            // answers "Y", and comes back otherwise.
            int position = viewHolder.getAdapterPosition();
            // The delete goes to the call that matches the source the list was loaded from.
            if(noticeType == 1)
                deleteItem(position);
            else
                deleteNotiTypeItem(position);
        }
    };

    /**
     * Sends the app number, the device UUID and the row's msgSq to the notice delete call.
     */
    public void deleteItem(int position){
        ServiceAPI services = new ApiClient(NoticeReceiveList.this).createService(ServiceAPI.class);
        DeviceInfo deviceInfo = new DeviceInfo(NoticeReceiveList.this);
        String appNumber = this.getString(R.string.app_number);
        // The row itself is kept: its index changes when other rows leave first.
        final NoticeMessage2 row = items.get(position);
        String msgSq = row.msgSq;
        Call<ReceiveData> call = services.deleteNotice(
                RequestBody.create(MediaType.parse("multipart/form-data"), appNumber),
                RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString()),
                RequestBody.create(MediaType.parse("multipart/form-data"), msgSq)
        );
        call.enqueue(new Callback<ReceiveData>() {
            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                AppUtil.PrintLogInfo("deleteItem error:" + t.getMessage());
                // The swiped row comes back.
                if (items.contains(row)) adapter.notifyItemChanged(items.indexOf(row));
            }

            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> response) {
                if(response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()){
                    AppUtil.setCookieDataFromApi(NoticeReceiveList.this, response.headers().values("Set-Cookie"));
                }
                // The index is found again when the answer arrives. With rows 2 and 5 swiped, once
                // row 2 is removed the other row sits at 4, and indexOf returns 4. A result of -1
                // means the row has left items in the meantime, for example after a refresh
                // cleared the list, so there is nothing to update.
                int index = items.indexOf(row);
                if (index < 0) return;
                if (response.body() != null) {
                    ReceiveData receiveData = response.body();
                    if("Y".equals(receiveData.getResult())){
                        // The removal from items and notifyItemRemoved use the same index, so the
                        // adapter's count and the list stay in step.
                        items.remove(index);
                        adapter.notifyItemRemoved(index);
                        return;
                    }
                }
                // Not deleted: the swiped row comes back.
                adapter.notifyItemChanged(index);
            }
        });
    }

    /**
     * Same flow as deleteItem against the type list delete call, which gets only the app number
     * and msgSq, with no device UUID.
     */
    public void deleteNotiTypeItem(int position){
        ServiceAPI services = new ApiClient(NoticeReceiveList.this).createService(ServiceAPI.class);
        String appNumber = this.getString(R.string.app_number);
        // The row itself is kept: its index changes when other rows leave first.
        final NoticeMessage2 row = items.get(position);
        String msgSq = row.msgSq;
        Call<ReceiveData> call = services.deleteNotiTypeList(
                RequestBody.create(MediaType.parse("multipart/form-data"), appNumber),
                RequestBody.create(MediaType.parse("multipart/form-data"), msgSq)
        );
        call.enqueue(new Callback<ReceiveData>() {
            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                AppUtil.PrintLogInfo("deleteItem error:" + t.getMessage());
                // The swiped row comes back.
                if (items.contains(row)) adapter.notifyItemChanged(items.indexOf(row));
            }

            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> response) {
                if(response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()){
                    AppUtil.setCookieDataFromApi(NoticeReceiveList.this, response.headers().values("Set-Cookie"));
                }
                int index = items.indexOf(row);
                if (index < 0) return;
                if (response.body() != null) {
                    ReceiveData receiveData = response.body();
                    if("Y".equals(receiveData.getResult())){
                        items.remove(index);
                        adapter.notifyItemRemoved(index);
                        return;
                    }
                }
                // A body that is null or not "Y" redraws the row, which brings the swiped view
                // back.
                adapter.notifyItemChanged(index);
            }
        });
    }
}
