package com.fendebex.pulse.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obroro.fendebex.R;

import java.text.Collator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lets the user pick a country; the ISO code is stored under "country" and shown by its display
 * name. It sits inside UserParentFragment and hands the choice to it, which saves it when
 * editing a profile or moves on to the photo step during sign-up.
 */
public class UserCountryFragment extends Fragment implements StringSelectionWithHeaderAdapter.RowListener {

    /**
     * Code chosen on this screen; null until a row is tapped, so saving without a tap leaves the
     * stored value alone.
     */
    String country;

    public static UserCountryFragment newInstance() {
        return new UserCountryFragment();
    }

    public UserCountryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_style_and_instrument, container, false);
        setHasOptionsMenu(true);

        // Sorted by display name, so the list reads alphabetically in the user's language.
        TreeMap<String, String> byName = new TreeMap<>(Collator.getInstance());
        for (String code : Locale.getISOCountries()) {
            byName.put(new Locale("", code).getDisplayCountry(), code);
        }
        LinkedHashMap<String, String> options = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : byName.entrySet()) {
            options.put(entry.getValue(), entry.getKey());
        }
        StringSelectionWithHeaderAdapter adapter = new StringSelectionWithHeaderAdapter(this,
                getString(R.string.USER_SETTINGS_NAVTITLE_COUNTRY), options);
        adapter.setSelectedString(((UserParentFragment) getParentFragment()).getCountry());

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.USER_SETTINGS_NAVTITLE_COUNTRY);
        }
        return rootView;
    }

    @Override
    public void onSelectionChanged(String selected, int position) {
        country = selected;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.nextAction) {
            return false;
        }
        if (country != null) {
            ((UserParentFragment) getParentFragment()).setCountry(country);
        }
        ((UserParentFragment) getParentFragment()).onOKClick(22);
        return true;
    }
}
