/*
 * Supplies the three tabs of the main pager: positions 0, 1 and 2 become StatusFragment instances
 * of the IMAGES, VIDEOS and DOWNLOADS types, titled from TAB_TITLES at the same index.
 */
package pririzo.statussaver.ui.main;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import pririzo.statussaver.R;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.images, R.string.videos, R.string.downloads};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return StatusFragment.newInstance(position);
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // Must match the length of TAB_TITLES, since getPageTitle indexes it directly by position.
        return 3;
    }


}
