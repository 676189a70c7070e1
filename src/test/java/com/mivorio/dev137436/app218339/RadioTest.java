package com.mivorio.dev137436.app218339;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RadioTest {

    private Radio25163 page;
    private RecyclerView list;

    @Before
    public void startPage() {
        Host.setUp();
        page = Host.start(Radio25163.class, null).get();
        list = (RecyclerView) page.findViewById(R.id.recycler);
        assertTrue(Host.waitFor(() -> list.getChildCount() == 4));
    }

    @Test
    public void startsOnItsStations() {
        assertEquals("Radio", page.getTitle());
        assertEquals("Stand-in Station", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysIt() {
        list.getChildAt(2).performClick();
        final AudioService service = Host.service(AudioService.class);
        assertTrue(Host.waitFor(() -> service.isPlaying()));
        assertEquals("Sample Tone", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shareFromARowsContextMenu() {
        Host.selectContextMenuItem(page, list.getChildAt(3), 4);
        final android.content.Intent share = org.robolectric.Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals("Listening to Sample Download http://127.0.0.1:8090/download.mp3",
                share.getStringExtra(android.content.Intent.EXTRA_TEXT));
    }
}
