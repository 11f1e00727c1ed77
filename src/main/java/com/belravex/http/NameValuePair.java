/*
 * Mutable holder of one name string and one value string. The no-argument constructor leaves both
 * as empty strings, while the two-argument one stores whatever it is given, including null.
 */
package com.belravex.http;

public class NameValuePair
{
    private String name = new String();
    private String value = new String();
    
    public NameValuePair(String name, String value) {
        this.setName(name);
        this.setValue(value);
    }
    
    public NameValuePair() {
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
}
