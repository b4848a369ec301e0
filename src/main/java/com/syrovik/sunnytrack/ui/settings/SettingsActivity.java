package com.syrovik.sunnytrack.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Hosts the settings fragments in android.R.id.content and opens sub-screens requested by
 * preferences.
 */
public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.e {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show back button in left of the action bar / app bar
        androidx.appcompat.app.ActionBar actionBar = L();
        if (actionBar != null) {
            actionBar.s(true);
        }
        // On recreation the FragmentManager restores the fragment already shown; adding another
        // here would stack a second SettingsFragment.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = C().i();
            transaction.o(android.R.id.content, new SettingsFragment());
            transaction.h();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is always consumed here; the activity finishes only when fm.b0() is zero.
        if (item.getItemId() == android.R.id.home) {
            FragmentManager fm = C();
            if (fm.b0() > 0) {
                fm.D0();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean r(PreferenceFragmentCompat caller, Preference pref) {
        FragmentManager fm = C();
        Bundle args = pref.l();
        Fragment frag = fm.e0().a(
                this.getClassLoader(), pref.n());
        frag.s1(args);
        // The calling preference fragment is set as target so the opened fragment can reach it.
        frag.setTargetFragment(caller, 0);
        FragmentTransaction transaction = fm.i();
        transaction.o(android.R.id.content, frag);
        transaction.g(pref.q());
        transaction.r(4097);
        transaction.h();
        return true;
    }
}
