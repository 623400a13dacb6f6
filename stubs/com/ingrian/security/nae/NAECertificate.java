/*
 * Replacement for the key manager client's certificate object (stubs/): the certificate that the
 * local key store holds beside a key pair.
 */
package com.ingrian.security.nae;

public class NAECertificate {

	private final String hex;

	public NAECertificate(String name, NAESession session) {
		hex = session.store().get(name, "certificate");
		if (hex == null) throw new IllegalArgumentException("No certificate named " + name);
	}

	//DER bytes of the certificate
	public byte[] export() {
		return NAEKey.fromHex(hex);
	}
}
