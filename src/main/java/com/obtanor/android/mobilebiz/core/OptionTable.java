/*
 * Parses "name|code" entries into parallel arrays. An index maps to its name, its code or a
 * DateRange built from the code, and a code maps back, ignoring case, to its name or index.
 */
package com.obtanor.android.mobilebiz.core;

import com.obtanor.android.mobilebiz.ui.DateRange;

public class OptionTable {

	private String[] names;
	private String[] codes;
	
	public OptionTable(String[] array) {

		names = new String[array.length];
		codes = new String[array.length];
		String[] temp;
		
		for (int n = 0; n < array.length; n++) {
			
			// Splits on a literal pipe, so "A|x" gives name "A" and code "x". An entry with no
			// pipe, or ending in one, yields a single element and throws
			// ArrayIndexOutOfBoundsException.
			temp = array[n].split("\\|");
			names[n] = temp[0];
			codes[n] = temp[1];
			
		}
	}
	
	/** Get single DateRange item at selected position **/
	public DateRange itemAt(int n){
		
		return new DateRange(codes[n]);
	}
	
	public String codeAt(int n){
		
		return codes[n];
	}
	
	public String[] getNames(){
		return names;
	}
	
	public String nameForCode(String code){
	
		int i = 0;
		while(codes != null && i < codes.length ){
			
			if(codes[i] != null && codes[i].equalsIgnoreCase(code)){
				return names[i];
			}
			
			i++;
		}
		
		return "";
	}
	
	public int indexOfCode(String code){
		
		int i = 0;
		while(codes != null && i < codes.length ){
			
			if(codes[i] != null && codes[i].equalsIgnoreCase(code)){
				return i;
			}
			
			i++;
		}
		
		return -1;
	}
}
