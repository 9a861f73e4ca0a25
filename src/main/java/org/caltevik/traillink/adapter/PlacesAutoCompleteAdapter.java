/*
 * Supplies place-name suggestions for a search box. When the user types more than two characters,
 * the filter sends a Places autocomplete request on the filter's worker thread and parses the
 * prediction descriptions from the JSON reply. It hands that list to publishResults, which stores
 * it in resultList on the UI thread. getCount and getItem read resultList, not the ArrayAdapter's
 * own backing list.
 */
package org.caltevik.traillink.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.caltevik.traillink.R;
import org.caltevik.traillink.network.factory.RequestServiceFactory;

/**
 * AutoComplete Adapter for search box.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    private static final String LOG_TAG = "RTC_PlacesAutoComplete";
    /**
     * Holds the last list published by the filter. It is null until the first results arrive and
     * again after any search that is skipped or fails, and getCount reports null as zero.
     */
    private ArrayList<String> resultList;

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        // No items are passed to the superclass; suggestions come only from resultList.
        super(context, textViewResourceId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return (resultList != null) ? resultList.size() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getItem(int position) {
        // Positions past the end return an empty string instead of throwing, e.g. position 5 with
        // 5 suggestions returns "".
        if (position >= resultList.size()) {
            return "";
        } else {
            return resultList.get(position);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            /**
             * {@inheritDoc}
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Text of fewer than three characters, or text equal to the current_location
                // string resource, returns empty results with count 0 and makes no request; e.g.
                // "Bo" gives nothing, while "Bos" starts a lookup.
                if (constraint != null && constraint.length() > 2 &&
                        !constraint.toString().equals(getContext().getString(R.string.current_location))) {
                    // Retrieve the autocomplete results. This runs on the filter's thread, so the
                    // adapter's list is replaced only in publishResults, on the UI thread.
                    ArrayList<String> resultList = autocomplete(constraint.toString());
                    // A null list means the connection failed or the reply had no parsable
                    // predictions array, so the results stay empty.
                    if (resultList != null) {
                        // Assign the data to the FilterResults
                        filterResults.values = resultList;
                        filterResults.count = resultList.size();
                    }
                }
                return filterResults;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A skipped or failed search leaves values null, which clears the list so getCount
                // falls to zero.
                resultList = (results != null) ? (ArrayList<String>) results.values : null;
                // Observers are told of new data only when there is at least one suggestion;
                // otherwise they are told the data is no longer valid.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * Autocomplete helper for US regions.
     *
     * @param region user defined region.
     * @return a list of region details.
     */
    private ArrayList<String> autocomplete(String region) {
        ArrayList<String> resultList = null;

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // The URL starts from the places_api_url resource passed through
            // RequestServiceFactory.hostedUrl and is limited to US regions. The user's text is
            // URL-encoded as UTF-8, so "New York" is sent as New+York.
            StringBuilder sb = new StringBuilder(RequestServiceFactory.hostedUrl(getContext().getString(R.string.places_api_url)));
            sb.append("?sensor=false&key=").append(getContext().getString(R.string.autocomplete_api_key));
            sb.append("&components=country:us");
            sb.append("&types=(regions)");
            sb.append("&input=").append(URLEncoder.encode(region, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            int read;
            char[] buff = new char[1024];
            // Reads the whole reply in chunks of 1024 chars. Only the count returned by each read
            // is appended, so a short last chunk adds no stale characters.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
            Log.d(LOG_TAG, jsonResults.toString());
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return resultList;
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return resultList;
        } finally {
            // Runs on every path, including both early returns above, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Parse the JSON results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // A reply without a predictions array throws JSONException here and leaves resultList
            // null.
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the Place descriptions from the results
            resultList = new ArrayList<>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                // Each prediction contributes only its description string, in the order of the
                // reply.
                resultList.add(predsJsonArray.getJSONObject(i).getString("description"));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }
        return resultList;
    }
}
