/*
 * Feeds a list of ProductItem into an Android list view, showing each row's display name, id and
 * the variant at the item's selected index. It also turns the same list into Experiment objects
 * for the items whose selected variant is not "none". setItems swaps the list reference that
 * getCount, getView and getActiveExperiments all read, so edits made through the list returned by
 * getItems show up in later calls.
 */
package garteto.experiment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlenex.analytics.Experiment;
import com.renlenex.analytics.ResourceIds;

import java.util.ArrayList;
import java.util.List;

import garteto.api.ProductItem;

public class ExperimentAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ProductItem> items = new ArrayList<>();

    public ExperimentAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<ProductItem> getItems() {
        return items;
    }

    public void setItems(List<ProductItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is the row position, so an id follows the position rather than the item when the
        // list changes.
        return index;
    }

    @Override
    public View getView(final int index, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is, and a layout is inflated only when none is passed in;
        // attachToRoot is false because the list view adds the row itself.
        if (view == null) {
            view = inflater.inflate(ResourceIds.LayoutIds.experiment_item, viewGroup, false);
        }

        // The holder is never stored on the view, so the three lookups run again on every call,
        // even for recycled rows.
        final ViewHolder holder = new ViewHolder();
        holder.nameView = (TextView) view.findViewById(ResourceIds.ViewIds.experiment_name);
        holder.variantView = (TextView) view.findViewById(ResourceIds.ViewIds.experiment_variant);
        holder.idView = (TextView) view.findViewById(ResourceIds.ViewIds.experiment_id);
        final ProductItem item = items.get(index);
        holder.nameView.setText(item.getDisplayName());
        holder.idView.setText(item.getId());
        // getSelectedIndex must be a valid index into getVariants, or get throws while the row is
        // drawn.
        holder.variantView.setText(item.getVariants().get(item.getSelectedIndex()));

        return view;
    }

    private class ViewHolder {
        private TextView nameView;
        private TextView variantView;
        private TextView idView;
    }

    public List<Experiment> getActiveExperiments() {
        List<Experiment> activeExperiments = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ProductItem item = items.get(i);
            // Calling equals on the literal means a null variant counts as active instead of
            // throwing; only the exact string "none" is left out.
            if (!"none".equals(item.getVariants().get(item.getSelectedIndex()))) {
                activeExperiments.add(new Experiment(item.getId(), item.getVariants().get(item.getSelectedIndex())));
            }
        }
        return activeExperiments;
    }
}
