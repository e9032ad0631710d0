/*
 * Checks that a text component holds a whole number inside a range, given as a two-element Integer
 * array, and colors the text yellow when it does not. parse builds a message from the pattern with
 * the value and both range bounds.
 */
package app.awt;

import app.fileio.StringUtil;
import java.awt.Color;

public final class IntegerRangeValidator implements TextFormatter
  {
    private final String pattern;
    private final boolean allowEmpty;

    private IntegerRangeValidator(String pattern, boolean allowEmpty)
      {
        this.pattern = pattern;
        this.allowEmpty = allowEmpty;
      }

    private boolean isWithinRange(String test, int minVal, int maxVal)
      {
        // Empty text passes only when allowEmpty is set. Otherwise parseInt rejects it and the
        // method falls through to false.
        if (allowEmpty && test.length() == 0)
          {
            return true;
          }
        else
          {
            try
              {
                int num = Integer.parseInt(test);
                if (num >= minVal && num <= maxVal)
                    return true;
              }
            catch (NumberFormatException e)
              {
              }
          }

        return false;
      }

    @Override
    public String format(TextComponent source, Object argObj)
      {
        String value = source.getText().trim();
        // Disabled or read-only components are not checked, so their trimmed text is always
        // returned.
        if (source.isEnabled() && source.isEditable())
          {
            int minVal = Integer.MIN_VALUE;
            int maxVal = Integer.MAX_VALUE;
            // Without an Integer[] argument the full int range applies, so any parseable int
            // passes. Example: with {0, 100}, "42" returns "42" and "150" returns null.
            if (argObj instanceof Integer[])
              {
                Integer[] pairObj = (Integer[]) argObj;
                minVal = pairObj[0];
                maxVal = pairObj[1];
              }

            if (!isWithinRange(value, minVal, maxVal))
                return null;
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

        // Passing null undoes the yellow set by a failed check.
        source.setForeground((Color) null);
        return true;
      }

    @Override
    public String parse(String value, final Object args)
      {
        String min, max;

        // The bounds inserted into the message match the range that format uses, including the
        // full int range when args is not an Integer[].
        if (args instanceof Integer[])
          {
            Integer[] pairObj = (Integer[]) args;
            min = pairObj[0].toString();
            max = pairObj[1].toString();
          }
        else
          {
            min = Integer.toString(Integer.MIN_VALUE);
            max = Integer.toString(Integer.MAX_VALUE);
          }

        return StringUtil.format(pattern, value, min, max);
      }

    public IntegerRangeValidator(String pattern, boolean allowEmpty, byte dummy)
      {
        this(pattern, allowEmpty);
      }
  }
