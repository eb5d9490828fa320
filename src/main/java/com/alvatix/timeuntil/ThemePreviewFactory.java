/*
 * Builds one preview fragment per theme id. create stores the id in the fragment's arguments and
 * returns the fragment typed as Object. onCreateView then inflates widget_layout, picks the
 * background drawable and text colours for that id, and fills in fixed sample texts.
 */
package com.alvatix.timeuntil;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Makes the theme previews of ImageEditingwidget: widget_layout drawn with sample texts in the
 * background and text colours Updatewidgetservice gives the theme.
 */
public class ThemePreviewFactory {
    /**
     * Indexed by theme id minus one, so the valid ids run from 1 to 8.
     */
    private static final int[] BACKGROUNDS = {R.drawable.widgetbg1, R.drawable.widgetbg2,
            R.drawable.widgetbg3, R.drawable.widgetbg4, R.drawable.widgetbg5, R.drawable.widgetbg6,
            R.drawable.widgetbg7, R.drawable.widgetbg8};

    /** Colours of titulo, update and unit: theme 1 is light with dark text, the rest dark. */
    private static final int[] LIGHT_TEXT = {Color.BLACK, 0xFF5E5E5E, Color.GRAY};
    /**
     * Used for every theme id other than 1.
     */
    private static final int[] DARK_TEXT = {0xFFDADADA, Color.WHITE, Color.WHITE};

    public static Object create(int themeId) {
        Preview preview = new Preview();
        Bundle args = new Bundle();
        args.putInt("themeid", themeId);
        preview.setArguments(args);
        return preview;
    }

    public static class Preview extends Fragment {
        /**
         * An empty public constructor lets the framework recreate the fragment, which is why the
         * theme id travels in the arguments and not in a field.
         */
        public Preview() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A missing themeid argument reads as 1.
            int themeId = getArguments().getInt("themeid", 1);
            // Unknown ids fall back to theme 1, as in Updatewidgetservice.
            if (themeId < 1 || themeId > BACKGROUNDS.length) themeId = 1;
            int[] colors = themeId == 1 ? LIGHT_TEXT : DARK_TEXT;

            View view = inflater.inflate(R.layout.widget_layout, container, false);
            view.findViewById(R.id.widgetlayoutrelativelayout).setBackgroundResource(BACKGROUNDS[themeId - 1]);
            TextView titulo = (TextView) view.findViewById(R.id.titulo);
            TextView update = (TextView) view.findViewById(R.id.update);
            TextView unit = (TextView) view.findViewById(R.id.unit);
            titulo.setText(getString(R.string.Until) + " " + getString(R.string.Preview_title));
            // Example: theme 3 shows "Until <Preview_title>", "5" and " Days" in the dark colours
            // on widgetbg3.
            update.setText("5");
            unit.setText(" " + getString(R.string.Days));
            titulo.setTextColor(colors[0]);
            update.setTextColor(colors[1]);
            unit.setTextColor(colors[2]);
            return view;
        }
    }
}
