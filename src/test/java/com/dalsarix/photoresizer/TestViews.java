package com.dalsarix.photoresizer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.ArrayList;

/**
 * Test helper: finds the one view below root that shows the text (or has it as description).
 */
public final class TestViews {
    private TestViews() {
    }

    public static View find(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(text, 1, views.size());
        return views.get(0);
    }
}
