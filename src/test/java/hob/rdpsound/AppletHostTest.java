package hob.rdpsound;

import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import org.junit.Assume;
import org.junit.Test;

/** Starts the applet through AppletHost with configs/default.xml and looks for the start dialog. */
public class AppletHostTest {

  @Test
  public void startShowsStartDialog() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    Frame host = AppletHost.start(new String[0], new File(".").getCanonicalFile().toURI().toURL());
    try {
      boolean found = false;
      for (int i = 0; i < 200 && !found; i++) {
        Thread.sleep(100);
        Window[] windows = Window.getWindows();
        for (int w = 0; w < windows.length; w++) {
          String title = windows[w] instanceof Frame ? ((Frame) windows[w]).getTitle()
            : windows[w] instanceof Dialog ? ((Dialog) windows[w]).getTitle() : null;
          if (windows[w].isShowing() && HltcSettings.startDialogTitle != null
              && HltcSettings.startDialogTitle.equals(title)) {
            found = true;
          }
        }
      }
      assertTrue("start dialog not shown", found);
    } finally {
      Window[] windows = Window.getWindows();
      for (int w = 0; w < windows.length; w++) {
        windows[w].dispose();
      }
      host.dispose();
    }
  }
}
