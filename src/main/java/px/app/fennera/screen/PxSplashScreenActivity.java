/*
 * Start-up screen: on first creation it sends one credentials request. Its reply's root tag
 * decides the next screen. A login response is stored in AppContext before the main drawer opens.
 * A username, unit or patient choice is handed whole to the matching chooser screen as an intent
 * extra. Any other tag is only reported, and the splash stays shown. The request is tied to this
 * activity as its RequestHandler, so apply receives the reply.
 */
package px.app.fennera.screen;

import android.content.Intent;
import android.os.Bundle;

import px.app.fennera.R;
import px.app.fennera.screen.drawer.PxMainDrawerActivity;

import app.fennera.support.AppContext;
import app.fennera.support.RequestHandler;
import app.fennera.support.ResponseData;
import app.fennera.support.ServerConnectionManager;
import app.fennera.support.TppLog;

public final class PxSplashScreenActivity extends BaseActivity implements RequestHandler
{
    private ServerConnectionManager request = null;


    @Override
    public void apply(ServerConnectionManager request, ResponseData reply)
    {
        // Stays null for an unknown tag, which skips the launch below.
        Intent intent = null;
        if (reply.hasTagName("LoginResponse"))
        {
            intent = new Intent(this, PxMainDrawerActivity.class);
            AppContext context = AppContext.getInstance();
            if (reply != null)
            {
                context.setLoginResponse(reply);
            }
        }
        else if (reply.hasTagName("ChooseUsername"))
        {
            intent = new Intent(this, PxChooseCredentialsActivity.class);
            intent.putExtra("px.app.fennera.choose_username_xml_response", reply);
        }
        else if (reply.hasTagName("SelectUnit"))
        {
            intent = new Intent(this, PxChooseUnitActivity.class);
            intent.putExtra("px.app.fennera.select_unit_xml_response", reply);
        }
        else if (reply.hasTagName("SelectPatient"))
        {
            intent = new Intent(this, PxChoosePatientActivity.class);
            intent.putExtra("px.app.fennera.select_patient_xml_response", reply);
        }
        else
        {
            TppLog.reportError("Unexpected tag " + reply.getTagName());
        }
        if (intent != null)
        {
            // CLEAR_TOP removes any instance of the target screen and the screens above it that
            // are already on the back stack, so the stack is not duplicated when this flow runs
            // again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        request = ServerConnectionManager.forActivity(26, this);
        // Only a fresh start sends the request; after a recreation savedInstanceState is non-null
        // and no second request is made.
        if (savedInstanceState == null)
        {
            request.request(R.string.url_choose_credentials);
        }
    }
}
