package app.fennera.support;

/**
 * An error alert with an optional title.
 */
public final class ErrorDialog extends BaseAlertFragment
{
    public ErrorDialog()
    {
    }

    public ErrorDialog(String message)
    {
        this.message = message;
    }

    public ErrorDialog(String title, String message)
    {
        this.title = title;
        this.message = message;
    }
}
