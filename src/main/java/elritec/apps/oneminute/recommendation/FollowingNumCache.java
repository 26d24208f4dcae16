/*
 * Keeps a locally cached count in shared preferences under "numFollowers", which defaults to 0.
 * The helpers read it, raise it by one, or lower it by one without going below zero.
 */
package elritec.apps.oneminute.recommendation;

import android.content.Context;

import elritec.apps.oneminute.util.Preferences;

public class FollowingNumCache {
    public static int getCurrentFollowingNum(Context context) {
        return Preferences.getInt(context, "numFollowers", 0);
    }
    public static int incrementFollowerNum(Context context) {
        int currentNum = getCurrentFollowingNum(context);
        // commit() writes synchronously, so a read straight after this call sees the new value.
        Preferences.getSharedPreferencesEditor(context)
                .putInt("numFollowers", currentNum + 1)
                .commit();
        return currentNum + 1;
    }

    public static int decrementFollowerNum(Context context) {
        int currentNum = getCurrentFollowingNum(context);
        // Clamped at zero, so a decrement at 0 stores and returns 0.
        int newNum = Math.max(currentNum - 1, 0);
        Preferences.getSharedPreferencesEditor(context)
                .putInt("numFollowers", newNum)
                .commit();
        return newNum;
    }
}
