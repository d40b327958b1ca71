/*
 * Response wrapper mapped by Gson: isOk is true only for a status of exactly "OK", and getData
 * never returns null, giving an empty list instead.
 */
package garteto.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ApiResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("data")
    private List<ProductItem> data;

    public List<ProductItem> getData() {
        return data == null ? new ArrayList<ProductItem>() : data;
    }

    public boolean isOk() {
        return "OK".equals(status);
    }
}
