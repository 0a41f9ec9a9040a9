/*
 * Wraps MaterialDialog.Builder for each dialog the app shows: plain messages with OK, two-button
 * questions, the bookmark list and title input, the exit dialog with a stored banner, and a
 * first-run notice. Most methods build and show in one chain and return the shown dialog. The two
 * custom-view ones build first, set up the view and buttons, then show. The input and banner
 * dialogs cast the context to MainWeb, so they need that activity.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import java.io.File;

import net.valdemex.s.R;
import net.valdemex.s.browser.MainWeb;

/**
 * The app's dialogs, built on MaterialDialog and shown at once. Buttons without a callback just
 * close the dialog.
 */
public class DialogHelper {

    private Context context;

    public DialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Only an OK button, which dismisses the dialog without a callback.
     */
    public MaterialDialog alertMessage(String message) {
        return new MaterialDialog.Builder(context)
                .content(message)
                .positiveText(R.string.notice_positive)
                .show();
    }

    public MaterialDialog alertMessage(int title, String message) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(R.string.notice_positive)
                .show();
    }

    /**
     * The callback runs on OK. Back or an outside touch closes the dialog without calling it.
     */
    public MaterialDialog alertMessage(String message, MaterialDialog.SingleButtonCallback callback) {
        return new MaterialDialog.Builder(context)
                .content(message)
                .positiveText(R.string.notice_positive)
                .onPositive(callback)
                .show();
    }

    /**
     * Same as the variant below, with cancelable true.
     */
    public MaterialDialog alertMessage(int title, String message, int positive, int negative,
                                       MaterialDialog.SingleButtonCallback callbackPositive,
                                       MaterialDialog.SingleButtonCallback callbackNegative) {
        return alertMessage(title, message, positive, negative, callbackPositive, callbackNegative, true);
    }

    /**
     * With cancelable false, back and outside touches don't close the dialog, so only the two
     * buttons end it.
     */
    public MaterialDialog alertMessage(int title, String message, int positive, int negative,
                                       MaterialDialog.SingleButtonCallback callbackPositive,
                                       MaterialDialog.SingleButtonCallback callbackNegative, boolean cancelable) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(positive)
                .negativeText(negative)
                .onPositive(callbackPositive)
                .onNegative(callbackNegative)
                .cancelable(cancelable)
                .show();
    }

    /**
     * The bookmark list: a tap on a row is the adapter's; the positive button adds the current
     * page, the negative one closes.
     */
    public MaterialDialog alertMessage(RecyclerView.Adapter<?> adapter,
                                       MaterialDialog.SingleButtonCallback callbackAdd,
                                       MaterialDialog.SingleButtonCallback callbackCancel) {
        // The adapter fills the dialog body through a LinearLayoutManager. Row taps are handled by
        // the adapter, not by the dialog.
        return new MaterialDialog.Builder(context)
                .title(R.string.bookmark_title)
                .adapter(adapter, new LinearLayoutManager(context))
                .positiveText(R.string.bookmark_add)
                .negativeText(R.string.notice_close)
                .onPositive(callbackAdd)
                .onNegative(callbackCancel)
                .show();
    }

    /**
     * Not cancelable, so OK is the user's only way out, and the callback runs on it.
     */
    public MaterialDialog alertMessage_notcancel(String message, MaterialDialog.SingleButtonCallback callback) {
        return new MaterialDialog.Builder(context)
                .content(message)
                .positiveText(R.string.notice_positive)
                .onPositive(callback)
                .cancelable(false)
                .show();
    }

    /**
     * Two buttons and not cancelable, so the user must choose OK or close.
     */
    public MaterialDialog alertMessage_notcancel(String message, MaterialDialog.SingleButtonCallback callbackOk,
                                                 MaterialDialog.SingleButtonCallback callbackCancel) {
        return new MaterialDialog.Builder(context)
                .content(message)
                .positiveText(R.string.notice_positive)
                .negativeText(R.string.notice_close)
                .onPositive(callbackOk)
                .onNegative(callbackCancel)
                .cancelable(false)
                .show();
    }

    /**
     * Asks the title of a new bookmark (prefilled with the page title); OK adds it to MainWeb's
     * bookmarks.
     */
    public MaterialDialog alertMessage_input(String title, String prefill) {
        // The title also serves as the input hint. With allowEmptyInput false, OK stays disabled
        // while the field is empty. The context must be MainWeb for the cast in the callback.
        return new MaterialDialog.Builder(context)
                .title(title)
                .input(title, prefill, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        ((MainWeb) context).addBookmark(input.toString());
                    }
                })
                .positiveText(R.string.notice_positive)
                .negativeText(R.string.notice_close)
                .show();
    }

    /**
     * The exit dialog: the message with the latest banner (downloaded by MainWeb when ChangeBanner
     * is on) above it; tapping the banner opens its link. The positive button runs onClick.
     */
    public MaterialDialog alertMessageWithImage(int title, String message, View.OnClickListener onClick, int layout) {
        // Built without showing, so the custom view's message and banner can be set first. The
        // view is not wrapped in a scroll view.
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(title)
                .customView(layout, false)
                .positiveText(R.string.notice_positive)
                .negativeText(R.string.notice_close)
                .build();
        View view = dialog.getCustomView();
        ((TextView) view.findViewById(R.id.dialog_message)).setText(message);
        ImageView banner = view.findViewById(R.id.dialog_image);
        String bannerPath = AppUtil.GetSharedPreferences(context, "Banner");
        // The banner shows only when a path is stored and the file still exists. Otherwise the
        // image view is hidden and the dialog shows text only.
        if (!"".equals(bannerPath) && new File(bannerPath).exists()) {
            Glide.with(context).load(new File(bannerPath)).into(banner);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before the page loads. The link is read at the moment
                    // of the tap.
                    dialog.dismiss();
                    ((MainWeb) context).loadUrl(AppUtil.GetSharedPreferences(context, "Banner_link"));
                }
            });
        } else {
            banner.setVisibility(View.GONE);
        }
        // Replacing the positive button's listener bypasses MaterialDialog's own click handling,
        // so OK no longer closes the dialog by itself; onClick decides. The negative button keeps
        // its default closing.
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(onClick);
        dialog.show();
        return dialog;
    }

    /**
     * The negative button runs callbackNo, the positive one callbackYes.
     */
    public MaterialDialog alertMessage_cancelable(int title, String message, int positive, int negative,
                                                  MaterialDialog.SingleButtonCallback callbackNo,
                                                  MaterialDialog.SingleButtonCallback callbackYes) {
        // callbackNo is the fifth parameter and callbackYes the sixth, the reverse of
        // alertMessage's order, so swapping them at a call site swaps the buttons' actions.
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(message)
                .positiveText(positive)
                .negativeText(negative)
                .onPositive(callbackYes)
                .onNegative(callbackNo)
                .cancelable(true)
                .show();
    }

    /**
     * The first-run notice of the given layout; its OK runs onClick, which closes the dialog.
     */
    public MaterialDialog alertMessageWitheExplicit(int title, String message, View.OnClickListener onClick, int layout) {
        // The custom view is wrapped in a scroll view, and the dialog can't be cancelled by back
        // or outside touches.
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(title)
                .customView(layout, true)
                .positiveText(R.string.notice_positive)
                .cancelable(false)
                .build();
        // As in alertMessageWithImage, the replaced listener means OK does only what onClick does.
        dialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(onClick);
        dialog.show();
        return dialog;
    }
}
