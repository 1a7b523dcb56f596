/*
 * Keeps the episodes in feed order with a cursor, currentIndex, that stays -1 until playback
 * chooses a track. Every lookup goes through isValidIndex, so an off-list index yields null
 * instead of throwing.
 */
package com.syratix.SodaisAndShuraim;

import java.util.ArrayList;
import java.util.List;

/**
 * The episodes shown by one activity. The audio service moves currentIndex and state as it
 * plays; activityClassName and classNameFragment name the activity that shows this list.
 */
public class Playlist {
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String activityClassName = "";
    public String classNameFragment = "";
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    public void add(AudioItem item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index off the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range-checked; an index off the list makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two lists match when they belong to the same activity and hold the same items in order.
     */
    public boolean matches(Playlist other) {
        if (other == this) return true;
        // The cheap size and activity tests run first, so the item loop only runs for lists of
        // equal length, and other.items.get(i) stays in range.
        if (other == null || other.size() != size() || !activityClassName.equals(other.activityClassName))
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) return false;
        }
        return true;
    }
}
