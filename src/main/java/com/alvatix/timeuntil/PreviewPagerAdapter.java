/*
 * Serves a prebuilt list of fragments to ImageEditingwidget's theme pager.
 */
package com.alvatix.timeuntil;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of ImageEditingwidget's theme pager: page i shows the preview made for theme i + 1.
 */
public class PreviewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Held by reference, so the page count follows the list; its elements must be Fragments.
     */
    private final List<Object> previews;

    public PreviewPagerAdapter(ImageEditingwidget activity, FragmentManager fm, List<Object> previews) {
        super(fm);
        this.previews = previews;
    }

    @Override
    public Fragment getItem(int position) {
        // A non-Fragment element throws ClassCastException here.
        return (Fragment) previews.get(position);
    }

    @Override
    public int getCount() {
        return previews.size();
    }
}
