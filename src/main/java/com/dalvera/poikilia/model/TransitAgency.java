/*
 * A transit line's operator: name, web address and phone, any of which may be absent.
 */
package com.dalvera.poikilia.model;

import java.io.Serializable;

public class TransitAgency implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String url;
	public String phone;
}
