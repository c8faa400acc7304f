package app.fennera.support;

/**
 * Java Interface to provide functions required by a message formatter.
 */
public interface MessageFormatter
{
    /**
     * args uses the C-style array declaration, which is the same as CharSequence[] args.
     */
    public void formatArgs(CharSequence args[], int argtype, String title);
    public void onMessage(String message);
}
