/*
 * Keeps its own list of page fragments. setList replaces that list as a whole, and createFragment
 * and getItemCount only read it, so the page count always equals the list size.
 */
package com.evbetia.player.app.presentation.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager2 adapter over a fixed list of fragments, one page each.
 */
public class BaseFragmentPagerAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    public BaseFragmentPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    public void setList(List<Fragment> list) {
        fragments.clear();
        // A null list leaves the pager with no pages.
        if (list != null) {
            fragments.addAll(list);
        }
        // A full refresh, because any page may have been swapped.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
