/*
 * Shows the help screen. On first creation it adds the contents list fragment to the container.
 * When that list reports a selected article, it replaces the list with an article fragment for
 * that raw resource and records the swap on the back stack, so Back returns to the list.
 */
package com.syrovik.sunnytrack.ui.help;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syrovik.sunnytrack.R;

public class HelpActivity extends AppCompatActivity implements HelpContentsFragment.OnArticleSelectedListener {

    @Override
    public void onArticleSelected(int pRawResId) {
        HelpArticleViewFragment   vAtcFrag = HelpArticleViewFragment.newInstance(pRawResId);
        FragmentTransaction      vFragTx = getSupportFragmentManager().beginTransaction();
        vFragTx.replace(R.id.help_fragment_container, vAtcFrag);
        vFragTx.addToBackStack(null);    // Enables "back" support by adding the transaction to the back stack.
        vFragTx.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        androidx.appcompat.app.ActionBar vBar = getSupportActionBar();
        if (vBar != null) {
            vBar.setDisplayHomeAsUpEnabled(true);
            vBar.setHomeAsUpIndicator(R.drawable.ic_close);
        }

        // After a recreation the fragment manager has restored the contents and any open article.
        if (savedInstanceState == null) {
            HelpContentsFragment    vContFrag = HelpContentsFragment.newInstance();
            FragmentTransaction    vFragTx = getSupportFragmentManager().beginTransaction();
            vFragTx.add(R.id.help_fragment_container, vContFrag);
            vFragTx.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The close icon ends the whole help screen, even while an article is open, instead of
            // stepping back to the list.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
