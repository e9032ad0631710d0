package hob.rdpsound;

import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

import app.awt.ComponentBuilder;
import app.awt.NativeWidget;
import app.awt.WindowNode;
import app.fileio.SystemInfo;
import hob.awt.panel.WrappedTextPanel;
import hob.tools.GlobalStore;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.function.Function;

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
    host.initResources();
    return JwtSession.load(JHLTCap01.openProfileStream(host, applet), "default", params,
      host, null, ui.getOwner(), null, null, null);
  }

  /** The settings the profile's session runs with. */
  static ConnectionParams config(JwtSession jwt) throws Exception {
    Field field = JwtSession.class.getDeclaredField("config");
    field.setAccessible(true);
    return (ConnectionParams) field.get(jwt);
  }

  /** Skips the test unless there is a display and a server listens on 127.0.0.1:port. */
  static void assumeServer(int port) {
    assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    try (Socket probe = new Socket()) {
      probe.connect(new InetSocketAddress("127.0.0.1", port), 2000);
    } catch (Exception e) {
      assumeTrue("no server on 127.0.0.1:" + port, false);
    }
  }

  /** A port that the OS finds free. */
  static int freePort() throws IOException {
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  /** Waits, 5 s at most, until a server that was just started listens on 127.0.0.1:port. */
  static void awaitListening(int port) throws InterruptedException {
    for (int i = 0; i < 50; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        return;
      } catch (Exception e) {
        Thread.sleep(100);
      }
    }
  }

  /**
   * A folder for SSLDIR: the shipped settings and password (configs/ssl) and a certificate
   * database that trusts the given certificate alone, opened by that password (see SecureLinkCodec).
   */
  static File sslDir(byte[] cert, String... settings) throws Exception {
    File dir = Files.createTempDirectory("ssl").toFile();
    Files.copy(new File("configs/ssl/hclient.pwd").toPath(), new File(dir, "hclient.pwd").toPath());
    byte[] pwd = Files.readAllBytes(new File(dir, "hclient.pwd").toPath());
    byte[] cfg = Files.readAllBytes(new File("configs/ssl/hclient.cfg").toPath());
    seal(new File(dir, "hclient.cfg"), concat(Arrays.copyOf(cfg, cfg.length - 80),
        String.join("\n", settings).getBytes()), "config", pwd);
    seal(new File(dir, "hclient.cdb"),
        der(0x30, concat(der(0x02, new byte[1]), der(0xa2, cert), der(0x03, new byte[2]))), "certificates", pwd);
    return dir;
  }

  /** Writes body with its plain and password-keyed SHA-256 and the label, as the ssl files are kept. */
  private static void seal(File file, byte[] body, String label, byte[] pwd) throws Exception {
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    byte[] plain = sha.digest(body);
    sha.update(pwd, 0, pwd.length - 80);
    byte[] keyed = sha.digest(body);
    Files.write(file.toPath(), concat(body, plain, keyed, Arrays.copyOf(label.getBytes(), 16)));
  }

  private static byte[] der(int tag, byte[] contents) {
    int n = contents.length;
    byte[] header = n < 0x80 ? new byte[] {(byte) tag, (byte) n}
        : new byte[] {(byte) tag, (byte) 0x82, (byte) (n >> 8), (byte) n};
    return concat(header, contents);
  }

  private static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) {
      out.write(p, 0, p.length);
    }
    return out.toByteArray();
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

  /** Whether a window, showing or not, shows the text (in a label, a field or a wrapped text, which lays out its lines only when shown). */
  static boolean shows(String text) throws Exception {
    StringBuilder all = new StringBuilder();
    for (Window w : Window.getWindows()) {
      collect(w, all);
    }
    return all.toString().contains(text);
  }

  private static void collect(Component c, StringBuilder all) throws Exception {
    if (c instanceof JLabel || c instanceof JTextComponent) {
      all.append(c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText()).append(' ');
    } else if (c instanceof WrappedTextPanel) {
      Field text = WrappedTextPanel.class.getDeclaredField("text");
      text.setAccessible(true);
      all.append(text.get(c)).append(' ');
    }
    for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
      collect(child, all);
    }
  }

  /**
   * The start dialog's side of a page: keeps the last status the page gives it (2: on to the next
   * page), and the page with its start dialog frame.
   */
  static final class WizardState implements SessionUi {
    volatile int status = -1;
    /** The session that the connection page hands its connection to (RdpConnector). */
    SessionCallback callbacks;
    WindowNode frame;
    private DialogActions actions;
    ConnectionModule page;
    private ConnectionParams cfg;
    private int index;

    /** Paints, as page index, the page that pick takes from a new start dialog frame's actions. */
    WizardState paint(ComponentBuilder ui, Function<DialogActions, ConnectionModule> pick, int index,
        ConnectionParams cfg) throws ClassNotFoundException {
      frame = ui.createFrame(ui.getOwner(), 0, HltcSettings.startDialogTitle);
      actions = DialogActions.create(frame);
      NativeWidget center = ui.addPanel(actions.createPanel(frame, ui.padding(5, 5)), "Center",
          ui.getCenterStyle());
      page = pick.apply(actions);
      page.paint(center, Integer.toString(index), cfg);
      this.cfg = cfg;
      this.index = index;
      return this;
    }

    /** Loads the page's settings and, when they load, enters the page as the wizard does; whether they loaded. */
    boolean enter() {
      if (!page.loadSettings(cfg, false, 1, index, -1)) {
        return false;
      }
      // the wizard enters a page holding its sync object, as the connect thread expects
      synchronized (this) {
        page.writeHeader(this, actions);
      }
      return true;
    }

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
