// Stand-in for CommonsWare's cwac-merge MergeAdapter (served by no registry reachable here): one
// ListAdapter made of pieces in the order they are added, single views and whole adapters. Each
// piece has its own range of view types; a child adapter's data set changes reach the list through
// a DataSetObserver.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    /** Adds a single row showing this view; the row is not enabled (its own listeners take clicks). */
    public void addView(View view) {
        pieces.add(new ViewPiece(view));
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
    }

    /** {index of the piece that holds this row, the row's position within that piece}. */
    private int[] find(int position) {
        int index = 0;
        while (position >= pieces.get(index).getCount()) {
            position -= pieces.get(index++).getCount();
        }
        return new int[] {index, position};
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : pieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = find(position);
        return pieces.get(at[0]).getItem(at[1]);
    }

    @Override
    public long getItemId(int position) {
        int[] at = find(position);
        return pieces.get(at[0]).getItemId(at[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = find(position);
        return pieces.get(at[0]).getView(at[1], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : pieces) {
            count += piece.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = find(position);
        int type = pieces.get(at[0]).getItemViewType(at[1]);
        for (int i = 0; i < at[0]; i++) {
            type += pieces.get(i).getViewTypeCount();
        }
        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = find(position);
        return pieces.get(at[0]).isEnabled(at[1]);
    }

    /** A one-row piece that always shows the same view. */
    private static class ViewPiece extends BaseAdapter {

        private final View view;

        ViewPiece(View view) {
            this.view = view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
