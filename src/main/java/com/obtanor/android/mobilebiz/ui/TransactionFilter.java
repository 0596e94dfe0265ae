package com.obtanor.android.mobilebiz.ui;

/**
 * The filter of the sales list, the sales filter screen and the transaction reports: the
 * criteria of SearchCriteria (types, statuses, dates, customer, item, user, sorts, columns,
 * row limit) in the same JSON form. Its customer criterion is the transaction entity, so the
 * same filter serves the purchase queries (Filter), where the entity is the vendor.
 */
public class TransactionFilter extends SearchCriteria implements Filter {

	private static final long serialVersionUID = 1L;

	/**
	 * An empty filter: every criterion unset.
	 */
	public TransactionFilter() {
		super();
	}

	/**
	 * Reads a filter saved by toJson; a blank string gives an empty filter.
	 */
	public TransactionFilter(String json) {
		super(json);
	}

	/**
	 * The entity criterion: the vendor of a purchase filter.
	 */
	@Override
	public String getVendor() {
		return getCustomer();
	}
}
