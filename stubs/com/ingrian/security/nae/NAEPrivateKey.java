/*
 * Replacement for the key manager client's private key (stubs/): see NAEKey.
 */
package com.ingrian.security.nae;

public class NAEPrivateKey extends NAEKey {

	NAEPrivateKey(NAESession session, String keyName) {
		super(session, keyName, ".private");
		requirePart();
	}
}
