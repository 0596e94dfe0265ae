/*
 * Holds a long id and a name, both set by the constructor and read through getters.
 */
package com.obtanor.android.mobilebiz.database;

public class IdName {

	long id;
	String name;
	
	public IdName(long id, String name, int relatedId){
		this.id = id;
		this.name = name;
	}

	public long getId() {
    	return id;
    }

	public String getName() {
    	return name;
    }
}
