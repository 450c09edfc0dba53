/*
 * Shows one bundled HTML document from the assets in a WebView, under a title bar with a back
 * button. The requested file name is checked against a fixed list, and about.html replaces any
 * name that is missing or not listed. After each page finishes loading, the installed versionName
 * is written into the element with id app_ver. Back steps through the WebView's history first, and
 * onDestroy releases the WebView.
 */
package com.ralvinix;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 内部文档查看器 — WebView 加载 assets 下的本地 HTML 文档。
 *
 * 调用方式：
 *   Intent i = new Intent(ctx, DocumentActivity.class);
 *   i.putExtra(DocumentActivity.EXTRA_FILE, "privacy.html");
 *   i.putExtra(DocumentActivity.EXTRA_TITLE, "隐私政策");
 *   startActivity(i);
 */
public class DocumentActivity extends AppCompatActivity {

    public static final String EXTRA_FILE = "doc_file";
    public static final String EXTRA_TITLE = "doc_title";

    // 白名单:任何不在列表中的 file 直接回退到 about.html。
    private static final String[] ALLOWED = {
        "privacy.html", "agreement.html", "lists.html", "about.html"
    };

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String file = getIntent().getStringExtra(EXTRA_FILE);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // Matching is exact and case-sensitive: for example, "Privacy.html" or "docs/privacy.html"
        // both fall back to about.html.
        if (!isAllowed(file)) file = "about.html";
        if (title == null || title.isEmpty()) title = "关于本应用";

        setContentView(R.layout.activity_document);

        TextView titleView = findViewById(R.id.docTitle);
        titleView.setText(title);

        findViewById(R.id.docBack).setOnClickListener(v -> finish());

        webView = findViewById(R.id.docWeb);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        // 文档为只读本地 HTML,显式禁用 file/content/存储访问。
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setDomStorageEnabled(false);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        // The client is set before loadUrl so that even the first page load reaches
        // onPageFinished.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // 自动填入当前 versionName 到 id="app_ver" 的元素
                try {
                    // This runs on every finished load, including pages reached through links. A
                    // failed lookup is swallowed, so the page still shows without a version.
                    String versionName = getPackageManager()
                            .getPackageInfo(getPackageName(), 0).versionName;
                    if (versionName != null) {
                        // Pages without an app_ver element are left unchanged, and the null
                        // callback discards the script's result.
                        view.evaluateJavascript(
                                "(function(){var e=document.getElementById('app_ver');"
                                + "if(e){e.textContent='" + versionName + "';}})();",
                                null);
                    }
                } catch (Exception ignored) {}
            }
        });
        // 从 assets/ 根目录加载
        String url = "file:///android_asset/" + file;
        webView.loadUrl(url);
    }

    /** 检查文件名是否在白名单中 */
    private boolean isAllowed(String file) {
        if (file == null) return false;
        for (String a : ALLOWED) if (a.equals(file)) return true;
        return false;
    }

    /** WebView 有历史时优先后退 */
    @Override
    public void onBackPressed() {
        // History exists only after following links inside a document, so the first page always
        // hands back to the normal activity finish.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** 回收 WebView:stopLoading 后 destroy。 */
    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            // The client is detached before destroy so no page callback runs against the torn-down
            // view. The field is then nulled for the back handler's null check.
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
