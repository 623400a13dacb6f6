/*
 * Replacement for the key manager client's session (stubs/): a login to the local key store that
 * the session configuration names. A wrong user or password is refused as a server would.
 */
package com.ingrian.security.nae;

public class NAESession {

	private final LocalKeyStore store;
	private boolean open = true;

	private NAESession(LocalKeyStore store) {
		this.store = store;
	}

	public static NAESession getSession(String user, char[] password, SessionLevelConfig config) throws Exception {
		LocalKeyStore store = new LocalKeyStore(config.getStoreFile());
		if (!store.login(user, password)) throw new SecurityException("User authentication failed for " + user);
		return new NAESession(store);
	}

	public void closeSession() {
		open = false;
	}

	LocalKeyStore store() {
		if (!open) throw new IllegalStateException("Session is closed");
		return store;
	}
}
