/*
 * Checks that a text component holds an address of the form prefix\name, optionally with
 * name@host, where mode sets how strict the check is, and marks failures in yellow.
 */
package app.awt;

import app.fileio.StringUtil;
import java.awt.Color;

public final class AddressValidator implements TextFormatter
  {
    private final String pattern;
    private final boolean allowEmpty;
    private final int mode;

    public AddressValidator(String pattern, boolean allowEmpty, int mode)
      {
        this.pattern = pattern;
        this.allowEmpty = allowEmpty;
        this.mode = mode;
      }

    @Override
    public String format(TextComponent source, Object argObj)
      {
        String value = source.getText().trim();
        // Empty text is accepted before the enabled check when allowEmpty is set. Otherwise,
        // disabled or read-only fields return their text unchecked.
        if (allowEmpty && value.length() == 0)
            return value;

        if (source.isEnabled() && source.isEditable())
          {
            // Only the first backslash splits the value, and any later ones stay in the name part.
            int index = value.indexOf('\\');

            String domain, mailbox;

            if (index >= 0)
              {
                // mode 2 allows neither a backslash nor an '@'
                if (mode == 2)
                    return null;

                domain  = value.substring(0, index);
                mailbox = value.substring(index + 1);
              }
            else
              {
                domain  = "";
                mailbox = value;
              }

            // A trailing backslash or empty text leaves an empty name, which no mode accepts.
            if (mailbox.length() == 0)
                return null;

            // mode 0 requires a non-empty part before the backslash
            if ((mode == 0) && domain.length() == 0)
                return null;

            index = mailbox.indexOf('@');
            if (index >= 0)
              {
                if (mode == 2)
                    return null;

                if (mailbox.substring(0, index).trim().length() == 0)
                    return null;

                // domain is reused here to hold the host part after '@'.
                domain = mailbox.substring(index + 1).trim();
                if ((mode == 0) && domain.length() == 0)
                    return null;
              }
          }

        return value;
      }

    @Override
    public boolean validate(TextComponent source, Object argObj)
      {
        if (format(source, argObj) == null)
          {
            source.setForeground(Color.yellow);
            return false;
          }

        source.setForeground((Color) null);
        return true;
      }

    @Override
    public String parse(String value, final Object args)
      {
        // Only the value is passed to the pattern.
        return StringUtil.format(pattern, value);
      }
  }
