/*
 * Drives a single-choice RecyclerView list built from an ordered key-to-label map. Items are laid
 * out as a separator at 0, a header at 1, one checkable row per option from 2 on, and a closing
 * separator, so an option's index is its adapter position minus 2. The selection is held as an
 * option index, changed by row clicks or setSelectedString, and reported to the RowListener with
 * the option's key. When set up as a style or instrument list, the row whose label is the custom
 * label can also show user-entered custom text.
 */
package com.fendebex.pulse.ui.user;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;

import java.util.Arrays;
import java.util.LinkedHashMap;

public class StringSelectionWithHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SEPARATOR_TYPE = 0;
    private static final int HEADER_TYPE = 1;
    private static final int ROW_TYPE = 2;


    /**
     * Labels and keys in the map's iteration order, kept parallel so one index finds both.
     */
    private String[] strings;
    private String[] keys;
    private LinkedHashMap<String, String> optionStrings;

    /**
     * Index into keys and strings, not an adapter position; -1 means nothing is selected.
     */
    private int selectedPosition = -1;
    private RecyclerView mRecyclerView;
    public interface RowListener {
        void onSelectionChanged(String selected, int position);
    }

    private String headerText;
    private RowListener mListener;

    /**
     * User-entered custom text appended to the custom row as "label / custom"; filled from the
     * Parse user or from setCustomText.
     */
    String custom;

    public StringSelectionWithHeaderAdapter(RowListener listener, String header, LinkedHashMap<String, String> options) {
        super();
        mListener = listener;
        optionStrings = options;
        Object[] keys = optionStrings.keySet().toArray();
        Object[] strings = optionStrings.values().toArray();
        headerText = header;
        // Copies the map's keys and values once into typed arrays, in the LinkedHashMap's
        // insertion order.
        this.keys = Arrays.copyOf(keys, keys.length, String[].class);
        this.strings = Arrays.copyOf(strings, strings.length, String[].class);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if(viewType == HEADER_TYPE) {
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_text_header, viewGroup, false));
        } else if(viewType == ROW_TYPE) {
            return new RowViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_option_check, viewGroup, false));
        } else {
            // Any type other than header or row, which means SEPARATOR_TYPE, gets the separator
            // layout.
            return new SeparatorViewholder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_separator, viewGroup, false));
        }

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int i) {

        if (viewHolder instanceof RowViewHolder) {
            final RowViewHolder rowViewHolder = (RowViewHolder) viewHolder;
            // customString stays empty unless a style or instrument flag is set; in those cases
            // mListener must be a Fragment, because it is cast to one to read the resource string.
            String customString = "";
            if (isStyleAdapter) {
                customString = ((Fragment)mListener).getString(R.string.MUSIC_STYLE_CUSTOM);
            } else if (isInstrumentAdapter) {
                customString = ((Fragment)mListener).getString(R.string.INSTRUMENT_CLASS_CUSTOM);
            }



            // The suffix is shown only when this row's label is the custom label, the currently
            // selected option's label is also the custom label, and custom is non-empty; for a
            // label "Other" and custom "Banjo" the row reads "Other / Banjo".
            if (strings[viewHolder.getAdapterPosition() - 2].equals(customString) && isInstrumentAdapter && optionStrings.get(getSelectionCode()) != null && optionStrings.get(getSelectionCode()).equals(customString) && custom != null && !custom.isEmpty()) {
                rowViewHolder.optionTextView.setText(strings[viewHolder.getAdapterPosition() - 2] + " / " + custom);
            } else if (strings[viewHolder.getAdapterPosition() - 2].equals(customString) && isStyleAdapter && optionStrings.get(getSelectionCode()) != null && optionStrings.get(getSelectionCode()).equals(customString) && custom != null && !custom.isEmpty()) {
                rowViewHolder.optionTextView.setText(strings[viewHolder.getAdapterPosition() - 2] + " / " + custom);
            } else {
                rowViewHolder.optionTextView.setText(strings[viewHolder.getAdapterPosition() - 2]);
            }

            // Set in both branches because recycled row views may still carry an earlier check
            // state.
            if( selectedPosition == viewHolder.getAdapterPosition() - 2) {
                rowViewHolder.optionCheckBox.setChecked(true);
            } else {
                rowViewHolder.optionCheckBox.setChecked(false);
            }

            rowViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the row that is already checked does nothing, so the listener only
                    // hears real changes.
                    if(!rowViewHolder.optionCheckBox.isChecked()){
                        rowViewHolder.optionCheckBox.setChecked(true);

                        int prevIndex = selectedPosition;
                        selectedPosition = viewHolder.getAdapterPosition() - 2;

                        // Only the previous row is rebound, to clear its check; the clicked row
                        // was checked directly above, so it is not notified.
                        if(prevIndex != -1) {
                            notifyItemChanged(prevIndex + 2);
                        }

                        // The listener gets the option's key but the adapter position, which is
                        // the option index plus 2; for example the first option reports position
                        // 2.
                        mListener.onSelectionChanged(keys[viewHolder.getAdapterPosition() -2], viewHolder.getAdapterPosition());
                    }
                }
            });

        } else if (viewHolder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) viewHolder).textView.setText(headerText);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With n options, 0 and n+2 are separators, 1 is the header and 2 to n+1 are rows; for
        // example 3 options give a separator at 0, the header at 1, rows at 2 to 4 and a separator
        // at 5.
        if (position == 0 || position == optionStrings.size() + 2) {
            return SEPARATOR_TYPE;
        } else if (position == 1){
            return HEADER_TYPE;
        } else {
            return ROW_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        // One row per option plus the two separators and the header.
        return optionStrings.size() + 3;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        // Scrolls to the selected row only for option indexes 1 to n-1; index 0 or no selection
        // leaves the list where it is.
        if(selectedPosition > 0 && selectedPosition < optionStrings.size()) {
            mRecyclerView.scrollToPosition(selectedPosition + 2);
        }
    }

    /**
     * Selects the first key equal to selected and returns true; a null or unknown key returns
     * false and keeps the current selection.
     */
    public boolean setSelectedString(String selected) {
        if(selected != null) {
            for(int i = 0; i < keys.length; i++) {
                if(selected.equals(keys[i])) {
                    selectedPosition = i;
                    // rows start after the separator and the header
                    notifyItemChanged(selectedPosition + 2);
                    return true;
                }
            }
        }
        return false;
    }

    boolean isStyleAdapter;
    boolean isInstrumentAdapter;

    /**
     * index is passed straight to notifyItemChanged, so it is an adapter position, meaning option
     * index plus 2.
     */
    public void setCustomText(String text, int index) {
        custom = text;
        notifyItemChanged(index);
    }

    /**
     * Marks this as a style list and loads custom text from the Parse user's customMusicStyle when
     * registered; a null value becomes "" so binding only checks for an empty string.
     */
    public void setStyleAdapter() {
        isStyleAdapter = true;
        if (ParseUtilities.INSTANCE.isRegistered()) {
            custom = ParseUtilities.INSTANCE.getCurrentUser().getString("customMusicStyle");
        }
        if (custom == null) {
            custom = "";
        }
    }

    /**
     * Same as setStyleAdapter, reading customInstrument instead.
     */
    public void setInstrumentAdapter() {
        isInstrumentAdapter = true;
        if (ParseUtilities.INSTANCE.isRegistered()) {
            custom = ParseUtilities.INSTANCE.getCurrentUser().getString("customInstrument");
        }
        if (custom == null) {
            custom = "";
        }
    }

    /**
     * onBindViewHolder looks up this key's label to decide whether the custom option is the
     * selected one.
     */
    public String getSelectionCode() {
        // Returns the key at selectedPosition only for indexes 0 to keys.length-1; otherwise it
        // returns "".
        if (selectedPosition >= 0 && selectedPosition < keys.length) {
            return keys[selectedPosition];
        } else return "";
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        HeaderViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.textView);
        }
    }

    public static class SeparatorViewholder extends RecyclerView.ViewHolder {
        TextView optionTextView;
        CheckBox optionCheckBox;
        SeparatorViewholder(View v) {
            super(v);
            optionTextView = v.findViewById(R.id.optionTextView);
            optionCheckBox = v.findViewById(R.id.optionCheckBox);
        }
    }

    public static class RowViewHolder extends RecyclerView.ViewHolder {
        TextView optionTextView;
        CheckBox optionCheckBox;
        RowViewHolder(View v) {
            super(v);
            optionTextView = v.findViewById(R.id.optionTextView);
            optionCheckBox = v.findViewById(R.id.optionCheckBox);
        }
    }

}
