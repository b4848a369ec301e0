/*
 * Hosts the help screens in one container. The contents list is added on first creation, and each
 * selected article replaces it with a back-stack entry, so Back returns to the list.
 */
package com.syrovik.sunnytrack.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.ui.fragment.HelpArticleViewFragment;
import com.syrovik.sunnytrack.ui.fragment.HelpContentsFragment;

public class HelpActivity extends AppCompatActivity
        implements HelpContentsFragment.OnArticleSelectedListener {

    @Override
    public void onArticleSelected(int articleId) {

        HelpArticleViewFragment articleViewFragment = HelpArticleViewFragment.newInstance(articleId);

        // Replace fragment to help_fragment_container

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.help_fragment_container, articleViewFragment);

        // The unnamed back-stack entry lets Back undo the replace and show the contents again;
        // without it, Back would leave the activity.
        ft.addToBackStack((String) null);
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The Up arrow is drawn as a close icon, and onOptionsItemSelected closes the activity
            // rather than navigating up.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
        }

        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            HelpContentsFragment contentsFragment = HelpContentsFragment.newInstance();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.add(R.id.help_fragment_container, contentsFragment);

            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Home finishes the activity at any depth, including with an article open, instead
                // of popping the back stack.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
