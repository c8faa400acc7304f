package androidx.appcompat.app;

/**
 * Stand-in for AppCompat's ActionBar (androidx appcompat is served only by Google's repository).
 * It forwards the calls the app makes to the platform action bar of the activity, so the app's
 * theme must have one.
 */
public class ActionBar
{
    private final android.app.ActionBar platformBar;

    public ActionBar(android.app.ActionBar platformBar)
    {
        this.platformBar = platformBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
    {
        platformBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowHomeEnabled(boolean showHome)
    {
        platformBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setTitle(CharSequence title)
    {
        platformBar.setTitle(title);
    }
}
