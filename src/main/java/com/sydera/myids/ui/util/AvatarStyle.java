package com.sydera.myids.ui.util;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Background colours for letter avatars. A colour is either picked at random (for a new contact,
 * then stored with it) or derived from a key such as the name, so the same key always gets the
 * same colour.
 */
public class AvatarStyle {

    /** Palette for avatars of contacts and identities. */
    public static final AvatarStyle DEFAULT = new AvatarStyle(Arrays.asList(
            0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff2196f3,
            0xff03a9f4, 0xff00bcd4, 0xff009688, 0xff4caf50, 0xff8bc34a, 0xffff9800,
            0xffff5722, 0xff795548, 0xff607d8b));

    /** Lighter palette for avatars shown in lists. */
    public static final AvatarStyle SyncMode = new AvatarStyle(Arrays.asList(
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6,
            0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65,
            0xffd4e157, 0xffffd54f, 0xffffb74d, 0xffa1887f, 0xff90a4ae));

    private final List<Integer> colors;
    private final Random random = new Random();

    private AvatarStyle(List<Integer> colors) {
        this.colors = colors;
    }

    /** A colour picked at random from the palette. */
    public int getRandomColor() {
        return colors.get(random.nextInt(colors.size()));
    }

    /** The palette's first colour. */
    public int getDefaultColor() {
        return colors.get(0);
    }

    /** The colour for a key: the same key always gives the same colour; null gives the first. */
    public int colorFor(Object key) {
        if (key == null) {
            return getDefaultColor();
        }
        return colors.get(Math.abs(key.hashCode() % colors.size()));
    }
}
