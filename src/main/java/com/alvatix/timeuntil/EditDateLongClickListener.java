/*
 * Bridges a long press on ImageEditingwidget's date text to its date picker.
 */
package com.alvatix.timeuntil;

import android.view.View;

/**
 * Long press on the date text of ImageEditingwidget: opens the date picker and consumes the click.
 */
public class EditDateLongClickListener implements View.OnLongClickListener {
    private final ImageEditingwidget activity;

    public EditDateLongClickListener(ImageEditingwidget activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        activity.openDatePicker();
        // Returning true tells the view the press was handled, so no click follows it.
        return true;
    }
}
