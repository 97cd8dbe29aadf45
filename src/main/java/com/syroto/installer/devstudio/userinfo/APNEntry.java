/*
 * Immutable holder for one row of the APN table. It keeps the row's five values in their column
 * order: country, network operator, APN, user and password.
 */
package com.syroto.installer.devstudio.userinfo;

public class APNEntry {

	private String country;
	private String networkOperator;
	private String apn;
	private String user;
	private String password;

	public APNEntry(String country, String networkOperator, String apn, String user, String password) {
		super();
		this.country = country;
		this.networkOperator = networkOperator;
		this.apn = apn;
		this.user = user;
		this.password = password;
	}

	public String getCountry() {
		return country;
	}

	public String getNetworkOperator() {
		return networkOperator;
	}

	public String getApn() {
		return apn;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

}
