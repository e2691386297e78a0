package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTracksAndPlayerStateAndHandOnClicksAndContextMenus() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio628636/playlist_2";
        Playlist playlist = expander.fromResources(app, R.array.Audio628636_track_files, R.array.Audio628636_track_titles,
                R.array.Audio628636_track_descriptions, R.array.Audio628636_track_types).build();
        playlist.setCurrentIndex(1);
        playlist.state = AudioService.State.Paused;
        List<String> calls = new ArrayList<String>();
        PlaylistAdapter adapter = new PlaylistAdapter(app, position -> calls.add("click " + position),
                (menu, position) -> menu.add(0, position, 0, "Info"), playlist, R.layout.audio_list_row_audio628636);
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View first = list.getChildAt(0);
        View current = list.getChildAt(1);
        assertEquals("Evening / A higher three-second tone / Paused", text(current, R.id.row_title) + " / "
                + text(current, R.id.row_description) + " / " + text(current, R.id.row_state));
        assertEquals(View.VISIBLE, current.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.row_state).getVisibility());

        current.performClick();
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        current.createContextMenu(menu);
        assertEquals("[click 1]", calls.toString());
        assertEquals("the menu's items carry the row", 1, menu.getItem(0).getItemId());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
