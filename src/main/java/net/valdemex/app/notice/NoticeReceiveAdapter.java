/*
 * Shows received notices in a RecyclerView, one inflated row per NoticeMessage2 with its title,
 * description and a rounded image loaded from its path. Each bind wires a row click to the
 * registered listener and asks animateItem to animate rows not yet animated. Attaching to a
 * RecyclerView adds a scroll listener that turns off the position-based stagger, so rows first
 * bound after any scroll animate with -1 instead of their position.
 */
package net.valdemex.app.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.valdemex.s.R;

import ui.AnimationUtil;
import ui.ImageLoader;

public class NoticeReceiveAdapter extends RecyclerView.Adapter {

    private List<NoticeMessage2> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private Context context;
    private int animationType;
    /**
     * Highest position animated so far; starting at -1 lets row 0 pass the check in animateItem.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Cleared by the first scroll-state change and never set back to true.
     */
    private boolean animateEnabled = true;

    public NoticeReceiveAdapter(Context baseContext, List<NoticeMessage2> items, int animType) {
        // Keeps the caller's list itself, so later changes to that list reach the RecyclerView
        // only through this adapter's notify calls.
        this.items = items;
        context = baseContext;
        this.animationType = animType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;

        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_receive_row, parent, false);
        vh = new ReceiveViewHolder(v);
        return vh;
    }

    public class ReceiveViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView desc;
        public ImageView image;
        public View lyt_parent;

        public ReceiveViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            desc = v.findViewById(R.id.desc);
            image = v.findViewById(R.id.image);
            lyt_parent = v.findViewById(R.id.lyt_parent);

            // For either of these two app_number values the image view is hidden in every row,
            // though binding still loads into it.
            if("7412".equals(context.getString(R.string.app_number)) || "7438".equals(context.getString(R.string.app_number))) {
                image.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ReceiveViewHolder) {
            final ReceiveViewHolder v = (ReceiveViewHolder) holder;
            final NoticeMessage2 i = items.get(position);

            v.title.setText(i.title);
            v.desc.setText(i.desc);
            ImageLoader.displayImageRound(context, v.image, i.path);

            v.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time, not the bound position, so a row moved
                    // since binding reports its current item; NO_POSITION means the holder is no
                    // longer in the data and the click is dropped.
                    int current = v.getAdapterPosition();
                    if (itemClickListener != null && current != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(view, items.get(current), current);
                    }
                }
            });

            animateItem(v.itemView, position);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // animates each row only the first time it appears; once scrolled, without delay
    private void animateItem(View view, int position) {
        // Rows at or below the highest animated position are skipped, so scrolling back from row
        // 10 to row 3 plays nothing.
        if (position > lastAnimatedPosition) {
            AnimationUtil.animate(view, animateEnabled ? position : -1, animationType);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView r) {
        r.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                animateEnabled = false;
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        super.onAttachedToRecyclerView(r);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, NoticeMessage2 item, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }
}
