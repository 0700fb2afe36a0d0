/*
 * Builds one long help document from string resources, styles it with text spans and shows it in a
 * TextView inside a ScrollView. onCreate joins a table of contents and the body into a single
 * string. It then walks that string by adding up the lengths of its pieces, in the same order they
 * were appended, to find where each paragraph starts and ends. applyParagraphStyle, makeTextBold
 * and makeClickable all add spans to the shared helpText field, and applyParagraphStyle relies on
 * label widths that onCreate measures first. Contents lines and some inline words become clickable
 * spans; tapping one scrolls to the first matching text after the contents, searched from
 * searchStart.
 */
package com.renbevik;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renbevik.smartviewer.R;

/**
 * Every span offset here depends on the exact order in which pieces are appended to the builder.
 * Adding, removing or reordering a piece in the builder also means changing the matching offset
 * arithmetic further down, or every later span will land on the wrong characters.
 */
public class HelpActivity extends Activity {

    /**
     * Log tag shared by onCreate and the span helpers.
     */
    public static final String TAG = HelpActivity.class.getSimpleName();

    /**
     * The whole help text. onCreate creates it once, every setSpan call then adds to it, and it is
     * finally handed to the text view. All computed offsets index into this exact string, so it
     * must not be rebuilt or edited after spans are set.
     */
    public SpannableString helpText;
    /**
     * Shows helpText. Click handlers read its Layout to turn a character offset into a line and
     * then into a pixel top.
     */
    public TextView textView;
    /**
     * Holds the text view. Click handlers scroll it so the target line sits at the top.
     */
    public ScrollView scrollView;
    /**
     * Pixel width of a sample step label, measured from the text view's paint in onCreate. It is
     * the extra indent for wrapped lines of numbered steps and a base for the nested bullets under
     * question 22. It stays 0 until measured.
     */
    public int stepWidth;
    /**
     * Pixel width of a sample bullet label. It is the hanging indent for bulleted lines and is
     * added to the nested bullet indent.
     */
    public int bulletWidth;
    /**
     * Pixel width of a sample tip label, used only by the ANSWER_TIPS style.
     */
    public int tipWidth;
    /**
     * Pixel width of a one-digit question label. It is the hanging indent for questions 1 to 9 and
     * the uniform indent of the first two contents lines.
     */
    public int questionWidth;
    /**
     * Pixel width of a two-digit question label. It is used for questions 10 to 27 and for the
     * unnumbered historical data contents line.
     */
    public int doubleDigitWidth;
    /**
     * Offset just past the contents text, not counting its closing separator. Click handlers
     * search from here, so a contents entry never matches itself and the jump goes to the body
     * copy. It is 0 until onCreate sets it, which happens before any span is added.
     */
    public int searchStart = 0;

    /**
     * Selects which spans applyParagraphStyle adds. The two question styles differ only in the
     * width of the hanging indent.
     */
    public enum ParagraphStyle { ///< Paragraph styles applied to the help text
        HEADER, ///< For headers
        SINGLE_DIGIT_QUESTION, ///< For questions 1-9
        DOUBLE_DIGIT_QUESTION, ///< For questions 10 and up
        ANSWER_STEPS, ///< For numbered steps under answers
        ANSWER_TIPS, ///< For numbered tips under answers
        PARAGRAPH, ///< For all other paragraphs
        BULLETS ///< For bulleted lists under answers
    }

    /**
     * Does all the work of the screen in one pass: inflate the layout, read the strings, build the
     * text, measure label widths, add contents links, style the body section by section, then
     * attach the result. The order matters because spans need helpText to exist and the paragraph
     * styles read the measured widths.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls; without an inflated layout they would return
        // null.
        setContentView(R.layout.activity_help);

        // A failed lookup here would only show up later, when a link is tapped and scrollTo is
        // called.
        scrollView =(ScrollView) findViewById(R.id.scrollView_help);

        textView = (TextView) findViewById(R.id.textview_help);
        // The view's own paint, so measured widths match the text size and typeface actually used
        // to draw the help text.
        Paint textPaint = textView.getPaint();
        // Reused output rectangle; each getTextBounds call below overwrites it before its width is
        // read.
        Rect sampleBounds = new Rect();

        // Line separator between lines of a list or between contents entries. The offset walk
        // below treats it as exactly one character, stepping by 1 wherever it was appended.
        String newLine = getString(R.string.new_line);
        // Separator between paragraphs. The offset walk treats it as two characters and steps by 2
        // wherever it was appended, so both separators must keep those lengths for the spans to
        // line up.
        String newParagraph = getString(R.string.new_paragraph);
        // Step, point and tip labels are shared prefixes reused across several lists. Their
        // lengths are added once per list line when walking offsets, so one label string affects
        // every list that uses it.
        String step1 = getString(R.string.step1);
        String step2 = getString(R.string.step2);
        String step3 = getString(R.string.step3);
        String step4 = getString(R.string.step4);
        String step5 = getString(R.string.step5);
        String step6 =  getString(R.string.step6);
        String pointA = getString(R.string.pointA);
        String pointB = getString(R.string.pointB);
        String pointC = getString(R.string.pointC);
        String pointD = getString(R.string.pointD);
        String pointE = getString(R.string.pointE);
        String tip0 = getString(R.string.tip);
        String tip1 = getString(R.string.tip1);
        String tip2 = getString(R.string.tip2);
        String tip3 = getString(R.string.tip3);
        String tip4 = getString(R.string.tip4);
        String tip5 = getString(R.string.tip5);
        String tip6 = getString(R.string.tip6);
        String tip7 = getString(R.string.tip7);

        // q1 to q27 are the labels placed before each question header. Each appears twice: once in
        // the contents and once at the question in the body.
        String q1 = getString(R.string.q1);
        String q2 = getString(R.string.q2);
        String q3 = getString(R.string.q3);
        String q4 = getString(R.string.q4);
        String q5 = getString(R.string.q5);
        String q6 = getString(R.string.q6);
        String q7 = getString(R.string.q7);
        String q8 = getString(R.string.q8);
        String q9 = getString(R.string.q9);
        String q10 = getString(R.string.q10);
        String q11 = getString(R.string.q11);
        String q12 = getString(R.string.q12);
        String q13 = getString(R.string.q13);
        String q14 = getString(R.string.q14);
        String q15 = getString(R.string.q15);
        String q16 = getString(R.string.q16);
        String q17 = getString(R.string.q17);
        String q18 = getString(R.string.q18);
        String q19 = getString(R.string.q19);
        String q20 = getString(R.string.q20);
        String q21 = getString(R.string.q21);
        String q22 = getString(R.string.q22);
        String q23 = getString(R.string.q23);
        String q24 = getString(R.string.q24);
        String q25 = getString(R.string.q25);
        String q26 = getString(R.string.q26);
        String q27 = getString(R.string.q27);
        // Appended three times in the body, each time followed by a newLine and a note text.
        String noteHeader = getString(R.string.note);
        String installUninstall = getString(R.string.install_uninstall);
        String install = getString(R.string.install);
        String install_step1 = getString(R.string.install_step_1);
        String install_step2 = getString(R.string.install_step_2);
        String install_step3 = getString(R.string.install_step_3);
        String install_step4 = getString(R.string.install_step_4);
        String install_step5 = getString(R.string.install_step_5);
        // appName, groupName and installString are never appended on their own. They are searched
        // for in the text from the install steps onward, and the first match of each is made bold.
        String appName = getString(R.string.smartViewer);
        String groupName = getString(R.string.delta_group);
        String installString = getString(R.string.install_string);
        String manifest = getString(R.string.app_permission);
        String manifestDescription = getString(R.string.app_permission_description);
        String manifest1 = getString(R.string.permission_a);
        String manifest2 = getString(R.string.permission_b);
        String manifest3 = getString(R.string.permission_c);
        String uninstall = getString(R.string.uninstall);
        String uninstall1 = getString(R.string.uninstall_step_1);
        String uninstall2 = getString(R.string.uninstall_step_2);
        // Appended both as the second contents line and as the introduction header in the body.
        // Its contents link scrolls to the body copy.
        String q1Answer = getString(R.string.introduction);
        String q1A0 = getString(R.string.introduction_description);
        String questionHeader = getString(R.string.question_1);
        String q1A1 = getString(R.string.answer_1_description);
        String q1A2 = getString(R.string.answer_1_a);
        String q1A3 = getString(R.string.answer_1_b);
        String q1A4 = getString(R.string.answer_1_c);
        String q1A5 = getString(R.string.answer_1_d);
        String q1A6 = getString(R.string.answer_1_e);
        String questionHeader2 = getString(R.string.question_2);
        String q2A1 = getString(R.string.answer_2);
        String questionHeader3 = getString(R.string.question_3);
        String q3A2 = getString(R.string.answer_3_step_1);
        String q3A3 = getString(R.string.answer_3_step_2);
        String q3A4 = getString(R.string.answer_3_step_3);
        String q3A5 = getString(R.string.answer_3_step_4);
        String q3A6 = getString(R.string.answer_3_step_5);
        String q3A7 = getString(R.string.answer_3_step_6);
        String questionHeader4 = getString(R.string.question_4);
        String q4A1 = getString(R.string.answer_4_step_1);
        String q4A2 = getString(R.string.answer_4_step_2);
        String q4A3 = getString(R.string.answer_4_step_3);
        String questionHeader5 = getString(R.string.question_5);
        String q5A1 = getString(R.string.answer_5);
        String questionHeader6 = getString(R.string.question_6);
        String q6A1 = getString(R.string.answer_6);
        String questionHeader7 = getString(R.string.question_7);
        String q7A1 = getString(R.string.answer_7_step_1);
        String q7A2 = getString(R.string.answer_7_step_2);
        String q7A3 = getString(R.string.answer_7_step_3);
        String q7A4 = getString(R.string.answer_7_step_4);
        String q7A5 = getString(R.string.answer_7_step_5);
        String questionHeader8 = getString(R.string.question_8);
        String q8Tip1 = getString(R.string.answer_8_tip_1);
        String q8Tip2 = getString(R.string.answer_8_tip_2);
        String q8Tip3 = getString(R.string.answer_8_tip_3);
        String q8Tip4 = getString(R.string.answer_8_tip_4);
        String q8Tip5 = getString(R.string.answer_8_tip_5);
        String q8Tip6 = getString(R.string.answer_8_tip_6);
        String q8Tip7 = getString(R.string.answer_8_tip_7);
        String questionHeader9 = getString(R.string.question_9);
        String q9A1 = getString(R.string.answer_9);
        // Never appended on its own. It is searched for after the headers of questions 15, 16, 19
        // and 20 and turned into bold links.
        String overflowMenuName = getString(R.string.overflow_menu);
        String questionHeader10 = getString(R.string.question_10);
        String q10A1 = getString(R.string.answer_10);
        String questionHeader11 = getString(R.string.question_11);
        String q11A1 = getString(R.string.answer_11);
        // Never appended on its own. It is searched for after question 12's description, made
        // bold, and linked to question 11.
        String q11A1_2 = getString(R.string.device_list_activity);
        String questionHeader12 = getString(R.string.question_12);
        String q12A0 = getString(R.string.answer_12_description);
        String q12Step1 = getString(R.string.answer_12_step_1);
        String q12Step2 = getString(R.string.answer_12_step_2);
        String q12Step3 = getString(R.string.answer_12_step_3);
        String q12Step4 = getString(R.string.answer_12_step_4);
        String questionHeader13 = getString(R.string.question_13);
        String q13A1 = getString(R.string.answer_13);
        String questionHeader14 = getString(R.string.question_14);
        String q14A1 = getString(R.string.answer_14);
        // Used as an unnumbered contents line between questions 14 and 15 and as a body header
        // after answer 14.
        String q14Tip1 = getString(R.string.historical_data_header);
        String q14Tip2 = getString(R.string.historical_data_explanation);
        String questionHeader15 = getString(R.string.question_15);
        String q15Step1= getString(R.string.answer_15_step_1);
        String q15Step2= getString(R.string.answer_15_step_2);
        String q15Step3= getString(R.string.answer_15_step_3);
        String questionHeader16 = getString(R.string.question_16);
        String q16Step1= getString(R.string.answer_16_step_1);
        String q16Step2= getString(R.string.answer_16_step_2);
        String q16Step3= getString(R.string.answer_16_step_3);
        String historyTip = getString(R.string.history_tip);
        String questionHeader17 = getString(R.string.question_17);
        String q17A0 = getString(R.string.answer_17_description);
        String q17A1= getString(R.string.answer_17_a);
        String q17A2= getString(R.string.answer_17_b);
        String q17A3= getString(R.string.answer_17_c);
        String questionHeader18 = getString(R.string.question_18);
        String q18A1= getString(R.string.answer_18);
        String questionHeader19 = getString(R.string.question_19);
        String q19Step1= getString(R.string.answer_19_step_1);
        String q19Step2= getString(R.string.answer_19_step_2);
        String q19Step3= getString(R.string.answer_19_step_3);
        String questionHeader20 = getString(R.string.question_20);
        String q20Step1= getString(R.string.answer_20_step_1);
        String q20Step2= getString(R.string.answer_20_step_2);
        String q20Step3= getString(R.string.answer_20_step_3);
        // Body-only header placed between question 20's steps and question 21. It has no contents
        // line.
        String downloadHeader = getString(R.string.downloading_header);
        String questionHeader21 = getString(R.string.question_21);
        String q21Step1= getString(R.string.answer_21_step_1);
        String q21Step2= getString(R.string.answer_21_step_2);
        String q21Step3= getString(R.string.answer_21_step_3);
        String q21Step4= getString(R.string.answer_21_step_4);
        String q21Step5= getString(R.string.answer_21_step_5);
        String q21Step6= getString(R.string.answer_21_step_6);
        String questionHeader22 = getString(R.string.question_22);
        String q22Step1= getString(R.string.answer_22_step_1);
        String q22Step1A= getString(R.string.answer_22_step_1_a);
        String q22Step1B= getString(R.string.answer_22_step_1_b);
        String q22Step2= getString(R.string.answer_22_step_2);
        String q22Step3= getString(R.string.answer_22_step_3);
        String q22Step4= getString(R.string.answer_22_step_4);
        String notePCSoftware = getString(R.string.pc_software_note);
        // Link title, searched for after the PC software note header and given a URL span.
        String link = getString(R.string.download_center);
        String questionHeader23 = getString(R.string.question_23);
        String q23Step1= getString(R.string.answer_23_step_1);
        String q23Step2= getString(R.string.answer_23_step_2);
        String questionHeader24 = getString(R.string.question_24);
        String q24A1= getString(R.string.answer_24);
        String questionHeader25 = getString(R.string.question_25);
        String q25A1= getString(R.string.answer_25);
        String questionHeader26 = getString(R.string.question_26);
        String q26A1= getString(R.string.answer_26);
        String notePlcState = getString(R.string.plcState_note);
        String questionHeader27 = getString(R.string.question_27);
        String q27A1= getString(R.string.answer_27);
        String noteProgram = getString(R.string.program_id_note);

        Log.d(TAG, "onCreate");

        // Length of the table of contents; links search for their target after it
        searchStart = installUninstall.length() + newLine.length()
                + q1Answer.length() + newLine.length()
                + q1.length() + questionHeader.length() + newLine.length()
                + q2.length() + questionHeader2.length() + newLine.length()
                + q3.length() + questionHeader3.length() + newLine.length()
                + q4.length() + questionHeader4.length() + newLine.length()
                + q5.length() + questionHeader5.length() + newLine.length()
                + q6.length() + questionHeader6.length() + newLine.length()
                + q7.length() + questionHeader7.length() + newLine.length()
                + q8.length() + questionHeader8.length() + newLine.length()
                + q9.length() + questionHeader9.length() + newLine.length()
                + q10.length() + questionHeader10.length() + newLine.length()
                + q11.length() + questionHeader11.length() + newLine.length()
                + q12.length() + questionHeader12.length() + newLine.length()
                + q13.length() + questionHeader13.length() + newLine.length()
                + q14.length() + questionHeader14.length() + newLine.length()
                + q14Tip1.length() + newLine.length()
                + q15.length() + questionHeader15.length() + newLine.length()
                + q16.length() + questionHeader16.length() + newLine.length()
                + q17.length() + questionHeader17.length() + newLine.length()
                + q18.length() + questionHeader18.length() + newLine.length()
                + q19.length() + questionHeader19.length() + newLine.length()
                + q20.length() + questionHeader20.length() + newLine.length()
                + q21.length() + questionHeader21.length() + newLine.length()
                + q22.length() + questionHeader22.length() + newLine.length()
                + q23.length() + questionHeader23.length() + newLine.length()
                + q24.length() + questionHeader24.length() + newLine.length()
                + q25.length() + questionHeader25.length() + newLine.length()
                + q26.length() + questionHeader26.length() + newLine.length()
                + q27.length() + questionHeader27.length();
        // Build entire document to apply formatting that depends on previous lines
        // Built in several statements: one very long call chain overflows the compiler's stack.
        StringBuilder helpBuilder = new StringBuilder().append(installUninstall).append("\n") // Table of Contents
                .append(q1Answer).append(newLine).append(q1)
                .append(questionHeader).append(newLine).append(q2).append(questionHeader2)
                .append(newLine).append(q3).append(questionHeader3).append(newLine)
                .append(q4).append(questionHeader4).append(newLine).append(q5)
                .append(questionHeader5).append(newLine).append(q6).append(questionHeader6)
                .append(newLine).append(q7).append(questionHeader7).append(newLine)
                .append(q8).append(questionHeader8).append(newLine).append(q9)
                .append(questionHeader9).append(newLine).append(q10).append(questionHeader10)
                .append(newLine).append(q11).append(questionHeader11).append(newLine)
                .append(q12).append(questionHeader12).append(newLine).append(q13)
                .append(questionHeader13).append(newLine).append(q14).append(questionHeader14)
                .append(newLine).append(q14Tip1).append(newLine).append(q15)
                .append(questionHeader15).append(newLine).append(q16).append(questionHeader16)
                .append(newLine).append(q17).append(questionHeader17).append(newLine)
                .append(q18).append(questionHeader18).append(newLine).append(q19)
                .append(questionHeader19).append(newLine).append(q20).append(questionHeader20)
                .append(newLine).append(q21).append(questionHeader21).append(newLine)
                .append(q22).append(questionHeader22).append(newLine).append(q23)
                .append(questionHeader23).append(newLine).append(q24).append(questionHeader24)
                .append(newLine).append(q25).append(questionHeader25).append(newLine)
                .append(q26).append(questionHeader26).append(newLine).append(q27)
                .append(questionHeader27).append(newParagraph); // End of Table of Contents
        // The body starts here, directly after the contents' closing newParagraph. Example: if the
        // contents add up to 900 characters before that separator, searchStart is 900, and this
        // second copy of installUninstall begins at 900 plus the separator length.
        helpBuilder.append(installUninstall).append(newParagraph)
                .append(install).append(newParagraph).append(step1).append(install_step1)
                .append(newLine).append(step2).append(install_step2).append(newLine)
                .append(step3).append(install_step3).append(newLine).append(step4)
                .append(install_step4).append(newLine).append(step5).append(install_step5)
                .append(newParagraph).append(manifest).append(newLine).append(manifestDescription)
                .append(newLine).append(pointA).append(manifest1).append(newLine)
                .append(pointB).append(manifest2).append(newLine).append(pointC)
                .append(manifest3).append(newParagraph).append(uninstall).append(newParagraph)
                .append(step1).append(uninstall1).append(newLine).append(step2)
                .append(uninstall2).append(newParagraph).append(q1Answer).append(newParagraph)
                .append(q1A0).append(newParagraph).append(q1).append(questionHeader)
                .append(newParagraph).append(q1A1).append(newLine).append(pointA)
                .append(q1A2).append(newLine).append(pointB).append(q1A3)
                .append(newLine).append(pointC).append(q1A4).append(newLine)
                .append(pointD).append(q1A5).append(newLine).append(pointE)
                .append(q1A6).append(newParagraph).append(q2).append(questionHeader2)
                .append(newParagraph).append(q2A1).append(newParagraph).append(q3)
                .append(questionHeader3).append(newParagraph).append(step1).append(q3A2)
                .append(newLine).append(step2).append(q3A3).append(newLine)
                .append(step3).append(q3A4).append(newLine).append(step4)
                .append(q3A5).append(newLine).append(step5).append(q3A6)
                .append(newLine).append(step6).append(q3A7).append(newParagraph);
        // Questions 4 to 12. Each question is its label plus header, a newParagraph, then either a
        // single answer paragraph or labelled lines joined by newLine, and then a closing
        // newParagraph.
        helpBuilder.append(q4).append(questionHeader4).append(newParagraph).append(step1)
                .append(q4A1).append(newLine).append(step2).append(q4A2)
                .append(newLine).append(step3).append(q4A3).append(newParagraph)
                .append(q5).append(questionHeader5).append(newParagraph).append(q5A1)
                .append(newParagraph).append(q6).append(questionHeader6).append(newParagraph)
                .append(q6A1).append(newParagraph).append(q7).append(questionHeader7)
                .append(newParagraph).append(step1).append(q7A1).append(newLine)
                .append(step2).append(q7A2).append(newLine).append(step3)
                .append(q7A3).append(newLine).append(step4).append(q7A4)
                .append(newLine).append(step5).append(q7A5).append(newParagraph)
                .append(q8).append(questionHeader8).append(newParagraph).append(tip1)
                .append(q8Tip1).append(newLine).append(tip2).append(q8Tip2)
                .append(newLine).append(tip3).append(q8Tip3).append(newLine)
                .append(tip4).append(q8Tip4).append(newLine).append(tip5)
                .append(q8Tip5).append(newLine).append(tip6).append(q8Tip6)
                .append(newLine).append(tip7).append(q8Tip7).append(newParagraph)
                .append(q9).append(questionHeader9).append(newParagraph).append(q9A1)
                .append(newParagraph).append(q10).append(questionHeader10).append(newParagraph)
                .append(q10A1).append(newParagraph).append(q11).append(questionHeader11)
                .append(newParagraph).append(q11A1).append(newParagraph).append(q12)
                .append(questionHeader12).append(newParagraph).append(q12A0).append(newLine)
                .append(step1).append(q12Step1).append(newLine).append(step2)
                .append(q12Step2).append(newLine).append(step3).append(q12Step3)
                .append(newLine).append(step4).append(q12Step4).append(newParagraph);
        // Questions 13 to 21, with the historical data block after answer 14, the tip block after
        // question 16's steps, and the downloading header before question 21.
        helpBuilder.append(q13).append(questionHeader13).append(newParagraph).append(q13A1)
                .append(newParagraph).append(q14).append(questionHeader14).append(newParagraph)
                .append(q14A1).append(newParagraph).append(q14Tip1).append(newParagraph)
                .append(q14Tip2).append(newParagraph).append(q15).append(questionHeader15)
                .append(newParagraph).append(step1).append(q15Step1).append(newLine)
                .append(step2).append(q15Step2).append(newLine).append(step3)
                .append(q15Step3).append(newParagraph).append(q16).append(questionHeader16)
                .append(newParagraph).append(step1).append(q16Step1).append(newLine)
                .append(step2).append(q16Step2).append(newLine).append(step3)
                .append(q16Step3).append(newParagraph).append(tip0).append(newLine)
                .append(historyTip).append(newParagraph).append(q17).append(questionHeader17)
                .append(newParagraph).append(q17A0).append(newLine).append(pointA)
                .append(q17A1).append(newLine).append(pointB).append(q17A2)
                .append(newLine).append(pointC).append(q17A3).append(newParagraph)
                .append(q18).append(questionHeader18).append(newParagraph).append(q18A1)
                .append(newParagraph).append(q19).append(questionHeader19).append(newParagraph)
                .append(step1).append(q19Step1).append(newLine).append(step2)
                .append(q19Step2).append(newLine).append(step3).append(q19Step3)
                .append(newParagraph).append(q20).append(questionHeader20).append(newParagraph)
                .append(step1).append(q20Step1).append(newLine).append(step2)
                .append(q20Step2).append(newLine).append(step3).append(q20Step3)
                .append(newParagraph).append(downloadHeader).append(newParagraph).append(q21)
                .append(questionHeader21).append(newParagraph).append(step1).append(q21Step1)
                .append(newLine).append(step2).append(q21Step2).append(newLine)
                .append(step3).append(q21Step3).append(newLine).append(step4)
                .append(q21Step4).append(newLine).append(step5).append(q21Step5)
                .append(newLine).append(step6).append(q21Step6).append(newParagraph);
        // Questions 22 to 27 and the three notes, each note being noteHeader, newLine, note text.
        // The string ends with a newParagraph that no span covers.
        String helpString = helpBuilder.append(q22).append(questionHeader22).append(newParagraph).append(step1)
                .append(q22Step1).append(newLine).append(pointA).append(q22Step1A)
                .append(newLine).append(pointB).append(q22Step1B).append(newLine)
                .append(step2).append(q22Step2).append(newLine).append(step3)
                .append(q22Step3).append(newLine).append(step4).append(q22Step4)
                .append(newParagraph).append(noteHeader).append(newLine).append(notePCSoftware)
                .append(newParagraph).append(q23).append(questionHeader23).append(newParagraph)
                .append(step1).append(q23Step1).append(newLine).append(step2)
                .append(q23Step2).append(newParagraph).append(q24).append(questionHeader24)
                .append(newParagraph).append(q24A1).append(newParagraph).append(q25)
                .append(questionHeader25).append(newParagraph).append(q25A1).append(newParagraph)
                .append(q26).append(questionHeader26).append(newParagraph).append(q26A1)
                .append(newParagraph).append(noteHeader).append(newLine).append(notePlcState)
                .append(newParagraph).append(q27).append(questionHeader27).append(newParagraph)
                .append(q27A1).append(newParagraph).append(noteHeader).append(newLine)
                .append(noteProgram).append(newParagraph).toString();

        // Spans attach to this object. Its indices match helpString character for character, so
        // the length sums below address it directly.
        helpText = new SpannableString(helpString);

        // The measured widths become hanging indents, so wrapped lines start under the text that
        // follows a label. getTextBounds measures the tight ink box at the paint's current size,
        // so the widths follow the text view's configured text size.
        textPaint.getTextBounds("8 .", 0, 3, sampleBounds); // Gets space occupied by string
        questionWidth = sampleBounds.width();
        // Wider two-digit sample, used for questions 10 to 27 so their wrapped lines clear the
        // longer label.
        textPaint.getTextBounds("88 .", 0, 4, sampleBounds); // Gets space occupied by string
        doubleDigitWidth = sampleBounds.width();
        // The step sample sets how far wrapped step text is pushed past the step label.
        textPaint.getTextBounds("Step  X.", 0, 8, sampleBounds); // Gets space occupied by string
        stepWidth = sampleBounds.width();
        // The bullet sample sets the wrapped-line indent for bulleted lists and nested bullets.
        textPaint.getTextBounds("x .", 0, 3, sampleBounds); // Gets space occupied by string
        bulletWidth = sampleBounds.width();
        // The tip sample is used only for question 8's tip list.
        textPaint.getTextBounds("Tip  X.", 0, 7, sampleBounds); // Gets space occupied by string
        tipWidth = sampleBounds.width();

        // Set clickables for ToC; each line scrolls to its target below the ToC
        int tocEnd = installUninstall.length();
        // Every line of the first contents entry is indented by questionWidth. The introduction
        // entry gets the same, and the historical data entry gets doubleDigitWidth. Numbered
        // entries get their indents later from the question styles.
        helpText.setSpan(new LeadingMarginSpan.Standard(questionWidth), 0, tocEnd, 0);
        // Tapping jumps to the first installUninstall after searchStart, which is the body header
        // and not this line.
        makeClickable(0, tocEnd, installUninstall);
        // +1 skips the single newline character appended after the first line.
        int tocStart = tocEnd + 1;
        // tocEnd is exclusive, so [tocStart, tocEnd) covers one contents line without its line
        // break.
        tocEnd = q1Answer.length() + tocStart;
        helpText.setSpan(new LeadingMarginSpan.Standard(questionWidth), tocStart, tocEnd, 0);
        makeClickable(tocStart, tocEnd, q1Answer);
        tocStart = tocEnd + 1;
        // A numbered entry spans its label and header, but the link searches only for the header
        // text. Example: a 3-character label and a 20-character header starting at 40 give the
        // range 40 to 63.
        tocEnd = questionHeader.length() + q1.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader); // ToC 1 link
        // Each entry starts one character past the previous end, skipping a newLine taken to be
        // one character.
        tocStart = tocEnd + 1;
        tocEnd = questionHeader2.length() + q2.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader2); // ToC 2 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader3.length() + q3.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader3); // ToC 3 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader4.length() + q4.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader4); // ToC 4 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader5.length() + q5.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader5); // ToC 5 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader6.length() + q6.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader6); // ToC 6 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader7.length() + q7.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader7); // ToC 7 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader8.length() + q8.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader8); // ToC 8 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader9.length() + q9.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader9); // ToC 9 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader10.length() + q10.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader10); // ToC 10 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader11.length() + q11.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader11); // ToC 11 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader12.length() + q12.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader12); // ToC 12 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader13.length() + q13.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader13); // ToC 13 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader14.length() + q14.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader14); // ToC 14 link
        tocStart = tocEnd + 1;
        // Historical Data header
        tocEnd = q14Tip1.length() + tocStart;
        // This unnumbered entry gets a uniform indent of the two-digit label width, so its text
        // starts where wrapped lines of the two-digit questions start.
        helpText.setSpan(new LeadingMarginSpan.Standard(doubleDigitWidth), tocStart, tocEnd, 0);
        // Its link finds the first q14Tip1 after searchStart, which is the historical data header
        // in the body.
        makeClickable(tocStart, tocEnd, q14Tip1);
        tocStart = tocEnd + 1;
        tocEnd = questionHeader15.length() + q15.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader15); // ToC 15 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader16.length() + q16.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader16); // ToC 16 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader17.length() + q17.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader17); // ToC 17 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader18.length() + q18.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader18); // ToC 18 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader19.length() + q19.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader19); // ToC 19 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader20.length() + q20.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader20); // ToC 20 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader21.length() + q21.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader21); // ToC 21 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader22.length() + q22.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader22); // ToC 22 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader23.length() + q23.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader23); // ToC 23 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader24.length() + q24.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader24); // ToC 24 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader25.length() + q25.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader25); // ToC 25 link
        tocStart = tocEnd + 1;
        tocEnd = questionHeader26.length() + q26.length() + tocStart;
        makeClickable(tocStart, tocEnd, questionHeader26); // ToC 26 link
        tocStart = tocEnd + 1;
        // Here tocEnd stops after the label, and the header length is added inside the call. The
        // range still equals label plus header like every other entry.
        tocEnd = q27.length() + tocStart;
        makeClickable(tocStart, questionHeader27.length() + tocEnd, questionHeader27); // ToC 27 link

        // Paragraph styles: positions are found by walking the document in the order it was built
        int start;
        // The header range starts at 0 and covers the first two contents lines plus the single
        // newline between them, bolding both as one span.
        int end = q1Answer.length() + installUninstall.length() + 1;
        applyParagraphStyle(ParagraphStyle.HEADER, 0, end);
        // The numbered contents entries start one past the end of the introduction line.
        int singleDigitStart = end + 1;
        // pos walks line by line through questions 1 to 8, adding label, header and a
        // one-character break each time. The ninth line is added without a break to give an
        // exclusive end.
        int pos = questionHeader.length() + q1.length() + singleDigitStart + 1;
        pos = questionHeader2.length() + q2.length() + pos + 1;
        pos = questionHeader3.length() + q3.length() + pos + 1;
        pos = questionHeader4.length() + q4.length() + pos + 1;
        pos = questionHeader5.length() + q5.length() + pos + 1;
        pos = questionHeader6.length() + q6.length() + pos + 1;
        pos = questionHeader7.length() + q7.length() + pos + 1;
        pos = questionHeader8.length() + q8.length() + pos + 1;
        end = questionHeader9.length() + q9.length() + pos;
        // One span covers all nine one-digit contents entries. The hanging indent applies to each
        // line-separated paragraph inside the range, so wrapped entries indent by questionWidth.
        applyParagraphStyle(ParagraphStyle.SINGLE_DIGIT_QUESTION, singleDigitStart, end);
        int doubleDigitStart = end + 1;
        // The two-digit block starts one past the ninth entry and walks the same way through
        // questions 10 to 26.
        pos = questionHeader10.length() + q10.length() + doubleDigitStart + 1;
        pos = questionHeader11.length() + q11.length() + pos + 1;
        pos = questionHeader12.length() + q12.length() + pos + 1;
        pos = questionHeader13.length() + q13.length() + pos + 1;
        pos = questionHeader14.length() + q14.length() + pos + 1;
        // The historical data entry lies inside this range, so it also receives the bold and
        // two-digit question spans on top of the margin set earlier.
        pos = q14Tip1.length() + pos + 1;
        pos = questionHeader15.length() + q15.length() + pos + 1;
        pos = questionHeader16.length() + q16.length() + pos + 1;
        pos = questionHeader17.length() + q17.length() + pos + 1;
        pos = questionHeader18.length() + q18.length() + pos + 1;
        pos = questionHeader19.length() + q19.length() + pos + 1;
        pos = questionHeader20.length() + q20.length() + pos + 1;
        pos = questionHeader21.length() + q21.length() + pos + 1;
        pos = questionHeader22.length() + q22.length() + pos + 1;
        pos = questionHeader23.length() + q23.length() + pos + 1;
        pos = questionHeader24.length() + q24.length() + pos + 1;
        pos = questionHeader25.length() + q25.length() + pos + 1;
        pos = questionHeader26.length() + q26.length() + pos + 1;
        end = questionHeader27.length() + q27.length() + pos;
        // One bold span and one hanging indent cover every contents line from question 10 to
        // question 27.
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, doubleDigitStart, end);
        // +2 skips the contents' closing newParagraph and lands on the first body character.
        pos = end + 2;

        // Install / uninstall headers
        end = installUninstall.length() + pos;
        // Body copy of the install/uninstall header. Its contents link scrolls here.
        applyParagraphStyle(ParagraphStyle.HEADER, pos, end);
        pos = end + 2;
        end = install.length() + pos;
        // The install subheader is followed by a newParagraph before the first step, hence the
        // step of 2.
        applyParagraphStyle(ParagraphStyle.HEADER, pos, end);
        pos = end + 2;

        // The search starts at the first install step, so a match inside earlier headers or the
        // contents is never taken. If the text is absent, indexOf returns -1 and makeTextBold's
        // catch absorbs the bad range.
        int installerStart = helpText.toString().indexOf(appName, pos); // Start of title in string
        makeTextBold(installerStart, appName.length() + installerStart); // Make title in string bold
        int groupNameStart = helpText.toString().indexOf(groupName, pos); // Start of title in string
        makeTextBold(groupNameStart, groupName.length() + groupNameStart); // Make title in string bold
        int install_stringStart = helpText.toString().indexOf(installString, pos); // Start of title in string
        makeTextBold(install_stringStart, installString.length() + install_stringStart); // Make title in string bold

        // Install steps
        start = pos;
        // Each step line is label plus text plus one newLine. Example: a 6-character label and 30
        // characters of text starting at 100 move pos to 137.
        pos = install_step1.length() + step1.length() + pos + 1;
        pos = install_step2.length() + step2.length() + pos + 1;
        pos = install_step3.length() + step3.length() + pos + 1;
        pos = install_step4.length() + step4.length() + pos + 1;
        // The last step adds no break, so end is the exclusive end of the fifth step's text.
        end = install_step5.length() + step5.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        // Skip the newParagraph before the permissions header.
        pos = end + 2;

        // Permissions
        end = manifest.length() + pos;
        applyParagraphStyle(ParagraphStyle.HEADER, pos, end);
        // Only a newLine separates the permission header from its description, so pos advances by
        // 1 here instead of 2.
        pos = end + 1;
        end = manifestDescription.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        // The bullets follow the description after a single newLine.
        pos = end + 1;
        start = pos;
        pos = manifest1.length() + pointA.length() + pos + 1;
        pos = manifest2.length() + pointB.length() + pos + 1;
        end = manifest3.length() + pointC.length() + pos;
        // The three permission bullet lines share one BULLETS span.
        applyParagraphStyle(ParagraphStyle.BULLETS, start, end);
        pos = end + 2;

        // Uninstall Section
        end = uninstall.length() + pos;
        // Uninstall header, followed by a newParagraph and two steps.
        applyParagraphStyle(ParagraphStyle.HEADER, pos, end);
        pos = end + 2;
        start = pos;
        pos = uninstall1.length() + step1.length() + pos + 1;
        end = uninstall2.length() + step2.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Introduction
        end = q1Answer.length() + pos;
        // Body copy of the introduction header; the second contents link scrolls here.
        applyParagraphStyle(ParagraphStyle.HEADER, pos, end);
        pos = end + 2;
        end = q1A0.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 1
        end = questionHeader.length() + q1.length() + pos;
        // This is the first occurrence of question 1's header after searchStart, which is where
        // its contents link scrolls.
        applyParagraphStyle(ParagraphStyle.SINGLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q1A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        // The description ends with a single newLine, and five bullets labelled with pointA to
        // pointE follow.
        pos = end + 1;
        start = pos;
        pos = q1A2.length() + pointA.length() + pos + 1;
        pos = q1A3.length() + pointB.length() + pos + 1;
        pos = q1A4.length() + pointC.length() + pos + 1;
        pos = q1A5.length() + pointD.length() + pos + 1;
        end = q1A6.length() + pointE.length() + pos;
        applyParagraphStyle(ParagraphStyle.BULLETS, start, end);
        pos = end + 2;

        // Question 2
        end = questionHeader2.length() + q2.length() + pos;
        // A single answer paragraph follows, after a newParagraph.
        applyParagraphStyle(ParagraphStyle.SINGLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q2A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 3
        end = questionHeader3.length() + q3.length() + pos;
        // Six step lines follow; all of them share one ANSWER_STEPS span.
        applyParagraphStyle(ParagraphStyle.SINGLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        start = pos;
        pos = q3A2.length() + step1.length() + pos + 1;
        pos = q3A3.length() + step2.length() + pos + 1;
        pos = q3A4.length() + step3.length() + pos + 1;
        pos = q3A5.length() + step4.length() + pos + 1;
        pos = q3A6.length() + step5.length() + pos + 1;
        end = q3A7.length() + step6.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Question 4
        end = questionHeader4.length() + q4.length() + pos;
        // Three step lines follow.
        applyParagraphStyle(ParagraphStyle.SINGLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        start = pos;
        pos = q4A1.length() + step1.length() + pos + 1;
        pos = q4A2.length() + step2.length() + pos + 1;
        end = q4A3.length() + step3.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Question 5
        end = questionHeader5.length() + q5.length() + pos;
        applyParagraphStyle(ParagraphStyle.SINGLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q5A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 6
        end = questionHeader6.length() + q6.length() + pos;
        applyParagraphStyle(ParagraphStyle.SINGLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q6A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 7
        end = questionHeader7.length() + q7.length() + pos;
        // Five step lines follow.
        applyParagraphStyle(ParagraphStyle.SINGLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        start = pos;
        pos = q7A1.length() + step1.length() + pos + 1;
        pos = q7A2.length() + step2.length() + pos + 1;
        pos = q7A3.length() + step3.length() + pos + 1;
        pos = q7A4.length() + step4.length() + pos + 1;
        end = q7A5.length() + step5.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Question 8
        end = questionHeader8.length() + q8.length() + pos;
        // Seven tip lines follow, labelled tip1 to tip7.
        applyParagraphStyle(ParagraphStyle.SINGLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        start = pos;
        // Tips advance like steps, in the append order above.
        pos = q8Tip1.length() + tip1.length() + pos + 1;
        pos = q8Tip2.length() + tip2.length() + pos + 1;
        pos = q8Tip3.length() + tip3.length() + pos + 1;
        pos = q8Tip4.length() + tip4.length() + pos + 1;
        pos = q8Tip5.length() + tip5.length() + pos + 1;
        pos = q8Tip6.length() + tip6.length() + pos + 1;
        // Same sum as the other lines; the parentheses do not change the result.
        end = q8Tip7.length() + (tip7.length() + pos);
        // Tips use tipWidth for their wrapped-line indent instead of stepWidth.
        applyParagraphStyle(ParagraphStyle.ANSWER_TIPS, start, end);
        pos = end + 2;

        // Question 9
        end = questionHeader9.length() + q9.length() + pos;
        applyParagraphStyle(ParagraphStyle.SINGLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q9A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 10
        end = questionHeader10.length() + q10.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q10A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 11; its last character is replaced by the list mode icon
        end = questionHeader11.length() + (q11.length() + pos);
        // Bold with the two-digit hanging indent, like every question from 10 on.
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        // end is exclusive, so end - 1 is the last character of question 11's line. The ImageSpan
        // draws the drawable in place of that one character, and the character stays in the
        // string, so all later offsets are unchanged.
        int img11a_end = end - 1;
        helpText.setSpan(new ImageSpan(this, R.drawable.list_mode), img11a_end,
                img11a_end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pos = end + 2;
        end = q11A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 12
        end = questionHeader12.length() + q12.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q12A0.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        // Only a newLine follows question 12's description, so pos advances by 1.
        pos = end + 1;

        // The search starts at the first step of question 12. The first match becomes bold and a
        // link that scrolls to question 11's header in the body.
        int deviceList = helpText.toString().indexOf(q11A1_2, pos);
        int deviceListLength = q11A1_2.length() + deviceList;
        makeTextBold(deviceList, deviceListLength);
        makeClickable(deviceList, deviceListLength, questionHeader11);
        start = pos;
        pos = q12Step1.length() + step1.length() + pos + 1;
        pos = q12Step2.length() + step2.length() + pos + 1;
        pos = q12Step3.length() + step3.length() + pos + 1;
        end = q12Step4.length() + step4.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Question 13
        end = questionHeader13.length() + q13.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;

        // Monitor symbol
        int img13a_end = helpText.toString().indexOf("   ", pos) + 1;
        // indexOf finds the first run of three spaces in answer 13, and +1 selects the middle
        // space. The icon replaces that space and keeps one space on each side; the string length
        // does not change.
        helpText.setSpan(new ImageSpan(this, R.drawable.radio_monitor_unselected), img13a_end,
                img13a_end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The image span does not shift anything, so the answer range still uses the full answer
        // length.
        end = q13A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 14
        end = questionHeader14.length() + q14.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;

        // Edit symbol
        int img14a_end = helpText.toString().indexOf("   ", pos) + 1;
        // Same three-space lookup, now in answer 14, with the edit drawable.
        helpText.setSpan(new ImageSpan(this, R.drawable.edit), img14a_end, img14a_end + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        end = q14A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Historical Data
        end = q14Tip1.length() + pos;
        // Body header for historical data. It is the target of the unnumbered contents entry.
        applyParagraphStyle(ParagraphStyle.HEADER, pos, end);
        pos = end + 2;
        end = q14Tip2.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 15
        end = questionHeader15.length() + q15.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        // Only the first overflow menu name after this header is bolded and linked. Tapping
        // scrolls to the first occurrence after searchStart, which is not necessarily this one.
        int overflow15inString = helpText.toString().indexOf(overflowMenuName, pos);
        int overflow15End = overflowMenuName.length() + overflow15inString;
        makeTextBold(overflow15inString, overflow15End);
        makeClickable(overflow15inString, overflow15End, overflowMenuName);
        start = pos;
        pos = q15Step1.length() + step1.length() + pos + 1;
        pos = q15Step2.length() + step2.length() + pos + 1;
        end = q15Step3.length() + step3.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Question 16
        end = questionHeader16.length() + q16.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        // Same bold link treatment for question 16's steps. Its target is again searched from
        // searchStart.
        int overflow16inString = helpText.toString().indexOf(overflowMenuName, pos);
        int overflow16End = overflowMenuName.length() + overflow16inString;
        makeTextBold(overflow16inString, overflow16End);
        makeClickable(overflow16inString, overflow16End, overflowMenuName);
        start = pos;
        pos = q16Step1.length() + step1.length() + pos + 1;
        pos = q16Step2.length() + step2.length() + pos + 1;
        end = q16Step3.length() + step3.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Tip
        end = tip0.length() + pos;
        // The tip header is followed by a single newLine, then the history tip paragraph.
        applyParagraphStyle(ParagraphStyle.HEADER, pos, end);
        pos = end + 1;
        end = historyTip.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 17
        end = questionHeader17.length() + q17.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q17A0.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 1;

        // Three-space lookup starting at the first bullet of question 17. The stop icon replaces
        // the middle space of the first run found.
        int img17A_end = helpText.toString().indexOf("   ", pos) + 1;
        helpText.setSpan(new ImageSpan(this, R.drawable.stop), img17A_end, img17A_end + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = pos;
        pos = q17A1.length() + pointA.length() + pos + 1;
        pos = q17A2.length() + pointB.length() + pos + 1;
        end = q17A3.length() + pointC.length() + pos;
        applyParagraphStyle(ParagraphStyle.BULLETS, start, end);
        pos = end + 2;

        // Question 18
        end = questionHeader18.length() + q18.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q18A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 19
        end = questionHeader19.length() + q19.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        // Bold overflow link inside question 19's steps.
        int overflow19inString = helpText.toString().indexOf(overflowMenuName, pos);
        int overflow19End = overflowMenuName.length() + overflow19inString;
        makeTextBold(overflow19inString, overflow19End);
        makeClickable(overflow19inString, overflow19End, overflowMenuName);
        start = pos;
        pos = q19Step1.length() + step1.length() + pos + 1;
        pos = q19Step2.length() + step2.length() + pos + 1;
        end = q19Step3.length() + step3.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Question 20
        end = questionHeader20.length() + q20.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        // Bold overflow link inside question 20's steps.
        int overflow20inString = helpText.toString().indexOf(overflowMenuName, pos);
        int overflow20End = overflowMenuName.length() + overflow20inString;
        makeTextBold(overflow20inString, overflow20End);
        makeClickable(overflow20inString, overflow20End, overflowMenuName);
        start = pos;
        pos = q20Step1.length() + step1.length() + pos + 1;
        pos = q20Step2.length() + step2.length() + pos + 1;
        end = q20Step3.length() + step3.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Downloading files
        end = downloadHeader.length() + pos;
        // Body-only header; no contents line points to it.
        applyParagraphStyle(ParagraphStyle.HEADER, pos, end);
        pos = end + 2;

        // Question 21
        end = questionHeader21.length() + q21.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        start = pos;
        pos = q21Step1.length() + step1.length() + pos + 1;
        pos = q21Step2.length() + step2.length() + pos + 1;
        pos = q21Step3.length() + step3.length() + pos + 1;
        pos = q21Step4.length() + step4.length() + pos + 1;
        pos = q21Step5.length() + step5.length() + pos + 1;
        end = q21Step6.length() + step6.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Question 22
        end = questionHeader22.length() + q22.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        // Step 1 of question 22 is styled on its own, because its nested bullets come before step
        // 2.
        end = q22Step1.length() + step1.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, pos, end);
        pos = end + 1;
        // Bullets nested under step 1
        final int SPACE = 32;
        // The range covers the two nested bullet lines labelled with pointA and pointB.
        start = pos;
        pos = q22Step1A.length() + pointA.length() + pos + 1;
        end = q22Step1B.length() + (pointB.length() + pos);
        // The first line is indented by SPACE plus stepWidth, so the bullet label lines up under
        // the step text, and wrapped lines go further by bulletWidth. Example: with stepWidth 60
        // and bulletWidth 20, the first line sits at 92 px and later lines at 112 px.
        helpText.setSpan(new LeadingMarginSpan.Standard(SPACE + stepWidth, bulletWidth + SPACE + stepWidth),
                start, end, 0);
        // Resume after the break that ends bullet B, with steps 2 to 4.
        pos = end + 1;
        start = pos;
        pos = q22Step2.length() + step2.length() + pos + 1;
        pos = q22Step3.length() + step3.length() + pos + 1;
        end = q22Step4.length() + step4.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Note on PC software with download link
        end = noteHeader.length() + pos;
        // The note header is followed by a single newLine, then the note text.
        applyParagraphStyle(ParagraphStyle.HEADER, pos, end);
        pos = end + 1;
        // The link title is searched for from the start of the note text. If it is not found,
        // positionLink is -1 and the setSpan below gets a negative start.
        int positionLink = helpText.toString().indexOf(link, pos); // Indices of link title
        int endLink = link.length() + positionLink;
        // The address is a fixed constant; the StringBuilder only copies the literal.
        String url = new
                StringBuilder().append("https://www.vendor.example/services/DownloadCenter2.aspx?secID=8&pid=2&tid=0&itemID=&typeID=1&downloadID=&title=&dataType=&check=0&hl=en-US&CID=06").
                toString();
        // On a tap through LinkMovementMethod, a URLSpan opens its address with an ACTION_VIEW
        // intent.
        helpText.setSpan(new URLSpan(url), positionLink, endLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Bolds the link title so it matches the header style.
        applyParagraphStyle(ParagraphStyle.HEADER, positionLink, endLink);
        // This range is computed from pos and the note length, independent of the link search
        // above.
        end = notePCSoftware.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 23
        end = questionHeader23.length() + q23.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        start = pos;
        pos = q23Step1.length() + step1.length() + pos + 1;
        end = q23Step2.length() + step2.length() + pos;
        applyParagraphStyle(ParagraphStyle.ANSWER_STEPS, start, end);
        pos = end + 2;

        // Question 24
        end = questionHeader24.length() + q24.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q24A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 25
        end = questionHeader25.length() + q25.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q25A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 26
        end = questionHeader26.length() + q26.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q26A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Note on PLC state
        end = noteHeader.length() + pos;
        // Second use of noteHeader, again followed by one newLine and a note paragraph.
        applyParagraphStyle(ParagraphStyle.HEADER, pos, end);
        pos = end + 1;
        end = notePlcState.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Question 27
        end = questionHeader27.length() + q27.length() + pos;
        applyParagraphStyle(ParagraphStyle.DOUBLE_DIGIT_QUESTION, pos, end);
        pos = end + 2;
        end = q27A1.length() + pos;
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, end);
        pos = end + 2;

        // Note on program ID
        end = noteHeader.length() + pos;
        // Third and last note header.
        applyParagraphStyle(ParagraphStyle.HEADER, pos, end);
        pos = end + 1;
        // The last style call; the trailing newParagraph is left without spans.
        applyParagraphStyle(ParagraphStyle.PARAGRAPH, pos, noteProgram.length() + pos);

        // Attached only after every span has been added.
        textView.setText(helpText);
        // Without LinkMovementMethod, the clickable and URL spans would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Bolds [start, end). When a preceding indexOf found nothing, start is -1 and setSpan throws;
     * the catch only logs the range, so onCreate carries on and that text stays plain.
     */
    public final void makeTextBold(int start, int end) {
        // Used only in the log messages.
        int length = end - start;
        Log.i(TAG, "makeInsideTextBold, start: " + start + ", End " + end + ", length: " + length);
        try { helpText.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0); }
        catch (Exception e) {
            Log.i(TAG, "inside catch makeInsideTextBold, start: " + start + ", End " + end + ", length: " + length);
        }
    }

    /**
     * Adds a span over [start, end) whose tap scrolls to the first occurrence of text at or after
     * searchStart. The target is searched at tap time in the finished helpText, so the range and
     * the searched text are independent of each other.
     */
    public final void makeClickable(int start, int end, final String text) {
        Log.d(TAG, "mySetClick");
        helpText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // helpText is read at tap time; by then it holds the final text, and spans do not
                // change its characters.
                String str = helpText.toString();
                // Starting at searchStart skips the contents, so a contents entry resolves to its
                // body copy.
                int index = str.indexOf(text, searchStart);
                Log.i(TAG, "index:" + index);
                // Converts the character offset into the line that contains it in the laid-out
                // text.
                int lineNumber = HelpActivity.this.textView.getLayout().getLineForOffset(index);
                Log.i(TAG, "lineNumber:" + lineNumber);
                // Top of that line in pixels, measured from the top of the text view.
                int y = HelpActivity.this.textView.getLayout().getLineTop(lineNumber);
                Log.i(TAG, "y:" + y);

                // Jumps without animation; the x position is kept at 0.
                HelpActivity.this.scrollView.scrollTo(0, y);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super applies the link colour and underline from the paint state, and the next
                // line turns the underline off, so links keep the link colour without being
                // underlined.
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Maps a style to spans over [start, end). Indents use the widths measured in onCreate; called
     * before they are set, the hanging parts would be 0.
     */
    public final void applyParagraphStyle(ParagraphStyle paragraphStyle, int start, int end){
        Log.d(TAG, "mySetSpan");
        // LeadingMarginSpan takes plain pixels, so this indent does not scale with screen density.
        final int TEXT_MARGIN = 32; // Horizontal pixels
        switch(paragraphStyle) {
            // Headers only get bold text, with no margin.
            case HEADER:
                helpText.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                break;
            case SINGLE_DIGIT_QUESTION:
                helpText.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                // Wrapped lines are indented past the question number
                helpText.setSpan(new LeadingMarginSpan.Standard(0, questionWidth), start, end,
                        0);
                break;
            // Same as one-digit questions, except that wrapped lines clear the wider two-digit
            // label.
            case DOUBLE_DIGIT_QUESTION:
                helpText.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                helpText.setSpan(new LeadingMarginSpan.Standard(0, doubleDigitWidth), start, end,
                        0);
                break;
            // Example: with stepWidth 60, the first line starts at 32 px and wrapped lines at 92
            // px.
            case ANSWER_STEPS:
                // Hanging indent for step lines
                helpText.setSpan(new LeadingMarginSpan.Standard(TEXT_MARGIN, TEXT_MARGIN + stepWidth), start,
                        end, 0);
                break;
            case ANSWER_TIPS:
                // Hanging indent for tip lines
                helpText.setSpan(new LeadingMarginSpan.Standard(TEXT_MARGIN, TEXT_MARGIN + tipWidth), start,
                        end, 0);
                break;
            // Every line of the paragraph, including its first, starts at TEXT_MARGIN.
            case PARAGRAPH:
                // Indent answer paragraphs
                helpText.setSpan(new LeadingMarginSpan.Standard(TEXT_MARGIN), start, end,
                        0);
                break;
            case BULLETS:
                // Hanging indent for bulleted lists
                helpText.setSpan(new LeadingMarginSpan.Standard(TEXT_MARGIN, TEXT_MARGIN + bulletWidth), start,
                        end, 0);
                break;
            // All seven constants have their own case, so no constant reaches this branch.
            default:
                break;
        }
    }

    /**
     * These lifecycle overrides only call the superclass and add no behaviour of their own.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
