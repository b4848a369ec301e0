/*
 * Hosts the settings screens in the activity's content area, starting with SettingsFragment and
 * swapping in a sub-screen whenever a preference names a fragment. Each sub-screen goes on the
 * back stack under its preference key, so the up button pops one level at a time and only closes
 * the activity from the root screen.
 */
package com.syrovik.sunnytrack.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syrovik.sunnytrack.ui.fragment.SettingsFragment;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar _actionBar = getSupportActionBar();
        if (_actionBar != null)
            _actionBar.setDisplayHomeAsUpEnabled(true);

        // Only on a fresh start; after recreation the fragment manager restores the current
        // screen, and replacing it here would drop back to the root.
        if(savedInstanceState == null) {
            FragmentTransaction _fm = getSupportFragmentManager().beginTransaction();
            _fm.replace(android.R.id.content, new SettingsFragment());
            _fm.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            FragmentManager _fm = getSupportFragmentManager();

            if (_fm.getBackStackEntryCount() > 0)
                _fm.popBackStack();
            else
                finish();

            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        final FragmentManager _fm = getSupportFragmentManager();
        final Bundle _args = pref.getExtras();

        // The class comes from the preference's fragment attribute; it gets the preference extras
        // as arguments and the calling screen as target.
        final Fragment _fragment = _fm.getFragmentFactory().instantiate(getClassLoader(), pref.getFragment());
        _fragment.setArguments(_args);
        _fragment.setTargetFragment(caller, 0);

        FragmentTransaction _t = _fm.beginTransaction();
        _t.replace(android.R.id.content, _fragment);
        _t.addToBackStack(pref.getKey());
        _t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        _t.commit();

        return true;
    }
}
