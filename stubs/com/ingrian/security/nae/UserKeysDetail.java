/*
 * Replacement for the key manager client's key listing result (stubs/).
 */
package com.ingrian.security.nae;

import java.util.List;

public class UserKeysDetail {

	private final List<String> keyNames;

	UserKeysDetail(List<String> keyNames) {
		this.keyNames = keyNames;
	}

	public int getKeyCount() {
		return keyNames.size();
	}

	public List<String> getKeyNames() {
		return keyNames;
	}
}
