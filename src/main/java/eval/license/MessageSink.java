/*
 * Callback the license check uses to show a title, lines and two links.
 */
package eval.license;

public interface MessageSink {
  void showMessage(String title, String[] messages, String url1, String url2);
}
