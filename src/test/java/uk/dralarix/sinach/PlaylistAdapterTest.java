/*
 * Checks PlaylistAdapter and SelectiveDividerItemDecoration inside a real RecyclerView that is
 * measured and laid out at a fixed size, so child views exist. The first test builds a two-track
 * playlist from the Audio628636 resource arrays and marks track 1 as current and paused. It then
 * checks the row texts, the state label's visibility, and how clicks and context menus reach the
 * supplied callbacks. The second test swaps the decoration's divider for a drawable that records
 * its bounds, and checks where it is drawn in vertical and horizontal lists.
 */
package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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
        // Index 1 is the second track, so only that row should show the player state.
        playlist.setCurrentIndex(1);
        playlist.state = AudioService.State.Paused;
        List<String> calls = new ArrayList<String>();
        // The click callback records "click" plus the position. The context-menu callback adds an
        // item whose id is the row position, so the menu shows which row it came from.
        PlaylistAdapter adapter = new PlaylistAdapter(app, position -> calls.add("click " + position),
                (menu, position) -> menu.add(0, position, 0, "Info"), playlist, R.layout.audio_list_row_audio628636);
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        // Without an exact measure and a layout pass the RecyclerView creates no children, and
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View first = list.getChildAt(0);
        View current = list.getChildAt(1);
        assertEquals("Evening / A higher three-second tone / Paused", text(current, R.id.row_title) + " / "
                + text(current, R.id.row_description) + " / " + text(current, R.id.row_state));
        assertEquals(View.VISIBLE, current.findViewById(R.id.row_state).getVisibility());
        // Rows other than the current one hide the state label entirely.
        assertEquals(View.GONE, first.findViewById(R.id.row_state).getVisibility());

        current.performClick();
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        current.createContextMenu(menu);
        // Exactly one click is recorded, for row 1; building the context menu adds none.
        assertEquals("[click 1]", calls.toString());
        // The context-menu callback received position 1 and used it as the item id.
        assertEquals("the menu's items carry the row", 1, menu.getItem(0).getItemId());
    }

    @Test
    public void dividerIsDrawnInTheGapReservedBeforeEachDividingRowInBothOrientations() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int orientation : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            // The divider set through reflection below replaces whatever drawable the constructor
            // chose.
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(app, null, orientation);
            List<Rect> drawn = new ArrayList<Rect>();
            ShapeDrawable divider = new ShapeDrawable() {
                @Override
                public void draw(Canvas canvas) {
                    // copyBounds returns a copy, so each entry keeps the bounds of its own draw
                    // call.
                    drawn.add(copyBounds());
                }
            };
            // The sizes differ (3 wide, 2 high), so the assertions can tell which one the
            // decoration used: height for vertical lists, width for horizontal ones.
            divider.setIntrinsicWidth(3);
            divider.setIntrinsicHeight(2);
            Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
            field.setAccessible(true);
            field.set(decoration, divider);
            RecyclerView list = new RecyclerView(app);
            list.setLayoutManager(new LinearLayoutManager(app, orientation, false));
            list.addItemDecoration(decoration);
            // Three 100 by 100 rows whose holders all implement DividerAware and ask for a
            // divider.
            list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                    View row = new View(app);
                    row.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                    return new DividingHolder(row);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                }

                @Override
                public int getItemCount() {
                    return 3;
                }
            });
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 480);
            // Drawing the list runs the decoration's drawing pass, which fills drawn.
            list.draw(new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)));

            View second = list.getChildAt(1);
            Rect gap = new Rect();
            // Reads the insets the decoration reserved around the second row; the divider is
            // expected to begin where that gap begins.
            list.getLayoutManager().calculateItemDecorationsForChild(second, gap);
            // Only the first recorded draw is checked, and it is expected in the gap before the
            // row at index 1.
            Rect bounds = drawn.get(0);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Vertical example: if the second row's top is 102 with a 2-pixel gap, the divider
                // spans y 100 to 102 across the full width of 480.
                assertEquals(new Rect(0, second.getTop() - gap.top, 480, second.getTop() - gap.top + 2), bounds);
            } else {
                // Horizontal: the same rule along x, with the width of 3 and the full height of
                // 480.
                assertEquals(new Rect(second.getLeft() - gap.left, 0, second.getLeft() - gap.left + 3, 480), bounds);
            }
        }
    }

    /**
     * Holder that asks for a divider for every row it holds.
     */
    static class DividingHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        DividingHolder(View row) {
            super(row);
        }

        @Override
        public boolean shouldDivide() {
            return true;
        }
    }

    /**
     * Finds a TextView in the row by id and returns its text as a String.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
