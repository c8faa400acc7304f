/*
 * Declares request handler callbacks, each passed the ServerConnectionManager involved; only apply
 * also receives ResponseData, and two return strings.
 */
package app.fennera.support;

/**
 * Java interface for a request handler.
 */
public interface RequestHandler
{
    String onNoNetwork(ServerConnectionManager conn);
    void apply(ServerConnectionManager conn, ResponseData data);
    void showContent(ServerConnectionManager conn);
    void showIndicator(ServerConnectionManager conn);
    String getErrorMessage(ServerConnectionManager conn);
}
