/*
 * Platform subclass that returns a URL's query part unchanged.
 */
package app.fileio;

import java.net.URL;

public class c_iotools13 extends Platform {

    public final String urlQuery(final URL url) {
        return url.getQuery();
    }

}
