/*
 * Binds a list of NoticeMessage rows into a RecyclerView as chat-style rows. Each row shows the
 * message text, the other party's id and a round image loaded from the server URL plus the row's
 * picture path. Rows animate once, in increasing position order. After the list's first scroll
 * state change, -1 is passed in place of the position. A click on a row's parent view goes to the
 * registered listener with the row's current position and item.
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
import app.util.AppUtil;

public class NoticeChatAdapter extends RecyclerView.Adapter {
    private Context context;
    private int animationType;
    /**
     * Replaced by the list given to the constructor, which is kept by reference, so rows the
     * caller adds or removes show after a notify call.
     */
    private List<NoticeMessage> items = new ArrayList<>();
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on the first bind.
     */
    private int lastAnimatedPosition = -1;
    private boolean animationEnabled = true;
    private OnItemClickListener itemClickListener;


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView contents;
        public TextView nickname;
        public ImageView image;
        public View lyt_parent;

        public ViewHolder(View v) {
            super(v);
            contents = itemView.findViewById(R.id.contents);
            nickname = itemView.findViewById(R.id.nickname);
            image = itemView.findViewById(R.id.image);
            lyt_parent = itemView.findViewById(R.id.lyt_parent);
        }
    }


    public NoticeChatAdapter(Context context, List<NoticeMessage> items, int animationType) {
        this.items = items;
        this.context = context;
        this.animationType = animationType;
    }

    /**
     * Animates only positions beyond the highest one already animated, so scrolling back never
     * replays them: binding 0, 1 and 2 animates each and leaves 2, and rebinding 1 then does
     * nothing. Once scrolling has started, -1 is passed instead of the position.
     */
    private void animateItem(View viewToAnimate, int position) {
        if (position > lastAnimatedPosition) {
            AnimationUtil.animate(viewToAnimate, animationEnabled ? position : -1, animationType);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Any scroll state change, even the first touch, turns animationEnabled off for good;
        // nothing here sets it back to true.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                animationEnabled = false;
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        super.onAttachedToRecyclerView(recyclerView);    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof  ViewHolder) {
            final ViewHolder vItem = (ViewHolder) holder;
            NoticeMessage r = items.get(position);
            vItem.contents.setText(r.getCONTENTS());
            // Show the other party: the receiver for own messages, otherwise the sender
            String name = "Y".equals(r.getIS_SENDER()) ? r.getRECEIVE_USER_ID() : r.getSEND_USER_ID();
            // Removes every occurrence of the escaped mark character from the id before it is
            // shown.
            vItem.nickname.setText(name.replace("\u203b", ""));

            // The picture path is appended as is to the server URL, so PIC_PATH has to be relative
            // to that URL.
            ImageLoader.displayImageRound(context, vItem.image, AppUtil.getServerUrl(context) + r.getPIC_PATH());

            vItem.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current position: the one of bind time is stale once the list changes.
                    int current = vItem.getAdapterPosition();
                    // NO_POSITION means the holder is no longer tied to a row, for example after
                    // its row was removed, so the click is dropped.
                    if (itemClickListener != null && current != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(v, items.get(current), current);
                    }
                }
            });

            animateItem(vItem.itemView, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the list itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_chat_list_row, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, NoticeMessage obj, int position);
    }

    /**
     * Only one listener is kept: a later call replaces it, and null turns clicks off.
     */
    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
