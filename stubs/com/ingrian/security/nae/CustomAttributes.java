/*
 * Replacement for the key manager client's custom attributes (stubs/): names and values of a key.
 */
package com.ingrian.security.nae;

import java.util.Hashtable;

public class CustomAttributes {

	private final Hashtable<String, String> attributes;

	public CustomAttributes(String name, String value) {
		attributes = new Hashtable<String, String>();
		attributes.put(name, value);
	}

	CustomAttributes(Hashtable<String, String> attributes) {
		this.attributes = attributes;
	}

	public Hashtable getAttributes() {
		return attributes;
	}
}
