/*
 * Replacement for the key manager client's session configuration (stubs/). It reads the NAE
 * properties file (the given path, else the system property
 * com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename) and takes from it Local_Key_Store,
 * the local key store file, resolved against the properties file's folder when relative.
 */
package com.ingrian.security.nae;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SessionLevelConfig {

	private final File storeFile;

	public SessionLevelConfig(String propsFile) throws Exception {
		this(propsFile, null);
	}

	public SessionLevelConfig(String propsFile, NAEClientCertificate clientCert) throws Exception {
		if (propsFile == null) propsFile = System.getProperty("com.ingrian.security.nae.IngrianNAE_Properties_Conf_Filename");
		if (propsFile == null) throw new IllegalArgumentException("No NAE properties file given");
		File props = new File(propsFile);
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(props)) {
			p.load(in);
		}
		String store = p.getProperty("Local_Key_Store");
		if (store == null) throw new IllegalArgumentException("Local_Key_Store is not set in " + propsFile);
		File f = new File(store.trim());
		storeFile = f.isAbsolute() ? f : new File(props.getAbsoluteFile().getParentFile(), store.trim());
	}

	File getStoreFile() {
		return storeFile;
	}
}
