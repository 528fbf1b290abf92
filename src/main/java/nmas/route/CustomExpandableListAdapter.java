/*
 * Supplies an ExpandableListView with group titles and the child names stored under each title,
 * and filters those children by text. Titles come from expandableListTitle and never change; each
 * title must be a key in the map being shown. Filtering builds a new map from originalListDetail,
 * and publishResults swaps it in as the displayed map before notifyDataSetChanged() redraws the
 * list.
 */
package nmas.route;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups (titles) with their child names, e.g. one "LOCATIONS" group holding the location names.
 * The filter keeps the children whose name contains the text, ignoring case; an empty text shows
 * all of them again. Group rows come from R.layout.list_group, child rows from
 * R.layout.list_item.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter implements Filterable {

    private Context context;
    private List<String> expandableListTitle;
    /**
     * Unfiltered map that every filter pass starts from, so narrowing the text again does not lose
     * children.
     */
    private HashMap<String, List<String>> originalListDetail;
    /**
     * Map currently shown; it is the same object as originalListDetail until a filter result
     * replaces it.
     */
    private HashMap<String, List<String>> expandableListDetail;

    public CustomExpandableListAdapter(Context context, List<String> expandableListTitle,
                                       HashMap<String, List<String>> expandableListDetail) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.originalListDetail = expandableListDetail;
        this.expandableListDetail = expandableListDetail;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        // Looks up the group's title and then the child list in the shown map, so a title missing
        // from that map fails here.
        return expandableListDetail.get(expandableListTitle.get(listPosition)).get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Positions serve as ids, which are only meaningful within one data set since hasStableIds
        // is false.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        TextView expandedListTextView = convertView.findViewById(R.id.expanded_list_item);
        expandedListTextView.setText((String) getChild(listPosition, expandedListPosition));
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        return expandableListDetail.get(expandableListTitle.get(listPosition)).size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return expandableListTitle.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return expandableListTitle.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        }
        TextView listTitleTextView = convertView.findViewById(R.id.list_title);
        listTitleTextView.setText((String) getGroup(listPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }

    @Override
    public Filter getFilter() {
        // A new Filter per call; all of them read the same originalListDetail and write the same
        // expandableListDetail.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Null or empty text publishes the original map itself, restoring every child.
                if (constraint == null || constraint.length() == 0) {
                    results.values = originalListDetail;
                    return results;
                }
                // Both sides are lowercased with the default locale, so "Ha" matches "hall" and
                // "HALL".
                String text = constraint.toString().toLowerCase();
                HashMap<String, List<String>> filtered = new HashMap<>();
                for (Map.Entry<String, List<String>> group : originalListDetail.entrySet()) {
                    List<String> children = new ArrayList<>();
                    for (String child : group.getValue()) {
                        if (child.toLowerCase().contains(text)) {
                            children.add(child);
                        }
                    }
                    // Every group is kept even with no matching children, so each title still
                    // finds its list and the group simply shows zero children.
                    filtered.put(group.getKey(), children);
                }
                results.values = filtered;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering, so the shown map is swapped and
                // redrawn together.
                expandableListDetail = (HashMap<String, List<String>>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
