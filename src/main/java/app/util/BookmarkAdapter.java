/*
 * Shows a list of Bookmark objects as single-line text rows built in code, with no layout file.
 * Each row displays strValue[0] and reports the tapped bookmark to the listener given to the
 * constructor. changeData swaps in a new list and redraws every row.
 */
package app.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.Bookmark;

/**
 * Rows of the bookmark list dialog: one text row per bookmark showing its title; a tap hands the
 * bookmark to the listener.
 */
public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.ViewHolder> {

    private Context context;
    /**
     * The list is held by reference, not copied, so its owner's changes show at the next redraw.
     */
    private List<Bookmark> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(Bookmark bookmark);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public ViewHolder(TextView v) {
            super(v);
            title = v;
        }
    }

    public BookmarkAdapter(Context context, List<Bookmark> items, OnItemClickListener itemClickListener) {
        this.context = context;
        this.items = items;
        this.itemClickListener = itemClickListener;
    }

    public void changeData(List<Bookmark> items) {
        this.items = items;
        // notifyDataSetChanged rebinds every row, since no per-item change is tracked.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView v = new TextView(context);
        v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 14dp converted to pixels, e.g. 42px at density 3.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
        v.setPadding(pad, pad, pad, pad);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        v.setSingleLine(true);
        TypedValue outValue = new TypedValue();
        // The theme's selectableItemBackground gives the row the standard press feedback. Passing
        // true to resolveAttribute resolves it to a resource id.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        v.setBackgroundResource(outValue.resourceId);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Bookmark bookmark = items.get(position);
        holder.title.setText(bookmark.strValue[0]);
        // The listener is set on every bind because holders are reused for other positions.
        // Capturing the bookmark here makes a tap report the row's current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, taps do nothing.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(bookmark);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
