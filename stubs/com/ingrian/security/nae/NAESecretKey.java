/*
 * Replacement for the key manager client's secret key (stubs/): see NAEKey.
 */
package com.ingrian.security.nae;

public class NAESecretKey extends NAEKey {

	NAESecretKey(NAESession session, String keyName) {
		super(session, keyName, "");
	}
}
