/*
 * Receives Firebase Cloud Messaging pushes and token refreshes and turns them into app actions. A
 * data message passes these gates in order: notifications enabled, PushYn not "N", a background
 * update acknowledgement, remote commands that open MainWeb or broadcast finish, and a bitmask
 * filter on notification type. Only then does handlePushMessage run. A chat push that arrives
 * while a chat is open becomes a chat_refresh broadcast; otherwise a notification is shown, a
 * send_web broadcast goes out, and pushType "1" also opens MessageAlert. A new token is stored
 * with its time and broadcast as token_refresh.
 */
package net.valdemex.s.message;

import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.valdemex.s.browser.MainWeb;

import app.util.AppUtil;

import app.notification.IdGenerator;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    int chatNotificationId = 3001;
    int alertNotificationId = 3002;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Drops every message, data payloads included, when notifications for the app are turned
        // off.
        if(!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;

        // A PushYn of "N" stops all handling; any other stored value lets messages through.
        if("N".equals(AppUtil.GetSharedPreferences(this, "PushYn"))) return;

        // Check if the message contains a notification payload
        if (remoteMessage.getNotification() != null) {
            //기본메시지만 넘어왔을때 Notification Message Print
            AppUtil.PrintLogInfo("Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if the message contains data payload
        if (remoteMessage.getData() != null) {
            String apnsPriority = remoteMessage.getData().get("apns-priority");
            String apnsPushType = remoteMessage.getData().get("apns-push-type");
            String smSrno = remoteMessage.getData().get("sm_srno");
            String swNo = remoteMessage.getData().get("sw_no");
            // A priority of "5" with push type "background" marks an update-install
            // acknowledgement; sm_srno and sw_no are reported and handling stops.
            if (apnsPriority != null && "5".equals(apnsPriority) && apnsPushType != null && "background".equals(apnsPushType)) {
                //Update Live 설치 OK 처리
                AppUtil.updateLiveOK(this, smSrno, swNo);
                return;
            }
            // 명령 처리
            String cmdType = remoteMessage.getData().get("cmd_type");
            String cmdContents = remoteMessage.getData().get("cmd_contents");
            String targetSrno = remoteMessage.getData().get("target_srno");
            // A non-empty cmd_type always ends handling here, even for a type other than start,
            // url or finish, so command messages never produce a notification.
            if (cmdType != null && !"".equals(cmdType)) {
                // start and url build the same MainWeb intent and differ only in the CmdType
                // extra.
                if ("start".equals(cmdType)) {
                    Intent intent = new Intent(this, MainWeb.class);
                    intent.putExtra("CmdType", cmdType);
                    intent.putExtra("CmdContents", cmdContents);
                    intent.putExtra("CmdSwno", swNo);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK is required to start an activity from a service; CLEAR_TOP with
                    // SINGLE_TOP delivers the intent to an existing MainWeb at the top instead of
                    // creating another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if ("url".equals(cmdType)) {
                    Intent intent = new Intent(this, MainWeb.class);
                    intent.putExtra("CmdType", cmdType);
                    intent.putExtra("CmdContents", cmdContents);
                    intent.putExtra("CmdSwno", swNo);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if ("finish".equals(cmdType)) {
                    // finish only sends a broadcast, limited to this package by setPackage.
                    Intent intent = new Intent("net.valdemex.s.finish");
                    intent.setPackage(getPackageName()); //묵시적 Action 으로 Receiver 로 정보를 전달하기 위함.
                    sendBroadcast(intent);
                }
                return;
            }

            //알림타입 비트가 NotiTypeSum 에 포함되지 않으면 무시
            String notiTypeNo = remoteMessage.getData().get("notiTypeNo");
            // A missing or empty notiTypeNo counts as type 1.
            if (notiTypeNo == null || "".equals(notiTypeNo)) notiTypeNo = "1";
            // Type n maps to bit n-1, so type 3 gives 2^2 = 4. With NotiTypeSum "5" (binary 101),
            // 5 & 4 = 4 and the message passes. With "3" (binary 011), 3 & 4 = 0 and the message
            // is dropped.
            int userNotiSum = (int) Math.pow(2.0, Integer.parseInt(notiTypeNo) - 1);
            String appNotiSum = AppUtil.GetSharedPreferences(this, "NotiTypeSum");

            // An empty NotiTypeSum skips the filter, so every type gets through.
            if(!"".equals(appNotiSum)) {
                if((Integer.parseInt(appNotiSum) & userNotiSum) != userNotiSum) return;
            }

            String contentTitle = remoteMessage.getData().get("contentTitle");
            String message = remoteMessage.getData().get("message");
            // Title and message must both be non-empty to reach handlePushMessage; the log line
            // below runs either way.
            if(contentTitle != null && !"".equals(contentTitle) && message != null && !"".equals(message))
                handlePushMessage(remoteMessage.getData());

            AppUtil.PrintLogInfo("Data Message Body: " + remoteMessage.getData().get("contentTitle") + " / " + remoteMessage.getData().get("message") + " / " + remoteMessage.getData().get("tickerText"));
        }
    }
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AppUtil.PrintLogInfo("onNewToken Refreshed token received");
        // The refresh time is stored as epoch milliseconds in string form, before the token is
        // broadcast.
        String currentDateTime = String.valueOf(System.currentTimeMillis());
        AppUtil.SetSharedPreferences(this, "refresh_token_date", currentDateTime);
        AppUtil.PrintLogInfo("onNewToken today: " + currentDateTime);

        // Notify receivers about the new token
        sendTokenBroadcast(token);
    }

    private void handlePushMessage(Map<String, String> data) {
        // When IsChatting is "Y", a chat push goes to the open chat instead of producing a
        // notification.
        String curChatting = AppUtil.GetSharedPreferences(this, "IsChatting");
        String messageType = data.get("messageType");
        String isChat = data.get("isChat");
        // One ID per message, used for the notification and passed as a string in each NotiId
        // extra.
        int notificationId = IdGenerator.getID();

        // The raw map is saved as its toString() text, replacing the previous message's entry.
        AppUtil.SetSharedPreferences(this, "NoticeInfo", data.toString());

        if("Y".equals(curChatting) && "Y".equals(isChat)) {
            // NoticeChatList listens for this action and reloads its list from page 1.
            Intent intent = new Intent("net.valdemex.s.chat_refresh");
            intent.setPackage(getPackageName()); //묵시적 Action 으로 Receiver 로 정보를 전달하기 위함.
            intent.putExtra("Title", data.get("contentTitle"));
            intent.putExtra("Message", data.get("message"));
            intent.putExtra("SeqNo", data.get("seqNo"));
            intent.putExtra("ImageUrl", data.get("imageUrl"));
            intent.putExtra("MsgPath", data.get("msgPath"));
            intent.putExtra("PushType", data.get("pushType"));
            intent.putExtra("IsChat", isChat);
            intent.putExtra("CustomNo", data.get("customNo"));
            intent.putExtra("NotiId", String.valueOf(notificationId));
            sendBroadcast(intent);
            // Returning here also skips the sendReceiveInfo call at the end, even when messageType
            // is "1".
            return;
        } else {

            AppUtil.isScreenOn(this);

            // The notification is shown before the send_web broadcast and any MessageAlert launch;
            // both true flags are passed as given.
            AppUtil.displayNotification(this, data, notificationId, true, true);
            sendReceiveInfoToWeb(data);

                    // Both branches open MessageAlert only for pushType "1" and put the same
                    // extras; from Android P on, the intent also carries CATEGORY_LAUNCHER.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
                    if ("1".equals(data.get("pushType"))) {
                        Intent activityIntent = new Intent(this, MessageAlert.class);
                        activityIntent.putExtra("Title", data.get("contentTitle"));
                        activityIntent.putExtra("Message", data.get("message"));
                        activityIntent.putExtra("SeqNo", data.get("seqNo"));
                        activityIntent.putExtra("ImageUrl", data.get("imageUrl"));
                        activityIntent.putExtra("MsgPath", data.get("msgPath"));
                        activityIntent.putExtra("PushType", data.get("pushType"));
                        activityIntent.putExtra("IsChat", isChat);
                        activityIntent.putExtra("CustomNo", data.get("customNo"));
                        activityIntent.putExtra("NotiId", String.valueOf(notificationId));
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(activityIntent);
                    }
                } else {
                    if ("1".equals(data.get("pushType"))) {
                        Intent activityIntent = new Intent(this, MessageAlert.class);
                        activityIntent.putExtra("Title", data.get("contentTitle"));
                        activityIntent.putExtra("Message", data.get("message"));
                        activityIntent.putExtra("SeqNo", data.get("seqNo"));
                        activityIntent.putExtra("ImageUrl", data.get("imageUrl"));
                        activityIntent.putExtra("MsgPath", data.get("msgPath"));
                        activityIntent.putExtra("PushType", data.get("pushType"));
                        activityIntent.putExtra("IsChat", isChat);
                        activityIntent.putExtra("CustomNo", data.get("customNo"));
                        activityIntent.putExtra("NotiId", String.valueOf(notificationId));
                        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(activityIntent);
                    }
                }
        }

        //messageType 이 "1" 일 경우 수신여부 sendReceiveInfo 호출
        if("1".equals(messageType)) {
            // AppUtil.sendReceiveInfo gets this message's seqNo only when messageType is "1".
            AppUtil.sendReceiveInfo(this, data.get("seqNo"));
        }
    }

    private void sendTokenBroadcast(String token) {
        // Logs only whether my_token is empty or set, never the token itself.
        AppUtil.PrintLogInfo("onNewToken my_token: " + ("".equals(AppUtil.GetSharedPreferences(this, "my_token")) ? "empty" : "set"));
        // new_token is saved before the broadcast, so the value is kept even if no receiver is
        // registered.
        AppUtil.SetSharedPreferences(this, "new_token", token);
        // 업데이트 된 토큰 정보를 전달하기 위한 Intent 생성
        Intent intent = new Intent("net.valdemex.s.token_refresh");
        intent.setPackage(getPackageName()); //묵시적 Action 으로 Receiver 로 정보를 전달하기 위함.
        intent.putExtra("token", token);
        // 데이터 전송
        sendBroadcast(intent);
    }

    /**
     * Broadcasts send_web within this package with the alert intent's fields minus IsChat and
     * NotiId; it is called only for pushes that got a notification.
     */
    public void sendReceiveInfoToWeb(Map<String, String> data) {
        Intent recvIntent = new Intent("net.valdemex.s.send_web");
        recvIntent.setPackage(getPackageName());
        recvIntent.putExtra("Title", data.get("contentTitle"));
        recvIntent.putExtra("Message", data.get("message"));
        recvIntent.putExtra("SeqNo", data.get("seqNo"));
        recvIntent.putExtra("ImageUrl", data.get("imageUrl"));
        recvIntent.putExtra("MsgPath", data.get("msgPath"));
        recvIntent.putExtra("PushType", data.get("pushType"));
        recvIntent.putExtra("CustomNo", data.get("customNo"));
        sendBroadcast(recvIntent);
    }
}
