package hob.tools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 
 *         <p>
 *         ResourceTable is an adaptor class for usage of ResouceBundle with
 *         convenient access, as simple as is was the usage of simple Java
 *         Resources. <br>
 *         It overrids ResouceBundle and provides easy access to resources by
 *         loading all resources into a Hashtable and overriding the
 *         handleGetObject method.
 *         </p>
 * 
 */

public abstract class ResourceTable extends ResourceBundle {

	/**
	 * Constructs ResourceTable and puts all the resources into a Hashtable
	 * 
	 */
	public ResourceTable() {
		// create a Hashtable
		resources = new Hashtable();
		// load the resources into the Hashtable
		loadResources();
	}

	/**
	 * loads the resources into the Hashtable!
	 */
	abstract protected void loadResources();

	/**
	 * stores a resource under a key
	 * 
	 * @param key
	 *            the key of the resource
	 * @param resource
	 *            the resource for this key
	 */
	public final void putResource(String key, Object resource) {
		resources.put(key, resource);
	}

	/**
	 * stores a resource under a key, the forms of putResource the tables call
	 */
	protected final void put(String key, Object resource) {
		putResource(key, resource);
	}

	protected final void putString(String key, String resource) {
		putResource(key, resource);
	}

	protected final void addString(String key, String resource) {
		putResource(key, resource);
	}

	protected final void putStringArray(String key, String[] resource) {
		putResource(key, resource);
	}

	protected final void addStrings(String key, String[] resource) {
		putResource(key, resource);
	}

	/**
	 * returns an object of a given key String
	 * 
	 * @param key
	 *            the key for the resource
	 * @return the resource for the key
	 */
	final public Object handleGetObject(String key) {
		Object obj = resources.get(key);

		if (obj == null && parent != null) {
			try {
				obj = parent.getObject(key);
			} catch (MissingResourceException e) {
				obj = null;
			}
		}

		if (obj == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("X--X ");
			for (int i = 0; i < key.length(); i++) {
				sb.append(Integer.toHexString((int) key.charAt(i)));
			}

			System.out
					.println("Warning : Resource key missing - \\u" + sb + "");
			obj = sb.toString();
		}

		return obj;
	}

	/**
	 * Resources Hashtable
	 */
	private Hashtable resources;

	/**
	 * Returns an Enumeration over the keys of this resource and its parent
	 * bundle.
	 */
	public Enumeration getKeys() {
		if (parent != null) {
			Hashtable temp = new Hashtable();
			Enumeration e = parent.getKeys();
			while (e.hasMoreElements())
				temp.put(e.nextElement(), this);
			e = resources.keys();
			while (e.hasMoreElements())
				temp.put(e.nextElement(), this);
			// return enumeration from the temp hashtable(union)
			return temp.keys();
		} else {
			return resources.keys();
		}
	}

}
