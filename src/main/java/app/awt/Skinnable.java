/*
 * Lookup of values by string key, with a variant that takes a fallback.
 */
package app.awt;

/**
 * Provides a source for generic keyed data.
 */
public interface Skinnable
  {
    public Object getValueOrDefault(String key, Object deflt);

    public Object getValue(String key);
  }
