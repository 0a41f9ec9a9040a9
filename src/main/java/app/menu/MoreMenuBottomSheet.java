/*
 * Builds the sheet's view from more_menu_bottom_sheet and wires its four rows to the host
 * activity, which must be MainWeb. Every row calls its action first and closeBottomView second.
 */
package app.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import net.valdemex.s.R;
import net.valdemex.s.browser.MainWeb;

/**
 * The web screen's "more" menu: bookmarks, share, notification settings and reload. Each row runs
 * its MainWeb action and closes the sheet through MainWeb.closeBottomView.
 */
public class MoreMenuBottomSheet extends BottomSheetDialogFragment {

    /**
     * Listeners are attached to the freshly inflated view, so the rows are wired again each time
     * the fragment recreates its view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_menu_bottom_sheet, container, false);
        view.findViewById(R.id.menu_bookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainWeb().openBookmark();
                mainWeb().closeBottomView();
            }
        });
        view.findViewById(R.id.menu_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainWeb().openShareDialog();
                mainWeb().closeBottomView();
            }
        });
        view.findViewById(R.id.menu_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainWeb().appSetting();
                mainWeb().closeBottomView();
            }
        });
        view.findViewById(R.id.menu_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainWeb().goReload();
                mainWeb().closeBottomView();
            }
        });
        return view;
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached. The cast
     * fails with ClassCastException if the host is not a MainWeb. The activity is looked up on
     * every click, not kept in a field.
     */
    private MainWeb mainWeb() {
        return (MainWeb) requireActivity();
    }
}
