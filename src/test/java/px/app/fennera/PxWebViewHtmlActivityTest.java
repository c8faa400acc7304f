package px.app.fennera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import java.nio.charset.StandardCharsets;

import app.fennera.support.BlobHandlerScreen;
import app.fennera.support.ResponseData;

import px.app.fennera.screen.drawer.PxMainDrawerActivity;
import px.app.fennera.screen.record.PlaAttachment;

@RunWith(RobolectricTestRunner.class)
public class PxWebViewHtmlActivityTest
{
    /** An HTML attachment as the record image reply carries it, handed on as the record screen does. */
    @Test
    public void showsTheHtmlAttachmentHandedToIt() throws Exception
    {
        PxMainDrawerActivity drawer = AppDriver.signIn();
        String html = "<html><body><h1>Discharge summary</h1><p>Peak flow 80% of best, see #2.</p></body></html>";
        ResponseData reply = new ResponseData("RecordImage");
        reply.setAttribute("FileType", "html");
        reply.setAttribute("PageCount", "1");
        ResponseData page = new ResponseData("Page1");
        page.setText(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        reply.addChild(page);
        BlobHandlerScreen.openAttachment(drawer, new PlaAttachment("IMG1", reply));

        PxWebViewHtmlActivity viewer = AppDriver.follow(PxWebViewHtmlActivity.class);
        LoadDataWithBaseURL shown = shadowOf((WebView) viewer.findViewById(R.id.web_view_html)).getLastLoadDataWithBaseURL();
        assertEquals(html, shown.data);
        assertEquals("text/html", shown.mimeType);

        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
    }
}
