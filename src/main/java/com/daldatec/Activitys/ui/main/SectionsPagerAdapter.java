/*
 * Supplies the two tabs of the query screen: position 0 creates a FragmentDetalhado and position 1
 * a FragmentSomados, titled from TAB_TITLES in the same order.
 */
package com.daldatec.Activitys.ui.main;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.daldatec.R;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Indexed by page position, so its order must match getItem and its length must match the
     * count of 2.
     */
    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.detalhado, R.string.somado};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    /**
     * Any position other than 0 or 1 returns null; getCount keeps the pager inside that range.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        switch (position) {
            case 0:
                return new FragmentDetalhado();
            case 1:
                return new FragmentSomados();
        }return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position indexes TAB_TITLES directly, so it must be 0 or 1.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // Show 2 total pages.
        return 2;
    }
}
