/*
 * Robolectric tests of the help screen and the release history screen. The help text is checked
 * for the order of its sections, for its inline icon and link spans, and for table-of-contents
 * entries that scroll the ScrollView to their section. The history screen is checked for its
 * opening text and for finishing on Up.
 */
package com.renbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.widget.TextView;

import com.renbevik.smartviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HelpActivityTest {

    @Test
    public void helpShowsEverySectionAndTocLinksScrollToThem() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Spanned text = (Spanned) help.textView.getText();
        String s = text.toString();
        // Sections follow each other after the table of contents, in the order the ToC lists them.
        int last = help.searchStart;
        // Each search starts at the previous find and must land strictly later, so a missing
        // section (indexOf gives -1) or one out of order fails. The first search starts at
        // searchStart, past the table of contents, whose lines carry the same strings.
        for (int id : new int[] {R.string.install_uninstall, R.string.introduction, R.string.question_1,
                R.string.question_11, R.string.historical_data_header, R.string.question_21, R.string.question_27}) {
            int at = s.indexOf(help.getString(id), last);
            assertTrue(help.getString(id), at > last);
            last = at;
        }
        // The list-mode icon replaces the placeholder at the end of the question 11 header.
        int q11End = s.indexOf(help.getString(R.string.question_11), help.searchStart)
                + help.getString(R.string.question_11).length();
        // Only the header's last character is searched, so exactly one ImageSpan there shows the
        // icon took the placeholder's place.
        ImageSpan[] icon = text.getSpans(q11End - 1, q11End, ImageSpan.class);
        assertEquals(1, icon.length);
        // The download-centre words carry the link.
        int link = s.indexOf(help.getString(R.string.download_center), help.searchStart);
        assertEquals(1, text.getSpans(link, link + 1, URLSpan.class).length);

        // A ToC line scrolls the page to its section.
        help.textView.layout(0, 0, 1000, 100000);
        // Searching from offset 0 finds the table-of-contents entry, which comes before the body
        // copy of the same heading.
        int q21Toc = s.indexOf(help.getString(R.string.question_21));
        ClickableSpan[] toc = text.getSpans(q21Toc, q21Toc + 1, ClickableSpan.class);
        toc[0].onClick(help.textView);
        int target = help.textView.getLayout().getLineTop(help.textView.getLayout()
                .getLineForOffset(s.indexOf(help.getString(R.string.question_21), help.searchStart)));
        // Requiring a target above zero keeps the check from passing when no scroll happened at
        // all.
        assertTrue(target > 0);
        assertEquals(target, help.scrollView.getScrollY());
    }

    @Test
    public void releaseHistoryShowsTheRevisionTextAndUpGoesBack() {
        ActivityController<RevisionActivity> c = Robolectric.buildActivity(RevisionActivity.class).setup();
        TextView tv = c.get().findViewById(R.id.revisionTv);
        assertTrue(tv.getText().toString().startsWith("V1.00.04"));
        MenuItem home = new RoboMenuItem(android.R.id.home);
        c.get().onOptionsItemSelected(home);
        assertTrue(c.get().isFinishing());
    }
}
