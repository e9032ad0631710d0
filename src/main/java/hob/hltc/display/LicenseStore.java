/*
 * Reads and stores a client license and its hardware id through a registry abstraction. transform
 * looks a license up first in the default local registry and then in the host's user registry, and
 * returns it only when the hardware id stored beside it matches the caller's. transformInPlace
 * writes the license entry and the hardware id to the local registry. Both paths go through
 * findLicenseKey, which scans the numbered LICENSE subkeys of one store key. Registry objects are
 * obtained per call and released in finally blocks.
 */
package hob.hltc.display;

import app.fileio.KeyException;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.RegistryAccessException;
import app.fileio.RegistryBase;
import app.fileio.RegistryHandle;
import app.fileio.StringUtil;
import hob.rdpsound.ConnectionParams;
import net.jaldetra.Transform;

import java.io.IOException;

public final class LicenseStore extends Transform
{
	/**
	 * Supplies the user registry and error reporting for reads, and the CERTFILE check that can
	 * cancel writes.
	 */
	private final ConnectionParams host;

	public LicenseStore(ConnectionParams host)
	{
		this.host = host;
	}

	/**
	 * Mode bit 4 decides whether only an existing child key is opened or the key is created when
	 * absent; the read path passes 1 and 262145, which leave that bit clear, while
	 * transformInPlace passes 6, which sets it.
	 */
	private static RegistryHandle openLicenseKey(RegistryBase reg, RegistryHandle dir, String name, int mode)
	    throws KeyException
	{
		return (mode & 4) != 0 ? reg.getChildKey(dir, name, mode) : reg.createKey(dir, name, mode);
	}

	/**
	 * Tries the machine registry, then the user registry, then the user registry's alternate view,
	 * and returns the first ClientHWID found. Only when none exists and hwid is non-null is hwid
	 * written to the machine registry and flushed. Failures are reported and hwid is returned
	 * unchanged.
	 */
	public static byte[] readHardwareId(ConnectionParams config, byte[] hwid)
	{
		RegistryBase machine = null;
		try {
			machine = ConnectionParams.getDefaultInstance(false);

			byte[] hwidValue =
				machine.readValue(machine.getRootKey(3), "SOFTWARE/Microsoft/MSLicensing/HardwareID", "ClientHWID");

			if (hwidValue != null)
				return hwidValue;

			RegistryBase user = null;
			try {
				if ((user = config.getUserRegistry()) != null) {
					hwidValue =
						user.readValue(user.getRootKey(3), "SOFTWARE/Microsoft/MSLicensing/HardwareID", "ClientHWID");

					if (hwidValue != null)
						return hwidValue;

					if (user.hasAlternateView()) {
						RegistryHandle hwidKey =
							user.createKey(user.getRootKey(3), "SOFTWARE/Microsoft/MSLicensing/HardwareID", 262144);

						if (hwidKey != null) {
							byte[] proto = user.readValue(hwidKey, "ClientHWID");
							user.closeKey(hwidKey);

							if (proto != null)
								return proto;
						}
					}
				}
			} catch (Exception e) {
				config.reportError("failed to read client hardware id", e);
			} finally {
				if (user != null)
					user.close();
			}

			if (hwid != null) {
				machine.writeValue(machine.getRootKey(3), "SOFTWARE/Microsoft/MSLicensing/HardwareID", "ClientHWID", hwid, hwid.length);

				machine.flush();
			}

			return hwid;
		} catch (Exception e) {
			config.reportError("Failed to read/write client hardware id", e);
		} finally {
			if (machine != null)
				machine.dispose();
		}

		return hwid;
	}

	// Finds the stored license matching scope, company and product;
	// if none matches, the highest license number found goes to serial[0].
	private static RegistryHandle findLicenseKey
	  (RegistryBase backend, String scope, String company, String product,
	   int[] serial, int mode)
	  throws KeyException
	{
		RegistryHandle licDir;
		if ((licDir = openLicenseKey(backend, backend.getRootKey(3), "SOFTWARE/Microsoft/MSLicensing/Store", mode)) == null)
			return null;

		String[] names = backend.listSubKeys(licDir);
		// Stays -1 when no subkey name starts with LICENSE, so transformInPlace then names the new
		// entry LICENSE000.
		int maxSerial = -1;

		for (int i = 0; i < names.length; i++) {
			if (! names[i].startsWith("LICENSE"))
				continue;

			int num;
			// The text after the seven-letter prefix is parsed as decimal, giving -1 for
			// non-numeric text; such a key is still checked for a match.
			if ((num = StringUtil.parseInt(names[i].substring(7), 10, -1)) > maxSerial)
				maxSerial = num;

			RegistryHandle licKey;
			if ((licKey = openLicenseKey(backend, licDir, names[i], mode)) != null) {
				byte[] prod =
					backend.readValue(licKey, "ProductID");

				// Stored strings end in a NUL, so the character count drops the last two bytes: a
				// 10-byte ProductID decodes to 4 UTF-16LE characters. LicenseScope is single-byte
				// and drops one byte.
				if (ReadBuffer.decodeUtf16LE(prod, 0, prod.length, (prod.length - 2) >> 1).equals(product))
				{
					prod = backend.readValue(licKey, "CompanyName");
					String comp =
						ReadBuffer.decodeUtf16LE(prod, 0, prod.length, (prod.length - 2) >> 1);

					prod = backend.readValue(licKey, "LicenseScope");
					String area =
						ReadBuffer.decodeLatin1(prod, 0, prod.length, prod.length - 1);

					if (comp.equals(company) && area.equals(scope)) {
						prod = backend.readValue(licKey, "ClientLicense");
						// The matching key is returned still open and the caller must close it;
						// every key that does not match is closed here.
						return licKey;
					}
				}

				backend.closeKey(licKey);
			}
		}

		if (serial != null)
		  serial[0] = maxSerial;
		return null;
	}

	private byte[] readClientLicense
	  (String scope, String company, String product, byte[] hwid, boolean remote)
	{
		RegistryBase store = null;
		try {
			store = remote ? host.getUserRegistry()
			               : ConnectionParams.getDefaultInstance(true);

			if (store == null)
				return null;

			// Mode 1 is tried first. When nothing matches and the store has an alternate view, the
			// search is repeated with 262145, and that mode is also used for the hardware id key.
			int mode = 1;
			RegistryHandle licKey
				= findLicenseKey(store, scope, company, product, null, mode);

			if (licKey == null) {
				if (! store.hasAlternateView())
					return null;

				mode = 262145;
				licKey = findLicenseKey(store, scope, company, product, null, mode);

				if (licKey == null)
					return null;
			}

			byte[] cert = store.readValue(licKey, "ClientLicense");
			store.closeKey(licKey);

			RegistryHandle hwidKey
				= store.createKey(store.getRootKey(3), "SOFTWARE/Microsoft/MSLicensing/HardwareID", mode);
			if (hwidKey == null)
				return null;

			byte[] key = store.readValue(hwidKey, "ClientHWID");
			store.closeKey(hwidKey);

			// The certificate is returned only when the stored hardware id equals the caller's
			// byte for byte. A missing id, a mismatch or a RegistryAccessException yields null,
			// and that exception is not reported.
			if (key != null && StringUtil.bytesEqual(key, hwid))
				return cert;
		} catch (RegistryAccessException regExc) {
		} catch (Exception e) {
			host.reportError("Failed to read client license", e);
		} finally {
			if (store != null)
				store.dispose();
		}

		return null;
	}

	/**
	 * Reads the client license.
	 */
	public final byte[] transform(String scope, String company, String product, byte[] hwid)
	{
		// The host's user registry is consulted only when the local lookup yields null.
		byte[] lic = readClientLicense(scope, company, product, hwid, false);
		if (lic != null)
			return lic;

		lic = readClientLicense(scope, company, product, hwid, true);

		return lic;
	}

	/**
	 * Stores the client license in the registry and makes it available for
	 * future sessions.
	 */
	public final void transformInPlace
	  (String scope, String company, String product, byte[] certInfo, int certOff,
	   int certLen, byte[] hwid)
	  throws IOException, InterruptedException
	{
		if (host.hasText("CERTFILE")) 
			return;

		RegistryBase backend = null;

		try {
			backend = ConnectionParams.getDefaultInstance(false);

			RegistryHandle licKey;

			String name = "LICENSE000";
			try {
				int[] num = new int[1];
				// Mode 6 opens existing keys only. On a miss num[0] holds the highest number, and
				// the new name is one more, padded to three digits: 4 gives LICENSE005, 1234 gives
				// LICENSE1235. A KeyException keeps LICENSE000.
				licKey = findLicenseKey(backend, scope, company, product, num, 6);

				if (licKey == null) {
					name = Integer.toString(num[0] + 1);
					while (name.length() < 3)
						name = "0"+name;

					name = "LICENSE"+name;
				}
			} catch (KeyException x) {
				licKey = null;
			}

			if (licKey == null) {
				licKey = backend.openKey(backend.getRootKey(3),
				                   "SOFTWARE/Microsoft/MSLicensing/Store/" + name);

				// One buffer is reused for all three values and grown only when too small; each
				// setValue passes an explicit length, so leftover bytes from a longer earlier
				// value are not stored.
				byte[] prodUnic = new byte[2 + (product.length() << 1)];
				ProtoBuffer.writeUtf16Terminated(prodUnic, 0, product);
				backend.setValue(licKey, "ProductID", prodUnic, 0, prodUnic.length);

				int cnyLen = company.length() << 1;
				if (prodUnic.length < 2 + cnyLen)
					prodUnic = new byte[2 + cnyLen];

				ProtoBuffer.writeUtf16Terminated(prodUnic, 0, company);
				backend.setValue(licKey, "CompanyName", prodUnic, 0, 2 + cnyLen);

				int scoLen = scope.length();
				if (prodUnic.length < 1 + scoLen)
					prodUnic = new byte[1 + scoLen];

				ProtoBuffer.writeAscii(prodUnic, 0, scope);
				prodUnic[scoLen] = 0;
				backend.setValue(licKey, "LicenseScope", prodUnic, 0, 1 + scoLen);
			}

			// An existing matching entry only has its ClientLicense replaced. The hardware id is
			// then rewritten and the registry flushed before release.
			backend.setValue(licKey, "ClientLicense", certInfo, certOff, certLen);
			backend.closeKey(licKey);

			backend.writeValue(backend.getRootKey(3),
			          "SOFTWARE/Microsoft/MSLicensing/HardwareID", "ClientHWID",
			          hwid, hwid.length);

			backend.flush();
		}
		finally {
			if (backend != null)
				backend.close();
		}
	}
}
