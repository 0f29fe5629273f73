/*
 * Hosts the main call-log screen: a ViewPager with one CallLogFragment per entry in TITLE_RES_IDS,
 * linked to a sliding tab strip, plus a button that opens the system dialer. The page count, the
 * tab titles and the position passed to each page all come from that one array, so adding a title
 * adds a page.
 */
package com.pa.calllog.tracker.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.analytics.AnalyticsTracker;
import com.pa.calllog.tracker.base.TrackedFragment;
import com.pa.calllog.tracker.util.DialogUtils;
import com.pa.calllog.tracker.view.SlidingTabLayout;

public class LogsPagerFragment extends TrackedFragment {

    /**
     * Tab titles in page order. The array index is the position passed to
     * CallLogFragment.newInstance, so reordering it changes which page shows which list.
     */
    private static final int TITLE_RES_IDS[] = {
            R.string.title_section1,
            R.string.title_section2,
            R.string.title_section3,
            R.string.title_section4,
    };
    /**
     * Filled by LogsPagerFragmentMembersInjector during onViewCreated; the dialer click handler
     * uses it.
     */
    AnalyticsTracker analytics;


    @Override
    public String getScreenName() {
        return "Logs Pager Fragment";
    }

    public LogsPagerFragment() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main_log, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fragment is injected before the dialer listener is attached, so analytics is set by
        // the time any click arrives.
        super.onViewCreated(view, savedInstanceState);
        ((CHMApp) getActivity().getApplication()).getComponent().injectLogsPagerFragment(this);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pagerCallLogs);
        // With four pages, a limit of 3 keeps every page alive from any position, so swiping never
        // recreates a page.
        viewPager.setOffscreenPageLimit(3);
        // The child fragment manager ties the pages' lifecycle to this fragment rather than to the
        // activity.
        viewPager.setAdapter(new LogsPagerAdapter(getChildFragmentManager()));
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.tabStripPagerCallLogs);
        slidingTabLayout.setViewPager(viewPager);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        view.findViewById(R.id.imgBtnDialer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Starts the dialer only if some activity resolves the intent; otherwise an alert
                // is shown instead of letting startActivity throw.
                if (getActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                } else {
                    DialogUtils.showAlert(getActivity(),
                            R.string.app_name,
                            R.string.operation_not_available);
                }
                // The event is sent on every tap, including when no dialer was found.
                analytics.trackEvent("General", "Dialer Launched", "LogsPager");
            }
        });
    }

    public class LogsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public LogsPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page differs only by its position; the second argument is the same for all of
            // them.
            return CallLogFragment.newInstance(position, "Selected");
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position must lie within 0 to getCount() minus 1, which the pager guarantees.
            return getString(TITLE_RES_IDS[position]);
        }

        @Override
        public int getCount() {
            return TITLE_RES_IDS.length;
        }
    }

}
