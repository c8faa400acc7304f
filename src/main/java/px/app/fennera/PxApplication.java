/*
 * An application subclass that installs the shared logger, a trust manager built from a bundled
 * raw trust store, and a security platform when the process's application object is created,
 * before any activity starts.
 */
package px.app.fennera;

import android.app.Application;

import java.io.InputStream;

import app.fennera.support.TppLog;
import app.fennera.support.KeyStoreTrustManager;
import app.fennera.support.Logger;
import app.fennera.support.Platform;
import app.fennera.support.SecurityPlatform;
import app.fennera.support.TlsConfig;
import app.fennera.support.UtilsLogger;

public final class PxApplication extends Application {

    /**
     * Steps run in this order: the logger, then the TLS trust configuration, then the platform.
     * Each is registered through a static setter.
     */
    private void registerServices() {
		TppLog.logMessage("Registering Utils Logger");
        Logger.setLogger(new UtilsLogger());

        TppLog.logMessage("Registering SecurityUtils");
        InputStream trustStoreStream = this.getApplicationContext().getResources().openRawResource(R.raw.officetruststore);
        TlsConfig.setInstance(new KeyStoreTrustManager(trustStoreStream, "TRUSTSTORE_PASSWORD"));
        Platform.setInstance(new SecurityPlatform());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerServices();
    }
}
