/*
 * Single-choice list dialog with a title and up to two buttons. It is set up through setters
 * before show, and onCreate reads the title, button resources and list once. Each row shows its
 * item, with the box checked only at selectedIndex. Tapping a row reports its index to
 * IItemListener but neither changes selectedIndex nor dismisses, so what happens next is up to the
 * caller. Each button calls its listener, if set, with which set to 1, and then dismisses.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.mad.video.R;

import java.util.ArrayList;

public class PickerAlertDialog extends Dialog {

    private ArrayList<String> items;
    private String title;
    /**
     * A value of -1 means no button. onCreate then makes that button INVISIBLE, so it still keeps
     * its space in the layout.
     */
    private int positiveTextRes = -1;
    private int negativeTextRes = -1;
    /**
     * Compared with each row position. A value outside 0 to size − 1, such as -1, leaves every box
     * unchecked.
     */
    private int selectedIndex;
    private OnClickListener positiveListener;
    private OnClickListener negativeListener;
    private IItemListener itemListener;

    public PickerAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public PickerAlertDialog(Activity activity) {
        super(activity, R.style.customPickerDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_picker);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ListView listView = (ListView) findViewById(com.kiwi.video.player.R.id.list);
        listView.setAdapter(new ItemListAdapter(getContext()));
        findViewById(R.id.right).setOnClickListener(view -> {
            if (positiveListener != null) {
                // The which argument is 1 for both buttons, so a listener shared by both cannot
                // use it to tell them apart.
                positiveListener.onClick(PickerAlertDialog.this, 1);
            }
            dismiss();
        });
        findViewById(R.id.left).setOnClickListener(view -> {
            if (negativeListener != null) {
                negativeListener.onClick(PickerAlertDialog.this, 1);
            }
            dismiss();
        });
        // The button setters are applied only here. A call made after the dialog has been created
        // does not change the buttons.
        if (positiveTextRes != -1) {
            findViewById(R.id.right).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.right)).setText(positiveTextRes);
        } else {
            findViewById(R.id.right).setVisibility(View.INVISIBLE);
        }
        if (negativeTextRes != -1) {
            findViewById(R.id.left).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.left)).setText(negativeTextRes);
        } else {
            findViewById(R.id.left).setVisibility(View.INVISIBLE);
        }
        ((TextView) findViewById(androidx.media.R.id.title)).setText(title);
    }

    /**
     * Must be called with a non-null list before the dialog is shown, because getCount reads
     * items.size().
     */
    public void setList(ArrayList<String> items, int selectedIndex, IItemListener itemListener) {
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.itemListener = itemListener;
    }

    public void setNegativeButton(@StringRes int negativeTextRes, OnClickListener negativeListener) {
        this.negativeTextRes = negativeTextRes;
        this.negativeListener = negativeListener;
    }

    public void setPositiveButton(@StringRes int positiveTextRes, OnClickListener positiveListener) {
        this.positiveTextRes = positiveTextRes;
        this.positiveListener = positiveListener;
    }

    /**
     * This overload only stores the text, which onCreate puts into the layout's title view. The
     * window's own title is turned off by FEATURE_NO_TITLE.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public interface IItemListener {
        void onItemClick(int index);
    }

    private class ItemListAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;

        public ItemListAdapter(Context context) {
            super(context, -1);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each bind builds
            // the row fresh from items and selectedIndex.
            convertView = inflater.inflate(R.layout.item_picker_check, null);
            ((TextView) convertView.findViewById(com.kiwi.video.player.R.id.name)).setText(items.get(position));
            ((CheckBox) convertView.findViewById(R.id.check)).setChecked(selectedIndex == position);
            // A tap on the box and a tap on the row both report the same position, so either one
            // counts as choosing that item.
            convertView.findViewById(R.id.check).setOnClickListener(view -> {
                if (itemListener != null) {
                    itemListener.onItemClick(position);
                }
            });
            convertView.setOnClickListener(view -> {
                if (itemListener != null) {
                    itemListener.onItemClick(position);
                }
            });
            return convertView;
        }
    }
}
