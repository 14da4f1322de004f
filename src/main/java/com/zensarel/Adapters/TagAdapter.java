/*
 * Shows a list of strings as hashtag labels and reports taps on them through an optional
 * OnTagClickListener. Each label is "#" plus the string with its spaces turned into underscores,
 * while the listener receives the string unchanged.
 */
package com.zensarel.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.Interfaces.OnTagClickListener;
import com.zensarel.R;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.ViewHolder> {

    private OnTagClickListener onTagClickListener;
    private Context context;

    /**
     * Held by reference, not copied; updateAdapter swaps the reference and redraws every row.
     */
    private List<String> mValues;

    public TagAdapter(Context context, List<String> items) {
        mValues = items;
        this.context = context;
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    public void updateAdapter(List<String> items){
        mValues = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tag, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // For example, "blue cheese" shows as "#blue_cheese"; only spaces are replaced.
        String tagTxt = "#"+holder.mItem.replace(" ","_");
        holder.itemTag.setText(tagTxt);
        holder.itemTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while no listener is set; the listener gets holder.mItem, the
                // unformatted string.
                if(onTagClickListener != null) {
                    onTagClickListener.OnTagClick(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView itemTag;
        public String mItem;

        public ViewHolder(View view) {
            super(view);
            itemTag = view.findViewById(R.id.itemTag);
        }
    }
}
