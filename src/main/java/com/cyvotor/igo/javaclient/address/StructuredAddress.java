package com.cyvotor.igo.javaclient.address;

/** A postal address in parts; a missing part is "". */
public class StructuredAddress {

	public String country;
	public String state;
	public String city;
	public String street;
	public String zip;

	public StructuredAddress(String country, String state, String city, String street, String zip) {
		this.country = country == null ? "" : country;
		this.state = state == null ? "" : state;
		this.city = city == null ? "" : city;
		this.street = street == null ? "" : street;
		this.zip = zip == null ? "" : zip;
	}

	/** One line, "street, zip city, state, country", without the empty parts. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { street, (zip + " " + city).trim(), state, country }) {
			if (part.length() > 0) {
				text.append(text.length() > 0 ? ", " : "").append(part);
			}
		}
		return text.toString();
	}
}
