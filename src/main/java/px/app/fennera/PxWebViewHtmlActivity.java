/*
 * Displays the first page of an attachment passed in the intent inside a WebView, using the
 * attachment's own content type as the MIME type. onCreate extracts the bytes and the type, and
 * onStart loads them, so the content is reloaded every time the screen starts again.
 */
package px.app.fennera;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import px.app.fennera.screen.BaseActivity;
import px.app.fennera.screen.record.PlaAttachment;

public final class PxWebViewHtmlActivity extends BaseActivity {

    private byte[] htmlBytes = null;
    private String contentType = null;

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_html);

        setupActionBar();

        Intent intent = getIntent();
        PlaAttachment attachment = intent.getParcelableExtra("px.app.fennera.pla_attachment_intent_blob");
        // Only the first page is shown. It is cast to a byte array, so pages must hold raw bytes
        // or this cast throws.
        htmlBytes = (byte[]) attachment.getPages().first();
        contentType = attachment.getContentType();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_view_html, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // new String decodes the bytes with the platform default charset, while UTF-8 is passed to
        // the WebView as the encoding. With a null base URL, relative links in the content have no
        // page base to resolve against.
        WebView webView = findView(R.id.web_view_html);
        // The attachment's content type is passed as the MIME type
        webView.loadDataWithBaseURL(null, new String(htmlBytes), contentType, "UTF-8", null);
    }
}
