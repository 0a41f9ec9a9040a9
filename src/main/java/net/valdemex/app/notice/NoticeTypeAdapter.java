/*
 * Shows the notification settings list, where each NoticeItem's viewType picks either a settings
 * row with a push toggle (1) or a plain subtitle row. Row 0 is the master push switch, backed by
 * the PushYn preference; the other settings rows show a toggle only while NoticeMain reports
 * notification type info. Toggling flips the item's checked flag, and changeNotiType then adds up
 * the notiType of every checked item from index 2 on and hands the sum to NoticeMain.saveNotiType.
 * The context passed in must be a NoticeMain, since binding and saving cast it.
 */
package net.valdemex.app.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.valdemex.s.R;

import app.util.AppUtil;
import app.util.DialogHelper;

public class NoticeTypeAdapter extends RecyclerView.Adapter {

    private List<NoticeItem> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private Context context;
    private DialogHelper dialogHelper;

    public interface OnItemClickListener {
        void onItemClick(View view, NoticeItem obj, int position);
    }
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    public class SubtitleViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public SubtitleViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
        }
    }

    public class SetupViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView desc;
        public ImageView push;
        public LinearLayout layer_push;
        public View lyt_parent;

        public SetupViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            desc = v.findViewById(R.id.desc);
            push = v.findViewById(R.id.push);
            layer_push = v.findViewById(R.id.layer_push);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    public NoticeTypeAdapter(Context baseContext, List<NoticeItem> items) {
        this.items = items;
        context = baseContext;
        dialogHelper = new DialogHelper(baseContext);
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own viewType is handed to onCreateViewHolder, so the mix of row layouts is
        // decided by the data.
        return items.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_main_setup, parent, false);
            vh = new SetupViewHolder(v);
        } else { // subtitle row
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_main_subtitle, parent, false);
            vh = new SubtitleViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SetupViewHolder) {
            final SetupViewHolder v = (SetupViewHolder) holder;
            final NoticeItem i = items.get(position);

            v.title.setText(i.title);
            v.desc.setText(i.desc);

            // Row 0's checked flag is rewritten from the preference on every bind: only the exact
            // value N reads as off, and any other value reads as on.
            if (position == 0) {
                v.layer_push.setVisibility(View.VISIBLE);
                if ("N".equals(AppUtil.GetSharedPreferences(context, "PushYn"))) {
                    v.push.setImageDrawable(context.getResources().getDrawable(R.drawable.unchecked));
                    items.get(position).setChecked(false);
                } else {

                    v.push.setImageDrawable(context.getResources().getDrawable(R.drawable.checked));
                    items.get(position).setChecked(true);
                }
            } else if (position > 0 && position < items.size()) {

                // Throws ClassCastException if the adapter was built with any context other than a
                // NoticeMain.
                if (((NoticeMain) context).countNotiTypeInfo() > 0) {
                    v.layer_push.setVisibility(View.VISIBLE);
                    if (items.get(position).getChecked()) {
                        v.push.setImageDrawable(context.getResources().getDrawable(R.drawable.checked));
                    } else {
                        v.push.setImageDrawable(context.getResources().getDrawable(R.drawable.unchecked));
                    }
                } else {
                    v.layer_push.setVisibility(View.GONE);
                }
            } else {
                v.layer_push.setVisibility(View.GONE);
            }

            v.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // Uses the position captured at bind time, not the holder's current
                        // position.
                        itemClickListener.onItemClick(view, items.get(position), position);
                    }
                }
            });

            v.push.setOnClickListener(new ImageView.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // checked holds the state before this tap; the icon and the branches below
                    // follow from it.
                    boolean checked = items.get(position).getChecked();

                    items.get(position).setChecked(!checked);

                    if (checked) {
                        v.push.setImageDrawable(context.getResources().getDrawable(R.drawable.unchecked));
                    } else {
                        v.push.setImageDrawable(context.getResources().getDrawable(R.drawable.checked));
                    }

                    // Rows from index 2 only resave the type sum; a tap on row 1 changes its flag
                    // and icon but saves nothing.
                    if (position > 1) {
                        changeNotiType();
                    } else if (position == 0) {

                        if (checked) {
                            AppUtil.savePush(context, "N");
                        } else {
                            AppUtil.savePush(context, "Y");
                        }

                        // Turning the master switch on or off sets every item, subtitles included,
                        // to the same state and redraws the whole list.
                        allCheck(!checked);

                        notifyItemChanged(position);
                        // After switching off, no item is checked, so the sum is 0 and the saved
                        // value becomes 1.
                        changeNotiType();
                    }
                }
            });
        } else if (holder instanceof SubtitleViewHolder) {
            NoticeItem i = items.get(position);
            ((SubtitleViewHolder) holder).title.setText(i.title);
        }
    }

    public void allCheck(boolean check) {

        for (NoticeItem n : items) {
            n.setChecked(check);
        }

        notifyDataSetChanged();
    }

    public void changeNotiType() {

        // Example: checked rows at index 2 and 4 with notiType 2 and 8, and row 3 with notiType 4
        // unchecked, give a sum of 10.
        int notiTypeSum = 0;
        int count = this.getItemCount();

        // the first two rows are not notification types
        for (int i = 2; i < (count); i++) {
            int notiType = items.get(i).notiType;

            if (items.get(i).getChecked()) {
                notiTypeSum = notiTypeSum + notiType;
            }
        }

        // A sum of 0, from nothing checked, is sent as 1 instead.
        if (notiTypeSum == 0)
            notiTypeSum = 1;

        ((NoticeMain) context).saveNotiType(notiTypeSum);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
