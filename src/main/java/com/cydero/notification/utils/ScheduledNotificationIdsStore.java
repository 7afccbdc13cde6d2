/*
 * Keeps an insertion-ordered set of scheduled notification ids in memory and mirrors it to a
 * comma-joined string in a private SharedPreferences file. The constructor reads the stored string
 * once. After that, reads use only the in-memory set, and each change that alters it writes the
 * whole set back with apply(), which saves asynchronously. All public methods are synchronized on
 * the instance.
 */
package com.cydero.notification.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

final class ScheduledNotificationIdsStore {
    private static final String ID_SEPARATOR = ",";
    private static final String SCHEDULED_IDS_KEY = "ScheduledIds";
    private static final String CYDERO_PREFS_NAME = "CyderoPrefs";

    private final SharedPreferences preferences;
    private final LinkedHashSet<String> scheduledIds;

    public ScheduledNotificationIdsStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(CYDERO_PREFS_NAME, Context.MODE_PRIVATE);
        scheduledIds = loadIds(preferences.getString(SCHEDULED_IDS_KEY, ""));
    }

    /**
     * Empty pieces are skipped, so "a,,b" and "a,b," both load as [a, b].
     */
    private static LinkedHashSet<String> loadIds(String encodedIds) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (encodedIds.isEmpty()) {
            return ids;
        }

        for (String id : encodedIds.split(ID_SEPARATOR)) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Joins the ids in insertion order, so [a, b] is stored as "a,b"; an empty set removes the key
     * rather than storing an empty string.
     */
    private static void persist(SharedPreferences preferences, LinkedHashSet<String> ids) {
        SharedPreferences.Editor editor = preferences.edit();

        if (ids.isEmpty()) {
            editor.remove(SCHEDULED_IDS_KEY);
        } else {
            StringBuilder encodedIds = new StringBuilder();
            Iterator<String> idIterator = ids.iterator();
            while (idIterator.hasNext()) {
                encodedIds.append(idIterator.next());
                if (idIterator.hasNext()) {
                    encodedIds.append(ID_SEPARATOR);
                }
            }
            editor.putString(SCHEDULED_IDS_KEY, encodedIds.toString());
        }

        editor.apply();
    }

    /**
     * A duplicate returns false without writing anything.
     */
    public synchronized boolean add(String id) {
        if (!scheduledIds.add(id)) {
            return false;
        }

        persist(preferences, scheduledIds);
        return true;
    }

    public synchronized void clear() {
        // Avoids a write when there is nothing in memory or in storage to clear.
        if (scheduledIds.isEmpty() && !preferences.contains(SCHEDULED_IDS_KEY)) {
            return;
        }

        scheduledIds.clear();
        preferences.edit().remove(SCHEDULED_IDS_KEY).apply();
    }

    public synchronized boolean contains(String id) {
        return scheduledIds.contains(id);
    }

    /**
     * Returns a new array in insertion order, so changes to it do not touch the store.
     */
    public synchronized String[] getAll() {
        return scheduledIds.toArray(new String[0]);
    }

    public synchronized boolean remove(String id) {
        if (!scheduledIds.remove(id)) {
            return false;
        }

        persist(preferences, scheduledIds);
        return true;
    }

    /**
     * Set equality ignores order, so the same ids in a new order change nothing and keep the old
     * order; duplicates in ids collapse to one entry.
     */
    public synchronized void replace(Collection<String> ids) {
        LinkedHashSet<String> newIds = new LinkedHashSet<>(ids);
        if (scheduledIds.equals(newIds)) {
            return;
        }

        scheduledIds.clear();
        scheduledIds.addAll(newIds);
        persist(preferences, scheduledIds);
    }
}
