/*
 * Drives the main drawer and the settings screen through Robolectric. Each drawer row is clicked
 * on a freshly built Facebook70342 activity and the next started intent is inspected. The
 * Email32181 row is checked for its SENDTO intent and its analytics log line. The stream-type
 * preference is changed and read back, and Glide's decode format is read by reflection.
 */
package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new activity per click means every click starts from the same drawer state.
     */
    private Intent clickDrawerEntry(int position) {
        Facebook70342 activity = Robolectric.buildActivity(Facebook70342.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        // The position is passed both as the row position and as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        // Idling runs click handling posted to the main thread before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawerStartsEachActivitySection() {
        String[] sections = app.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < sections.length; i++) {
            // The Email32181 entry sends mail instead of opening a screen, so it is checked
            // separately below.
            if (!sections[i].equals("Email32181")) {
                assertEquals("uk.dralarix.sinach." + sections[i], clickDrawerEntry(i).getComponent().getClassName());
            }
        }
        // The row after the last section, at index sections.length, opens SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), clickDrawerEntry(sections.length).getComponent().getClassName());
    }

    @Test
    public void emailEntrySendsConfiguredEmailAndLogsIt() {
        String[] sections = app.getResources().getStringArray(R.array.activity_000_classes);
        Intent email = clickDrawerEntry(java.util.Arrays.asList(sections).indexOf("Email32181"));
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // For a mailto URI the scheme-specific part is the address itself.
        assertEquals(app.getString(R.string.Email32181_address), email.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.Email32181_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email32181_text), email.getStringExtra(Intent.EXTRA_TEXT));
        boolean logged = false;
        // Other Analytics lines may be present; any one starting with "Email / " and the address
        // is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            logged |= item.msg.startsWith("Email / " + app.getString(R.string.Email32181_address));
        }
        assertTrue(logged);
    }

    @Test
    public void settingsListStreamTypeAndChangeIsReadBack() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference streamType = (ListPreference) fragment.findPreference(PodcastPreferences.STREAM_TYPE);
        // With nothing stored yet, the expected stream type is StreamType.STREAM.
        assertEquals(StreamType.STREAM, PodcastPreferences.getStreamType(activity));
        // ListPreference.setValue persists the value, so a read through the application context
        // sees DOWNLOAD.
        streamType.setValue(StreamType.DOWNLOAD.name());
        assertEquals(StreamType.DOWNLOAD, PodcastPreferences.getStreamType(app));
    }

    @Test
    public void glideFindsModuleInManifestAndDecodesArgb8888() throws Exception {
        // Glide keeps its decode format in a private field, so reflection is used on the singleton
        // that Glide.get builds.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(app)));
    }
}
