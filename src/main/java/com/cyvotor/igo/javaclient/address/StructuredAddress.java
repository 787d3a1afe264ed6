/*
 * Holds an immutable postal address whose null parts are stored as empty strings, and formats it
 * as one comma-separated line for free-text search.
 */
package com.cyvotor.igo.javaclient.address;

import com.cyvotor.igo.javaclient.Config;

public final class StructuredAddress {
    
    public final String country;
    public final String state;
    public final String city;
    public final String street;
    public final String zip;
    
    public StructuredAddress() {
        country = "";
        state = "";
        city = "";
        street = "";
        zip = "";
    }
    
    public StructuredAddress(String country, String state, String city, String street, String zip) {
        this.country = (country == null)?"":country;
        this.state = (state == null)?"":state;
        this.city = (city == null)?"":city;
        this.street = (street == null)?"":street;
        this.zip = (zip == null)?"":zip;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        appendField(sb, country, true);
        appendField(sb, state, true);
        
        // The zip is dropped only when a city is present and the config flag is on; e.g. country
        // "DE", zip "10115", city "Berlin", street "Main St" gives "DE, Berlin, Main St" with the
        // flag on and "DE, 10115, Berlin, Main St" with it off.
        if ((city.length() == 0) || !Config.getBool("freetext_search", "no_zip_if_city_available", Config.def_no_zip_if_city_available)) {
            appendField(sb, zip, true);
        }
        
        appendField(sb, city, true);
        appendField(sb, street, false);
        
        return sb.toString();
    }
    
    /**
     * Empty values add nothing, not even a delimiter, so missing parts leave no ", , " gaps; the
     * street is appended without a delimiter, so a non-empty street ends the line cleanly.
     */
    private void appendField(StringBuilder sb, String val, boolean append_delim) {
        if (val.length() > 0) {
            sb.append(val);
            if (append_delim) {
                sb.append(", ");
            }
        }
    }
}
