/*
 * Filters a fixed list of search locations against typed text, both for an autocomplete dropdown
 * and to choose which locations the map should highlight. The filter's performFiltering builds a
 * suggestion list and an overlay list off the UI thread. publishResults then swaps both into the
 * adapter's fields, passes them to a hosting SearchableMapActivity, and refills the adapter's
 * items. getView draws rows from the suggestions field rather than from the adapter's own items,
 * so the two are kept in step by publishResults. Filtering always reads tempItems, a copy of the
 * list taken at construction.
 */
package com.galrodor.resortnavigator.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.galrodor.resortnavigator.model.SearchLocations;
import com.galrodor.resortnavigator.model.SearchableMap;
import com.galrodor.resortnavigator.utils.StyleUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchableMapAutoCompleteAdapter extends ArrayAdapter<SearchLocations> {

    /**
     * The suggestions and overlays fields are replaced wholesale by publishResults each time a
     * filtering completes; backgroundColor is read once from the theme for new rows.
     */
    SearchableMap sMap;
    Context mContext;
    int resource, backgroundColor;
    List<SearchLocations> items, tempItems, suggestions, overlays;

    public SearchableMapAutoCompleteAdapter(Context context, int resource,
                                            List<SearchLocations> items, SearchableMap sMap) {
        super(context, resource);
        StyleUtils styleUtils = new StyleUtils(context);
        this.sMap = sMap;
        this.backgroundColor = styleUtils.getColorBackground();
        this.mContext = context;
        this.resource = resource;
        this.items = items;
        tempItems = new ArrayList<>(items);
        suggestions = new ArrayList<>();
        overlays = new ArrayList<>();
    }

    Filter nameFilter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((SearchLocations) resultValue).getTitle();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Runs on a worker thread, so it fills lists of its own; publishResults hands them to
            // the dropdown and the map on the UI thread.
            List<SearchLocations> suggestions = new ArrayList<>();
            List<SearchLocations> overlays = new ArrayList<>();
            FilterResults filterResults = new FilterResults();
            filterResults.values = new Object[]{suggestions, overlays};
            // A null constraint returns both lists empty with a count of zero.
            if (charSequence != null) {
                // Case and all whitespace are removed, so "Pool Bar" becomes "poolbar" and is
                // compared against the lowered title or unique id.
                String seq = charSequence.toString().toLowerCase().replaceAll("\\s+", "");
                for (SearchLocations item : tempItems) {
                    // An exact match drops everything gathered so far. If the map shows search
                    // results, the item is kept and later items can still be added. Otherwise the
                    // loop returns with only that item in overlays and a count of 0, so
                    // publishResults leaves the dropdown items untouched.
                    if (seq.equals(item.getLoweredTitle()) || seq.equals(item.getLoweredUniqueId())) {
                        suggestions.clear();
                        overlays.clear();
                        overlays.add(item);
                        if (sMap.isDisplaySearch()) {
                            suggestions.add(item);
                            continue;
                        } else {
                            return filterResults;
                        }
                    }

                    // Site items never match on their title here, but they can still match through
                    // their search strings.
                    if (!item.getIsSite() && item.getLoweredTitle() != null && item.getLoweredTitle().contains(seq)) {
                        suggestions.add(item);
                        // Overlays are added only once the raw input, whitespace included, is
                        // longer than two characters; typing "ab" fills the dropdown but
                        // highlights nothing.
                        if (charSequence.length() > 2) {
                            overlays.add(item);
                        }
                    } else if (item.getLoweredSearchStrings() != null) {
                        for (String searchTerm : item.getLoweredSearchStrings()) {
                            if (searchTerm.contains(seq)) {
                                suggestions.add(item);
                                if (charSequence.length() > 2) {
                                    overlays.add(item);
                                }
                                // Stops at the first matching term so an item is added once.
                                break;
                            }
                        }
                    }
                }
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return filterResults;
            }
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // A filtering that threw gives no values, and the lists stay as they were.
            if (filterResults.values != null) {
                suggestions = (List<SearchLocations>) ((Object[]) filterResults.values)[0];
                overlays = (List<SearchLocations>) ((Object[]) filterResults.values)[1];
            }
            if (mContext instanceof SearchableMapActivity) {
                ((SearchableMapActivity) mContext).setDropdownSize(suggestions);
                // The activity's findOverlay is called only when fewer than 25 overlays were
                // found.
                if (overlays.size() < 25) {
                    ((SearchableMapActivity) mContext).findOverlay(overlays);
                }
            }

            // With no matches the adapter's items keep their previous contents.
            if (filterResults.count > 0) {
                clear();
                for (SearchLocations item : suggestions) {
                    add(item);
                    notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(android.R.layout.select_dialog_item, parent, false);
            convertView.setBackgroundColor(backgroundColor);
        }

        // A position beyond the current suggestions leaves the row's earlier text in place.
        if (suggestions.size() > position) {
            SearchLocations searchLocations = suggestions.get(position);
            if (searchLocations != null) {
                TextView txtTitle = convertView.findViewById(android.R.id.text1);
                txtTitle.setTextColor(Color.WHITE);
                txtTitle.setText(searchLocations.getTitle());
            }
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    public List<SearchLocations> getSuggestions() {
        return suggestions;
    }

}
