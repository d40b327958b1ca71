/*
 * Gson shape for a location reply whose "response" object nests a "resolved_location" country
 * code; getLocation hands that code out only when "status" is "success".
 */
package garteto.network;

import com.google.gson.annotations.SerializedName;

public class LocationResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("response")
    private Resolution response;

    public CountryCode getLocation() {
        // Returns null for any other status, or when response or resolved_location is missing;
        // status itself must be present for equals to be called.
        return (status.equals("success") && response != null && response.getResolvedLocation() != null) ? response.getResolvedLocation() : null;
    }

    public static class Resolution {
        @SerializedName("resolved_location")
        private CountryCode resolvedLocation;

        public CountryCode getResolvedLocation() {
            return resolvedLocation;
        }
    }
}
