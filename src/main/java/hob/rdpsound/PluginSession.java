/*
 * Applet session that initializes resources only once and passes session events 0, 4 and 6 to the
 * component stored as the session's user data.
 */
package hob.rdpsound;

import java.applet.Applet;
import java.net.URL;

import app.awt.ComponentBuilder;

final class PluginSession extends AppletSession {
    private boolean started;

    PluginSession(Applet applet, ComponentBuilder displayContext, URL baseUrl) {
        super(applet, displayContext, baseUrl);
    }

    final void initResources() {
        // started is set only after super.initResources returns, so later calls return early.
        if (started) {
            return;
        }
        super.initResources();
        started = true;
    }

    public final synchronized void registerHandler(JwtSession jwt, int eventCode, String eventDetail) {
        super.registerHandler(jwt, eventCode, eventDetail);

        c_plugin component;
        component = (c_plugin) jwt.getUserData();
        switch (eventCode) {
            case 0:
                component.setSession(jwt);
                break;

            case 4:
                component.notifyBusy();
                break;

            case 6:
                component.clearSession();
                break;
        }
    }
}
