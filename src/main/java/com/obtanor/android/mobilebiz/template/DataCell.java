/*
 * Holds one cell of a template row as strings: a value, an optional label, an alignment and a
 * span. The getters for align, label and value turn a null into an empty string on first read and
 * store it, so those three never return null; getSpan can still return null.
 */
package com.obtanor.android.mobilebiz.template;

public class DataCell {
	
    private String label;
    private String span;
    private String value;
    private String align;
    
    /**
     * Leaves label null; getLabel later reports it as an empty string.
     */
    public DataCell(String value, String align) {
        this.value = value;
        this.align = align;
    }
    
    public void setSpan(String span) {
        this.span = span;
    }
    
    public String getAlign() {
        if (align == null) {
            align = "";
        }
        return align;
    }
    
    public String getLabel() {
        if (label == null) {
            label = "";
        }
        return label;
    }
    
    public String getSpan() {
        return span;
    }
    
    public String getValue() {
        if (value == null) {
            value = "";
        }
        return value;
    }

    public DataCell(String name, String value, String alignment) {
        this.label = name;
        this.value = value;
        this.align = alignment;
    }
    
}
