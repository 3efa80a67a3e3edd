/*
 * A Parcelable value holding a display name, a width, a height and a URI, plus a lookup by name
 * over a list. Only the name, width and height travel through a Parcel, in that order, so an
 * unparcelled instance has a null URI.
 */
package app.movie.core;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import util.FragmentTransactions;

public final class NamedRange implements Parcelable {
    public static final Parcelable.Creator<NamedRange> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new NamedRange(parcel);
        }

        @Override
        public final Object[] newArray(int size) {
            return new NamedRange[size];
        }
    };
    public int width;
    public int height;
    public String name;
    public Uri uri;

    public NamedRange(final String displayName, final int awidth, final int aheight) {
        name = displayName;
        width = awidth;
        height = aheight;
    }

    /**
     * Both sizes pass through rotationDegrees before being stored.
     */
    public NamedRange(final String displayName, final int awidth, final int aheight, String info) {
        name = displayName;
        width = FragmentTransactions.rotationDegrees(awidth);
        height = FragmentTransactions.rotationDegrees(aheight);
    }


    /**
     * Reads must follow writeToParcel's order exactly: name, then width, then height. Changing one
     * side without the other corrupts the values.
     */
    public NamedRange(Parcel in) {
        name = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public NamedRange() {

    }

    /**
     * Scans in list order and returns the first element whose name equals the argument, so among
     * duplicates the earliest wins. Returns null when nothing matches, including for an empty
     * list.
     */
    public static NamedRange findByName(String name, List<NamedRange> ranges) {
        return ranges.stream().filter(a -> a.name.equals(name)).findFirst().orElse(null);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
