/*
 * Builds the parcels screen as one ViewPager inflated from the layout and returned as the
 * fragment's view. Its adapter creates each page on demand through ParcelsStatus.newInstance and
 * lets the pager save and drop pages it no longer holds. The titles array alone fixes both the
 * number of pages and their labels.
 */
package com.velvotro.express.nickon.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvotro.express.nickon.R;

/**
 * Hosts the parcel status tabs. Page i is a ParcelsStatus for status i, so the titles follow the
 * order of ParcelsStatus.statusCodes.
 */
public class Parcels extends Fragment {

    private final int[] titles = {
            R.string.label_parcel_waiting_status,
            R.string.label_parcel_on_warehouse_status,
            R.string.label_parcel_ready_to_send,
            R.string.label_parcel_on_packaging,
            R.string.label_parcel_packed,
            R.string.label_parcel_waiting_for_delivery_pay,
            R.string.label_parcel_paid,
            R.string.label_parcel_sent,
            R.string.label_parcel_delivered
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_parcels, container, false);
        // The pages go into this fragment's child manager, so they are nested under it and
        // attached and saved with it, not with the activity.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ParcelsStatus.newInstance(position);
            }

            @Override
            public int getCount() {
                // Nine titles give nine pages; adding or removing one changes the count with no
                // other edit here.
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // getString needs the fragment to be attached, which holds while the pager asks
                // for titles.
                return getString(titles[position]);
            }
        });
        return pager;
    }

}
