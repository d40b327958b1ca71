/*
 * Product mapped by Gson from id, name, variants, exclusive flag and status, plus a selected
 * variant index that is kept locally.
 */
package garteto.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductItem {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("variants")
    private List<String> variants;

    @SerializedName("exclusive")
    private int exclusive;

    @SerializedName("status")
    private String status;

    private Integer selectedIndex;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        // For example, name "A", status "new" and exclusive 1 give "A (new) (exclusive)".
        String displayName = name + " (" + status + ")";

        if (exclusive == 1) {
            displayName += " (exclusive)";
        }

        return displayName;
    }

    public List<String> getVariants() {
        return variants;
    }

    public int getSelectedIndex() {
        // Computed lazily as the position of "none", which is -1 when the variants lack it, e.g.
        // [a, b] gives -1.
        if (selectedIndex == null) {
            selectedIndex = variants.indexOf("none");
        }

        return selectedIndex;
    }

    public void setSelectedVariant(String variant) {
        // An unknown variant falls back to the index of "none".
        selectedIndex = variants.contains(variant) ? variants.indexOf(variant) : variants.indexOf("none");
    }
}
