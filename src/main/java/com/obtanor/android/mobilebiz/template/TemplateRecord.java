/*
 * Value holder for a template entry. The id, count, name, enabled flag and timestamp are set once
 * by the constructor and exposed only through getters, with no setters.
 */
package com.obtanor.android.mobilebiz.template;

public class TemplateRecord {

    private long id;
    private int count;
    private String name;
    private boolean enabled;
    private long timestamp;
    
    public TemplateRecord(long id, int count, String name, boolean enabled, long timestamp) {
        this.id = id;
        this.count = count;
        this.name = name;
        this.enabled = enabled;
        this.timestamp = timestamp;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public long getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public int getCount() {
        return count;
    }
    
    public boolean getEnabled() {
        return enabled;
    }
    
}
