/*
 * Billing address filled by Gson from a response; only name and postal code have getters, while
 * toString joins all six fields with ", " and prints absent ones as null, e.g. "A, B, null, C,
 * 123, X".
 */
package com.sybetra.mpp;

import com.google.gson.annotations.SerializedName;

public class MppBillingAddress {

    @SerializedName("name")
    private String name;

    @SerializedName("line1")
    private String line1;

    @SerializedName("line2")
    private String line2;

    @SerializedName("city")
    private String city;

    @SerializedName("postalCode")
    private String postalCode;

    @SerializedName("countryCode")
    private String countryCode;

    public String getName() {
        return name;
    }

    public String getPostalCode() {
        return postalCode;
    }

    @Override
    public String toString() {
        return name + ", " + line1 + ", " + line2 + ", " + city + ", " + postalCode + ", " + countryCode;
    }
}
