/*
 * Launches the app the same way AppStart does and checks that the pager has the Chats and Media
 * pages, in that order, and that both fragments have views. The second page's view exists without
 * swiping, because a ViewPager also creates the page next to the current one.
 */
package com.calnonex.whatsdeletedmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsChatsAndMediaTabs() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) AppStart.launch();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Chats", pager.getAdapter().getPageTitle(0));
        assertEquals("Media", pager.getAdapter().getPageTitle(1));
        java.util.List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertTrue(fragments.get(0) instanceof ChatFragment && fragments.get(0).getView() != null);
        assertTrue(fragments.get(1) instanceof MediaFragment && fragments.get(1).getView() != null);
    }
}
