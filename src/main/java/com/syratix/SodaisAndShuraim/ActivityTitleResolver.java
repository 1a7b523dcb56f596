/*
 * Turns a position in the activity class-name array into a display title, preferring a title
 * string resource named after the class and falling back to the class name itself.
 */
package com.syratix.SodaisAndShuraim;

import android.content.Context;

public final class ActivityTitleResolver {
    private ActivityTitleResolver() {
    }

    /**
     * The title of the activity at index in R.array.activity_000_classes: its
     * "<class>_activity_title" string, else its class name; "" for an index off the array.
     */
    public static String resolveTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) return "";
        // getIdentifier returns 0 when no such resource exists; for example the name
        // "HomeActivity" looks up the string "HomeActivity_activity_title".
        int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
            context.getPackageName());
        return id != 0 ? context.getString(id) : classNames[index];
    }
}
