/*
 * Lets the user toggle an ignored flag on each GalleryDir and hands the whole list back. setList
 * must supply a non-null list before the dialog is shown, because the adapter reads dirs for both
 * its count and its rows. Check changes are written straight into the caller's GalleryDir objects
 * as they happen. OK passes that same list to ItemSelectionListener.ignore. Cancel only dismisses
 * and calls no listener.
 */
package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mad.video.R;
import com.callevex.data.entity.GalleryDir;
import com.callevex.ui.view.MaxListView;

import java.util.List;

public class GalleryIgnoreDialog extends Dialog {

    /**
     * The list is shared by reference with the caller, and the adapter changes its elements in
     * place.
     */
    private List<GalleryDir> dirs;
    private ItemSelectionListener itemSelectionListener;
    private MaxListView listView;

    public GalleryIgnoreDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public GalleryIgnoreDialog(Activity activity) {
        super(activity, R.style.customPickerDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_picker);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        listView = (MaxListView) findViewById(com.kiwi.video.player.R.id.list);
        listView.setAdapter(new IgnoreListAdapter(getContext()));
        TextView buttonRight = (TextView) findViewById(R.id.right);
        // Landscape and portrait pixel limits are read from dimension resources and passed to the
        // MaxListView.
        listView.setMaxHeightLandscape(getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_ignore_max_h_land));
        listView.setMaxHeightPortrait(getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_ignore_max_h_port));
        buttonRight.setVisibility(View.VISIBLE);

        buttonRight.setOnClickListener(view -> {
            if (itemSelectionListener != null) {
                // The listener gets the whole list, not just the changed entries, with each
                // ignored flag already updated.
                itemSelectionListener.ignore(dirs);
            }
            dismiss();
        });
        buttonRight.setText(R.string.ok);

        TextView buttonLeft = (TextView) findViewById(R.id.left);
        buttonLeft.setOnClickListener(view -> {
            dismiss();
        });
        buttonLeft.setVisibility(View.VISIBLE);
        buttonLeft.setText(R.string.cancel);

        TextView title = (TextView) findViewById(androidx.media.R.id.title);
        title.setText(R.string.ignored_folders);
    }

    public void setList(List<GalleryDir> dirs, ItemSelectionListener itemListener) {
        this.dirs = dirs;
        this.itemSelectionListener = itemListener;
    }

    /**
     * The adapter is built with resource -1 and no backing array. getCount and getView are
     * overridden to read dirs, so the adapter's own storage stays empty.
     */
    private class IgnoreListAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;

        public IgnoreListAdapter(Context context) {
            super(context, -1);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dirs.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is. Its check state and all three click listeners are
            // reassigned below, so nothing from the previous position carries over.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_picker_check, null);
            }

            GalleryDir item = dirs.get(position);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
            TextView name = (TextView) convertView.findViewById(com.kiwi.video.player.R.id.name);

            check.setChecked(item.getIgnored());
            name.setText(item.getTitle());
            // A tap on the row or on the name flips the box by hand and copies the new state into
            // the item. notifyDataSetChanged then rebinds the rows from the model.
            convertView.setOnClickListener(view -> {
                check.setChecked(!check.isChecked());
                item.setIgnored(check.isChecked());
                notifyDataSetChanged();
            });
            name.setOnClickListener(view -> {
                check.setChecked(!check.isChecked());
                item.setIgnored(check.isChecked());
                notifyDataSetChanged();
            });
            // A tap on the CheckBox has already toggled the box itself, so here the state is only
            // copied, not flipped again.
            check.setOnClickListener(view -> {
                item.setIgnored(check.isChecked());
                notifyDataSetChanged();
            });
            return convertView;
        }
    }

    public interface ItemSelectionListener {
        void ignore(List<GalleryDir> dirs);
    }
}
