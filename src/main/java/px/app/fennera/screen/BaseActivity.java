/*
 * Base for the app's screens: it registers itself as the app environment's context before the host
 * activity's own creation runs, offers a typed view lookup, and gives empty defaults for the
 * request callbacks that subclasses override.
 */
package px.app.fennera.screen;

import android.os.Bundle;
import android.view.View;

import app.fennera.support.AppEnvironment;
import app.fennera.support.HostActivity;
import app.fennera.support.ServerConnectionManager;

public abstract class BaseActivity extends HostActivity
{
    protected <E extends View> E findView(int id)
    {
        return (E) findViewById(id);
    }


    public void setViewVisibility(int id, int visibility)
    {
        findView(id).setVisibility(visibility);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Done before super.onCreate, so code running during the parent's creation already sees
        // this activity as the context.
        AppEnvironment.setContext(this);
        super.onCreate(savedInstanceState);
    }


    public void showIndicator(ServerConnectionManager request) {}


    public String getErrorMessage(ServerConnectionManager request)
    {
        return null;
    }


    public String onNoNetwork(ServerConnectionManager request)
    {
        return null;
    }


    public void showContent(ServerConnectionManager request) {}
}
