/*
 * Replacement for the key manager client's public key (stubs/): see NAEKey.
 */
package com.ingrian.security.nae;

public class NAEPublicKey extends NAEKey {

	NAEPublicKey(NAESession session, String keyName) {
		super(session, keyName, ".public");
		requirePart();
	}
}
