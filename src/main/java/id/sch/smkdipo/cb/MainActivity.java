package id.sch.smkdipo.cb;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private int violationCount = 0;
    private final int MAX_VIOLATION = 3; // Toleransi 3x peringatan

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. Force Fullscreen & Lock Screen Capture
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // 2. Settingan Layout WebView (Anti-Semena)
        webView = new WebView(this);
        webView.setPadding(0, 0, 0, 0); // Hapus padding bawaan
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); // Scrollbar di luar area konten
        // Returning true consumes the long press, so no text selection or context menu appears.
        webView.setOnLongClickListener(v -> true); // Matikan long-click (Nyontek access)
        webView.setLongClickable(false);
        setContentView(webView);

        WebSettings webSettings = webView.getSettings();

        // Fitur Wajib Agar Web Modern Berjalan
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true); // Menyimpan cache/session
        webSettings.setDatabaseEnabled(true);

        // 3. Perbaikan Tampilan (Auto-Fit)
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // 4. Matikan Zoom Manual (Mencegah layout berantakan pas di-pinch)
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // 5. Fitur Tambahan (Izin Akses File/Media)
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);

        // Izin Konten Campuran (Wajib untuk Website yang mengandung gambar HTTP/HTTPS bercampur)
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Mode Layout Normal
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Set custom user agent supaya server mengetahui dia di-load dari aplikasi CBT_DIRA
        String ua = webSettings.getUserAgentString();
        // The leading space keeps CBT_DIRA a separate token at the end of the default user agent.
        webSettings.setUserAgentString(ua + " CBT_DIRA");

        // Agar link tidak dibuka di browser luar, dan tetap di dalam webview
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Intercept Logout URL
                if (url.contains("logout")) {
                    violationCount = 0; // Reset otomatis jika logout
                }
                // The URL is loaded here and true is returned, so every link stays in this
                // WebView.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        // Load Website Utama Sekolah
        webView.loadUrl("https://exam.school.example");
    }

    // Keluar dari aplikasi dihitung sebagai pelanggaran
    @Override
    protected void onPause() {
        super.onPause();
        // Every onPause counts as one violation, whatever caused the pause. The count lives only
        // in this activity instance, so a recreated activity starts again at 0.
        violationCount++;
        
        if (webView != null) {
            // showWarning and forced_submit must be defined by the loaded page. The count goes in
            // as a number literal, e.g. showWarning(2);.
            webView.evaluateJavascript("showWarning(" + violationCount + ");", null);
            
            // Kirim otomatis jika sudah mencapai batas (3x)
            if (violationCount >= MAX_VIOLATION) {
                webView.evaluateJavascript("alert('UJIAN AKAN DIKIRIM OTOMATIS!');", null);
                webView.evaluateJavascript("forced_submit();", null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the activity or goes back in WebView history.
        // It only counts as a violation.
        violationCount++;
        if (webView != null) {
            webView.evaluateJavascript("showWarning(" + violationCount + ");", null);
            if (violationCount >= MAX_VIOLATION) {
                webView.evaluateJavascript("alert('UJIAN AKAN DIKIRIM OTOMATIS!');", null);
                webView.evaluateJavascript("forced_submit();", null);
            }
        }
    }

     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Tombol Recent Apps dihitung sebagai pelanggaran
         if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
             violationCount++;
             if (webView != null) {
                 webView.evaluateJavascript("showWarning(" + violationCount + ");", null);
                 if (violationCount >= MAX_VIOLATION) {
                     webView.evaluateJavascript("alert('UJIAN AKAN DIKIRIM OTOMATIS!');", null);
                     webView.evaluateJavascript("forced_submit();", null);
                 }
             }
             // Returning true consumes the key after counting it.
             return true;
         }
         return super.onKeyDown(keyCode, event);
     }
}
