/*
 * Collects name and amount pairs in two parallel lists. add appends to both together, so index i
 * of getNames matches index i of getAmounts.
 */
package com.obtanor.android.mobilebiz.database;

import java.util.ArrayList;

public class NamedAmounts {

	ArrayList<String> names = new ArrayList<String>();
	ArrayList<Double> amounts = new ArrayList<Double>();

	public void add(String name, double amount) {
		this.names.add(name);
		this.amounts.add(amount);
	}

	public Double[] getAmounts() {
		return this.amounts.toArray(new Double[amounts.size()]);
	}

	public boolean isEmpty() {
		return this.amounts.isEmpty();
	}

	public String[] getNames() {
		return this.names.toArray(new String[this.names.size()]);
	}
}
