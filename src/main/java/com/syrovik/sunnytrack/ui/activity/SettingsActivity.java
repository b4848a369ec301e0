package com.syrovik.sunnytrack.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.e;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.h;
import androidx.fragment.app.m;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syrovik.sunnytrack.ui.fragment.SettingsFragment;

/**
 * Settings host activity that also opens nested preference screens in place of the current one.
 */
public class SettingsActivity extends e implements PreferenceFragmentCompat.e {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.a_2 _actionBar = m();
        if (_actionBar != null)
            _actionBar.d(true);

        // The settings fragment is created only on a fresh start; when savedInstanceState is
        // non-null, none is added here.
        if(savedInstanceState == null) {
            m _fm = i().a();
            _fm.b(android.R.id.content, new SettingsFragment());
            _fm.a();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed in both branches, so the superclass never sees it.
        if(item.getItemId() == android.R.id.home) {
            h _fm = i();

            if (_fm.b() > 0)
                _fm.e();
            else
                finish();

            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean a(PreferenceFragmentCompat caller, Preference pref) {
        final h _fm = i();
        final Bundle _args = pref.c();

        // The fragment is built from a name the preference supplies, using this activity's class
        // loader, and gets the preference's arguments.
        final Fragment _fragment = _fm.c().a(getClassLoader(), pref.e());
        _fragment.m(_args);
        _fragment.a(caller, 0);

        m _t = _fm.a();
        _t.b(android.R.id.content, _fragment);
        _t.a(pref.h());
        _t.a(4097);
        _t.a();

        // Returning true tells the caller this request is handled here.
        return true;
    }
}
