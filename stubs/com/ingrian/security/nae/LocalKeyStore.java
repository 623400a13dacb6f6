/*
 * The local key store behind the key manager client replacement (stubs/). It is a plain
 * properties file that a user can read and edit:
 *   user.<name>.password=<password>
 *   key.<name>.algorithm=AES | RSA          (one line per key; it names the key)
 *   key.<name>.exportable=true | false
 *   key.<name>.versioned=true | false
 *   key.<name>.restricted=<version>,...     (optional)
 *   key.<name>.version.<n>=<hex>            (secret key bytes)
 *   key.<name>.version.<n>.public=<hex>     (X.509 public key of a pair)
 *   key.<name>.version.<n>.private=<hex>    (PKCS#8 private key of a pair)
 *   key.<name>.certificate=<hex>            (optional X.509 certificate of a pair)
 *   key.<name>.attr.<attribute>=<value>     (custom attributes)
 */
package com.ingrian.security.nae;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

class LocalKeyStore {

	private final File file;
	private final Properties props = new Properties();
	// the file's leading comment lines, written back by save
	private final StringBuilder header = new StringBuilder();

	LocalKeyStore(File file) throws Exception {
		this.file = file;
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			if (!line.startsWith("#")) break;
			header.append(line).append('\n');
		}
	}

	boolean login(String user, char[] password) {
		String stored = props.getProperty("user." + user + ".password");
		return stored != null && Arrays.equals(stored.toCharArray(), password);
	}

	String get(String name, String field) {
		return props.getProperty("key." + name + "." + field);
	}

	boolean has(String name) {
		return get(name, "algorithm") != null;
	}

	//key names in sorted order
	List<String> keyNames() {
		TreeSet<String> names = new TreeSet<String>();
		for (String p : props.stringPropertyNames()) {
			if (p.startsWith("key.") && p.endsWith(".algorithm")) names.add(p.substring(4, p.length() - 10));
		}
		return new ArrayList<String>(names);
	}

	//version numbers of a key in ascending order
	List<Integer> versions(String name) {
		TreeSet<Integer> vers = new TreeSet<Integer>();
		String prefix = "key." + name + ".version.";
		for (String p : props.stringPropertyNames()) {
			if (p.startsWith(prefix)) {
				String v = p.substring(prefix.length());
				if (v.indexOf('.') != -1) v = v.substring(0, v.indexOf('.'));
				try {
					vers.add(Integer.parseInt(v));
				} catch (NumberFormatException e) {
					// not a version entry
				}
			}
		}
		return new ArrayList<Integer>(vers);
	}

	List<String> attributeNames(String name) {
		List<String> names = new ArrayList<String>();
		String prefix = "key." + name + ".attr.";
		for (String p : props.stringPropertyNames()) {
			if (p.startsWith(prefix)) names.add(p.substring(prefix.length()));
		}
		return names;
	}

	void setAttribute(String name, String attr, String value) {
		if (value == null) props.remove("key." + name + ".attr." + attr);
		else props.setProperty("key." + name + ".attr." + attr, value);
	}

	//write the store back with its entries sorted, so it stays readable
	void save() throws Exception {
		StringWriter sw = new StringWriter();
		props.store(sw, null);
		StringBuilder sb = new StringBuilder(header);
		TreeSet<String> entries = new TreeSet<String>();
		for (String line : sw.toString().split("\\R")) {
			if (!line.startsWith("#") && !line.isEmpty()) entries.add(line);
		}
		for (String line : entries) sb.append(line).append('\n');
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
	}
}
