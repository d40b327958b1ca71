/*
 * Screen for overriding experiment variants by hand. It shows a cached experiment list from
 * preferences at once, then always refreshes it from the network, prefixing each variant list with
 * "none" and marking the variant PAanalytics currently holds. Tapping a row opens
 * SelectVariantActivity; the chosen variant comes back through onActivityResult, is pushed to
 * PAanalytics and written back into the same "all_experiments" cache. isInitialLoad decides
 * whether the spinner and the retry dialog are shown.
 */
package com.renlenex.analytics.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.ResourceIds;

import java.util.List;

import garteto.network.ApiRequest;
import garteto.network.NetService;
import garteto.network.ResponseCallback;
import garteto.experiment.ExperimentAdapter;
import garteto.api.ApiResponse;
import garteto.api.ProductItem;
import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonFactory;

public class ExperimentsActivity extends Activity {

    private ListView experimentsList;
    private ExperimentAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Tags the SelectVariantActivity launch so onActivityResult handles only that reply.
     */
    private final int requestCode = 69;
    private Gson gson = GsonFactory.getGson();
    /**
     * Stays true only while nothing has been shown; once cached items appear, refresh failures are
     * silent.
     */
    private boolean isInitialLoad = true;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_experiments);
        if (getActionBar() != null) {
            getActionBar().setTitle("Experiments");
        }
        prefs = getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
        experimentsList = (ListView) findViewById(ResourceIds.ViewIds.experiments_list);
        progressBar = (ProgressBar) findViewById(ResourceIds.ViewIds.progressBar);
        adapter = new ExperimentAdapter(getApplicationContext());
        experimentsList.setAdapter(adapter);
        experimentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getApplicationContext(), SelectVariantActivity.class);
                // The variants go as JSON because the intent carries strings; position is echoed
                // back so the result can find its row.
                i.putExtra("variants", GsonFactory.getGson().toJson(adapter.getItems().get(position).getVariants()));
                i.putExtra("selected", adapter.getItems().get(position).getSelectedIndex());
                i.putExtra("index", position);
                startActivityForResult(i, requestCode);
            }
        });
        // An empty cached string is treated like no cache, leaving the spinner up until the
        // network answers.
        if (prefs.contains("all_experiments") && !prefs.getString("all_experiments", "").isEmpty()) {
            isInitialLoad = false;
            List<ProductItem> items = gson.fromJson(prefs.getString("all_experiments", ""), new TypeToken<List<ProductItem>>() {
            }.getType());
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            experimentsList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        // Runs even after a cache hit, so the list is refreshed and the cache rewritten when the
        // request succeeds.
        loadExperiments();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // Falls back to row 0 if the reply carries no index.
            adapter.getItems().get(data.getIntExtra("index", 0)).setSelectedVariant(data.getStringExtra("variant"));
            adapter.notifyDataSetChanged();
            // The override takes effect immediately; the true flag is passed through as given.
            PAanalytics.INSTANCE.setInvolvedExperiments(adapter.getActiveExperiments(), true);
            // Persisting the edited list keeps the choice visible the next time the screen opens
            // from cache.
            prefs.edit().putString("all_experiments", gson.toJson(adapter.getItems())).apply();
        }

    }

    public void loadExperiments() {
        if (isInitialLoad) {
            progressBar.setVisibility(View.VISIBLE);
            experimentsList.setVisibility(View.GONE);
        }
        // Offline on first load shows the retry dialog; offline after a cache hit simply returns.
        if (!AnalyticsUtils.isNetworkConnected(getApplicationContext())) {
            showRetryDialog();
            return;
        }
        ApiRequest apiRequest = new ApiRequest("https://analytics.example/api/v1/experiments?platform=android&app="
                + getApplicationContext().getPackageName());
        // Lazily sets up the shared network service if nothing has initialized it yet.
        if (NetService.getInstance() == null) {
            NetService.initialize(getApplicationContext());
        }
        NetService.getInstance().getRequest(apiRequest, new ResponseCallback() {
            @Override
            public void onSuccess(String response, ApiRequest request) {
                ApiResponse apiResponse = gson.fromJson(response, ApiResponse.class);
                // A response that parses but reports not-ok is handled like a network failure.
                if (!apiResponse.isOk()) {
                    showRetryDialog();
                } else {
                    final List<ProductItem> experiments = apiResponse.getData();
                    for (ProductItem item : experiments) {
                        // every variant list starts with a "none" choice
                        item.getVariants().add(0, "none");
                        // The variant PAanalytics is currently using wins over whatever the server
                        // marked as selected.
                        if (PAanalytics.INSTANCE.getExperimentVariant(item.getId()) != null) {
                            item.setSelectedVariant(PAanalytics.INSTANCE.getExperimentVariant(item.getId()));
                        }
                    }
                    if (!isFinishing()) {
                        // The callback may arrive off the main thread, so adapter and view changes
                        // are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setItems(experiments);
                                adapter.notifyDataSetChanged();
                                if (isInitialLoad) {
                                    experimentsList.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    // The cache is written even when the activity is finishing, so the fetched
                    // list is not lost.
                    prefs.edit().putString("all_experiments", gson.toJson(experiments)).apply();
                }
            }

            @Override
            public void onFailure(Exception e, ApiRequest request) {
                showRetryDialog();
            }
        });
    }

    private void showRetryDialog() {
        // Only shown before anything is on screen; Retry reruns loadExperiments, Cancel closes the
        // activity.
        if (isInitialLoad && !isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ExperimentsActivity.this);
                    builder.setMessage("Please check your internet connection")
                            .setPositiveButton("Retry?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadExperiments();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    builder.create().show();
                }
            });
        }
    }


}
