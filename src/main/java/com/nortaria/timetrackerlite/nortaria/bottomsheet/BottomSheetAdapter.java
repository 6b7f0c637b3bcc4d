package com.nortaria.timetrackerlite.nortaria.bottomsheet;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timetrackerlite.R;

import java.util.ArrayList;

/**
 * Shows the actions of a bottom sheet, one row each, and passes a tapped row to the listener.
 */
public class BottomSheetAdapter extends RecyclerView.Adapter<BottomSheetAdapter.ItemViewHolder> {

    public interface BottomSheetAdapterListener {
        void onItemClick(BottomSheetItem item);
    }

    private final ArrayList<BottomSheetItem> items;
    private final BottomSheetAdapterListener listener;

    public BottomSheetAdapter(ArrayList<BottomSheetItem> items, BottomSheetAdapterListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.nortaria_bottom_sheet_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final BottomSheetItem item = items.get(position);
        holder.iconView.setImageResource(item.getIcon());
        holder.titleView.setText(item.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView titleView;

        ItemViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.bs_item_icon);
            titleView = (TextView) itemView.findViewById(R.id.bs_item_title);
        }
    }
}
