/*
 * Builds the two-tab main screen: the pager adapter gets the chat list fragment and the media
 * fragment with their titles, in that order, so page 0 is chats and page 1 is media.
 */
package com.calnonex.whatsdeletedmessages;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: the Chats and Media tabs on a ViewPager whose tab strip shows their titles.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ChatFragment(), "Chats");
        adapter.addFragment(new MediaFragment(), "Media");
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
    }
}
