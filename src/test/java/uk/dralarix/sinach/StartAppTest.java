/*
 * Starts the package's launch activity, checks that it is the first entry of the section class
 * list, and builds a text picture of the screen. The picture holds the title, each drawer entry,
 * and the content frame's view tree. It is printed before the assertions, so it still appears when
 * one of them fails.
 */
package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher does and prints what its screen shows (the README's start
 * command runs this test alone).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherOpensFirstSectionWithDrawerOfAllSections() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("uk.dralarix.sinach");
        String[] sections = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.activity_000_classes);
        // The array holds simple class names, so the launcher's component must be the package
        // prefix plus the first one.
        assertEquals("uk.dralarix.sinach." + sections[0], launch.getComponent().getClassName());

        // Loads the class the launch intent names and runs it through setup (create, start,
        // resume, visible) with that same intent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        StringBuilder screen = new StringBuilder("Title: " + activity.getTitle() + "\nNavigation:");
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            screen.append("\n  ").append(drawer.getAdapter().getItem(i));
        }
        screen.append("\nScreen:");
        describe(activity.findViewById(R.id.content_frame), screen, "  ");
        System.out.println(screen);

        assertEquals(activity.getString(R.string.Facebook70342_activity_title), activity.getTitle().toString());
        // The drawer holds one entry per section plus a trailing Settings entry, hence a count of
        // sections.length + 1 and Settings at index sections.length.
        assertEquals(sections.length + 1, drawer.getAdapter().getCount());
        assertEquals("Settings", drawer.getAdapter().getItem(sections.length));
    }

    /**
     * Writes one line per view, depth-first, with each level indented two spaces more than its
     * parent. Text views add their quoted text and web views the last URL they loaded. A group's
     * children follow it in child order.
     */
    private static void describe(View view, StringBuilder out, String indent) {
        out.append("\n").append(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append("\"");
        }
        if (view instanceof android.webkit.WebView) {
            out.append(" ").append(shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, indent + "  ");
            }
        }
    }
}
