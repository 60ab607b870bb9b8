/*
 * Supplies four pages to a FragmentPagerAdapter: scan at 0, archive at 1, history at 2 and
 * settings at 3. The scan and history fragments are created once and kept in fields. Archive and
 * settings get a fresh instance on each getItem call, and no page has a title.
 */
package app.history;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class HistoryPagerAdapter extends FragmentPagerAdapter {

    private ScanFragment scanFragment;
    private HistoryFragment historyFragment;

    public HistoryPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    /**
     * Any position outside 0–3 returns null; getCount reports 4 to match the cases.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                if (scanFragment == null) {
                    scanFragment = ScanFragment.newInstance();
                }

                return scanFragment;

            case 1:
                return new ArchiveFragment();

            case 2:
                if (historyFragment == null) {
                    historyFragment = HistoryFragment.newInstance();
                }

                return historyFragment;


            case 3:
                return new SettingsFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;

    }
}
