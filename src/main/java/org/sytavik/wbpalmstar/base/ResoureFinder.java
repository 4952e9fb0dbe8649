package org.sytavik.wbpalmstar.base;

import android.content.Context;

public final class ResoureFinder {
    private static final ResoureFinder instance = new ResoureFinder();

    public static ResoureFinder getInstance() {
        return instance;
    }

    /**
     * The app's string resource of that name, or null where there is none.
     */
    public String getString(Context context, String name) {
        // getIdentifier gives 0 when the app has no string of that name, so 0 maps to null below.
        int id = context.getResources().getIdentifier(name, "string",
                context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
