/*
 * Robolectric tests for a sub-view fragment that lays web views, text labels, editable fields, a
 * loading dialog and a frame-rate label over the game's layout. Each test launches the activity
 * and takes the fragment and its private layout by reflection. It also clears the log, which
 * empties the list of engine calls that AppLaunch.engine() returns. Views are then created by
 * numeric id through the fragment's methods and found again through its view list, so a null
 * lookup is how removal is checked. Web view loads are read back from Robolectric's shadows, and
 * the fragment's own state (progress dialog, alpha block flag, ViewData) is checked directly.
 */
package jp.daldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private ActivityGroupActivity activity;
    private SubViewFragment sub;
    private FrameLayout layout;

    @Before
    public void launch() throws Exception {
        activity = AppLaunch.launch();
        sub = AppLaunch.fragment(activity, "SubViewFragment");
        // The fragment's private layout field, read by reflection; created views are expected to
        // be its children.
        layout = AppLaunch.field(sub, "mMyLayout");
        // Setup output is cleared so each test's engine list starts empty.
        ShadowLog.clear();
    }

    /**
     * Scans the fragment's mViewList and returns the view of the first entry with that id, or null
     * when none matches; the null case is how tests check removal.
     */
    private View view(int id) throws Exception {
        List<ViewData> views = AppLaunch.field(sub, "mViewList");
        for (ViewData data : views) {
            if (data.id == id) return data.mView;
        }
        return null;
    }

    /**
     * Only meant for ids that hold a WebView, since the view is cast before its shadow is taken.
     */
    private ShadowWebView web(int id) throws Exception {
        return shadowOf((WebView) view(id));
    }

    /**
     * Frame as left,top,right,bottom; for example x 10, y 20, width 200, height 30 gives
     * "10,20,210,50".
     */
    private String rect(View v) {
        return v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom();
    }

    @Test
    public void webViewsLoadAssetsFilesUrlsAndData() throws Exception {
        // A bare file name resolves into the app's assets under Data, and the new view is added to
        // the fragment's layout.
        sub.CreateWebView(1, "page.html", 0, 0, 200, 100, "", false);
        assertEquals("file:///android_asset/Data/page.html", web(1).getLastLoadedUrl());
        assertSame(layout, view(1).getParent());
        // A path with a folder resolves under LocalData_Path/_Data instead; null headers are
        // accepted like an empty string.
        sub.CreateWebView(2, "news/top.html", 0, 0, 200, 100, null, false);
        assertEquals(MainFragment.LocalData_Path + "/_Data/news/top.html", web(2).getLastLoadedUrl());
        // Headers are split on "#,#" into name, value pairs; the trailing "Odd" has no value and
        // is dropped, leaving two headers.
        sub.CreateWebView(3, "https://example.com/info", 0, 0, 200, 100, "X-Token#,#abc#,#X-Lang#,#ja#,#Odd", false);
        assertEquals("https://example.com/info", web(3).getLastLoadedUrl());
        assertEquals(Map.of("X-Token", "abc", "X-Lang", "ja"), web(3).getLastAdditionalHttpHeaders());

        sub.CreateWebView_Data(4, "<p>news</p>", 0, 0, 200, 100, null);
        assertEquals("<p>news</p>", web(4).getLastLoadDataWithBaseURL().data);
        assertEquals("file://" + MainFragment.LocalDocuments_Path, web(4).getLastLoadDataWithBaseURL().baseUrl);
        // A given base "data/www" becomes "file:/data/www"; id 4 is reused, so its last load is
        // the one read.
        sub.CreateWebView_Data(4, "<p>news</p>", 0, 0, 200, 100, "data/www");
        assertEquals("file:/data/www", web(4).getLastLoadDataWithBaseURL().baseUrl);
        // A data page stays fully transparent until onPageFinished, which makes it opaque.
        assertEquals(0f, view(4).getAlpha(), 0f);
        web(4).getWebViewClient().onPageFinished((WebView) view(4), "file:/data/www");
        assertEquals(1f, view(4).getAlpha(), 0f);

        // Robolectric's WebView takes no frame, so the rectangle is read where the view keeps it.
        sub.MoveWebView(1, 10, 20, 100, 50);
        ViewData moved = ((SubViewFragment.MyWebView) view(1)).myData;
        // MoveWebView stores width and height as given (100 and 50), not right and bottom edges.
        assertEquals("10,20,100,50", moved.x + "," + moved.y + "," + moved.width + "," + moved.height);
        View first = view(1);
        // Removal both detaches the view from the layout and drops its list entry.
        sub.RemoveWebView(1);
        assertNull(first.getParent());
        assertNull(view(1));
    }

    @Test
    public void urlPageFadesInOnceLoaded() throws Exception {
        // Label 9 exists before the page so SetViewAlpha can be tried while the page is still
        // loading.
        sub.CreateTextView(9, 0, 0, 0, 0, 0, 100, 30, "label", "", "", 0, 0xFF000000, 0, 0xFF888888, false);
        sub.CreateWebView(3, "https://example.com/info", 0, 0, 200, 100, "", false);
        // Loading a URL shows the fragment's progress dialog and keeps the page at alpha 0.
        ProgressDialog loading = AppLaunch.field(sub, "m_ProgressDlg");
        assertTrue(loading.isShowing());
        assertEquals(0f, view(3).getAlpha(), 0f);
        // While the page load blocks alpha changes, SetViewAlpha on another view is ignored, so
        // label 9 stays at 1.
        sub.SetViewAlpha(9, 0.5f);
        assertEquals(1f, view(9).getAlpha(), 0f);

        // Finishing the page hides the dialog, and 1100 ms of idle time lets the fade reach 1 and
        // clear m_WebViewAlphaBlock; only then does SetViewAlpha take effect.
        web(3).getWebViewClient().onPageFinished((WebView) view(3), "https://example.com/info");
        assertFalse(loading.isShowing());
        AppLaunch.idle(1100);
        assertEquals(1f, view(3).getAlpha(), 0f);
        assertFalse((Boolean) AppLaunch.field(sub, "m_WebViewAlphaBlock"));
        sub.SetViewAlpha(9, 0.5f);
        assertEquals(0.5f, view(9).getAlpha(), 0f);
    }

    @Test
    public void linksGoToTheEngineFirstThenShowTheCancellableLoadingDialog() throws Exception {
        // The last argument is true here, and that value is what the engine receives with the
        // selected link.
        sub.CreateWebView(3, "https://example.com/info", 0, 0, 200, 100, "", true);
        WebViewClient client = web(3).getWebViewClient();
        client.onPageFinished((WebView) view(3), "https://example.com/info");
        // A clicked link is first reported to the engine, then false lets the WebView load it
        // itself.
        assertFalse(client.shouldOverrideUrlLoading((WebView) view(3), "https://example.com/next"));
        assertTrue(AppLaunch.engine().contains("WebViewSelectLink(https://example.com/next, true)"));
        ProgressDialog loading = AppLaunch.field(sub, "m_ProgressDlg");
        assertTrue(loading.isShowing());
        // The dialog's negative button cancels: the engine gets OnWebViewCancel and the dialog
        // closes.
        loading.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        AppLaunch.idle(10);
        assertTrue(AppLaunch.engine().contains("OnWebViewCancel()"));
        assertFalse(loading.isShowing());

        // A load error (code -2) still makes the page opaque, so a failed page does not stay
        // invisible.
        client.onReceivedError((WebView) view(3), -2, "offline", "https://example.com/next");
        assertEquals(1f, view(3).getAlpha(), 0f);
    }

    /**
     * Makes a field at x 10, y 20, size 200 by 30, with text "old", hint "hint" and a maximum
     * length of 8. The idle lets posted setup run; labels return null and are fetched with
     * view(id).
     */
    private EditText field(int id, int type, int border, int align, boolean edit) throws Exception {
        sub.CreateTextView(id, type, border, align, 10, 20, 200, 30, "old", "hint", "", 8, 0xFF000000, 0, 0xFF888888, edit);
        AppLaunch.idle(10);
        return edit ? (EditText) view(id) : null;
    }

    @Test
    public void textFieldsTakeTheirInputTypeFilterLimitAlignmentAndBorder() throws Exception {
        int text = InputType.TYPE_CLASS_TEXT;
        // Indexed by the type argument 0 to 6; types 3 and 4 share the email variation and differ
        // only in their character filter.
        int[] inputTypes = {text, text | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_CLASS_NUMBER,
                text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_PHONE, text | InputType.TYPE_TEXT_VARIATION_PASSWORD};
        // Types 2, 3 and 4 get an extra filter before the length filter: the first string passes
        // unchanged, the second is filtered to empty.
        String[][] acceptedAndRefused = {null, null, {"!#-", "a"}, {"a.b/c:d", "a b"}, {"a@b.c", "a/b"}, null, null};
        // Indexed by the align argument: 0 centre, 1 start, 2 end, each vertically centred.
        int[] gravities = {Gravity.CENTER, Gravity.START | Gravity.CENTER_VERTICAL, Gravity.END | Gravity.CENTER_VERTICAL};
        for (int type = 0; type < inputTypes.length; type++) {
            EditText edit = field(10 + type, type, type % 2, type % 3, true);
            assertEquals("type " + type, inputTypes[type], edit.getInputType());
            InputFilter[] filters = edit.getFilters();
            String[] cases = acceptedAndRefused[type];
            // The length filter is always the last one, alone when no character filter applies.
            assertEquals(cases == null ? 1 : 2, filters.length);
            if (cases != null) {
                assertEquals(cases[0], filters[0].filter(cases[0], 0, cases[0].length(), new android.text.SpannableString(""), 0, 0).toString());
                assertEquals("", filters[0].filter(cases[1], 0, cases[1].length(), new android.text.SpannableString(""), 0, 0).toString());
            }
            assertEquals(8, ((InputFilter.LengthFilter) filters[filters.length - 1]).getMax());
            assertEquals(gravities[type % 3], edit.getGravity());
            int background = ((android.graphics.drawable.ColorDrawable) edit.getBackground()).getColor();
            // Border argument 0 gives an opaque white background, 1 a transparent one.
            assertEquals(type % 2 == 0 ? 0xFFFFFFFF : 0x00000000, background);
            assertEquals("10,20,210,50", rect(edit));
        }
        // A non-editable field is a plain TextView at text size 18 that keeps its initial text.
        field(30, 0, 1, 0, false);
        TextView label = (TextView) view(30);
        assertFalse(label instanceof EditText);
        assertEquals(18f, label.getTextSize(), 0.01f);
        assertEquals("old", label.getText().toString());
    }

    @Test
    public void focusedFieldIsEditedInTheOverlayAndItsTextReachesTheEngine() throws Exception {
        // Focusing an editable field opens an overlay edit box with id 8001, which copies the text
        // and takes focus.
        EditText name = field(5, 0, 0, 1, true);
        name.requestFocus();
        EditText overlay = (EditText) view(8001);
        assertEquals("old", overlay.getText().toString());
        assertTrue(overlay.hasFocus());

        // Overlay edits are copied into the field and reported to the engine as TextViewEdit with
        // the field id and text.
        overlay.setText("new name");
        assertEquals("new name", name.getText().toString());
        assertTrue(AppLaunch.engine().contains("TextViewEdit(5, new name, true)"));
        // Text containing @ is refused: an alert is shown, the overlay reverts to the previous
        // text, and the field keeps "new name".
        overlay.setText("me@example");
        assertEquals("@は入力できません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("new name", overlay.getText().toString());
        assertEquals("new name", sub.GetTextViewString(5));

        // The keyboard is closed: the state check puts the edited text back into the field.
        AppLaunch.idle(600);
        // After 600 ms the overlay is gone and the field holds the edited text.
        assertNull(view(8001));
        assertEquals("new name", ((EditText) view(5)).getText().toString());
    }

    @Test
    public void outsideTouchClosesTheOverlayAndFocusReturnsToTheLayout() throws Exception {
        field(5, 0, 0, 1, true).requestFocus();
        assertNotNull(view(8001));
        // OutAreaTouch is static; it closes the overlay and moves focus to the layout.
        SubViewFragment.OutAreaTouch();
        assertNull(view(8001));
        assertTrue(layout.hasFocus());

        field(5, 0, 0, 1, true).requestFocus();
        // FocusDisableCheck does the same after a delay, hence the 100 ms idle.
        sub.FocusDisableCheck();
        AppLaunch.idle(100);
        assertTrue(layout.hasFocus());
    }

    @Test
    public void textIsSetReadAndRemoved() throws Exception {
        field(5, 0, 0, 1, true);
        field(6, 0, 0, 1, false);
        sub.SetTextViewString(5, "five");
        assertEquals("five", sub.GetTextViewString(5));
        // Id 6 is created a second time; the count of one TextViewEdit below shows that setting
        // its text reports once, not once per creation.
        field(6, 0, 0, 1, false);
        sub.SetTextViewString(6, "six");
        assertEquals(1, java.util.Collections.frequency(AppLaunch.engine(), "TextViewEdit(6, six, true)"));
        // An id with no view sets the text on the existing views (label 6 is checked), and reading
        // id 99 or with no id returns that text.
        sub.SetTextViewString(99, "every");
        assertEquals("every", ((TextView) view(6)).getText().toString());
        assertEquals("every", sub.GetTextViewString(99));
        assertEquals("every", sub.GetTextViewString());

        View five = view(5);
        sub.RemoveTextView(5);
        assertNull(view(5));
        assertNull(five.getParent());
        // With no id every text view is removed, leaving the view list empty.
        sub.RemoveTextView();
        assertNull(view(6));
        assertEquals(0, ((List<?>) AppLaunch.field(sub, "mViewList")).size());
    }

    @Test
    public void visibilityAlphaAndLayoutReset() throws Exception {
        field(5, 0, 0, 1, false);
        TextView label = (TextView) view(5);
        sub.SetVisible(5, false);
        assertEquals(View.INVISIBLE, label.getVisibility());
        sub.SetVisible(5, true);
        assertEquals(View.VISIBLE, label.getVisibility());
        // Id -1 targets the whole layout rather than a single view.
        sub.SetVisible(-1, false);
        assertEquals(View.INVISIBLE, layout.getVisibility());
        sub.SetVisible(-1, true);
        assertEquals(View.VISIBLE, layout.getVisibility());

        sub.SetViewAlpha(5, 0.25f);
        assertEquals(0.25f, label.getAlpha(), 0f);

        // The label's ViewData is changed in place to check that a relayout reads it again.
        ViewData data = ((SubViewFragment.MyTextView) label).myData;
        data.x = 40;
        // ViewLayoutReset reapplies the stored frame: x 40 with width 200 gives "40,20,240,50".
        sub.ViewLayoutReset();
        assertEquals("40,20,240,50", rect(label));
        data.y = 60;
        // The static resume also relayouts: y 60 with height 30 gives "40,60,240,90".
        SubViewFragment.resume();
        assertEquals("40,60,240,90", rect(label));
    }

    @Test
    public void oneLoadingDialogAtATime() {
        sub.CreateLoadingDialog();
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // A second create while one is showing does not open another dialog, and a second hide is
        // harmless.
        sub.CreateLoadingDialog();
        assertSame(first, ShadowDialog.getLatestDialog());
        sub.HideLoadingDialog();
        sub.HideLoadingDialog();
        assertFalse(first.isShowing());
    }

    @Test
    public void debugBuildShowsTheFrameRate() throws Exception {
        // The static debug flag must be set before CreateFPSTextView, or the label is not made.
        DebugLog.isDebug = true;
        sub.CreateFPSTextView();
        AppLaunch.idle(10);
        FPSTextView fps = SubViewFragment.fps_view;
        assertSame(layout, fps.getParent());
        // The frame-rate label sits at x 250, width 70, height 40.
        assertEquals("250,0,320,40", rect(fps));
        // The first FrameCnt starts the count; 30 more calls, a one-second wait and one more make
        // the shown rate between 20 and 30.
        fps.FrameCnt();
        for (int i = 0; i < 30; i++) fps.FrameCnt();
        Thread.sleep(1000);
        fps.FrameCnt();
        AppLaunch.idle(10);
        float shown = Float.parseFloat(fps.getText().toString());
        assertTrue(fps.getText().toString(), shown > 20 && shown <= 30);
    }

    /** A subclass of the outline base, as a game screen makes one. */
    public static class Outlined extends OutlineViewFragment {
        /**
         * Builds a ViewData at 30,40 of size 64 by 32 and adds an image view over the activity's
         * content with it.
         */
        @Override
        protected void CreateOutLineView() {
            ViewData data = new ViewData();
            data.SetLayout(30, 40, 64, 32);
            outline = new MyImageView(getActivity());
            outline.myData = data;
            getActivity().addContentView(outline, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Test
    public void outlineImagesStayOnTheirRectangles() throws Exception {
        Outlined outlined = new Outlined();
        // commitNow attaches the fragment at once so its outline view exists, and the idle lets
        // layout run.
        activity.getFragmentManager().beginTransaction().add(outlined, "outline").commitNow();
        AppLaunch.idle(10);
        View image = AppLaunch.field(outlined, "outline");
        // The image takes its data frame: 30,40 plus 64 by 32 gives "30,40,94,72".
        assertEquals("30,40,94,72", rect(image));
    }
}
