/*
 * Supplies movie suggestions to an autocomplete view from a private list that setData replaces
 * wholesale, not from ArrayAdapter's own storage. getCount, getItem and getObject all read that
 * list. The filter does no matching: for any non-null constraint it reports the current list as
 * the result, so the dropdown shows whatever setData last loaded. setData does not notify
 * observers itself, so the list must be loaded before the filter runs for the published count to
 * reflect it.
 */
package com.callevex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mad.video.R;
import com.callevex.data.entity.MovieSuggestion;

import java.util.ArrayList;
import java.util.List;

public class SubtitlesAutoSuggestAdapter extends ArrayAdapter<MovieSuggestion> implements Filterable {

    private LayoutInflater inflater;
    /**
     * Backing list for every position-based method; since getCount is overridden, items added
     * through ArrayAdapter's own add methods are never counted or shown.
     */
    private List<MovieSuggestion> items = new ArrayList<>();


    /**
     * resource goes only to the superclass; getView inflates its own layout instead.
     */
    public SubtitlesAutoSuggestAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // A new Filter is built on each call, and it never narrows the list by the typed text.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint (cleared text) leaves count at 0, which publishResults treats
                // as empty and invalidates.
                if (constraint != null) {
                    filterResults.values = items;
                    filterResults.count = items.size();

                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A count above zero refreshes the dropdown with the current list; zero or null
                // results invalidate it.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    public MovieSuggestion getObject(int position) {
        return items.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled convertView is offered; otherwise the old
            // row is reused and only its text is reset.
            convertView = inflater.inflate(R.layout.item_subtitle_lang, null);

        }
        MovieSuggestion suggestion = getItem(position);
        // This id comes from a different R class than the layout, so the inflated layout must
        // contain a view with this id for setText to work.
        TextView nameTextView = convertView.findViewById(com.kiwi.video.player.R.id.text1);
        nameTextView.setText(suggestion.getTitle());
        return convertView;
    }

    /**
     * Clears and refills the same list object, so the filter and getters keep seeing the current
     * data; a null list throws from addAll after the old items are already cleared.
     */
    public void setData(List<MovieSuggestion> list) {
        items.clear();
        items.addAll(list);
    }

    @Nullable
    @Override
    public MovieSuggestion getItem(int position) {
        return items.get(position);
    }
}
