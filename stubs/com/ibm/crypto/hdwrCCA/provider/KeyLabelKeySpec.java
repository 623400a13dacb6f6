/*
 * Stand-in for the IBM CCA hardware provider's key label spec (stubs/): names a key that the
 * device holds.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

public class KeyLabelKeySpec implements KeySpec {

	private final String label;

	public KeyLabelKeySpec(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
