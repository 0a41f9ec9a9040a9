/*
 * Covers the profile form on NoticeMain. Picking an image goes through the image picker and the
 * cropper, and saving registers the device under the nickname and uploads the image. The form then
 * locks. The tests also check the messages shown when the image or nickname is missing or the
 * server refuses the name, and how a server profile fills an empty form. Dialog text is read from
 * the latest MaterialDialog, or null when none was shown.
 */
package net.valdemex.app.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppUtil;
import net.valdemex.s.R;
import net.valdemex.s.TestServers;

public class NoticeProfileTest extends NoticeTestBase {
    @Before
    public void start() throws Exception {
        AppUtil.SetSharedPreferences(app, "new_token", "fcm-token");
        answer("selectProfileInfo", NO);
        answer("selectNotiTypeInfo", NO);
    }

    static String shown() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.getContentView().getText().toString();
    }

    @Test
    public void pickedImageIsCroppedAndKeptAndSavingRegistersUploadsAndLocksTheForm() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.png");
        // A real 60x40 PNG is written to the cache so the picker and cropper have an image file to
        // read.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        answer("connectDeviceToId", "{\"result\":\"Y\",\"info\":[\"7\",\"Y\"]}");
        answer("saveProfileImage", YES);
        NoticeMain main = Robolectric.buildActivity(NoticeMain.class).setup().get();

        main.findViewById(R.id.image).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The gallery's answer goes to the picker, the picker's result goes back to NoticeMain,
        // and NoticeMain then starts the cropper.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent cropping = shadowOf(main).getNextStartedActivityForResult().intent;
        // The cropper is only created, and whatever result it holds is passed back unchanged.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropping).create().get();
        shadowOf(main).receiveResult(cropping, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The cropped file's path is kept as ProfileImagePath.
        assertEquals(shadowOf(cropper).getResultIntent().getData().getPath(), AppUtil.GetSharedPreferences(app, "ProfileImagePath"));

        ((EditText) main.findViewById(R.id.nickname)).setText("bob");
        main.findViewById(R.id.fab_save).performClick();
        Map<String, String> registered = sent("connectDeviceToId", 0);
        // The nickname is registered with U+203B in front of it, together with the stored token.
        assertEquals("\u203bbob", registered.get("member_id"));
        assertEquals("fcm-token", registered.get("token"));
        // The image is uploaded as a PNG data URL.
        assertTrue(sent("saveProfileImage", 0).get("profileImg_base64").startsWith("data:image/png;base64,"));
        // Waits for the completion dialog before checking what the app stored.
        TestServers.await(() -> app.getString(R.string.regist_complete).equals(shown()));
        assertEquals("bob", AppUtil.GetSharedPreferences(app, "ProfileNickName"));
        assertEquals(false, main.findViewById(R.id.nickname).isEnabled());
        // After a successful save the nickname field is disabled and the save button hidden.
        assertEquals(View.GONE, main.findViewById(R.id.fab_save).getVisibility());
    }

    @Test
    public void savingWithoutImageOrNicknameOrWithARefusedNameSaysWhy() throws Exception {
        NoticeMain main = Robolectric.buildActivity(NoticeMain.class).setup().get();
        main.findViewById(R.id.fab_save).performClick();
        // With no image stored, the image message comes first.
        assertEquals(app.getString(R.string.regist_image), shown());

        AppUtil.SetSharedPreferences(app, "ProfileImagePath", "/data/me.png");
        main = Robolectric.buildActivity(NoticeMain.class).setup().get();
        main.findViewById(R.id.fab_save).performClick();
        // With an image but an empty nickname, the nickname message is shown.
        assertEquals(app.getString(R.string.regist_nickname), shown());

        // Three refusals in order, each with user number 0: N1, N2 and N map to error messages 1,
        // 2 and 3.
        answer("connectDeviceToId", "{\"result\":\"Y\",\"info\":[\"0\",\"N1\"]}", "{\"result\":\"Y\",\"info\":[\"0\",\"N2\"]}",
                "{\"result\":\"Y\",\"info\":[\"0\",\"N\"]}");
        ((EditText) main.findViewById(R.id.nickname)).setText("bob");
        for (int message : new int[] {R.string.profile_reg_error1, R.string.profile_reg_error2, R.string.profile_reg_error3}) {
            main.findViewById(R.id.fab_save).performClick();
            TestServers.await(() -> app.getString(message).equals(shown()));
        }
        // A refused name stores no nickname and uploads no image.
        assertEquals("", AppUtil.GetSharedPreferences(app, "ProfileNickName"));
        assertEquals(0, sent("saveProfileImage").size());

        // A server image without a name: the name given is registered and the form locks.
        AppUtil.SetSharedPreferences(app, "ProfileImagePath", "");
        answer("selectProfileInfo", "{\"result\":\"Y\",\"info\":[\"p/7.png\",\"\"]}");
        answer("connectDeviceToId", "{\"result\":\"Y\",\"info\":[\"7\",\"Y\"]}");
        NoticeMain named = Robolectric.buildActivity(NoticeMain.class).setup().get();
        // Waits until the server image has been stored, so saving does not stop at the image
        // check.
        TestServers.await(() -> !"".equals(AppUtil.GetSharedPreferences(app, "ProfileImagePath")));
        ((EditText) named.findViewById(R.id.nickname)).setText("ann");
        named.findViewById(R.id.fab_save).performClick();
        TestServers.await(() -> app.getString(R.string.regist_complete).equals(shown()));
        assertEquals(false, named.findViewById(R.id.nickname).isEnabled());

        // An empty profile is filled from the server.
        AppUtil.SetSharedPreferences(app, "ProfileImagePath", "");
        AppUtil.SetSharedPreferences(app, "ProfileNickName", "");
        // A server name with the U+203B prefix is shown without it.
        answer("selectProfileInfo", "{\"result\":\"Y\",\"info\":[\"p/7.png\",\"\u203bann\"]}");
        main = Robolectric.buildActivity(NoticeMain.class).setup().get();
        EditText nickname = main.findViewById(R.id.nickname);
        TestServers.await(() -> "ann".equals(nickname.getText().toString()));
        // A relative image path from the server is stored with the server URL in front.
        assertEquals(AppUtil.getServerUrl(app) + "p/7.png", AppUtil.GetSharedPreferences(app, "ProfileImagePath"));
        // A profile whose name came from the server opens locked.
        assertEquals(false, nickname.isEnabled());
    }
}
