/*
 * Holds one customer's account statement: the period dates, due date, four balance figures and an
 * ordered list of sale entries. Callers create the statement for a customer id, fill in dates and
 * balances through setters, and append a sale per addSale call. The format methods render amounts
 * with a DecimalFormat the caller supplies. Each SaleEntry keeps the details of one sale, and its
 * optional tax, discount and net amounts are set after construction.
 */
package com.obtanor.android.mobilebiz.database;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class CustomerStatement implements Serializable {

	private Date startDate;
	private Date endDate;
	private Date dueDate;
	private double previousBalance;
	private double currentBalance;
	private double totalDue;
	private double outstandingBalance;

	/**
	 * The only value fixed at construction; everything else is set later through setters.
	 */
	private Long customerId;

	private Map<String, String> extraFields;

	public Map<String, String> getExtraFields() {
		return extraFields;
	}

	public void setExtraFields(Map<String, String> extraFields) {
		this.extraFields = extraFields;
	}

	/**
	 * Filled in call order by addSale; getSales returns this same list, so callers see and can
	 * change it directly.
	 */
	private ArrayList<SaleEntry> sales = new ArrayList<SaleEntry>();

	public Date getEndDate() {
		return endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public CustomerStatement(Long customerId) {
		super();
		this.customerId = customerId;
	}

	@Override
	public String toString() {
		// Debug text: the customer and both balances, then one indented line per sale.
		StringBuffer sb = new StringBuffer();
		sb.append("customer(" + customerId + ") ");
		sb.append("previousBal(" + previousBalance + ") ");
		sb.append("currentBal(" + currentBalance + ") ");
		for (SaleEntry s : sales) {
			sb.append("\n".concat(" - " + s.toString()));
		}
		return sb.toString();
	}

	/**
	 * The comments argument is stored as the entry's memo, not its comments field.
	 */
	public void addSale(final String saleId,
					   final String saleType,
					   final String saleName,
					   final Calendar saleDate,
					   final double saleAmount,
					   final String statusId,
			final String status,
			final String comments,
			final String ref,
			final String code,
			final String remark) {
		SaleEntry s = new SaleEntry(saleId, saleType, saleName, saleDate, saleAmount, statusId,
				status, comments, ref, code, remark);
		this.sales.add(s);
	}

	public ArrayList<SaleEntry> getSales() {
		return sales;
	}

	public void setDueDate(Date mDueDate) {
		this.dueDate = mDueDate;
	}
	public Date getDueDate() {
		return dueDate;
	}
	public void setOutstandingBalance(double outstandingBalance) {
		this.outstandingBalance = outstandingBalance;
	}

	public double getPreviousBalance() {
		return previousBalance;
	}

	/**
	 * Every format method takes the caller's DecimalFormat, so the number style comes from the
	 * caller.
	 */
	public String formatPreviousBalance(DecimalFormat format) {
		return format.format(previousBalance);
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setPreviousBalance(double previousBalance) {
		this.previousBalance = previousBalance;
	}

	public void setCurrentBalance(double currentBalance) {
		this.currentBalance = currentBalance;
	}

	public void setTotalDue(double totalDue) {
		this.totalDue = totalDue;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public String formatCurrentBalance(DecimalFormat format) {
		return format.format(currentBalance);
	}

	public String formatOutstandingBalance(DecimalFormat format) {
		return format.format(outstandingBalance);
	}

	public String formatTotalDue(DecimalFormat format) {
		return format.format(totalDue);
	}

	public void setIgnored(boolean checked) {
		
	}

	/**
	 * Inner (non-static) class, so each entry holds a reference to its enclosing statement, and
	 * serializing an entry also serializes that statement.
	 */
	public class SaleEntry implements Serializable {
		private String saleId;
		private String saleType;
		private String status;
		private String statusId;
		/**
		 * Boxed, so an unset discount or tax stays null rather than zero; the format methods
		 * return an empty string for null.
		 */
		private Double discountAmount;
		private Double taxAmount;
		private String ref;
		private String code;
		private String remark;
		private double saleAmount;
		/**
		 * Not set by the constructor; it stays 0 until setNetAmount is called.
		 */
		private double netAmount;
		private String saleName;
		private Calendar saleDate;
		private String memo;
		private String comments;

		public String getReference() {
			return ref;
		}

		public String getCode() {
			return code;
		}

		public double getSaleAmount() {
			return saleAmount;
		}

		public String getMemo() {
			return memo;
		}

		public Calendar getSaleDate() {
			return saleDate;
		}

		public String getSaleId() {
			return saleId;
		}

		public String getSaleName() {
			return saleName;
		}

		public String getSaleType() {
			return saleType;
		}

		public void setComments(String comments) {
			this.comments = comments;
		}

		public void setSaleName(String saleName) {
			this.saleName = saleName;
		}

		public SaleEntry(final String saleId,
						 final String saleType,
						 final String saleName, 
						 final Calendar saleDate,
						 final double saleAmount,
						 final String saleStatusId,
				final String saleStatus,
				final String comments,
				final String ref,
				final String code,
				final String remark) {
			super();
			this.saleId = saleId;
			this.saleType = saleType;
			this.saleName = saleName;
			this.saleDate = saleDate;
			this.saleAmount = saleAmount;
			this.statusId = saleStatusId;
			this.status = saleStatus;
			// comments goes into memo, so the comments field stays null until setComments is
			// called.
			this.memo = comments;
			this.ref = ref;
			this.code = code;
			this.remark = remark;
		}

		public double getNetAmount() {
			return netAmount;
		}

		public String getComments() {
			return comments;
		}

		public String getRemark() {
			return remark;
		}

		public void setDiscountAmount(Double discountAmount) {
			this.discountAmount = discountAmount;
		}

		public void setTaxAmount(Double taxAmount) {
			this.taxAmount = taxAmount;
		}

		public void setNetAmount(double netAmount) {
			this.netAmount = netAmount;
		}

		public String formatTaxAmount(DecimalFormat format) {
			String out="";
			if (taxAmount!=null) {
				out=format.format(taxAmount);
			}
			return out;
		}
		
		public String formatDiscountAmount(DecimalFormat format) {
			String out="";
			if (discountAmount!=null) {
				out=format.format(discountAmount);
			}
			return out;
		}
		
		public String formatNetAmount(DecimalFormat format) {
			// Always formats, so an entry with no net amount set shows a formatted zero.
			String out=format.format(getNetAmount());
			return out;
		}
		
		@Override
		public String toString() {
			StringBuffer sb1 = new StringBuffer();
			sb1.append("saleamt(" + saleAmount + ") ");
			sb1.append("saleId(" + saleId + ") ");
			sb1.append("saleType(" + saleType + ") ");
			sb1.append("saleName(" + saleName + ") ");
			sb1.append("saleDate(" + saleDate + ") ");
			sb1.append("saleAmount(" + saleAmount + ") ");
			sb1.append("saleStatusId(" + statusId + ") ");
			sb1.append("saleStatus(" + status + ") ");
			return sb1.toString();
		}


	}
}
