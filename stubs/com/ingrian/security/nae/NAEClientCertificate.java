/*
 * Stand-in for the key manager client's client certificate (stubs/): holds the alias and password
 * that a non-tcp session would present. The local key store needs no TLS, so nothing checks them.
 */
package com.ingrian.security.nae;

public class NAEClientCertificate {

	private final String alias;
	private final char[] password;

	public NAEClientCertificate(String alias, char[] password) {
		this.alias = alias;
		this.password = password;
	}
}
