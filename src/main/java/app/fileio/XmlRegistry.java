/*
 * Stores a registry as one XML file that is read whole into an XmlNode tree when the registry is
 * constructed and written back whole by flush. The constructor locks the file for write access
 * with a ".lock" file beside it, checks or writes the header version, and picks the root key paths
 * from that version. Keys are XmlKey handles over tree nodes, and names are escaped by encodeName
 * before they are matched. Every change edits the in-memory tree and calls markModified. The
 * static openFiles monitor is shared by all instances, so opening and close run one at a time, and
 * close wakes any constructor that is waiting for the file.
 */
package app.fileio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlRegistry extends RegistryBase {
	private File file;
	private XmlNode root;
	private XmlKey rootKey;
	private int major;
	private int minor;
	/**
	 * Set by tryLock and released by close, or by the open loop before it retries.
	 */
	private File lockFile;
	private Object lockToken;

	private static int MAJOR_VERSION = 1;
	private static int MINOR_VERSION = 2;
	/**
	 * Evaluates to "1.2"; a newly created file gets this header version.
	 */
	private static String VERSION = MAJOR_VERSION + "." + MINOR_VERSION;

	/**
	 * Stays open from construction until close; the file contents are read through it only once.
	 */
	private RandomAccessFile raf;

	/**
	 * Opens "<absolute path>.lock" through the platform helper. A null token or any exception
	 * gives false, which the constructor reports as the file already being opened for writing.
	 */
	private boolean tryLock() {
		try {
			lockFile = new File(file.getAbsolutePath() + ".lock");
			lockToken = FileIoPlatform.getInstance().backupAndOpen(lockFile, ".renamed");
			if (lockToken == null) {
				return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Splits the version at its first dot, so "1.2" gives major 1 and minor 2. Only major 1 is
	 * accepted. The fields are assigned before the major check, and non-numeric parts throw
	 * NumberFormatException from parseInt.
	 */
	private void parseVersion(String s) throws RegistryException {
		int dotPos;

		if ((s == null) || (s.length() == 0)) {
			throw new IllegalArgumentException();
		}
		if ((dotPos = s.indexOf('.')) < 0) {
			throw new IllegalArgumentException("version string ('" + s + "') is invalid!");
		}
		major = Integer.parseInt(s.substring(0, dotPos));
		minor = Integer.parseInt(s.substring(dotPos + 1));
		switch (major) {
			case 0 :
				throw new RegistryException("the file version is at this position 0.X");

			case 1 :
				break;

			default :
				throw new RegistryException(
					"the file version is to high for the current c_registry_xml class");
		}

		return;
	}

	/**
	 * Number of constructors blocked in openFiles.wait; close notifies only when it is above zero.
	 */
	private static volatile int waiters;
	/**
	 * Maps a File to {lastModified, length}, recorded when an open gives up after the deadline.
	 */
	private static Hashtable openFiles = new Hashtable();

	/**
	* Creates a XmlRegistry instance that uses an XML file for registry
	* access. If the file <code>f</code> is empty, it is initialized, which
	* requires write access.
	*
	* @exception
	*   app.fileio.RegistryAccessException if unsupported flags are given or
	*   if <code>f</code> is empty and the file is opened with read access.
	*
	* @exception
	*   app.fileio.RegistryException if <code>f</code> is already opened, corrupted
	*   or has an unsupported version.
	*/
	public XmlRegistry(File f, int ioFlag, String systemName)
		throws
			IOException,
			KeyException,
			InterruptedException {
		super(ioFlag);

		if (ioFlag == 0) {
			throw new RegistryException("No access right flag!");
		}
		// The flags must come back from normalizeFlags unchanged; if it clears any bit, the flags
		// are rejected.
		if (ioFlag != normalizeFlags(ioFlag, false)) {
			throw new RegistryAccessException(
				"c_registry_xml don't support the IM_FLAG_VIEW_* flags.");
		}

		file = f;
		major = 1;
		minor = 0;
		rootHandles = new XmlKey[ROOT_COUNT];
		rootPaths = new String[ROOT_COUNT];

		byte[] b;
		// Failed opens are retried every 100 ms for about two seconds.
		long deadline = System.currentTimeMillis() + 2000L;

		// The whole open loop holds this monitor; wait releases it, so another instance's close
		// can run and notify.
		synchronized (openFiles) {
			Object key = file;
			// The signature from an earlier timed-out open of an equal File, if any.
			long[] prevSignature = (long[]) openFiles.get(key);

			while (true) {
				try {
					String mode = "r";
					// Write access takes the lock before the file is opened in "rw" mode; if the
					// lock cannot be taken, the constructor fails instead of waiting.
					if (isWritable()) {
						if (!tryLock()) {
							throw new RegistryException(
								"Couldn't not open this xml file because it is already opened with write access!");
						}

						mode = "rw";
					}

					raf = new RandomAccessFile(file, mode);
					b = FileIoPlatform.readRandomAccessBytes(raf);
					break;
				}
				catch (IOException e) {
					// Releases a lock taken in this attempt, so that the next iteration can take
					// it again.
					if (lockToken != null) {
						FileIoPlatform.getInstance().closeOutput(lockToken);
						lockFile.delete();
						lockToken = null;
					}
					// A missing file is not waited for; the original IOException is passed on.
					if (!f.exists()) {
						throw e;
					}
					// an unchanged file that timed out before is still treated as opened
					if (prevSignature != null) {
						// For example, if the earlier timeout recorded the same modification time
						// and length, the file is taken to be still open and the call fails
						// without waiting; any change clears the signature and retries normally.
						if ((f.lastModified() == prevSignature[0])
							&& (f.length() == prevSignature[1])) {
							throw new RegistryException("the XML file is already opened");
						}
						prevSignature = null;
					}
					// wait for another registry to close the file
					if (System.currentTimeMillis() <= deadline) {
						// The counter is decremented in finally, so an interrupted wait still
						// leaves it balanced.
						waiters++;
						try {
							openFiles.wait(100);
						}
						finally {
							waiters--;
						}
						continue;
					}
					// Records the current state so that a later open of the unchanged file fails
					// at once.
					long[] signature = new long[2];
					signature[0] = f.lastModified();
					signature[1] = f.length();
					openFiles.put(key, signature);
					throw new RegistryException("the XML file is already opened");
				}
			}
		}
		// Any failure while parsing or checking the version closes the file and releases the lock
		// before the exception leaves.
		boolean opened = false;
		try {
		try {
			root = XmlNode.parse(b, true);
		}
		catch (ParseException e) {
			throw new RegistryException("corrupted XML file " + e.getMessage());
		}

		root.setName("registry");
		rootKey = new XmlKey(null, root, "");
		rootKey.setAccess(ioFlag);
		String rootTag = root.name;

		// Read version (and finish file initialization in case it's new)
		if (root.children.size() == 0) {
			if (!isWritable()) {
				throw new RegistryAccessException(
					"The XML registry file is empty! "
						+ "Will break because it is opened with read access right.");
			}

			parseVersion(VERSION);

			XmlNode p = XmlDocument.resolvePath(root, new String[] {"header"}, 1, true);
			XmlNode elem;
			elem = new XmlNode("version");
			elem.setAttribute("type", "S");
			elem.setText(VERSION);
			p.addChild(elem);
			markModified();
		}
		else if (!root.name.equals("registry")) {
			throw new RegistryException("Invalid XML root element ('" + rootTag + "')");
		}
		else {
			// Without header/version, the defaults major 1 and minor 0 set above stay in place.
			XmlNode versionParent;
			XmlNode versionNode;
			if (((versionParent = root.findChild("header")) != null)
				&& ((versionNode = versionParent.findChild("version")) != null)) {
				String typeString;
				if (((typeString = versionNode.getAttribute("type")) == null)
					|| !typeString.equals("S")) {
					throw new RegistryException(
						"XML file version value invalid! Details: No attribute found");
				}

				parseVersion(versionNode.text);
			}
		}
		opened = true;
		}
		finally {
			if (!opened) {
				close();
			}
		}

		// Setup registry roots
		String systemRoot;

		// Versions 1.0 and 1.1 use the default root names as paths; 1.2 has minor 2 and takes the
		// local/machine and local/user layout.
		if ((major <= 0) || (minor <= 1)) {
			// older file versions use the default root paths
			systemRoot = "HOB";
			rootPaths[0] = rootNames[0];
			rootPaths[1] = rootNames[1];
			rootPaths[2] = rootNames[2];
			rootPaths[3] = rootNames[3];
			rootPaths[4] = rootNames[4];
			rootPaths[5] = rootNames[5];
		}
		else {
			// newer file versions use machine and user paths
			String userRoot = "local/user";
			systemRoot = userRoot + '/' + "Software" + '/' + "HOBSoftware";
			rootPaths[0] = "local/machine/SOFTWARE/Classes";
			rootPaths[1] = "local/machine/SYSTEM/CurrentControlSet/Hardware Profiles/Current";
			rootPaths[2] = userRoot;
			rootPaths[3] = "local/machine";
			rootPaths[4] = "local/users";
			rootPaths[5] = "local/machine/SOFTWARE/HOBSoftware";
		}

		// Slot 6 is the system root, and slot 7 is that root followed by '/' and systemName.
		rootPaths[6] = systemRoot;

		// system root followed by the system name
		rootPaths[7] = systemRoot + '/' + systemName;
	}

	protected final RegistryHandle findChildKey(
		RegistryHandle rh,
		String[] path,
		int ioFlag)
		throws KeyException {
		// Bit use below: 0x4 creates missing keys, 0x2 asks for write, 0x10 with create rejects an
		// existing last key, and 0x8 with 0x2 empties the last key.
		ioFlag = normalizeFlags(ioFlag, true);

		XmlKey parentKey = (XmlKey) rh;
		int parentFlag = parentKey.access;
		boolean canCreate = ((ioFlag & 0x4) == 0x4);
		boolean canWrite = ((ioFlag & 0x2) == 0x2);

		// Access is checked once against the starting handle, before any node is created.
		if (!parentKey.canWrite() && (canWrite || canCreate)) {
			throw new RegistryAccessException("access denied");
		}

		XmlKey currentKey = (XmlKey) rh;
		XmlNode currentNode = null;

		XmlNode element = currentKey.element;

		int depth = path.length;
		for (int i = 0; i < depth; i++) {
			String currentStep = path[i];
			// Stored element names are encoded, while each new handle keeps the caller's unencoded
			// step name.
			String encodedStep = encodeName(currentStep);
			currentNode = null;
			int index;
			// Only subkey elements match, so a value with the same name is ignored; with create, a
			// new key element is appended next to it.
			currentNode =
				(index = currentKey.indexOfKey(encodedStep)) < 0
					? null
					: currentKey.elementAt(index);

			boolean atLast = (i == depth - 1);

			if (currentNode == null) {
				if (!canCreate) {
					return null;
				}
				else {
					currentNode = new XmlNode(encodedStep);
					element.addChild(currentNode);
					markModified();
				}
			}
			else {
				if (((ioFlag & 0x10) != 0)
					&& (atLast)
					&& canCreate) {
					throw new RegistryAccessException("the key exists already");
				}
			}

			// Example: path {"a","b"} with 0x6 creates any missing "a" and "b". "a" gets the
			// starting key's access and "b" gets 0x2.
			element = currentNode;
			rh = currentKey;
			currentKey = new XmlKey(rh, element, currentStep);

			if (atLast) {
				currentKey.setAccess(ioFlag & 0x3);
			}
			else {
				currentKey.setAccess(parentFlag);
			}
		}

		// flags 0x8 and 0x2 together: drop the existing content of the key
		if ((ioFlag & 0xa) == 0xa) {
			// Removes both subkeys and values of the last node; with an empty path the loop does
			// not run, so this empties rh's own node and rh is returned.
			element.children.removeAllElements();
			markModified();
		}

		return currentKey;
	}

	public final RegistryValue findValue(RegistryHandle rh, String name)
		throws KeyException {
		XmlNode valueNode;
		// Only a child with a value type matches, so the type attribute read below is not null.
		valueNode = ((XmlKey) rh).getElement(encodeName(name));

		if (valueNode == null) {
			return null;
		}

		RegistryValue result;
		// The type attribute is mapped to a numeric code; an unknown code throws
		// IllegalArgumentException, which the catch below does not handle.
		String typeName = valueNode.getAttribute("type");

		try {
			int type;

			if (typeName.equals("I")) {
				type = 2;
			}
			else if (typeName.equals("S")) {
				type = 4;
			}
			else if (typeName.equals("B")) {
				type = 1;
			}
			else if (typeName.equals("S[")) {
				type = 6;
			}
			else if (typeName.equals("L")) {
				type = 3;
			}
			else if (typeName.equals("Se")) {
				type = 5;
			}
			else if (typeName.equals("None")) {
				type = 0;
			}
			else {
				throw new IllegalArgumentException(
					"Unknown value type '" + typeName + "'.");
			}

			switch (type) {
				case 0 : // none
					{ result = new RegistryValue(0, null); }
					break;

				case 2 : // integer
					{ result = new RegistryValue(2, new Integer(valueNode.text)); }
					break;

				case 3 : // long
					{
						Long longValue = Long.valueOf(valueNode.text);
						result = new RegistryValue(3, longValue);
					}

					break;

				case 4 : // string
				// "Se" text is returned unchanged as a type 4 string.
				case 5 : // encrypted string
					{
						String str = valueNode.text.toString();
						result = new RegistryValue(4, str, 0, str.length());
					}

					break;

				case 1 : // binary
					{
						byte[] valueBytes = StringUtil.fromHex(valueNode.text);
						result = new RegistryValue(1, valueBytes, 0, valueBytes.length);
					}

					break;

				case 6 : // string array
					{
						// The stored text is split on commas; setValue writes arrays with
						// joinStrings.
						String[] strs = StringUtil.split(valueNode.text, ',');
						result = new RegistryValue(6, strs);
					}

					break;

				default :
					throw new RegistryAccessException("Unknown value type!");
			}

			return result;
		}
		catch (NumberFormatException e) {
			throw new RegistryAccessException("The value '" + name + "' has no data.");
		}
	}

	public final boolean deleteValue(RegistryHandle rh, String name)
		throws KeyException {
		XmlKey key = (XmlKey) rh;
		key.checkAccess();

		int index;
		// Only a value element matches; a subkey of the same name is left alone, and nothing is
		// marked modified when no value is found.
		if ((index = key.indexOfValue(encodeName(name))) < 0) {
			return false;
		}

		key.removeElementAt(index);
		markModified();

		return true;
	}

	protected final boolean removeKey(RegistryHandle rh) throws RegistryAccessException {
		XmlKey key = (XmlKey) rh;
		key.checkAccess();

		XmlKey parentKey;
		parentKey = (XmlKey) key.getParent();

		// the parent is searched by the encoded name stored in key.element.name
		int index;
		// Removing that child element drops the key's entire subtree, values included.
		if ((index = parentKey.indexOfKey(key.element.name)) < 0) return false;

		parentKey.removeElementAt(index);
		markModified();

		return true;
	}

	public final void setValue(RegistryHandle rh, String name, RegistryValue value)
		throws KeyException {
		XmlKey key = (XmlKey) rh;
		key.checkAccess();

		name = encodeName(name);
		// An existing value element is reused and its type may change; a subkey element with the
		// same name is never reused.
		XmlNode valueNode = key.getElement(name);
		boolean addToKey = (valueNode == null);
		if (addToKey) {
			valueNode = new XmlNode(name);
		}
		// The old text is compared with the new text, so an unchanged value does not by itself
		// mark the registry modified.
		String currentValue = valueNode.text;

		switch (value.type) {
			case 2 : // integer
				{
					if (!currentValue.equals(value.data.toString())) {
						markModified();
					}
					valueNode.setAttribute("type", "I");
					valueNode.setText(value.data.toString());
				}

				break;

			case 3 : // long
				{
					String s = value.data.toString();
					if (!currentValue.equals(s)) {
						markModified();
					}
					valueNode.setAttribute("type", "L");
					valueNode.setText(s);
				}

				break;

			case 4 : // string
				{
					valueNode.setAttribute("type", "S");

					String s = (String) value.data;
					if (!currentValue.equals(s)) {
						markModified();
					}
					valueNode.setText(s);
				}

				break;

			case 5 : // encrypted string
				{
					valueNode.setAttribute("type", "Se");

					String s = (String) value.data;
					if (!currentValue.equals(s)) {
						markModified();
					}

					// The end field is used as the end index for substring, and negative means the
					// end of the string: offset 2 and end -1 on "abcdef" store "cdef".
					int length = value.end;
					if (length < 0) {
						length = s.length();
					}
					valueNode.setText(s.substring(value.offset, length));
				}

				break;

			case 1 : // binary
				{
					valueNode.setAttribute("type", "B");

					// A negative end becomes the array length, which is passed to toHex together
					// with the offset.
					int length = value.end;
					if (length < 0) {
						length = ((byte[]) value.data).length;
					}
					String s = StringUtil.toHex((byte[]) value.data, value.offset, length);
					if (!currentValue.equals(s)) {
						markModified();
					}
					valueNode.setText(s);
				}

				break;

			case 6 : // string array
				{
					String s = StringUtil.joinStrings((String[]) value.data);
					if (!currentValue.equals(s)) {
						markModified();
					}
					valueNode.setAttribute("type", "S[");
					valueNode.setText(s);
				}

				break;

			case 0 : // none
				{ valueNode.setAttribute("type", "None");
					valueNode.setText(""); }
				break;

			default :
				throw new RegistryException("Value type unsupported!");
		}

		// A new node is attached only after its type and text are set.
		if (addToKey) {
			key.element.addChild(valueNode);
			markModified();
		}
	}

	public final void close() throws IOException {
		synchronized (openFiles) {
			try {
				// Only a writable registry holds a lock token, so read-only instances just close
				// the file.
				if (lockToken != null) {
					FileIoPlatform.getInstance().closeOutput(lockToken);
					lockFile.delete();
				}
				raf.close();
			}
			finally {
				// Clearing the recorded signature means later opens wait normally instead of
				// failing at once.
				if (isWritable()) {
					openFiles.remove(file);
				}
				if (waiters > 0) {
					openFiles.notifyAll();
				}
			}
		}
	}

	public final void flush() throws IOException {
		// When nothing is modified, no file is touched, even for read-only access.
		if (!modified) {
			return;
		}

		if (!isWritable()) {
			throw new RegistryException("Can't write, because the XML file is opened with read access.");
		}

		byte[] contents = root.toBytes();
		// The tree goes to "<path>.tmp" first, so the registry file is replaced only after the
		// full write has succeeded.
		File f =
			new File(
				new StringBuffer().append(file.getPath()).append(".tmp").toString());
		FileOutputStream fos = new FileOutputStream(f);

		try {
			// write to a temporary file first, then move it over the registry file
			fos.write(contents);
			fos.close();
			if (modified) {
				FileIoPlatform.moveFile(f, file);
			}
		}
		finally {
			fos.close();
		}
	}

	/**
	 * An XmlKey holds only a node reference, so closing a key has nothing to release.
	 */
	public final void closeKey(RegistryHandle k) {
	}

	public final int getSupportedFlags() {
		return 0x331f;
	}

	/**
	 * Returns whether the registry offers alternate (32/64 bit) views of its keys.
	 *
	 * @return  false for XmlRegistry, because it is stored in a file
	 */
	public final boolean hasAlternateView() {
		return false;
	}

	public final RegistryHandle getRootKey(int index)
		throws KeyException {
		// Root handles are cached in their slots, so each root is opened at most once per
		// instance.
		RegistryHandle rootHandle = rootHandles[index];
		if (rootHandle != null) {
			return rootHandle;
		}
		String key2Open = rootPaths[index];
		try {
			// The root is opened with the registry's own flags, so a missing root is created only
			// when those flags allow it.
			rootHandle = (XmlKey) getChildKey(rootKey, key2Open, flags);
		}
		catch (RegistryAccessException e) {
			throw new RegistryAccessException(
				"Can't opet the root key '"
					+ rootNames[index]
					+ "'. "
					+ "Maybe don't exist and no IM_FLAG_CREATE | IM_FLAG_WRITE flag"
					+ " given.");
		}
		// The handle is renamed to the public root name and keeps the file path it was opened
		// from.
		rootHandle.setName(rootNames[index]);
		rootHandle.setPath(key2Open);
		rootHandles[index] = rootHandle;
		return rootHandle;
	}

	public final String[] listSubKeys(RegistryHandle rh)
		throws KeyException {
		XmlNode element = ((XmlKey) rh).element;

		Vector v = new Vector();

		// Names are decoded and kept in child order; values are skipped.
		for (int i = 0, size = element.children.size(); i < size; i++) {
			XmlNode xn = element.getChild(i);
			if (XmlKey.isKeyElement(xn)) {
				v.addElement(decodeName(xn.name, 0));
			}
		}
		return StringUtil.toStringArray(v);
	}

	protected final boolean hasChildKeys(RegistryHandle k) {
		XmlNode element = ((XmlKey) k).element;
		for (int i = 0, size = element.children.size(); i < size; i++) {
			if (XmlKey.isKeyElement(element.getChild(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as the key holds at least one value element and false otherwise;
	 * subkeys are not counted.
	 */
	protected final boolean canDeleteKey(RegistryHandle k) {
		XmlNode element = ((XmlKey) k).element;

		for (int i = 0, size = element.children.size(); i < size; i++) {
			if (XmlKey.isValueElement(element.getChild(i))) {
				return true;
			}
		}
		return false;
	}

	// characters not allowed in XML names are written as "_-_" plus two hex digits, or "u" and four
	// for a character above 0xff
	private static String encodeName(String name) {
		// The first character passes only if isXmlNameChar accepts it; later characters also allow
		// digits, '-', '.', U+00B7 and two combining ranges.
		if (name.length() == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		char c = name.charAt(0);
		if (XmlNode.isXmlNameChar(c)) {
			sb.append(c);
		}
		else {
			sb.append("_-_");
			// Adding 0x100 or 0x10000 and dropping the leading digit keeps the zero padding, so an
			// escaped space becomes "_-_20" and U+20AC becomes "_-_u20ac".
			sb.append(c > 0xff ? "u" + Integer.toString(0x10000 + c, 16).substring(1)
				: Integer.toString(0x100 + c, 16).substring(1));
		}
		for (int i = 1, n = name.length(); i < n; i++) {
			c = name.charAt(i);
			if (XmlNode.isXmlNameChar(c)
				|| ((c >= '0') && (c <= '9'))
				|| (c == '-')
				|| (c == '.')
				|| (c == 0x00b7)
				|| ((c >= 0x0300) && (c <= 0x036f))
				|| ((c >= 0x203f) && (c <= 0x2040))) {
				sb.append(c);
			}
			else {
				sb.append("_-_");
				sb.append(c > 0xff ? "u" + Integer.toString(0x10000 + c, 16).substring(1)
					: Integer.toString(0x100 + c, 16).substring(1));
			}
		}
		return sb.toString();
	}

	/**
	 * d is the offset where the search for the next escape starts. For "a_-_20b" with d 0, the
	 * escape at 1 decodes to a space, giving "a b" with d 2; no escape follows, so "a b" is
	 * returned.
	 */
	private static String decodeName(String name, int d) {
		int pos;
		while (name.length() != 0) {
			String sub = name.substring(d);
			if ((pos = sub.indexOf("_-_")) < 0) {
				break;
			}
			StringBuffer sb = new StringBuffer();
			sb.append(name.substring(0, d + pos));
			// A 'u' after the marker selects four hex digits instead of two.
			int start = sub.charAt(pos + 3) == 'u' ? pos + 4 : pos + 3;
			int end = start + (start > pos + 3 ? 4 : 2);
			sb.append((char) Integer.parseInt(sub.substring(start, end), 16));
			sb.append(sub.substring(end, sub.length()));
			name = sb.toString();
			d += pos + 1;
		}
		return name;
	}
}
