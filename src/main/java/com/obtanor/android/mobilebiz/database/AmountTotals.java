/*
 * Keeps a base value and a running total, both parsed from decimal strings. addAmount adds more
 * strings to the total and returns the same object for chaining.
 */
package com.obtanor.android.mobilebiz.database;

public class AmountTotals {

	private Double base;

	private Double total;

	AmountTotals(String base, String amount) {
		this.base = Double.valueOf(base);
		this.total = Double.valueOf(amount);
	}
	
	AmountTotals addAmount(String amount) {
		// Blank amounts are skipped and leave the total unchanged.
		if(AppUtils.isNotBlank(amount)) {
			double myAmount = Double.valueOf(amount);
			
			if(total != null) {
				total += myAmount;
			} else {
				total = myAmount;
			}
		}
		return this;
	}

    public Double getTotal() {
    	return total;
    }

	public Double getBase() {
		return base;
	}
}
