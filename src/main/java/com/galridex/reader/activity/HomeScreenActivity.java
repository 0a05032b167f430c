/*
 * Builds a four-tab bar and swaps the fragment in content_frame whenever a tab is chosen. onCreate
 * adds the tabs unselected, registers the listener and only then selects the tab named by
 * GO_TO_TAB, so that selection reaches showTab and fills the frame. TABS supplies both the tab
 * titles and the positions that showTab maps to fragments.
 */
package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.OffersFragment;
import com.galridex.reader.fragments.ProfileFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

/**
 * The home screen: a tab bar over content_frame, which holds the tab's fragment. The extra
 * GO_TO_TAB names the tab to open; My Courses by default.
 */
public class HomeScreenActivity extends AppCompatActivity {

    /**
     * Positions here must match the cases in showTab: index 2 is Profile, so case 2 builds
     * ProfileFragment.
     */
    private static final String[] TABS = {"My Courses", "Discussions", "Profile", "Refer & Earn"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        TabLayout tabs = findViewById(R.id.home_tabs);
        for (String title : TABS) {
            // Adding with false keeps the first tab from being selected before the listener
            // exists.
            tabs.addTab(tabs.newTab().setText(title), false);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Picking the open tab again builds a fresh fragment for it.
                showTab(tab.getPosition());
            }
        });
        // A missing or unknown GO_TO_TAB gives -1, which Math.max turns into 0, the My Courses
        // tab.
        int index = Arrays.asList(TABS).indexOf(getIntent().getStringExtra("GO_TO_TAB"));
        tabs.selectTab(tabs.getTabAt(Math.max(index, 0)));
    }

    private void showTab(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = new DiscussionFragment();
                break;
            case 2:
                fragment = new ProfileFragment();
                break;
            case 3:
                fragment = new OffersFragment();
                break;
            default:
                fragment = new MyCoursesFragment();
                break;
        }
        setTitle(TABS[position]);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
