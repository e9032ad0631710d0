/*
 * Lookup of values by string key, and storing them.
 */
package app.awt;

/**
 * Provides a source for generic keyed data.
 */
public interface Skinnable
  {
    public Object putClientProperty(String key, Object value);

    public Object getClientProperty(String key);
  }
