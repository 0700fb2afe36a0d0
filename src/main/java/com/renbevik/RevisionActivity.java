/*
 * Shows a release-history screen by rendering an HTML string resource into a TextView and setting
 * up the action bar so its home arrow goes back. The fromHtml call uses the flag-taking overload
 * on Android N and later and the single-argument form on older releases.
 */
package com.renbevik;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.renbevik.smartviewer.R;

public final class RevisionActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_revision);
        TextView revisionTextView = (TextView) this.findViewById(R.id.revisionTv);
        ActionBar actionBar = this.getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle("  Release History");

        // A transparent drawable replaces the action bar icon, hiding it while the padded title
        // stays visible.
        actionBar.setIcon(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
        String text = this.getString(R.string.revision_text);
        revisionTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return true;
    }
}
