package com.microsoft.intune.mam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A dotted numeric version. The varargs constructor stores the given array as its components.
 */
public class Version implements Parcelable {
    protected long[] components;

    public Version(long... components) {
        this.components = components;
    }

    // Parses a dot-separated version string into its numeric segments
    public Version(String version) throws NumberFormatException {
        // split drops trailing empty strings, so "1.2." parses as 1.2. An empty string splits into
        // one empty part, which fails in Long.valueOf; "." splits into none and hits the check
        // below.
        String[] components = version.split("\\.");

        if (components.length == 0) {
            throw new NumberFormatException("version string cannot be empty");
        }

        this.components = new long[components.length];
        for (int i = 0; i < components.length; i++) {
            // This will throw an exception if components[i] is not a number
            this.components[i] = Long.valueOf(components[i]);
        }
    }

    long[] getComponents() {
        return components;
    }

    public int getComponentCount() {
        return this.components.length;
    }

    /**
     * Determine if this version is less than or equal to another.
     * Segments are compared as numbers from the left; the first differing segment decides.
     * If all shared segments are equal and this version has more segments than the other,
     * it is only considered less or equal when its first extra segment is 0 (e.g. 1.2.3.0 <= 1.2.3).
     *
     * @param other the other version
     * @return true if this version is less or equal
     */
    public boolean isLessThan(Version other) {
        int i = 0;
        while (i < components.length && i < other.components.length) {
            if (components[i] > other.components[i]) {
                return false;
            } else if (components[i] != other.components[i]) {
                return true;
            }
            ++i;
        }

        // Reached only when all shared segments are equal. Equal lengths, or extra segments on
        // other, count as less or equal, e.g. 1.2 <= 1.2.5.
        if (other.components.length >= components.length) {
            return true;
        }
        else if (components[other.components.length] != 0 && other.components[other.components.length-1] <= components[other.components.length-1]) {
            return false;
        }

        return true;
    }

    /**
     * Versions that are each <= the other are not strictly less; 1.2 and 1.2.0 are an example.
     */
    public boolean isStrictlyLessThan(Version other) {
        return isLessThan(other) && !other.isLessThan(this);
    }

    /* Parcelable Implementation */

    private Version(Parcel src) {
        // The parcel carries ints, which are widened back to long to match writeToParcel.
        int[] components = src.createIntArray();
        this.components = new long[components.length];
        for (int i = 0; i < this.components.length; ++i) {
            this.components[i] = (long)components[i];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            builder.append(components[i]);
            if (i+1 < components.length)
                builder.append(".");
        }
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Components are written as an int array to match the private Parcel constructor, each
        // narrowed by a cast.
        int[] components = new int[this.components.length];
        for (int i = 0; i < components.length; ++i) {
            components[i] = (int)this.components[i];
        }
        dest.writeIntArray(components);
    }

    public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel in) {
            return new Version(in);
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };
}
