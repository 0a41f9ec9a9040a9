/*
 * Shows the notice screen: a list of notice categories with a checked state per type, a round
 * profile image and a nickname that register the device with the server, and rows that open the
 * receive list or chat screens. onCreate wires the views in setControl, which starts the async
 * type request whose response builds the list. It then restores the profile from shared
 * preferences or from the server. Registration runs image pick, crop, checkToken,
 * connectDeviceToId and then sendProfileImage, all sharing profileImagePath and the nickname
 * field. A "link" returned by the receive list is passed back as this screen's own result.
 */
package net.valdemex.app.notice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import ui.ImageLoader;
import app.util.ApiClient;
import app.util.AppUtil;
import app.util.DeviceInfo;
import app.util.DialogHelper;

import net.valdemex.s.R;
import net.valdemex.s.Util.ServiceAPI;
import net.valdemex.s.data.ReceiveData;
import net.valdemex.s.data.ReceiveDataMessage;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NoticeMain extends AppCompatActivity {

    private View rootView;
    private RecyclerView recyclerView;
    private NoticeTypeAdapter adapter;
    private RelativeLayout layerNotMember;
    private LinearLayout layerRecyclerView;
    private EditText nickname;
    private FloatingActionButton  fab_save;
    /**
     * Rows handed to NoticeTypeAdapter; setRecyclerView only appends to this list, so click
     * positions index straight into it.
     */
    private List<NoticeItem> items = new ArrayList<>();
    private String adminFlag, clientAdminId, profileImagePath;
    private ImageView profileImage;
    /**
     * Starts as an empty array rather than null, so the length checks in setRecyclerView and the
     * click handler work before the server has answered.
     */
    private String[] notiTypeInfo = new String[0];
    private DialogHelper dialogHelper;
    /**
     * Sum of power-of-two notice type flags the device has switched on; checkedNotiType tests
     * single flags against it.
     */
    private int notiTypeFlags = 0;

    /**
     * Registered as a field initializer so registration happens while the activity is being
     * constructed, before it starts, which AndroidX requires. goReceiveList launches through it.
     */
    private ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // When the receive list finishes with RESULT_OK, its "link" extra is copied
                    // into this activity's result and this screen closes too, so the link reaches
                    // whoever opened NoticeMain. Any other result code leaves this screen open.
                    if (result.getResultCode() == RESULT_OK) {
                        String value = result.getData().getStringExtra("link");
                        Intent intent = new Intent();
                        intent.putExtra("link", value);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notice_main);

        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.status_bar_bgcolor));

        // Root content view, kept in a field.
        rootView = findViewById(android.R.id.content);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);


        layerNotMember = findViewById(R.id.layerNotMember);
        layerRecyclerView = findViewById(R.id.layerRecyclerView);
        layerRecyclerView.setVisibility(View.VISIBLE);


        // Must run before the profile restore below, because it assigns profileImage, nickname and
        // fab_save. It also sets profileImagePath to null, which the next line overwrites.
        setControl();

        profileImagePath = AppUtil.GetSharedPreferences(this, "ProfileImagePath");
        if(profileImagePath != null && !"".equals(profileImagePath)) ImageLoader.displayImageRound(this, profileImage, profileImagePath);

        String profileNickName = AppUtil.GetSharedPreferences(this, "ProfileNickName");
        nickname.setText(profileNickName);
        // When both a stored image path and a stored nickname exist, the profile counts as
        // registered and becomes read-only.
        if(!"".equals(profileImagePath) && !"".equals(profileNickName)){
            nickname.setEnabled(false);
            fab_save.setVisibility(View.GONE);
        }
        else {
            // Asks the server for the profile only when both stored values are empty strings; a
            // partial profile keeps the field editable and the save button visible.
            if( "".equals(profileImagePath) && "".equals(profileNickName)) {
                selectProfileInfo();
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // 100 is the request code given to ImagePicker in setControl. Only the first picked
            // image is used, and it goes straight into the crop screen.
            if (requestCode == 100) {

                ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");

                if(images.size() > 0) {
                    String imagePath = images.get(0).getPath();
                    CropImage.activity(Uri.fromFile(new File(imagePath)))
                            .setGuidelines(CropImageView.Guidelines.ON).start(this);
                }
            }
            else if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

                // Crop result: the cropped file's path replaces profileImagePath and is stored, so
                // onCreate can restore it later.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    profileImagePath = result.getUri().getPath();
                    ImageLoader.displayImageRound(this, profileImage, profileImagePath);

                    AppUtil.SetSharedPreferences(this, "ProfileImagePath", profileImagePath);

                    // With a nickname, the full registration chain runs, with push flag "N".
                    // Without one, sendProfileImage returns early after focusing the nickname
                    // field, so the user is prompted to type one.
                    if(!"".equals(nickname.getText().toString())){
                        checkToken(nickname.getText().toString(), "N");
                    }
                   else {
                        sendProfileImage();
                    }
                }

            }

        }
        else if (requestCode != 100 && resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                result.getError();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void sendProfileImage() {

        // Posts the nickname and the cropped image as multipart text parts. The server result only
        // changes the UI when it reports "Y".
        ServiceAPI mService = new ApiClient(this).createService(ServiceAPI.class);

        String code = getString(R.string.app_number);

        String PF_nickname =  nickname.getText().toString();
        // An empty nickname stops here; nothing is uploaded.
        if("".equals(PF_nickname)){
            nickname.requestFocus();
            return;
        }

        String PF_nickname_base64 = null;
        try {
            // UTF-8 bytes in Base64.DEFAULT form contain line breaks, which the next step strips
            // so the description field is one line.
            PF_nickname_base64 = Base64.encodeToString(PF_nickname.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (!"".equals(PF_nickname_base64)) PF_nickname_base64 = PF_nickname_base64.replace("\n", "");

        // The image is sent as a data URI string built from the re-encoded PNG, not as a file
        // part.
        String imageData = "data:image/png;base64," + convertBase64FromImage();

        DeviceInfo deviceInfo = new DeviceInfo(this);
        RequestBody device_uuid = RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString());
        // The "※" prefix marks the profile name; selectProfileInfo removes it again when reading
        // the name back.
        RequestBody profile_name = RequestBody.create(MediaType.parse("multipart/form-data"), "※" + PF_nickname);
        RequestBody profile_code = RequestBody.create(MediaType.parse("multipart/form-data"), code);
        RequestBody profile_description = RequestBody.create(MediaType.parse("multipart/form-data"), PF_nickname_base64);
        RequestBody profile_image = RequestBody.create(MediaType.parse("multipart/form-data"), imageData);

        Call<ReceiveData> call = mService.saveProfileImage(
                device_uuid
                , profile_name
                , profile_code
                , profile_description
                , profile_image
        );

        call.enqueue(new Callback<ReceiveData>() {
            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> response) {

                // Every server call in this class saves any Set-Cookie headers through AppUtil
                // before it reads the body.
                if (response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
                    AppUtil.setCookieDataFromApi(NoticeMain.this, response.headers().values("Set-Cookie"));
                }

                ReceiveData receive = response.body();

                if(receive != null && "Y".equals(receive.getResult())) {

                    // A successful upload locks the profile the same way onCreate does for a
                    // stored profile.
                    nickname.setEnabled(false);
                    fab_save.setVisibility(View.GONE);

                    dialogHelper.alertMessage(getString(R.string.regist_complete));

                }

            }

            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                // Log error here since request failed
                AppUtil.PrintLogInfo("sendProfileImage error:" + t.getMessage());
            }
        });

    }

    public String convertBase64FromImage(){
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // Decodes the file downsampled toward 288x288 to limit memory and payload, then re-encodes
        // it as PNG; PNG is lossless, so the quality value 100 has no effect.
        Bitmap bm = AppUtil.decodeSampledBitmapFile(profileImagePath, 288, 288);
        bm.compress(Bitmap.CompressFormat.PNG, 100, bs);
        return Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT);
    }


    /**
     * Binds the views and listeners, starts the async notice type request, and reads the admin
     * flag and admin id from shared preferences.
     */
    public void setControl(){

        dialogHelper = new DialogHelper(this);

        String one2OneList = AppUtil.getMyData(this, "One2OneList");
        // Hides layerNotMember unless the stored One2OneList value is exactly "Y"; a null value
        // also hides it.
        if(!"Y".equals(one2OneList) ) layerNotMember.setVisibility(View.GONE);

        ImageButton btnBack = findViewById(R.id.ibPrev);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView ivTitle = findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.mipmap.ic_launcher);
        ivTitle.setVisibility(View.GONE);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.notice));

        Drawable icon = getResources().getDrawable(R.drawable.ic_arrow_back);
        icon.setTint(getResources().getColor(R.color.action_bar_textcolor));
        btnBack.setBackground(icon);
        tvTitle.setTextColor(getResources().getColor(R.color.action_bar_textcolor));

        // Async; the list appears only after this request answers, and setRecyclerView runs from
        // inside the response handler.
        selectNotiTypeInfo();

        adminFlag = AppUtil.GetSharedPreferences(this, "IsClientAdmin");
        // A missing or empty admin flag counts as "N", the non-admin case that goChatting uses.
        if(adminFlag == null || "".equals(adminFlag)) adminFlag = "N";

        clientAdminId = AppUtil.GetSharedPreferences(this, "ClientAdminID");

        profileImagePath = null;

        profileImage = this.findViewById(R.id.image);

        profileImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The request code 100 set below is the one onActivityResult checks to hand the
                // picked image to the cropper.
                ImagePicker.with(NoticeMain.this)
                        .setToolbarColor("#212121")
                        .setStatusBarColor("#000000")
                        .setToolbarTextColor("#FFFFFF")
                        .setToolbarIconColor("#FFFFFF")
                        .setProgressBarColor("#4CAF50")
                        .setBackgroundColor("#212121")
                        .setCameraOnly(false) // 기본적으로 true 일때는 카메라만 선택됩니다. 갤러리는 선택할 수 없습니다.
                        .setMultipleMode(false) //false 설정시 이미지 하나만 선택 가능
                        .setFolderMode(true) //true 면 이미지 폴더가 보여지게 됩니다. false 면 폴더 없이 일렬로 나열 됩니다.
                        .setShowCamera(true) //true 면 카메라 버튼이 있는 첫번째 페이지가 보여집니다. false 면 카메라 버튼 없는 페이지가 보여집니다.
                        .setFolderTitle("Albums")
                        .setImageTitle("Galleries")
                        .setDoneTitle("Done")
                        .setLimitMessage("You have reached selection limit")
                        .setMaxSize(10)
                        .setSavePath("ImagePicker")
                        .setAlwaysShowDoneButton(true)
                        .setRequestCode(100)
                        .setKeepScreenOn(true)
                        .start();
            }

        });

        nickname = findViewById(R.id.nickname);

        nickname.setFocusableInTouchMode(true);
        nickname.setGravity(Gravity.CENTER_HORIZONTAL);

        fab_save = findViewById(R.id.fab_save);
        fab_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Saving needs both an image and a nickname. A missing image is reported first,
                // even when the nickname is also empty.
                if(profileImagePath != null && !"".equals(profileImagePath)) {
                    if(!"".equals(nickname.getText().toString())) {
                        // checkToken resolves the FCM token itself.
                        String nickName = nickname.getText().toString();
                        checkToken(nickName, "N");
                    }
                    else {
                        dialogHelper.alertMessage(getString(R.string.regist_nickname));
                    }
                }
                else {
                    dialogHelper.alertMessage(getString(R.string.regist_image));
                }

            }
        });

    }

    /**
     * Fetches the stored profile for this device. Info slot 0 holds the image path relative to the
     * server, and slot 1 holds the nickname with its "※" prefix.
     */
    public void selectProfileInfo(){

        ServiceAPI mService = new ApiClient(this).createService(ServiceAPI.class);

        String code = getString(R.string.app_number);

        DeviceInfo deviceInfo = new DeviceInfo(this);

        RequestBody device_uuid = RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString());
        RequestBody profile_code = RequestBody.create(MediaType.parse("multipart/form-data"), code);

        Call<ReceiveData> call = mService.selectProfileInfo(
                device_uuid
                , profile_code
        );

        call.enqueue(new Callback<ReceiveData>() {
            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> response) {

                if (response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
                    AppUtil.setCookieDataFromApi(NoticeMain.this, response.headers().values("Set-Cookie"));
                }

                ReceiveData receive = response.body();

                if(receive != null && "Y".equals(receive.getResult())) {

                    // The server URL is prepended, so a restored image path may start with "http";
                    // connectDeviceToId treats such paths as already uploaded.
                    profileImagePath = receive.getInfo(0);

                    if(profileImagePath != null && !"".equals(profileImagePath)) {
                        profileImagePath = AppUtil.getServerUrl(NoticeMain.this) + receive.getInfo(0);
                        AppUtil.SetSharedPreferences(NoticeMain.this, "ProfileImagePath", profileImagePath);
                        ImageLoader.displayImageRound(NoticeMain.this, profileImage, profileImagePath);
                    }

                    String profileNickName = receive.getInfo(1);
                    // Only a non-empty nickname from the server locks the form; an image alone
                    // leaves the nickname editable.
                    if(profileNickName != null && !"".equals(profileNickName)) {
                        profileNickName = profileNickName.replace("※", "");
                        AppUtil.SetSharedPreferences(NoticeMain.this, "ProfileNickName", profileNickName);
                        nickname.setText(profileNickName);
                        nickname.setEnabled(false);
                        fab_save.setVisibility(View.GONE);
                    }

                }

            }
            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                // Log error here since request failed
                AppUtil.PrintLogInfo("selectProfileInfo error:" + t.getMessage());
            }
        });

    }


    /**
     * Loads the notice types offered by the server and the device's enabled type sum, then builds
     * the list. Whatever the server result is, a response always ends in setRecyclerView; a
     * network failure only logs and leaves the list empty.
     */
    public void selectNotiTypeInfo(){

        ServiceAPI mService = new ApiClient(this).createService(ServiceAPI.class);

        DeviceInfo deviceInfo = new DeviceInfo(this);
        RequestBody device_uuid = RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString());

        String code = getString(R.string.app_number);
        RequestBody profile_code = RequestBody.create(MediaType.parse("multipart/form-data"), code);

        Call<ReceiveData> call = mService.selectNotiTypeInfo(
                 device_uuid
                , profile_code
        );

        call.enqueue(new Callback<ReceiveData>() {
            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> response) {

                if (response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
                    AppUtil.setCookieDataFromApi(NoticeMain.this, response.headers().values("Set-Cookie"));
                }

                ReceiveData receive = response.body();
                String notiTypeSum = "0";
                if(receive != null && "Y".equals(receive.getResult())) {

                    // Each info entry is a "|"-separated record that setRecyclerView splits.
                    notiTypeInfo = receive.getInfo();

                    notiTypeSum = receive.getApi();

                    // An empty or "0" sum from the server falls back to the value saveNotiType
                    // last stored, and then to "0". For example, server "0" with stored "6" yields
                    // flags 6.
                    if(notiTypeSum == null || "".equals(notiTypeSum) || "0".equals(notiTypeSum)) {
                        notiTypeSum = AppUtil.GetSharedPreferences(NoticeMain.this, "NotiTypeSum");
                        if (notiTypeSum == null || "".equals(notiTypeSum) || "0".equals(notiTypeSum)) {
                            notiTypeSum = "0";
                        }
                    }

                }

                // The sum must be decimal integer text; for example, "5" sets flags 1 and 4 on and
                // leaves 2 off.
                notiTypeFlags = Integer.parseInt(notiTypeSum);

                setRecyclerView();
            }

            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                // Log error here since request failed
                AppUtil.PrintLogInfo("selectProfileInfo error:" + t.getMessage());
            }
        });

    }

    /**
     * Shows a push consent dialog whose text depends on the current flag; the buttons store "Y" or
     * "N" through AppUtil.savePush.
     */
    public void AlertPush(String pushFlag){

        MaterialDialog.SingleButtonCallback listenerPositive = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                if(pushFlag != "Y") {
                    AppUtil.savePush(NoticeMain.this, "Y");
                }
            }
        };
        MaterialDialog.SingleButtonCallback listenerNegative = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                if(pushFlag != "N") {
                    AppUtil.savePush(NoticeMain.this, "N");
                }
            }
        };

        String alertMessage = getString(R.string.message_alert_push);
        String message = "";
        // Any flag other than "N", including null, selects the positive wording.
        if(!"N".equals(pushFlag)) {
            message = getString(R.string.message_alert_positive) + "\r\n" + alertMessage;
        }
        else {
            message = getString(R.string.message_alert_negative)  + "\r\n" + alertMessage;
        }

        dialogHelper.alertMessage(R.string.notice_title, message
                , R.string.notice_push_positive
                , R.string.notice_push_negative
                , listenerPositive
                , listenerNegative
        );

    }

    /**
     * Builds the rows in a fixed order that the click handler relies on. With n server types: row
     * 0 is the intro, row 1 is the class header, rows 2 to n+1 are the types, and row n+2, when
     * present, is the one-to-one chat row. Without server types: row 0 is the intro, row 1 is the
     * fixed type-1 row, and row 2 is the chat row.
     */
    public void setRecyclerView(){

        recyclerView = findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(false);

        if(notiTypeInfo.length > 0){

            items.add(new NoticeItem(getString(R.string.notice_title1), getString(R.string.notice_desc1), 1, 0, false));
            // This header row uses 2 in the third argument where all other rows use 1.
            items.add(new NoticeItem(getString(R.string.word_noti_class), "", 2, 0, false));

            String[] notiInfo;
            if(notiTypeInfo != null && notiTypeInfo.length > 0) {
                for (int a = 0; a < notiTypeInfo.length; a++) {
                    // Entry format: title|description|...|type flag
                    notiInfo = notiTypeInfo[a].split("\\|");
                    // The checked state comes from the flag sum. With flags 5, a type-4 entry
                    // shows checked and a type-2 entry does not.
                    items.add(new NoticeItem(notiInfo[0], notiInfo[1], 1, Integer.parseInt(notiInfo[3]), checkedNotiType(Integer.parseInt(notiInfo[3]))));
                }
            }

        }else{

            items.add(new NoticeItem(getString(R.string.notice_title1), getString(R.string.notice_desc1), 1, 0, false));
            items.add(new NoticeItem(getString(R.string.notice_title2), getString(R.string.notice_desc2), 1, 1, false));

        }


        String one2OneList = AppUtil.getMyData(this, "One2OneList");
        // The chat row is added only for One2OneList "Y"; admins get different text, and clicking
        // the row opens the chat list instead of a single chat.
        if("Y".equals(one2OneList)) {
            if("N".equals(adminFlag)) {
                items.add(new NoticeItem(getString(R.string.notice_title3), getString(R.string.notice_desc3), 1, 0, false));
            }
            else {
                items.add(new NoticeItem(getString(R.string.notice_title4), getString(R.string.notice_desc4), 1, 0, false));
            }
        }

        adapter = new NoticeTypeAdapter(this, items);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new NoticeTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, NoticeItem obj, int position) {

                // Layout without server types: row 1 opens the receive list for type 1 with an
                // empty title, and every later row is the chat row.
                if (notiTypeInfo.length < 1) {

                    if (position == 0) {
                        // The first item has no action.
                    }
                    else if (position == 1) {
                        goReceiveList("", 1);
                    }
                    else {

                        // Chat needs a saved image path and a typed nickname, in that order of
                        // checks.
                        if(profileImagePath != null && !"".equals(profileImagePath)) {
                            if(!"".equals(nickname.getText().toString())) {

                                if("N".equals(adminFlag)) {
                                    goChatting();
                                }
                                else {
                                    goChatList();
                                }

                            }
                            else {
                                dialogHelper.alertMessage(getString(R.string.regist_nickname));
                            }
                        }
                        else {
                            dialogHelper.alertMessage(getString(R.string.regist_image));
                        }
                    }

                }
                else {

                    if (position == 0) {
                        // The first item has no action.
                    }
                    else if (position == 2) {
                        // The first server type row always opens with type number 1, without
                        // converting its flag.
                        goReceiveList(items.get(position).title, 1);
                    }
                    else {

                        // Rows below n+2 are type rows, opened with the row's title and its flag
                        // turned into a type number. For example, with n=3 the types sit at rows 2
                        // to 4, and row 5 fails 5 < 5, so it goes to the chat branch.
                        if (position < notiTypeInfo.length + 2) {
                            goReceiveList(items.get(position).title, getNotiTypeNo(items.get(position).notiType));
                        } else {

                            if(profileImagePath != null && !"".equals(profileImagePath)) {
                                if(!"".equals(nickname.getText().toString())) {
                                    if("N".equals(adminFlag)) {
                                        goChatting();
                                    }
                                    else {
                                        goChatList();
                                    }
                                }
                                else {
                                    dialogHelper.alertMessage(getString(R.string.regist_nickname));
                                }
                            }
                            else {
                                dialogHelper.alertMessage(getString(R.string.regist_image));
                            }

                        }
                    }
                }
            }

        });

    }

    public int countNotiTypeInfo(){
        // Number of server-provided notice types; 0 until the type request succeeds.
        return notiTypeInfo.length;
    }

    public void callAdapter(){
        // Refreshes only row 0 of the list.
        adapter.notifyItemChanged(0);
    }

    // Converts a power-of-two type flag into its 1-based bit position.
    public int getNotiTypeNo(int notiType) {

        if(notiType == 1) {
            return 1;
        }
        else {
            // Halves until the value is 1 or less, counting the steps, then adds 1. For example, 2
            // gives 1 step and returns 2; 8 goes 4, 2, 1 for 3 steps and returns 4. A value that
            // is not a power of two rounds down, so 6 returns 3.
            int notiTypeNo = 0;
            int number = notiType;
            do {
                number = number / 2;
                notiTypeNo++;
            } while (number > 1);
            return (notiTypeNo + 1);
        }

    }

    /**
     * Returns true only when all bits of the flag value are set in notiTypeFlags, so 0 always
     * yields true.
     */
    public boolean checkedNotiType(int notiType){

        // Example with flags 6: type 2 gives 6&2=2 and is checked, while type 1 gives 0 and is
        // not.
        if ((notiTypeFlags & notiType) == notiType) {
            return true;
        }
        return false;
    }

    public void goChatting(){

        // The nickname is read from preferences, not from the field, so chat opens only after
        // connectDeviceToId or selectProfileInfo has stored it.
        String profileNickName = AppUtil.GetSharedPreferences(this, "ProfileNickName");

        if(!"".equals(profileImagePath) && !"".equals(profileNickName)) {
            Intent intent = new Intent(this, NoticeChatting.class);
            // The stored client admin id is the chat partner.
            intent.putExtra("target_user_id", clientAdminId);
            startActivity(intent);
        }
        else {
            dialogHelper.alertMessage(getString(R.string.regist_profile));
        }

    }

    public void goChatList(){
        Intent intent = new Intent(this, NoticeChatList.class);
        startActivity(intent);
    }

    public void checkToken(String nickName, String pushFlag){
        // A cached "new_token" preference is used directly. Otherwise the token is requested from
        // Firebase asynchronously, and registration continues in onFcmTokenFetched.
        String newToken = AppUtil.GetSharedPreferences(this, "new_token");
        if(newToken == null || "".equals(newToken)) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> onFcmTokenFetched(nickName, pushFlag, newToken, task));
        }
        else {
            connectDeviceToId(nickName, pushFlag, newToken);
        }
    }

    private void onFcmTokenFetched(String nickName, String pushFlag, String newToken, Task<String> task) {
        // If the token fetch fails, registration stops after logging and the user sees nothing.
        if (!task.isSuccessful()) {
            AppUtil.PrintLogInfo("Fetching FCM registration token failed" + task.getException());
            return;
        }

        // Get new FCM registration token
        newToken = task.getResult();

        // The newToken argument is always replaced by the fetched token; an empty result ends the
        // chain.
        if(newToken != null && !"".equals(newToken)) {
            connectDeviceToId(nickName, pushFlag, newToken);
        }
    }

    /**
     * Registers the device, nickname, FCM token and push flag with the server. Device type is
     * always "1".
     */
    public void connectDeviceToId(String nickName, String pushFlag, String deviceToken){

        ServiceAPI mService = new ApiClient(this).createService(ServiceAPI.class);

        String code = getString(R.string.app_number);

        DeviceInfo deviceInfo = new DeviceInfo(this);
        RequestBody device_uuid = RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString());
        RequestBody profile_name = RequestBody.create(MediaType.parse("multipart/form-data"), "※" + nickName);
        RequestBody profile_code = RequestBody.create(MediaType.parse("multipart/form-data"), code);
        RequestBody device_token = RequestBody.create(MediaType.parse("multipart/form-data"), deviceToken);
        RequestBody device_type = RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(1));
        RequestBody profile_push = RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(pushFlag));

        Call<ReceiveData> call = mService.saveId(
                device_uuid
                , profile_name
                , profile_code
                , device_token
                , device_type
                , profile_push
        );

        call.enqueue(new Callback<ReceiveData>() {
            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> response) {

                if (response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
                    AppUtil.setCookieDataFromApi(NoticeMain.this, response.headers().values("Set-Cookie"));
                }

                ReceiveData receive = response.body();

                // Success needs both result "Y" and info slot 1 equal to "Y". The nickname is then
                // stored as both LastLoginID and ProfileNickName, which goChatting checks.
                if(receive != null && "Y".equals(receive.getResult())) {

                    String result_msg = receive.getInfo(1);
                    if(result_msg != null && "Y".equals(result_msg)) {

                        AppUtil.SetSharedPreferences(NoticeMain.this, "LastLoginID", nickName);
                        AppUtil.SetSharedPreferences(NoticeMain.this, "ProfileNickName", nickName);

                        // An image from the server is there already; only a local one is uploaded.
                        if(profileImagePath != null && profileImagePath.startsWith("http")) {
                            nickname.setEnabled(false);
                            fab_save.setVisibility(View.GONE);
                            dialogHelper.alertMessage(getString(R.string.regist_complete));
                        }
                        else if(profileImagePath != null && !"".equals(profileImagePath))
                            sendProfileImage();

                    }
                    else {
                        // Info slot 1 values "N1" and "N2" have their own messages; any other
                        // value, including null, gets the generic error.
                        if("N1".equals(result_msg)) {
                            dialogHelper.alertMessage(getString(R.string.profile_reg_error1));
                        }
                        else if("N2".equals(result_msg)) {
                            dialogHelper.alertMessage(getString(R.string.profile_reg_error2));
                        }
                        else {
                            dialogHelper.alertMessage(getString(R.string.profile_reg_error3));
                        }
                    }

                }
            }

            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                // Log error here since request failed
                AppUtil.PrintLogInfo("connectDeviceToId error:" + t.getMessage());
            }
        });

    }

    /**
     * Sends the full type sum as user_state; notiType here is the sum of enabled flags, not a
     * single flag.
     */
    public void saveNotiType(int notiType){

        ServiceAPI mService = new ApiClient(this).createService(ServiceAPI.class);

        DeviceInfo deviceInfo = new DeviceInfo(this);
        RequestBody device_uuid = RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString());

        String code = getString(R.string.app_number);
        RequestBody profile_code = RequestBody.create(MediaType.parse("multipart/form-data"), code);

        RequestBody user_state = RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(notiType));

        Call<ReceiveDataMessage> call = mService.saveNotiType(
                 profile_code
                , device_uuid
                , user_state
        );


        call.enqueue(new Callback<ReceiveDataMessage>() {
            @Override
            public void onResponse(Call<ReceiveDataMessage> call, Response<ReceiveDataMessage> response) {

                if (response.headers().get("Set-Cookie") != null && !response.headers().get("Set-Cookie").isEmpty()) {
                    AppUtil.setCookieDataFromApi(NoticeMain.this, response.headers().values("Set-Cookie"));
                }

                if (response.body() != null) {

                    // Stored as the fallback that selectNotiTypeInfo uses when the server reports
                    // no sum. Any non-null body counts as saved.
                    AppUtil.SetSharedPreferences(NoticeMain.this, "NotiTypeSum", String.valueOf(notiType));

                }
            }

            @Override
            public void onFailure(Call<ReceiveDataMessage> call, Throwable t) {
                // Log error here since request failed
                AppUtil.PrintLogInfo("readPushList error:" + t.getMessage());
            }
        });

    }

    /**
     * Launched through activityLauncher, so a "link" returned by NoticeReceiveList is forwarded as
     * this screen's result.
     */
    public void goReceiveList(String title, int notiType){
        Intent intent = new Intent(this, NoticeReceiveList.class);
        intent.putExtra("noti_title", title);
        intent.putExtra("noti_type", notiType);
        activityLauncher.launch(intent);
    }

}
