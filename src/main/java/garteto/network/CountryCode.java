/*
 * Gson target for a JSON object's "country_code" string, which stays null when the key is absent.
 */
package garteto.network;

import com.google.gson.annotations.SerializedName;

public class CountryCode {
    @SerializedName("country_code")
    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }
}
