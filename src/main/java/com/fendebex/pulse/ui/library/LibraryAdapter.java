/*
 * Shows a fixed three-row list: a separator at position 0, then two start rows that each pair a
 * title string with an icon and report clicks to the listener. getItemViewType maps positions to
 * the two layouts, onCreateViewHolder inflates the matching one, and onBindViewHolder fills rows
 * purely by their fixed position. The listener also serves as the Fragment whose resources supply
 * the titles, so it must be a Fragment subclass.
 */
package com.fendebex.pulse.ui.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obroro.fendebex.R;

public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type constants: getItemViewType gives SEPARATOR_TYPE to position 0 and ROW_TYPE to
     * every other position, and onCreateViewHolder inflates the layout that matches.
     */
    private static final int SEPARATOR_TYPE = 0;
    private static final int ROW_TYPE = 1;

    private final AdapterListener mAdapterListener;

    public LibraryAdapter(AdapterListener listener) {
        mAdapterListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SEPARATOR_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_separator, parent, false);
            return new SeparatorViewHolder(v);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_library_start, parent, false);
        return new SetlistStartViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The listener is cast to Fragment only to reach its resources; a listener that is not a
        // Fragment throws ClassCastException here. Position 0 falls through both branches because
        // the separator has nothing to bind.
        Fragment fragment = (Fragment) mAdapterListener;
        if (position == 1) {
            SetlistStartViewHolder setlistStartViewHolder = (SetlistStartViewHolder) holder;
            setlistStartViewHolder.titleView.setText(fragment.getResources().getString(R.string.LIBRARY_CELL_RHYTHM_LIBRARY));
            setlistStartViewHolder.imageView.setImageResource(R.drawable.ic_rhythm_library_icon);
            setlistStartViewHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Subtracting 1 skips the separator, so position 1 reports 0 and position 2
                    // reports 1. The position is read when the click happens, not captured at bind
                    // time, so it follows the row if it has moved.
                    mAdapterListener.onRowClicked(setlistStartViewHolder.getAdapterPosition() - 1);
                }
            });
        } else if (position == 2) {
            SetlistStartViewHolder setlistStartViewHolder = (SetlistStartViewHolder) holder;
            setlistStartViewHolder.item.setVisibility(View.GONE);
            setlistStartViewHolder.titleView.setText(fragment.getResources().getString(R.string.LIBRARY_CELL_SETLIST_LIBRARY));
            setlistStartViewHolder.imageView.setImageResource(R.drawable.ic_setlist_library_icon);
            setlistStartViewHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAdapterListener.onRowClicked(setlistStartViewHolder.getAdapterPosition() - 1);
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // Fixed count of one separator plus two start rows; there is no backing data list.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return SEPARATOR_TYPE;
        }
        return ROW_TYPE;
    }

    public interface AdapterListener {
        void onRowClicked(int position);
    }

    public static class SeparatorViewHolder extends RecyclerView.ViewHolder {
        SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the start rows. It caches the title and icon views and keeps the root view as the
     * click target.
     */
    public static class SetlistStartViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView imageView;
        View item;

        SetlistStartViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.titleView);
            imageView = itemView.findViewById(R.id.imageView);
            this.item = itemView;
        }
    }
}
