package com.fendebex.pulse.ui.library.setlists;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.ui.common.interfaces.ItemTouchHelperAdapter;
import com.fendebex.pulse.ui.common.interfaces.ItemTouchHelperViewHolder;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SbLog;

import java.util.ArrayList;
import java.util.UnknownFormatConversionException;

/**
 * One row per setlist, in list order, so an adapter position is also the setlist's index. In the
 * library a tap opens the setlist, a double tap loads it, the more button opens the row menu and
 * the handle starts a drag; a drop stores the new order as the setlists' positions. In picker mode
 * a tap picks the setlist, and the more button and the handle are hidden.
 */
public class SetlistListAdapter extends RecyclerView.Adapter<SetlistListAdapter.SetlistViewHolder>
        implements ItemTouchHelperAdapter {

    private final AdapterListener mAdapterListener;
    private ArrayList<Setlist> setlists;
    private final boolean picker;

    public SetlistListAdapter(AdapterListener listener, ArrayList<Setlist> setlists, boolean picker) {
        this.mAdapterListener = listener;
        this.setlists = setlists;
        this.picker = picker;
    }

    @Override
    public SetlistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setlist_list, parent, false);
        return new SetlistViewHolder(view, picker);
    }

    @Override
    public void onBindViewHolder(final SetlistViewHolder holder, int position) {
        Setlist setlist = setlists.get(position);
        holder.setlistNameView.setText(setlist.getName());
        holder.detailsView.setText(getDetailsText(holder.itemView.getResources(), setlist.getSongs().size()));

        byte[] imageData = setlist.getImageFile();
        if (imageData != null) {
            holder.imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
        } else {
            // Rows are recycled, so a setlist without a photo must not keep another one's.
            holder.imageView.setImageResource(R.drawable.ic_setlist_library_icon);
        }

        // Every callback reads the holder's current position, which moves with drags.
        holder.setTapListener(new SetlistViewHolder.OnTapListener() {
            @Override
            public void onSingleTap() {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                mAdapterListener.onRowClicked(setlists.get(pos), pos);
            }

            @Override
            public void onDoubleTap() {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                mAdapterListener.onRowDoubleClicked(setlists.get(pos), pos);
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                mAdapterListener.onMoreButtonClicked(holder.moreButton, setlists.get(pos), pos);
            }
        });

        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mAdapterListener.onSongsRearranged(holder);
                }
                return false;
            }
        });
    }

    /**
     * For example, 3 songs give the plural form for 3. A translation that fails to format falls
     * back to the count and the plain label, as in the setlist screen.
     */
    private String getDetailsText(Resources resources, int count) {
        try {
            return resources.getQuantityString(R.plurals.LIBRARY_RHYTHMS, count, count);
        } catch (UnknownFormatConversionException e) {
            SbLog.logToCloudNonFatalIssue("NumberFormatException on plurals");
            return count + " " + resources.getString(R.string.LIBRARY_RHYTHMS_NO_NUMBER);
        }
    }

    public void setData(ArrayList<Setlist> setlists) {
        this.setlists = setlists;
        notifyDataSetChanged();
        mAdapterListener.onListIsEmpty(setlists.isEmpty());
    }

    /**
     * Appends the setlist, or refreshes its row when the same object is already listed (a rename
     * is announced with the same event as a new setlist).
     */
    public void insert(Setlist setlist) {
        int index = setlists.indexOf(setlist);
        if (index != -1) {
            notifyItemChanged(index);
            return;
        }
        setlists.add(setlist);
        notifyItemInserted(setlists.size() - 1);
        if (setlists.size() == 1) {
            mAdapterListener.onListIsEmpty(false);
        }
    }

    public void removeAt(int position) {
        setlists.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, setlists.size());
        if (setlists.isEmpty()) {
            mAdapterListener.onListIsEmpty(true);
        }
    }

    @Override
    public int getItemCount() {
        return setlists.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        setlists.add(toPosition, setlists.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        setlists.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The loaders sort by "position", so the shown order is stored once the drag ends.
     */
    @Override
    public void onItemDropped() {
        for (int i = 0; i < setlists.size(); i++) {
            setlists.get(i).setPosition(i);
        }
        ParseObject.pinAllInBackground(new ArrayList<>(setlists));
    }

    public interface AdapterListener {
        void onRowClicked(Setlist setlist, int position);

        void onRowDoubleClicked(Object setlist, int position);

        void onMoreButtonClicked(View view, Setlist setlist, int position);

        void onListIsEmpty(boolean isEmpty);

        void onSongsRearranged(RecyclerView.ViewHolder holder);
    }

    public static class SetlistViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder, GestureDetector.OnDoubleTapListener {

        TextView setlistNameView;
        TextView detailsView;
        ImageView imageView;
        ImageView moreButton;
        ImageView handleView;
        OnTapListener tapListener;

        SetlistViewHolder(View itemView, boolean picker) {
            super(itemView);
            setlistNameView = itemView.findViewById(R.id.setlistNameView);
            detailsView = itemView.findViewById(R.id.setlistDetailsView);
            imageView = itemView.findViewById(R.id.imageView);
            moreButton = itemView.findViewById(R.id.moreButton);
            handleView = itemView.findViewById(R.id.reorderImage);
            if (picker) {
                moreButton.setVisibility(View.GONE);
                handleView.setVisibility(View.GONE);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSingleTapConfirmed(null);
                    }
                });
            } else {
                // onDown must claim the touch, or the row never sees the rest of the gesture.
                final GestureDetector gestureDetector = new GestureDetector(itemView.getContext(),
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onDown(MotionEvent e) {
                                return true;
                            }
                        });
                gestureDetector.setOnDoubleTapListener(this);
                itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetector.onTouchEvent(event);
                    }
                });
            }
        }

        void setTapListener(OnTapListener listener) {
            this.tapListener = listener;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (tapListener != null) {
                tapListener.onSingleTap();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (tapListener != null) {
                tapListener.onDoubleTap();
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }

        interface OnTapListener {
            void onSingleTap();

            void onDoubleTap();
        }
    }
}
