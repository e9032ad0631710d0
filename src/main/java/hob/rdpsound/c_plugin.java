package hob.rdpsound;

import app.awt.ComponentBuilder;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import net.jaldetra.ca_virtualchannel;
import hob.tools.GlobalStore;

import java.applet.Applet;
import java.awt.Container;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Plugin entry point which runs sessions for an applet and reports the
 * session state to a listener.
 */
public class c_plugin {
  /** window host created for the applet */
  private final ComponentBuilder context;
  /** shared engine, created once */
  private static PluginSession sharedEngine = null;
  /** current session that is serving */
  private JwtSession session;
  /** applet parameters collected at construction */
  private Hashtable parameters;
  private Applet applet;
  private i_plugin_listener listener;

  /** singleton creation, conditional on whether we already have one */
  private static synchronized PluginSession ensureEngine(Applet applet, ComponentBuilder mc, URL codeBase) {
    if (sharedEngine == null) {
      sharedEngine = new PluginSession(applet, mc, codeBase);
      sharedEngine.initResources();
    }
    return(sharedEngine);
  }

  /**
   * Construct the object: creates the window host and the shared engine and
   * collects the applet parameters.
   */
  public c_plugin(Applet applet, URL codeBase, i_plugin_listener pl) {
    SystemInfo.initialize();
    HltcSettings.loadResourceStrings();
    GlobalStore.put2("applet", applet);
    this.applet = applet;
    this.listener = pl;
    {
      ComponentBuilder mc;

      mc = JHLTCap01.createWindowHost(applet);
      ensureEngine(applet, mc, codeBase);
      context = mc;
    }
    {
      Hashtable tab;
      String[] keys;
      String v;

      // collect the parameters the applet has set
      tab = new Hashtable();
      keys = HltcSettings.configKeys;
      for (int i = 0; i < keys.length; i++) {
        if ((v = applet.getParameter(keys[i])) != null) tab.put(keys[i], v);
      }
      parameters = tab;
    }
  }

  /**
   * Starts a session. With an applet the profile stream and the profile name
   * default to the applet's, and the applet parameters are merged with the
   * given ones.
   */
  public void start(InputStream ins, Hashtable params, Container addWindowsTo, Object notify, ca_virtualchannel[] vc)
       throws Exception {
    ComponentBuilder ct;
    PluginSession eng;
    Applet a;
    String j;

    ct = context;
    eng = sharedEngine;
    if ((a = applet) != null) {
      if (ins == null) ins = JHLTCap01.openProfileStream(eng, a);
      if ((j = a.getParameter("PROFILE")) == null) j = "default";
      {
        Hashtable nt;

        nt = new Hashtable();
        if (parameters != null) StringUtil.copyEntries(parameters, nt);
        if (params != null) StringUtil.copyEntries(params, nt);
        params = nt;
      }
    } else j = null;

    JwtSession.load(ins, j, params, eng, this, ct.getOwner(), addWindowsTo, notify, vc);
  }

  /**
   * stops plugin if is running
   */
  public synchronized void stop() {
    if (session != null) session.close();
  }

  /** notify listener of session start */
  final synchronized void setSession(JwtSession session) {
    this.session = session;
    if (listener != null) listener.plugin_state_changed(0);
  }
  /** notify listener of session termination */
  final synchronized void clearSession() {
    session = null;
    if (listener != null) listener.plugin_state_changed(2);
  }
  /** notify listener that the engine is busy */
  final synchronized void notifyBusy() {
    if (listener != null) listener.plugin_state_changed(1);
  }
}
