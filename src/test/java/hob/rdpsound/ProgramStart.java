package hob.rdpsound;

import app.awt.ComponentBuilder;
import app.fileio.SystemInfo;
import hob.tools.GlobalStore;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * What the applet's start does before its start dialog, for the tests that go on behind the
 * licence-stopped dialog: the applet with its host (code base: this folder), the window host,
 * and the default profile loaded with the given parameters.
 */
final class ProgramStart {
  final Applet applet;
  final ComponentBuilder ui;

  ProgramStart() throws Exception {
    applet = new JHLTCap01();
    applet.setStub(new AppletHost(new String[0], new File(".").getCanonicalFile().toURI().toURL()));
    SystemInfo.initialize();
    HltcSettings.loadResourceStrings();
    GlobalStore.put2("applet", applet);
    ui = JHLTCap01.createWindowHost(applet);
  }

  /** Loads the default profile with the given parameters through host. */
  JwtSession load(AppletSession host, Hashtable params) throws Throwable {
    host.shutdownMachine();
    return JwtSession.load(JHLTCap01.openProfileStream(host, applet), "default", params,
      host, null, ui.getOwner(), null, null, null);
  }

  /** The settings the profile's session runs with. */
  static ConnectionParams config(JwtSession jwt) throws Exception {
    Field field = JwtSession.class.getDeclaredField("config");
    field.setAccessible(true);
    return (ConnectionParams) field.get(jwt);
  }

  /** Presses (on the event thread) the button of the given text in a showing window; false when there is none. */
  static boolean press(String text) {
    for (Window w : Window.getWindows()) {
      final AbstractButton button = w.isShowing() ? button(w, text) : null;
      if (button != null) {
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            button.doClick();
          }
        });
        return true;
      }
    }
    return false;
  }

  private static AbstractButton button(Component c, String text) {
    if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
      return (AbstractButton) c;
    }
    for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
      AbstractButton found = button(child, text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Whether a window, showing or not, shows the text (its labels and fields read one after the other). */
  static boolean shows(String text) {
    StringBuilder all = new StringBuilder();
    for (Window w : Window.getWindows()) {
      collect(w, all);
    }
    return all.toString().contains(text);
  }

  private static void collect(Component c, StringBuilder all) {
    if (c instanceof JLabel || c instanceof JTextComponent) {
      all.append(c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText()).append(' ');
    }
    for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
      collect(child, all);
    }
  }

  /** The start dialog's side of a page: keeps the last status the page gives it (2: on to the next page). */
  static final class WizardState implements SessionUi {
    volatile int status = -1;
    /** The session that the connection page hands its connection to (RdpConnector). */
    SessionCallback callbacks;
    public int getStatus() { return status; }
    public void setStatus(int s) { status = s; }
    public void refresh() {}
    public void hide() {}
    public void showWaiting() {}
    public Object getSyncObject() { return this; }
    public SessionCallback getCallbacks() { return callbacks; }
    public void onFailure(String label, String message, String l3, String l4, String l5, Throwable cause) {}
    public void accept(Object sender, Object payload) {}
  }
}
