package com.obtanor.android.mobilebiz.database;

public interface Marker {
   // no methods are necessary - some instance of this interface is used
   // ONLY to designate the type of class.
}
