/*
 * Wraps one XmlNode as a registry key handle and searches its direct children: a child whose type
 * attribute is missing or "K" counts as a subkey, and any other child counts as a value. Lookups
 * scan the child list in order and return the first index whose name and kind both match, or -1;
 * elementAt and removeElementAt then use that index on the same list.
 */
package app.fileio;

final class XmlKey extends RegistryHandle {
	XmlNode element;

	XmlKey(RegistryHandle parent, XmlNode e, String name) {
		super(parent, name);
		element = e;
	}

	/**
	 * Returns null rather than throwing when no value child has this exact, already encoded name.
	 */
	final XmlNode getElement(String name) {
		int index;
		if ((index = indexOfValue(name)) < 0) {
			return null;
		}
		return elementAt(index);
	}

	static boolean isValueElement(XmlNode child) {
		String typeString = child.getAttribute("type");
		if ((typeString == null) || typeString.equals("K")) {
			return false;
		}
		return true;
	}

	static boolean isKeyElement(XmlNode child) {
		String typeString = child.getAttribute("type");
		if ((typeString == null) || typeString.equals("K")) {
			return true;
		}
		return false;
	}

	final int indexOfKey(String name) {
		XmlNode xn;
		xn = element;
		for (int i = 0, size = xn.children.size(); i < size; i++) {
			XmlNode child = xn.getChild(i);
			if (name.equals(child.name) && isKeyElement(child)) {
				return i;
			}
		}
		return -1;
	}

	final int indexOfValue(String name) {
		XmlNode xn;
		xn = element;
		for (int i = 0, size = xn.children.size(); i < size; i++) {
			XmlNode child = xn.getChild(i);
			if (name.equals(child.name) && isValueElement(child)) {
				return i;
			}
		}
		return -1;
	}

	final XmlNode elementAt(int index) {
		return element.getChild(index);
	}

	final void removeElementAt(int index) {
		element.children.removeElementAt(index);
	}
}
