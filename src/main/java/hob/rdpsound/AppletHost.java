package hob.rdpsound;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Runs the applet JHLTCap01 outside a browser, the way a browser's Java plug-in does: it builds
 * the applet, gives it its parameters and code base, puts it in a frame and calls init() and
 * start().
 *
 * <pre>java hob.rdpsound.AppletHost [NAME=VALUE ...]</pre>
 *
 * NAME is a parameter of the applet tag (the names in HltcSettings.configKeys, and WIDTH and
 * HEIGHT for the applet's size, 1 x 1 by default). The code base is the current directory; the
 * profile is read from configs/PROFILE.xml there (configs/default.xml without PROFILE).
 */
public final class AppletHost implements AppletStub, AppletContext {
  private final Hashtable params = new Hashtable();
  private final URL codeBase;
  private Applet applet;
  private boolean active;

  AppletHost(String[] args, URL codeBase) {
    for (int i = 0; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq > 0) {
        params.put(args[i].substring(0, eq).toUpperCase(), args[i].substring(eq + 1));
      }
    }
    this.codeBase = codeBase;
  }

  public static void main(String[] args) throws Exception {
    start(args, new File(".").getCanonicalFile().toURI().toURL());
  }

  /** Starts the applet with the given parameters and code base.
      @return the frame that holds the applet */
  static Frame start(String[] args, URL codeBase) {
    AppletHost host = new AppletHost(args, codeBase);
    Applet applet = new JHLTCap01();
    host.applet = applet;
    applet.setStub(host);
    Frame frame = new Frame("Applet");
    frame.add(applet);
    applet.setPreferredSize(new Dimension(host.getSize("WIDTH"), host.getSize("HEIGHT")));
    frame.pack();
    frame.setVisible(true);
    applet.init();
    host.active = true;
    applet.start();
    return frame;
  }

  private int getSize(String name) {
    String value = getParameter(name);
    return value != null ? Integer.parseInt(value.trim()) : 1;
  }

  // AppletStub

  public boolean isActive() {
    return active;
  }

  public URL getDocumentBase() {
    return codeBase;
  }

  public URL getCodeBase() {
    return codeBase;
  }

  public String getParameter(String name) {
    return (String) params.get(name.toUpperCase());
  }

  public AppletContext getAppletContext() {
    return this;
  }

  public void appletResize(int width, int height) {
    applet.setSize(width, height);
  }

  // AppletContext

  public AudioClip getAudioClip(URL url) {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration getApplets() {
    return Collections.enumeration(Collections.singletonList(applet));
  }

  public void showDocument(URL url) {
  }

  public void showDocument(URL url, String target) {
  }

  public void showStatus(String status) {
    System.err.println(status);
  }

  public void setStream(String key, InputStream stream) {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator getStreamKeys() {
    return Collections.emptyIterator();
  }
}
