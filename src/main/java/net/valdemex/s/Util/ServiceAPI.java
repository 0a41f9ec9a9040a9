/*
 * Declares the HTTP endpoints the app calls on its push backend, as a Retrofit interface whose
 * implementation Retrofit generates at runtime. The calls cover registering and removing a
 * device's FCM token, app and version checks, and tying a member ID to a device. They also cover
 * sending, listing and deleting push and one-to-one messages, notification-type and push opt-in
 * settings, profile data, shop point and coupon events, and a streamed file download. Each method
 * only builds a Call, and nothing is sent until the caller executes or enqueues it. The reply is
 * turned into the declared Receive… or checkAppData type by the converter registered on the
 * Retrofit instance that creates this interface.
 */
package net.valdemex.s.Util;

import net.valdemex.s.data.ReceiveData;
import net.valdemex.s.data.ReceiveDataMessage;
import net.valdemex.s.data.ReceiveNewDataMessage;
import net.valdemex.s.data.ReceiveNotiTypeData;
import net.valdemex.s.data.ReceiveNoticeData;
import net.valdemex.s.data.ReceiveOne2OneData;
import net.valdemex.s.data.checkAppData;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ServiceAPI {

    // FCM 토큰 저장
    @Multipart
    @POST("/Push/SaveDeviceInfo")
    Call<ReceiveData> saveToken(
            @Part("device_no") RequestBody device_no,
            @Part("token") RequestBody token,
            @Part("remark") RequestBody remark,
            @Part("app_code") RequestBody app_code,
            @Part("app_srno") RequestBody app_srno
    );

    // FCM 토큰 삭제
    @Multipart
    @POST("/Push/RemoveDeviceInfo")
    Call<ReceiveData> removeToken(
            @Part("device_no") RequestBody device_no,
            @Part("app_srno") RequestBody app_srno
    );

    // 앱 정보 확인
    @GET("/Push/checkAppV4")
    Call<checkAppData> checkApp(
            @Query("app_srno") String app_srno,
            @Query("device_no") String device_no,
            @Query("log_original_name") String log_original_name,
            @Query("log_eng_name") String log_eng_name,
            @Query("log_signinfo") String log_signinfo,
            @Query("log_market") String log_market,
            @Query("log_install_date") String log_install_date,
            @Query("os_type_cd") String os_type_cd,
            @Query("language") String language,
            @Query("url") String url
    );

    // 자동 로그인 ID 저장
    @Multipart
    @POST("/PushClient/connectDeviceToId")
    Call<ReceiveData> saveId(
            @Part("device_no") RequestBody device_no,
            @Part("member_id") RequestBody member_id,
            @Part("app_srno") RequestBody app_srno,
            @Part("token") RequestBody token,
            @Part("app_code") RequestBody app_code,
            @Part("member_yn") RequestBody member_yn
    );

    // 나에게 푸시 메세지 저장
    @Multipart
    @POST("/PushClient/sendPush4Message")
    Call<ReceiveDataMessage> sendPush4Message(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no,
            @Part("user_id") RequestBody user_id,
            @Part("title") RequestBody title,
            @Part("contents") RequestBody contents,
            @Part("type") RequestBody type
    );

    // JS 에서 푸시 메세지 보내기
    @Multipart
    @POST("/PushClient/sendPush4ClientFromJS")
    Call<ReceiveDataMessage> sendPush4ClientFromJS(
            @Part("app_srno") RequestBody app_srno,
            @Part("no") RequestBody no,
            @Part("send_id") RequestBody send_id,
            @Part("receive_id") RequestBody receive_id,
            @Part("title") RequestBody title,
            @Part("contents") RequestBody contents,
            @Part("push_type") RequestBody push_type,
            @Part("save_yn") RequestBody save_yn,
            @Part("image") RequestBody image,
            @Part("link") RequestBody link
    );

    // 1:1 메세지 목록 조회
    @Multipart
    @POST("/PushClient/getOne2OneListVer2")
    Call<ReceiveOne2OneData> getOne2OneList(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no,
            @Part("user_id") RequestBody user_id,
            @Part("per_page") RequestBody per_page,
            @Part("current_page") RequestBody current_page
    );

    // 메세지 목록 조회
    @Multipart
    @POST("/PushClient/getOneList")
    Call<ReceiveOne2OneData> getOneList(
            @Part("app_srno") RequestBody app_srno,
            @Part("per_page") RequestBody per_page,
            @Part("current_page") RequestBody current_page,
            @Part("device_no") RequestBody device_no
    );

    // 나에게 푸시 메세지 목록 읽기
    @Multipart
    @POST("/PushClient/getNoticeList")
    Call<ReceiveNoticeData> getNoticeList(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no,
            @Part("per_page") RequestBody per_page,
            @Part("current_page") RequestBody current_page
    );

    // 나에게 푸시 메세지 삭제
    @Multipart
    @POST("/PushClient/deleteNotice")
    Call<ReceiveData> deleteNotice(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no,
            @Part("msg_sq_info") RequestBody msg_sq_info
    );

    // 서버체크
    @Multipart
    @POST("/push/selectServerCheck")
    Call<ReceiveData> selectServerCheck(
            @Part("app_srno") RequestBody app_srno
    );

    // 타겟 프로필 정보 보기
    @Multipart
    @POST("/PushClient/selectTargetProfileInfo")
    Call<ReceiveData> selectTargetProfileInfo(
            @Part("app_srno") RequestBody app_srno,
            @Part("user_id") RequestBody user_id
    );

    // 프로필 정보 보기
    @Multipart
    @POST("/PushClient/selectProfileInfo")
    Call<ReceiveData> selectProfileInfo(
            @Part("device_no") RequestBody device_no,
            @Part("app_srno") RequestBody app_srno
    );

    // 프로필 정보 저장
    @Multipart
    @POST("/PushClient/saveProfileImage")
    Call<ReceiveData> saveProfileImage(
            @Part("device_no") RequestBody device_no,
            @Part("member_id") RequestBody member_id,
            @Part("app_srno") RequestBody app_srno,
            @Part("base64_member_id") RequestBody base64_member_id,
            @Part("profileImg_base64") RequestBody profileImg_base64
    );

    // 알림톡 check 버튼 클릭 시 호출
    @Multipart
    @POST("/PushClient/saveNotiType")
    Call<ReceiveDataMessage> saveNotiType(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no,
            @Part("noti_type") RequestBody noti_type
    );

    // 알림톡 조회 API
    @Multipart
    @POST("/PushClient/getNotiTypeList")
    Call<ReceiveNotiTypeData> getNotiTypeList(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no,
            @Part("per_page") RequestBody per_page,
            @Part("current_page") RequestBody current_page,
            @Part("noti_type") RequestBody noti_type
    );

    // 알림톡 삭제 API
    @Multipart
    @POST("/PushClient/deleteNotiTypeList")
    Call<ReceiveData> deleteNotiTypeList(
            @Part("app_srno") RequestBody app_srno,
            @Part("msg_srno_info") RequestBody msg_srno_info
    );

    // 알림톡 조회 API
    @Multipart
    @POST("/PushClient/selectNotiTypeInfo")
    Call<ReceiveData> selectNotiTypeInfo(
            @Part("device_no") RequestBody device_no,
            @Part("app_srno") RequestBody app_srno
    );

    // 푸시 허용 체크 API
    @Multipart
    @POST("/PushClient/getPushYN")
    Call<ReceiveDataMessage> getPush(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no
    );

    // new 푸시 허용 체크 API
    @Multipart
    @POST("/PushClient/getNewPushYN")
    Call<ReceiveNewDataMessage> getNewPush(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no
    );

    // 푸시 허용 update API
    @Multipart
    @POST("/PushClient/savePushYN")
    Call<ReceiveDataMessage> savePush(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no,
            @Part("push_yn") RequestBody push_yn
    );

    // 관리자 기기 확인 API
    @Multipart
    @POST("/PushClient/checkAdminDevice")
    Call<ReceiveDataMessage> checkAdminDevice(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no
    );

    // 누락된 푸시 조회
    @Multipart
    @POST("/Push/getMissingPushMessage")
    Call<ReceiveData> getMissingPushMessage(
            @Part("device_no") RequestBody device_no,
            @Part("app_srno") RequestBody app_srno,
            @Part("install_date") RequestBody install_date
    );

    // 푸시 메세지 수신 확인
    @Multipart
    @POST("/Push/receivePushMessage")
    Call<ReceiveData> receivePushMessage(
            @Part("device_no") RequestBody device_no,
            @Part("msg_sq") RequestBody msg_sq
    );

    /**
     * Unlike the multipart calls, this GET sends no body. Retrofit appends resCode to the URL as
     * the ResCode query parameter and URL-encodes it, so a value of "A B" goes out as
     * ResCode=A%20B. It is the only endpoint under /Messages. Its reply uses the same generic
     * ReceiveData type as most other calls, leaving the caller to read the fields it needs.
     */
    @GET("/Messages/getMessageCount")
    Call<ReceiveData> getMessageCount(@Query("ResCode") String resCode);

    // 테스트 라이브 조회
    @Multipart
    @POST("/Push/getPrivateTestInfo")
    Call<ReceiveData> getPrivateTestInfo(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no
    );

    /**
     * Sends a single multipart part, app_srno, so the request identifies only the app and carries
     * no device number. The path uses lowercase /push, like selectServerCheck, while most other
     * Push endpoints here are written /Push. Because paths keep their case, the server receives
     * this lowercase path.
     */
    @Multipart
    @POST("/push/selectLatestImage")
    Call<ReceiveData> selectLatestImage(
            @Part("app_srno") RequestBody app_srno
    );

    // 상품 정보 저장
    @Multipart
    @POST("/cafe24/MakeApp/saveCafe24GoodsInfo")
    Call<ReceiveData> sendGoodsInfo(
            @Part("app_srno") RequestBody app_srno,
            @Part("member_id") RequestBody member_id,
            @Part("goods_name") RequestBody goods_name,
            @Part("goods_url") RequestBody goods_url,
            @Part("goods_image") RequestBody goods_image
    );

    // 이벤트 포인트/쿠폰 발급
    @Multipart
    @POST("/cafe24/MakeApp/IssuedEventCafe24")
    Call<ReceiveData> updateDynamicLink(
            @Part("app_srno") RequestBody app_srno,
            @Part("member_id") RequestBody member_id,
            @Part("point") RequestBody point,
            @Part("coupon") RequestBody coupon
    );

    // 카페24 IT App 라이브 Schedule 업데이트
    @Multipart
    @POST("/Push/updateItSchdule")
    Call<ReceiveData> updateItSchedule(
            @Part("sw_no") RequestBody sw_no
    );

    // 카페24 IT App 라이브 후 결과 저장
    @Multipart
    @POST("/Push/updateLiveOK")
    Call<ReceiveData> updateLiveOK(
            @Part("app_srno") RequestBody app_srno,
            @Part("device_no") RequestBody device_no,
            @Part("sm_srno") RequestBody sm_srno,
            @Part("sw_no") RequestBody sw_no
    );

    // 카페24 welcome to myapp!
    @Multipart
    @POST("/cafe24/MakeApp/welcomeMyApp")
    Call<ReceiveData> updateFirstLogin(
            @Part("app_srno") RequestBody app_srno,
            @Part("member_id") RequestBody member_id,
            @Part("point") RequestBody point,
            @Part("coupon") RequestBody coupon
    );

    // 첫 로그인 이벤트
    @Multipart
    @POST("/PushApp/firstLoginEvent")
    Call<ReceiveData> updateFirstLoginEvent(
            @Part("app_srno") RequestBody app_srno,
            @Part("member_id") RequestBody member_id
    );

    /**
     * The website URL travels as the text value of a form part, so Retrofit neither resolves nor
     * checks it. The request itself still goes to /Push/checkWebsiteUrl on the base host. This
     * differs from downloadUrl, where the string argument becomes the request target itself.
     */
    @Multipart
    @POST("/Push/checkWebsiteUrl")
    Call<ReceiveData> checkWebsiteUrl(
            @Part("app_srno") RequestBody app_srno,
            @Part("website_url") RequestBody website_url
    );

    // new 버전 체크
    @Multipart
    @POST("/PushClient/checkNewVersion")
    Call<ReceiveData> checkNewVersion(
            @Part("app_srno") RequestBody app_srno,
            @Part("version_name") RequestBody version_name,
            @Part("version_code") RequestBody version_code,
            @Part("os_type_cd") RequestBody os_type_cd
    );

    @Streaming
    @GET
    Call<ResponseBody> downloadUrl(@Url String fileUrl);

}
