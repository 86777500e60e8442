/*
 * Supplies the two pages of a metronome tab pager, a compose page and a load page, each built from
 * the Rhythm passed in at construction. It also looks up page fragments the pager has already
 * added.
 */
package com.fendebex.pulse.ui.metronome;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fendebex.pulse.data.model.pojos.Rhythm;

public class MetronomeBaseTabsPagerAdapter extends FragmentPagerAdapter {

    private static final int NUMBER_OF_FRAGMENTS = 2;
    private Rhythm composeRhythm;
    private Rhythm loadRhythm;
    /**
     * Kept so getFragment can search for pages added under the pager's tags.
     */
    private FragmentManager fragmentManager;

    MetronomeBaseTabsPagerAdapter(FragmentManager fm, Rhythm composeRhythm, Rhythm loadRhythm) {
        super(fm);
        this.fragmentManager = fm;
        this.composeRhythm = composeRhythm;
        this.loadRhythm = loadRhythm;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        switch (position) {
            case 0:
                return ComposeFragment.newInstance(composeRhythm);
            case 1:
                return LoadFragment.newInstance(loadRhythm);
            // Any position other than 0 and 1 falls back to a compose page.
            default:
                return ComposeFragment.newInstance(composeRhythm);
        }
    }

    @Override
    public int getCount() {
        return NUMBER_OF_FRAGMENTS;
    }

    private String getFragmentTag(int fragmentPosition, int viewPagerId)
    {
        // Matches the tag FragmentPagerAdapter gives the fragments it adds, built from the pager
        // view's id and the item id, which here is the position.
        return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
    }

    public Fragment getFragment(int fragmentPosition, int viewPagerId) {
        // Returns null when that page has not been created yet.
        return fragmentManager.findFragmentByTag(getFragmentTag(fragmentPosition, viewPagerId));
    }
}
