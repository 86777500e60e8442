/*
 * Backs the account-settings list by giving positions 0 to 14 fixed roles: a profile header, a
 * separator, nine label/value rows, a separator, a log-out row, a delete row and a closing
 * separator. getItemViewType maps each position to one of five view types, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder then fills the header and rows from the Parse
 * user and the code-to-name map passed in. Every click goes to the RowListener, which must also be
 * a Fragment because the adapter casts it to read resources and the theme. Callers rebind the
 * header through setEmailVerificationTag or setPhoto.
 */
package com.fendebex.pulse.ui.user;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class UserEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder; their
     * values only need to differ from one another.
     */
    private static final int HEADER_TYPE = 0;
    private static final int ROW_TYPE = 1;
    private static final int LOG_OUT_TYPE = 2;
    private static final int DELETE_TYPE = 3;
    private static final int SEPARATOR_TYPE = 4;

    private RowListener mListener;

    private RecyclerView mRecyclerView;
    /**
     * Row labels: data[i] labels position i + 2, and the array's length sets the item count.
     */
    private String[] data;
    /**
     * User whose fields fill the rows and the header name; the verification flag, email and join
     * date in the header come from ParseUtilities' current user instead.
     */
    private ParseUser user;
    /**
     * Maps stored codes for instrument, music style, level and gender to display names. A code
     * missing from it yields null, which the bind shows as empty text or, for gender, as the
     * add-gender prompt.
     */
    private HashMap<String, String> map;
    /**
     * Name of the boolean user field that marks the email as verified; the header reads it on
     * every bind, so changing it only takes effect after a rebind.
     */
    private String emailVerificationTag = "customEmailVerified";

    /**
     * Theme color resolved once in the constructor and passed to setUserImageOrTintPlaceholder
     * each time the header binds.
     */
    private int primaryColor;

    /**
     * The listener must be a Fragment already attached to an activity, since the theme lookup
     * below goes through its activity.
     */
    public UserEditAdapter(RowListener context, String[] data, ParseUser user, HashMap<String, String> map) {
        mListener = context;
        this.data = data;
        this.user = user;
        this.map = map;

        // Reads the SBPrimaryColor theme attribute, and getColor falls back to white if the theme
        // doesn't define it; recycle() hands the TypedArray back, so it must not be read
        // afterwards.
        TypedArray themeTypedArray = ((Fragment) mListener).getActivity().obtainStyledAttributes(new int[]{R.attr.SBPrimaryColor});
        primaryColor = themeTypedArray.getColor(0, Color.WHITE);
        themeTypedArray.recycle();
    }

    /**
     * Switches which user field counts as verified and rebinds only position 0, the header, so the
     * email line and resend button reflect the new field.
     */
    public void setEmailVerificationTag(String tag) {
        emailVerificationTag = tag;
        notifyItemChanged(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each layout is inflated with attachToRoot false because RecyclerView adds item views to
        // the parent itself.
        if (viewType == HEADER_TYPE) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_edit_header_layout, parent, false));
        } else if (viewType == ROW_TYPE) {
            return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_edit, parent, false));
        } else if (viewType == LOG_OUT_TYPE) {
            return new LogOutViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_edit_log_out, parent, false));
        } else if (viewType == DELETE_TYPE) {
            return new DeleteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_edit_delete, parent, false));
        } else if (viewType == SEPARATOR_TYPE) {
            return new SeparatorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_separator, parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Nothing in the header is set unless the user is registered, so an unregistered user sees
        // the layout's default content.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            if (ParseUtilities.INSTANCE.isRegistered()) {
                headerViewHolder.nameTextView.setText(user.getString("completeName"));

                ParseUser currentParseUser = ParseUtilities.INSTANCE.getCurrentUser();
                // Verified: the plain email is shown and the resend button is hidden. Not
                // verified: the email is followed by a red parenthesized notice built as HTML, and
                // the resend button is shown.
                if (currentParseUser.getBoolean(emailVerificationTag)) {
                    headerViewHolder.emailView.setText(currentParseUser.getEmail());
                    if (headerViewHolder.resendVerificationButton.getVisibility() != View.GONE) {
                        headerViewHolder.resendVerificationButton.setVisibility(View.GONE);
                    }
                } else {
                    headerViewHolder.emailView.setText(Utils.fromHtml(currentParseUser.getEmail() + "<font color='#EE0000'> ("
                        + ((Fragment) mListener).getResources().getString(R.string.USER_SETUP_ALERT_TITLE_VERIFY_EMAIL_ADDRESS) + ")</font>"));
                    if (headerViewHolder.resendVerificationButton.getVisibility() != View.VISIBLE) {
                        headerViewHolder.resendVerificationButton.setVisibility(View.VISIBLE);
                    }
                    // A new listener is set on each bind; the click hides the button at once, and
                    // it stays hidden until the header is bound again.
                    headerViewHolder.resendVerificationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            headerViewHolder.resendVerificationButton.setVisibility(View.GONE);
                            mListener.onResendVerificationEmail();
                        }
                    });
                }

                // The join date comes from the current user's createdAt, formatted in the default
                // locale's date style and appended straight after the label text, with no
                // separator added here.
                Date date = currentParseUser.getCreatedAt();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                String myDateString = SimpleDateFormat.getDateInstance().format(calendar.getTime());
                String joinedString = ((Fragment) mListener).getResources().getString(R.string.MAIN_SETTINGS_MENU_ITEM_USER_DETAIL_JOINED_DATE);
                headerViewHolder.joinView.setText(joinedString + myDateString);

                // Both the photo and the edit-photo text open the same onPhotoClicked flow.
                ParseUtilities.INSTANCE.setUserImageOrTintPlaceholder(headerViewHolder.photoView, primaryColor);
                headerViewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onPhotoClicked();
                    }
                });

                headerViewHolder.editPhotoTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onPhotoClicked();
                    }
                });
            }
        } else if (holder instanceof RowViewHolder) {
            // Rows stay unbound for unregistered users, like the header.
            if (ParseUtilities.INSTANCE.isRegistered()) {
                RowViewHolder rowViewHolder = (RowViewHolder) holder;
                // Row positions 2 to 10 map to data indices 0 to 8; for example, position 5 takes
                // data[3] as its label and shows the instrument.
                rowViewHolder.labelView.setText(data[position - 2]);

                String valueString = "";
                // Each position reads one fixed user field; a position outside 2 to 10 would keep
                // the empty string.
                switch (position) {
                    case 2:
                        valueString = user.getString("completeName");
                        break;
                    case 3:
                        valueString = user.getEmail();
                        break;
                    case 4:
                        // This row shows a fixed string and reads no user field.
                        valueString = "\u2022\u2022\u2022\u2022\u2022\u2022";
                        break;
                    case 5:
                        // The stored code is translated through map. When the result equals the
                        // custom-instrument string, the free text is appended after " / "; missing
                        // or empty free text leaves the name alone.
                        valueString = map.get(user.getString("instrument"));
                        if (valueString != null && valueString.equals(((Fragment) mListener).getString(R.string.INSTRUMENT_CLASS_CUSTOM))) {
                            String customInstrument = user.getString("customInstrument");
                            if (customInstrument != null && !customInstrument.isEmpty()) {
                                valueString += " / " + customInstrument;
                            }
                        }
                        break;
                    case 6:
                        // Same custom-suffix rule as the instrument row, using customMusicStyle.
                        valueString = map.get(user.getString("musicStyle"));
                        if (valueString != null && valueString.equals(((Fragment) mListener).getString(R.string.MUSIC_STYLE_CUSTOM))) {
                            String customMusicStyle = user.getString("customMusicStyle");
                            if (customMusicStyle != null && !customMusicStyle.isEmpty()) {
                                valueString += " / " + customMusicStyle;
                            }
                        }
                        break;
                    case 7:
                        // No fallback here: an unknown or missing level code gives null, which
                        // shows as empty text.
                        valueString = map.get(user.getString("levelOfExpertise"));
                        break;
                    case 8:
                        // A missing birthday shows the add-birthday prompt instead of a date.
                        Date date = user.getDate("birthday");
                        if (date == null) {
                            valueString = ((Fragment) mListener).getString(R.string.USER_SETTINGS_ITEM_ADD_BIRTHDAY);
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            valueString = SimpleDateFormat.getDateInstance().format(calendar.getTime());
                        }
                        break;
                    case 9:
                        // A code absent from map, or no gender at all, shows the add-gender
                        // prompt.
                        valueString = map.get(user.getString("gender"));
                        if (valueString == null) {
                            valueString = ((Fragment) mListener).getString(R.string.USER_SETTINGS_ITEM_ADD_GENDER);
                        }
                        break;
                    case 10:
                        String code = user.getString("country");
                        if (code == null) {
                            valueString = ((Fragment) mListener).getString(R.string.USER_SETTINGS_ITEM_ADD_COUNTRY);
                        } else {
                            // The stored value is used as a region code and shown in the default
                            // locale; for example, "DE" displays as "Germany" under an English
                            // locale.
                            Locale obj = new Locale("", code);
                            valueString = obj.getDisplayCountry();
                        }
                        break;
                }
                // A null value clears the text, so a reused view never keeps an earlier value.
                rowViewHolder.valueView.setText(valueString != null ? valueString : "");

                rowViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the data index, the position minus two, so the listener receives
                        // 0 to 8.
                        mListener.onRowClicked(position - 2);
                    }
                });
            }
        } else if (holder instanceof LogOutViewHolder) {
            LogOutViewHolder endViewHolder = (LogOutViewHolder) holder;
            endViewHolder.logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true marks the logout as started by the user; the fragment passes false when
                    // logging out after an account deletion.
                    mListener.onLogOut(true);
                }
            });
        } else if (holder instanceof DeleteViewHolder) {
            DeleteViewHolder deleteViewHolder = (DeleteViewHolder) holder;
            // The whole row reacts to clicks, not only its text view.
            deleteViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onDelete();
                }
            });
        }
    }

    /**
     * Rebinds the header so the user's image is loaded again after it changes.
     */
    public void setPhoto() {
        notifyItemChanged(0);
    }

    @Override
    public int getItemViewType(int position) {
        final int row_items = getItemCount();
        // Roles are tied to absolute positions, so the layout only lines up when data holds nine
        // labels: 9 + 6 gives 15 items, positions 0 to 14.
        if (position == 0) {
            return HEADER_TYPE;
        } else if (position == 1 || position == 11 || position == 14) {
            return SEPARATOR_TYPE;
        } else if (position == 12) {
            return LOG_OUT_TYPE;
        } else if (position == 13) {
            return DELETE_TYPE;
        } else {
            return ROW_TYPE;
        }
    }


    @Override
    public int getItemCount() {
        // Six items besides the labelled rows: the header, three separators, log-out and delete.
        return data.length + 6;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keeps a reference to the RecyclerView this adapter is attached to.
        mRecyclerView = recyclerView;
    }

    /**
     * Callbacks the hosting fragment implements; the adapter calls them only from click handlers
     * set during binding.
     */
    public interface RowListener {
        void onRowClicked(int position);

        void onPhotoClicked();

        void onLogOut(boolean userInitiated);

        void onDelete();

        void onResendVerificationEmail();
    }

    /**
     * Holds the header's views, looked up once per inflated view and reused across binds.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        TextView emailView;
        TextView joinView;
        CircleImageView photoView;
        TextView editPhotoTextView;
        Button resendVerificationButton;

        HeaderViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView) itemView.findViewById(R.id.nameTextView);
            emailView = (TextView) itemView.findViewById(R.id.emailTextView);
            joinView = (TextView) itemView.findViewById(R.id.joinedTextView);
            photoView = (CircleImageView) itemView.findViewById(R.id.photoImageView);
            editPhotoTextView = (TextView) itemView.findViewById(R.id.editPhotoTextView);
            resendVerificationButton = (Button) itemView.findViewById(R.id.resendVerificationEmailButton);
            // Starts hidden; onBindViewHolder shows it only for an unverified email.
            resendVerificationButton.setVisibility(View.GONE);
        }
    }

    public static class RowViewHolder extends RecyclerView.ViewHolder {
        TextView labelView;
        TextView valueView;

        RowViewHolder(View itemView) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(R.id.labelTextView);
            valueView = (TextView) itemView.findViewById(R.id.valueTextView);
        }
    }

    public static class LogOutViewHolder extends RecyclerView.ViewHolder {
        TextView logoutButton;

        LogOutViewHolder(View itemView) {
            super(itemView);
            logoutButton = (TextView) itemView.findViewById(R.id.logOutButton);
        }
    }

    /**
     * Holder for the delete row; onBindViewHolder handles clicks on its whole itemView.
     */
    public static class DeleteViewHolder extends RecyclerView.ViewHolder {
        TextView deleteButton;

        DeleteViewHolder(View itemView) {
            super(itemView);
            deleteButton = (TextView) itemView.findViewById(R.id.logOutButton);
        }
    }

    /**
     * Separator rows have nothing to bind.
     */
    public static class SeparatorViewHolder extends RecyclerView.ViewHolder {
        SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }
}
