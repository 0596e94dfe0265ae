/*
 * Holds a long id and a double amount, both set once by the constructor.
 */
package com.obtanor.android.mobilebiz.database;

public class IdAmount {

	private long id;
	private double amount;

	public IdAmount(long id, String name, double amount) {
		this.id = id;
		this.amount = amount;
	}

	public long getId() {
		return id;
	}

	public double getAmount() {
		return amount;
	}
}
