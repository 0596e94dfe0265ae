/*
 * Checked exception class that adds no members to those it inherits from Exception.
 */
package com.obtanor.android.mobilebiz.errors;

public class ValidationException extends Exception {

}
