package uk.dralarix.sinach;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of every section screen: sets the section's layout inside the navigation drawer, which
 * lists every section of getActivityClassNames() and the settings, and calls the section's hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Checks a section's configured requirement: "none", or a system feature the device must have.
     */
    public static class ConfigChecker {
        public boolean check(Context context, String requirement) {
            return "none".equals(requirement) || context.getPackageManager().hasSystemFeature(requirement);
        }
    }

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /** The simple class names of the sections, in navigation order. */
    public abstract String[] getActivityClassNames();

    /** The section's type name, as the analytics events give it. */
    protected abstract String getActivityName();

    /** The section's title. */
    protected abstract String getActivityTitle();

    /** True when the section's configuration is met; only then are its ads set up. */
    protected abstract boolean checkConfiguration();

    /** Sets the section's own layout with setContentView. */
    protected abstract void setContentLayout();

    /** Sets up the section's ads. */
    public void loadAds() {
    }

    /** Colours the section's controls; -1 leaves a colour as the theme gives it. */
    protected void setControlColors(int backgroundColor, int foregroundColor) {
    }

    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        if (checkConfiguration()) {
            loadAds();
        }
        Analytics.logEvent(getActivityName(), "Open", getActivityTitle());
    }

    /**
     * Places the section's layout in the drawer's content frame and fills the navigation list.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.andromo_drawer);
        ViewGroup content = (ViewGroup) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(layoutResID, content, true);

        final String[] classNames = getActivityClassNames();
        List<String> titles = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.activity_000_titles)));
        titles.add(getString(R.string.settings));
        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(Gravity.START);
                if (position < classNames.length) {
                    ActivityLauncher.openSection(AndromoActivity.this, classNames[position], null);
                } else {
                    ActivityLauncher.openSection(AndromoActivity.this, "SettingsActivity", null);
                }
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_open, R.string.navigation_close);
        drawerLayout.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        setControlColors(-1, -1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
