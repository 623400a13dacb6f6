/*
 * Stand-in for the key manager client's JCE provider (stubs/). The tools only register it; the
 * local replacement in this package does its work through NAESession and NAEKey.
 */
package com.ingrian.security.nae;

import java.security.Provider;

public class IngrianProvider extends Provider {

	public IngrianProvider() {
		super("IngrianProvider", "1.0", "Local key store replacement of the key manager client");
	}
}
