/*
 * A TextView that shows one of the entries from android:entries and opens a list dialog of them
 * when clicked. Picking an item updates the text first and then tells the listener the position.
 * Only one dropdown is kept open at a time.
 */
package com.quatelin.mobile.gui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the selected one of its entries (android:entries in the layout); a click opens the
 * list of entries to pick from.
 */
public class ComboBox extends TextView {
	public interface OnItemSelectedListener {
		public void onItemSelected(View parent, int position);
	}

	private CharSequence[] entries = null;
	private OnItemSelectedListener listener = null;
	private AlertDialog dropdown = null;

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		// entries is null when the layout gives no android:entries; setSelected and showDropdown
		// then do nothing.
		TypedArray array = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries });
		entries = array.getTextArray(0);
		array.recycle();

		setClickable(true);
		// Shows the first entry at once so the box is never blank when entries exist.
		setSelected(0);
	}

	/**
	 * Shows the entry at position; a position outside the entries is ignored.
	 */
	public void setSelected(int position) {
		if (entries == null || position < 0 || position >= entries.length)
			return;

		setText(entries[position]);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		// The super call still runs any OnClickListener and the accessibility click event;
		// returning true marks the click as handled.
		super.performClick();
		showDropdown();
		return true;
	}

	private void showDropdown() {
		if (entries == null)
			return;

		// Dismisses any dropdown already open so repeated clicks do not stack dialogs.
		hideDropdown();
		dropdown = new AlertDialog.Builder(getContext())
				.setItems(entries, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into entries, so it can be passed straight to
						// setSelected and the listener.
						setSelected(which);
						if (listener != null)
							listener.onItemSelected(ComboBox.this, which);
					}
				})
				.show();
	}

	public void hideDropdown() {
		if (dropdown != null && dropdown.isShowing())
			dropdown.dismiss();

		// Cleared even when the dialog had already closed, so the next check starts from nothing.
		dropdown = null;
	}
}
