/*
 * Hosts the settings screens in the activity's content area, starting with SettingsFragment, and
 * opens each nested screen that a preference names as its fragment. Nested screens go on the back
 * stack under their preference key, so the Up button pops one screen at a time and finishes the
 * activity only from the root screen.
 */
package com.syrovik.sunnytrack.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show back button in left of the action bar / app bar
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the fragment that was shown, so adding
        // SettingsFragment again here would put a second copy on top of it.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, new SettingsFragment());
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is always consumed here; the activity finishes only when fm.getBackStackEntryCount() is zero.
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        FragmentManager fm = getSupportFragmentManager();
        Bundle args = pref.getExtras();
        // Builds the fragment class named by the preference through the fragment factory, then
        // hands it the preference's extras as arguments and the calling screen as its target.
        Fragment frag = fm.getFragmentFactory().instantiate(
                this.getClassLoader(), pref.getFragment());
        frag.setArguments(args);
        frag.setTargetFragment(caller, 0);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(android.R.id.content, frag);
        transaction.addToBackStack(pref.getKey());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        // Returning true tells the calling preference screen that this activity handled the
        // navigation.
        return true;
    }
}
