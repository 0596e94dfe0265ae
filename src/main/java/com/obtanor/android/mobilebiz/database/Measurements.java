/*
 * Six public double values, all zero until a caller assigns them.
 */
package com.obtanor.android.mobilebiz.database;

public class Measurements {

	public double first;
	public double second;
	public double third;
	public double fourth;
	public double fifth;
	public double sixth;

	public Measurements() {

	}
}
