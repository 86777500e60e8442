/*
 * Builds an About screen as a fixed twelve-row list. AboutFragment inflates the layout, turns on
 * the toolbar's up button and title, and hands itself to AboutAdapter, which picks a row layout by
 * position and binds the header, link rows and text rows from resources. Link rows launch web,
 * share or contact actions directly from the adapter. Text-row clicks call back into
 * AboutFragment.loadHTML, which forwards a page code to the host activity's
 * OnFragmentInteractionListener. Both listeners are taken from the host activity in onAttach and
 * cleared in onDetach, so the callbacks need an attached fragment.
 */
package com.fendebex.pulse.ui.about;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.utilities.Utils;
import com.fendebex.pulse.utilities.ZenDeskUtility;
import com.fendebex.pulse.utilities.analytics.SBAnalyticsUtils;
import com.obroro.fendebex.R;

public class AboutFragment extends Fragment {

  /**
   * Host activity, cast in onAttach; it receives the feedback request from onContactRequested and
   * is null after onDetach.
   */
  private AboutInteractionListener aboutListener;

  /**
   * Host activity, cast in onAttach; it receives the page codes chosen by loadHTML.
   */
  private OnFragmentInteractionListener mListener;

  public AboutFragment() {
    // Required empty public constructor
  }

  /**
   * Creates the fragment with an empty argument bundle; nothing is read back from it.
   */
  public static AboutFragment newInstance() {
    AboutFragment fragment = new AboutFragment();
    Bundle args = new Bundle();

    fragment.setArguments(args);
    return fragment;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_about, container, false);

    // Toolbar setting
    ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
    // The cast above assumes the host is a BaseActivity; the action bar itself may be absent, so
    // it is only configured when present.
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.ABOUT_NAVTITLE);
    }

    // The adapter gets this fragment so it can read resources, start activities and cast back to
    // call loadHTML.
    AboutAdapter aboutAdapter = new AboutAdapter(this);

    recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
    // A fixed size fits here because getItemCount always returns 12.
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    recyclerView.addItemDecoration(new DividerDecoration(getContext()));
    recyclerView.setAdapter(aboutAdapter);

    return rootView;
  }

  public void onContactRequested() {
    aboutListener.OnAppFeedbackRequested();
  }

  /**
   * Maps an adapter position to a page code for the host: position 9 sends 39, 10 sends 40 and 11
   * sends 41, and any other position, such as 8, sends -1. The fragment must be attached, because
   * onDetach sets mListener to null.
   */
  public void loadHTML(int position) {

    // Text rows 9 to 11 open the matching HTML pages
    switch (position - 9) {
      case 2:
        mListener.onFragmentInteraction(41);
        break;
      case 1:
        mListener.onFragmentInteraction(40);
        break;
      case 0:
        mListener.onFragmentInteraction(39);
        break;
      default:
        mListener.onFragmentInteraction(-1);

    }


  }

  /**
   * Holds the list created in onCreateView; the adapter reads all its row data from resources.
   */
  RecyclerView recyclerView;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Both listeners come from the same activity, so it must implement both
    // OnFragmentInteractionListener and AboutInteractionListener; a failed cast is passed to
    // Utils.throwClassCastException.
    try {
      mListener = (OnFragmentInteractionListener) getActivity();
      aboutListener = (AboutInteractionListener) getActivity();
    } catch (ClassCastException e) {
      Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so the fragment keeps no reference to a detached activity; after this, loadHTML and
    // onContactRequested have no listener to call.
    mListener = null;
    aboutListener = null;
  }

  /**
   * Implemented by the host activity to receive the feedback request raised by onContactRequested.
   */
  public interface AboutInteractionListener {
    void OnAppFeedbackRequested();
  }

  /*
******************************************
     Adapter class
******************************************
 */

  static class AboutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder to choose one
     * of four row layouts.
     */
    public static final int HEADER_TYPE = 0;
    public static final int ROW_IMAGE_TYPE = 1;
    public static final int SEPARATOR_TYPE = 2;
    public static final int ROW_TEXT_TYPE = 3;
    Fragment fragment;
    /**
     * Set only when a text row is bound, from the ABOUT_TEXT string array.
     */
    String[] text;
    /**
     * Used by the row at position 7 to check login state and open the contact flow.
     */
    ZenDeskUtility zenDeskUtility = new ZenDeskUtility();

    public AboutAdapter(Fragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      // This stays null only for a type outside the four codes, and getItemViewType returns none.
      RecyclerView.ViewHolder viewHolder = null;
      if (viewType == HEADER_TYPE) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_header_about, parent, false);
        viewHolder = new HeaderViewHolder(view);
      } else if (viewType == ROW_IMAGE_TYPE) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_social_media, parent, false);
        viewHolder = new RowImageViewHolder(view);
      } else if (viewType == SEPARATOR_TYPE) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_separator, parent, false);
        viewHolder = new SeparatorViewHolder(view);
      } else if (viewType == ROW_TEXT_TYPE) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_help, parent, false);
        viewHolder = new TextRowViewHolder(view);
      }

      return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

      if (viewHolder instanceof HeaderViewHolder) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
        headerViewHolder.textView.setText(
            fragment.getResources().getString(R.string.ABOUT_HEADER_APP_VERSION) + " " + Utils.Companion
                .getUserPresentableAppVersionName());
        headerViewHolder.copyrightView.setText(String.format(
            fragment.getResources().getString(R.string.ABOUT_COPYRIGHT_NOTICE),
            "2017"));
      }

      // Positions 1 to 7 are link rows. Each takes its label from ABOUT_TEXT[position - 1] and its
      // icon from about_imgs[position - 1], so position 3 reads index 2 of both arrays. about_imgs
      // needs at least seven entries; a missing entry yields the -1 default from getResourceId.
      if (position > 0 && position < 8) {

        String text[] = fragment.getResources().getStringArray(R.array.ABOUT_TEXT);
        TypedArray imgs = fragment.getResources().obtainTypedArray(R.array.about_imgs);
        int currentIcon = imgs.getResourceId(position - 1, -1);
        // The TypedArray is released right after the single lookup, as the platform requires for
        // obtained typed arrays.
        imgs.recycle();
        RowImageViewHolder imageViewHolder = (RowImageViewHolder) viewHolder;
        imageViewHolder.textView.setText(text[position - 1]);
        imageViewHolder.imageView.setImageResource(currentIcon);

        imageViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = null;

            // The bound position is captured as final, so a click acts on the row as it was bound.
            // Positions 1 to 5 each open a fixed web page, 6 opens a plain-text share chooser, and
            // 7 starts the contact flow.
            switch (position) {
              case 1:
                intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.example-metronome.example"));
                break;
              case 2:
                intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://m.facebook.com/examplemetronome"));
                break;
              case 3:
                intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://mobile.twitter.com/examplemetronome"));
                break;
              case 4:
                intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.instagram.com/examplemetronome"));
                break;
              case 5:

                intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.fendebex.pulse"));
                break;
              case 6:
                // The share is tracked before the chooser opens; this case starts its own activity
                // and leaves intent null.
                SBAnalyticsUtils.INSTANCE.trackShareButton();

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                // Add data to the intent, the receiving app will decide
                // what to do with it.
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing App");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                    "Example Metronome Android App \u2013 The app for the 21st century metronome\n\n\n"
                        + "https://play.google.com/store/apps/details?id=com.fendebex.pulse");

                fragment.getActivity()
                    .startActivity(Intent.createChooser(shareIntent, "Share App"));

                break;
              case 7:
                // Login state is read first because handleContactUs takes it as an argument.
                boolean isUserLoggedIn = zenDeskUtility.isUserLoggedIn(fragment);
                zenDeskUtility.handleContactUs(isUserLoggedIn, fragment.getActivity());
                break;
              default:
                break;
            }

            // Only cases 1 to 5 set intent; cases 6 and 7 and unknown positions reach here with
            // null and start nothing more.
            if (intent != null) {
              fragment.getActivity().startActivity(intent);
            }
          }
        });
      } else if (position > 8 && position < 12) {
        // Positions 9 to 11 are text rows, labelled from ABOUT_TEXT[position - 1]. Position 11
        // reads index 10, so the array needs at least eleven entries; index 7 is never shown
        // because position 8 is a separator.
        TextRowViewHolder textRowViewHolder = (TextRowViewHolder) viewHolder;

        text = fragment.getResources().getStringArray(R.array.ABOUT_TEXT);
        textRowViewHolder.textView.setText(text[position - 1]);

        // The cast assumes the adapter was built with an AboutFragment, as onCreateView does.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ((AboutFragment) fragment).loadHTML(position);
          }
        });
      }
    }

    @Override
    public int getItemCount() {
      // Fixed at 12 rows: the header at 0, link rows 1 to 7, a separator at 8 and text rows 9 to
      // 11.
      return 12;
    }

    @Override
    public int getItemViewType(int position) {
      // Position 8, and any position above 11, falls through to the separator type.
      switch (position) {
        case 0:
          return HEADER_TYPE;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          // for a row which is a link
          return ROW_IMAGE_TYPE;
        case 9:
        case 10:
        case 11:
          return ROW_TEXT_TYPE;
        default:
          return SEPARATOR_TYPE;
      }
    }

    /**
     * Holds the label and icon of a link row inflated from row_social_media.
     */
    public static class RowImageViewHolder extends RecyclerView.ViewHolder {

      TextView textView;
      ImageView imageView;

      RowImageViewHolder(View view) {
        super(view);

        textView = (TextView) view.findViewById(R.id.textView);
        imageView = (ImageView) view.findViewById(R.id.imageView);
      }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

      TextView textView;
      TextView copyrightView;

      HeaderViewHolder(View view) {
        super(view);

        textView = (TextView) view.findViewById(R.id.versionView);
        copyrightView = (TextView) view.findViewById(R.id.copyrightView);
      }
    }

    public static class TextRowViewHolder extends RecyclerView.ViewHolder {

      TextView textView;

      TextRowViewHolder(View view) {
        super(view);

        textView = (TextView) view.findViewById(R.id.textView);
      }
    }

    /**
     * Has no views to bind; onBindViewHolder binds nothing for it because position 8 lies outside
     * both row ranges.
     */
    public static class SeparatorViewHolder extends RecyclerView.ViewHolder {

      SeparatorViewHolder(View view) {
        super(view);

      }
    }
  }
}
