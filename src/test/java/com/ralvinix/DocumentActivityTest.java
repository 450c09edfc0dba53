/*
 * Tests that DocumentActivity loads the requested asset into its WebView under the given title.
 * Any file outside its fixed set of four is replaced by about.html with a default title. Once
 * about.html finishes loading, the app version is injected into it, and the back button closes the
 * page. Each asset is also read directly, to check that it exists and holds the markup the
 * activity depends on.
 */
package com.ralvinix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Job 14: the document viewer. */
@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Passes file and title as extras; setup runs create, start and resume.
     */
    private DocumentActivity open(String file, String title) {
        Intent i = new Intent(app, DocumentActivity.class)
                .putExtra(DocumentActivity.EXTRA_FILE, file).putExtra(DocumentActivity.EXTRA_TITLE, title);
        return Robolectric.buildActivity(DocumentActivity.class, i).setup().get();
    }

    private String asset(String file) throws Exception {
        try (InputStream in = app.getAssets().open(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void eachListedDocumentOpensFromAssets() throws Exception {
        for (String file : new String[] {"privacy.html", "agreement.html", "lists.html", "about.html"}) {
            DocumentActivity a = open(file, "标题" + file);
            assertEquals("file:///android_asset/" + file,
                    shadowOf((WebView) a.findViewById(R.id.docWeb)).getLastLoadedUrl());
            assertEquals("标题" + file, ((TextView) a.findViewById(R.id.docTitle)).getText().toString());
            // The shadow WebView loads nothing, so the asset is read separately to prove it is a
            // full page.
            assertTrue(asset(file).contains("</html>"));
        }
    }

    @Test
    public void otherFilesFallBackToAboutWithVersionAndBackCloses() throws Exception {
        // A path climbing out of the asset folder into app preferences must not be loaded, and a
        // null title falls back to 关于本应用.
        DocumentActivity a = open("../shared_prefs/med_records.xml", null);
        WebView web = a.findViewById(R.id.docWeb);
        assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("关于本应用", ((TextView) a.findViewById(R.id.docTitle)).getText().toString());

        // The shadow WebView never finishes a page by itself, so onPageFinished is called by hand
        // to trigger the version script.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/about.html");
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js.contains("getElementById('app_ver')"));
        // The script must carry the version string 1.0 and write it into the element with id
        // app_ver, which about.html is checked to contain.
        assertTrue(js.contains("'1.0'"));
        assertTrue(asset("about.html").contains("id=\"app_ver\""));

        a.findViewById(R.id.docBack).performClick();
        assertTrue(a.isFinishing());
    }
}
