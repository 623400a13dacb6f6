/*
 * Replacement for the key manager client's key object (stubs/). A key is looked up by name, or
 * by "name#version", in the session's local key store; a missing key or version throws. The
 * object stands for one version of the key: the one named, else the current (highest) one.
 */
package com.ingrian.security.nae;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class NAEKey {

	final NAESession session;
	final String name;
	final int version;
	// "" for secret key bytes, ".public" or ".private" for the halves of a key pair
	final String part;

	NAEKey(NAESession session, String keyName, String part) {
		LocalKeyStore store = session.store();
		String base = keyName;
		int vers = -1;
		int p = keyName.lastIndexOf('#');
		if (p != -1) {
			base = keyName.substring(0, p);
			vers = Integer.parseInt(keyName.substring(p + 1).trim());
		}
		if (!store.has(base)) throw new IllegalArgumentException("Key not found: " + base);
		List<Integer> versions = store.versions(base);
		if (vers == -1) vers = versions.isEmpty() ? 0 : versions.get(versions.size() - 1);
		else if (!versions.contains(vers)) throw new IllegalArgumentException("Key version not found: " + keyName);
		this.session = session;
		this.name = base;
		this.version = vers;
		this.part = part;
	}

	public static NAESecretKey getSecretKey(String keyName, NAESession session) {
		return new NAESecretKey(session, keyName);
	}

	public static NAEPublicKey getPublicKey(String keyName, NAESession session) {
		return new NAEPublicKey(session, keyName);
	}

	public static NAEPrivateKey getPrivateKey(String keyName, NAESession session) {
		return new NAEPrivateKey(session, keyName);
	}

	public static UserKeysDetail getKeyNames(NAESession session) {
		return new UserKeysDetail(session.store().keyNames());
	}

	//names of the keys whose custom attribute has the value (and of the algorithm when given),
	//from the offset on, at most max of them
	public static UserKeysDetail getKeyNames(String attrName, String attrValue, String algorithm, int offset, int max, NAESession session) {
		LocalKeyStore store = session.store();
		List<String> names = new ArrayList<String>();
		for (String n : store.keyNames()) {
			if (attrValue.equals(store.get(n, "attr." + attrName))
					&& (algorithm == null || algorithm.equalsIgnoreCase(store.get(n, "algorithm")))) names.add(n);
		}
		names = names.subList(Math.min(offset, names.size()), Math.min(names.size(), offset + max));
		return new UserKeysDetail(new ArrayList<String>(names));
	}

	// must be called on a version that exists in the store
	void requirePart() {
		if (session.store().get(name, "version." + version + part) == null)
			throw new IllegalArgumentException("No " + getClass().getSimpleName() + " named " + name);
	}

	public String getName() {
		return name;
	}

	public String getAlgorithm() {
		return session.store().get(name, "algorithm");
	}

	public boolean isValid() {
		return session.store().has(name);
	}

	public boolean isExportable() {
		return "true".equalsIgnoreCase(session.store().get(name, "exportable"));
	}

	public boolean isVersioned() {
		return "true".equalsIgnoreCase(session.store().get(name, "versioned"));
	}

	public boolean isSymmetric() {
		return session.store().get(name, "version." + version) != null;
	}

	public int getKeyVersion() {
		return version;
	}

	public int getActiveKeyVersions() {
		return session.store().versions(name).size() - getRestrictedKeyVersions();
	}

	public int getRestrictedKeyVersions() {
		String list = session.store().get(name, "restricted");
		int count = 0;
		if (list != null) {
			for (String v : list.split(",")) {
				if (!v.trim().isEmpty() && session.store().versions(name).contains(Integer.parseInt(v.trim()))) count++;
			}
		}
		return count;
	}

	//key bytes of this version, or null when the key holds none of this kind
	public byte[] export() {
		String hex = session.store().get(name, "version." + version + part);
		return hex == null ? null : fromHex(hex);
	}

	public CustomAttributes getCustomAttributes() {
		LocalKeyStore store = session.store();
		List<String> names = store.attributeNames(name);
		if (names.isEmpty()) return null;
		Hashtable<String, String> attrs = new Hashtable<String, String>();
		for (String a : names) attrs.put(a, store.get(name, "attr." + a));
		return new CustomAttributes(attrs);
	}

	//drops all attributes (replaceAll) or the named ones, sets the given ones and saves the store
	public void modifyCustomAttributes(boolean replaceAll, String[] removeNames, CustomAttributes attrs) throws Exception {
		LocalKeyStore store = session.store();
		if (replaceAll) {
			for (String a : store.attributeNames(name)) store.setAttribute(name, a, null);
		}
		if (removeNames != null) {
			for (String a : removeNames) store.setAttribute(name, a, null);
		}
		if (attrs != null) {
			for (Object a : attrs.getAttributes().keySet()) store.setAttribute(name, (String) a, (String) attrs.getAttributes().get(a));
		}
		store.save();
	}

	static byte[] fromHex(String hex) {
		hex = hex.trim();
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
