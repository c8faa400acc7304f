/*
 * Sends one form-encoded POST over HTTPS on a background thread, turns the UTF-8 reply into
 * ResponseData with XmlTreeParser, and passes the outcome to the ServerConnectionManager on the UI
 * thread. doInBackground resets per-run state and calls requestUrl. requestUrl opens and writes
 * the request through openConnection, then either reads the body or follows a 301/302 through
 * handleRedirect, which calls requestUrl again. redirectCount and sslError are shared across that
 * recursion, and one static socket factory serves every task. onPostExecute first tells the
 * manager the request finished, then routes to login, an error or the parsed response.
 */
package app.fennera.support;

import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import px.app.fennera.R;

public class SendRequestTask extends AsyncTask<String, Void, ResponseData> {
	/**
	 * Built once in the static block and handed to every HTTPS connection that any task opens.
	 */
	private static CompatibleTlsSocketFactory socketFactory;
	private static final String UK_COUNTRY;
	private static final String CHINA_COUNTRY;
	private ServerConnectionManager manager;
	private String[] paramNames;
	private String[] paramValues;
	/**
	 * Redirects followed so far in this run; requestUrl gives up once this exceeds five.
	 */
	private int redirectCount;
	private boolean aborted;
	/**
	 * Set when a request in the redirect chain throws SSLException; onPostExecute then shows the
	 * general error text instead of a null message.
	 */
	private boolean sslError;
	
    public SendRequestTask(ServerConnectionManager manager, String[] paramNames, String[] paramValues, Resources resources) {
        this.manager = manager;
        this.paramNames = paramNames;
        this.paramValues = paramValues;
    }
    
    /**
     * Fixed to false, so openConnection always takes the HTTPS branch.
     */
    private static boolean isPlainHttp() {
        return false;
    }
    
    /**
     * The body is "ResponseType=XML", then each device-info entry, then the caller's pairs, each
     * as &key=value with UTF-8 URL encoding. Every character is ASCII after encoding, so the
     * writer's default charset does not change the bytes sent.
     */
    private void writeRequestBody(String[] paramNames, String[] paramValues, HttpURLConnection connection) throws IOException {
        HashMap<String,String> commonParams = ServerConnectionManager.getDeviceInfo();
        StringBuffer parameters = new StringBuffer();
        parameters.append("ResponseType=XML");
        this.appendParams(parameters, commonParams);
        this.appendPairs(parameters, paramNames, paramValues);
        TppLog.logDebug("SendRequestTask", "Final request string: " + parameters);
        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
        wr.write(parameters.toString());
        wr.flush();
        wr.close();
    }
    
    /**
     * Returns -1 when no country is set, otherwise the code from countryToCode.
     */
    public static byte getCountryCode() {
        String country = AppEnvironment.getCountry();
        if(country == null) {
            return -1;
        } else {
            return countryToCode(country);
        }
    }
    
    private void configureConnection(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        
        // Reads may take 120 s instead of 30 s while the manager reports it is loading.
        if(this.manager.isLoading()) {
            connection.setReadTimeout(120000);
        } else {
            connection.setReadTimeout(30000);
        }
        
        // When the session has expired, the connect attempt is cut to 3 s instead of 15 s.
        if(this.manager.isSessionExpired()) {
            connection.setConnectTimeout(3000);
        } else {
            connection.setConnectTimeout(15000);
        }
        
        // Redirects are handled in requestUrl, so each hop is counted and checked against the
        // previous URL.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=UTF-8");
    }

    private void configureSecureConnection(HttpsURLConnection connection) throws ProtocolException {
        connection.setSSLSocketFactory(this.getSocketFactory());
        this.configureConnection(connection);
    }
    
    private HttpURLConnection openConnection(String urlStr, String[] paramNames, String[] paramValues) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection connection;
        if(isPlainHttp()) {
            connection = (HttpURLConnection)url.openConnection();
            this.configureConnection(connection);
        } else {
            // The cast needs an https URL; anything else throws ClassCastException, which
            // requestUrl's catch logs and turns into a null result.
            connection = (HttpsURLConnection)url.openConnection();
            this.configureSecureConnection((HttpsURLConnection)connection);
        }
        
        // The body must be written here, because requestUrl asks for the status code as soon as
        // this returns.
        this.writeRequestBody(paramNames, paramValues, connection);
        connection.connect();
        return connection;
    }
    
    /**
     * Matching ignores case. "gb" gives 0, "sa" 4, "kw" 7 and "cn" 11, and any other country also
     * gives 0, the same as the UK.
     */
    private static byte countryToCode(String countryCode) {
        byte code = 0;
        if(countryCode.equalsIgnoreCase(UK_COUNTRY)) {
            code = 0;
        } else if(countryCode.equalsIgnoreCase("SA")) {
            code = 4;
        } else if(countryCode.equalsIgnoreCase("KW")) {
            code = 7;
        } else if(countryCode.equalsIgnoreCase(CHINA_COUNTRY)) {
            code = 11;
        }
        
        return code;
    }
    
    private CompatibleTlsSocketFactory getSocketFactory() {
        return socketFactory;
    }
    
    /**
     * Returns null without following when the task is cancelled, or when Location equals the URL
     * just requested, so a page that redirects to itself ends the chain. A missing Location makes
     * the nested requestUrl fail to build a URL, which its catch logs and turns into null.
     */
    private String handleRedirect(HttpURLConnection connection, String priorUrl) throws IOException {
        if(this.isCancelled()) {
            return null;
        } else {
            // Counted before the next request so that requestUrl's limit sees it.
            ++this.redirectCount;
            String newUrl = connection.getHeaderField("Location");
            if(priorUrl.equals(newUrl)) {
                return null;
            } else {
                return this.requestUrl(newUrl);
            }
        }
    }
    
    /**
     * Null input passes through as null; a parsed reply also updates the stored device UUID.
     */
    private ResponseData parseResponse(String xmlString) {
        if(xmlString == null) {
            return null;
        } else {
            TppLog.logMessage("About to parse XML");
            XmlTreeParser parser = new XmlTreeParser();
            ResponseData response = parser.parse(xmlString);
            this.storeUuid(response);
            TppLog.logMessage("Finished parsing XML");
            return response;
        }
    }

    /**
     * readFully blocks until exactly contentLength bytes arrive and throws EOFException if the
     * stream ends sooner.
     */
    private byte[] readBytes(InputStream inputStream, int contentLength) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream));
        byte[] data = new byte[contentLength];
        dataInputStream.readFully(data);
        return data;
    }
    
    private String readResponseText(InputStream inputStream, int contentLength) throws IOException {
        TppLog.logMessage("About to start reading " + contentLength);
        byte[] data;
        // getContentLength returns -1 when the server sent no Content-Length, so the whole stream
        // is read instead.
        if(contentLength < 0) {
            data = FileUtils.readAllBytes(inputStream);
        } else {
            data = this.readBytes(inputStream, contentLength);
        }
        
        // Cancellation is checked only after the read, so a cancelled task still waits for the
        // download and then discards it.
        if(this.isCancelled()) {
            return null;
        } else if(data == null) {
            return null;
        } else {
            TppLog.logMessage("Finished reading " + data.length);
            String responseText = new String(data, "UTF-8");
            TppLog.logMessage("Finished converting to UTF");
            return responseText;
        }
    }
    
    private String requestUrl(String urlStr) throws IOException {
        // Redirects are followed manually, up to a fixed limit
        if(this.redirectCount > 5) {
            TppLog.logDebug("SendRequestTask", "Too many redirects, returning null.");
            return null;
        } else {
            HttpURLConnection connection = null;
            String responseText = null;
            InputStream inputStream = null;
            
            try {
                connection = this.openConnection(urlStr, this.paramNames, this.paramValues);
                int code = connection.getResponseCode();
                TppLog.logDebug("SendRequestTask", "Got response " + code);
                // Only 301 and 302 count as redirects; other 3xx codes fall through and are read
                // as a body.
                if(code != 301 && code != 302) {
                    // These three statuses return null at once; the finally block still runs but
                    // has no stream to close. Other error statuses make getInputStream throw, and
                    // the catch below also turns that into null.
                    if(code == 400 || code == 403 || code == 404) {
                        return null;
                    }
                    
                    inputStream = connection.getInputStream();
                    responseText = this.readResponseText(inputStream, connection.getContentLength());
                } else {
                    responseText = this.handleRedirect(connection, urlStr);
                }
            } catch (SSLException e) {
                TppLog.logException(e);
                sslError = true;
            } catch (Throwable e) {
                TppLog.logException(e);
            } finally {
                // A failed close throws IOException out of this method, and doInBackground catches
                // it.
                if(inputStream != null) {
                    inputStream.close();
                }
            }
            
            return responseText;
        }
    }
    
    /**
     * Only a non-empty UUID overwrites the shared static deviceUuid; a missing or empty value
     * keeps the previous one.
     */
    private void storeUuid(ResponseData responseData) {
        String uuid = responseData == null ? null : responseData.getString("UUID");
        if(!StringUtils.isNullOrEmpty(uuid)) {
            ServerConnectionManager.deviceUuid = uuid;
        }
    }
    
    /**
     * Iterates in HashMap order, so the device-info pairs have no fixed order in the body.
     */
    private void appendParams(StringBuffer parameters, HashMap<String,String> params) throws UnsupportedEncodingException {
        Set<String> keys = params.keySet();
        Iterator<String> iterator = keys.iterator();
        
        while(iterator.hasNext()) {
            String key = iterator.next();
            String value = params.get(key);
            key = URLEncoder.encode(key, "UTF-8");
            value = URLEncoder.encode(value, "UTF-8");
            parameters.append('&');
            parameters.append(key);
            parameters.append('=');
            parameters.append(value);
        }
    }
    
    /**
     * Pairs values to names by index. Extra values are ignored, and a shorter values array throws
     * ArrayIndexOutOfBoundsException. Example: names {"a"} and values {"x y"} append "&a=x+y".
     */
    private void appendPairs(StringBuffer parameters, String[] paramNames, String[] paramValues) throws UnsupportedEncodingException {
        int numParams = paramNames.length;
        
        for(int i = 0; i < numParams; ++i) {
            String key = paramNames[i];
            String value = paramValues[i];
            key = URLEncoder.encode(key, "UTF-8");
            value = URLEncoder.encode(value, "UTF-8");
            parameters.append('&');
            parameters.append(key);
            parameters.append('=');
            parameters.append(value);
        }
        
    }
    
    /**
     * Only params[0] is used, as the URL. Resetting redirectCount here keeps the limit per run,
     * and a null raw response still goes through parseResponse, which returns null.
     */
    @Override
    protected ResponseData doInBackground(String... params) {
        try {
            this.redirectCount = 0;
            this.aborted = false;
            String url = params[0];
            String rawResponse = this.requestUrl(url);
            TppLog.logDebug("SendRequestTask", "Raw response: " + rawResponse);
            return this.parseResponse(rawResponse);
        } catch (IOException e) {
            TppLog.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ResponseData result) {
        // Called before any branch, so the manager learns the task ended whatever the outcome.
        this.manager.onRequestFinished(this);
        if(this.aborted) {
            this.manager.redirectToLogin();
        } else {
            if(result == null) {
                // The message stays null unless an SSL error occurred; showError is called either
                // way.
                String errorMsg = null;
                
                if(this.sslError) {
                    errorMsg = AppEnvironment.getStringResource(R.string.send_request_async_task_general_error);
                }
                
                this.manager.showError(errorMsg);
            } else {
                this.manager.handleResponse(result);
            }
        }
    }
    
    static {
        // Locale.UK.getCountry() is "GB" and Locale.CHINA.getCountry() is "CN".
        UK_COUNTRY = Locale.UK.getCountry();
        CHINA_COUNTRY = Locale.CHINA.getCountry();
        socketFactory = new CompatibleTlsSocketFactory(false);
    }
}
