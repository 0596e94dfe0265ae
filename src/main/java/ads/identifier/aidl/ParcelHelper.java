/*
 * Turns a boolean into the single int that AIDL parcels carry for it and back again. Each read
 * must meet the matching write at the same parcel position, because the int carries no tag.
 */
package ads.identifier.aidl;

import android.os.Parcel;

/**
 * Reads and writes booleans in parcels the way AIDL encodes them: an int, 1 for true and 0 for
 * false.
 */
final class ParcelHelper
{
    /**
     * Private, so this holder of static helpers is never instantiated.
     */
    private ParcelHelper()
    {
    }

    /**
     * Reads the next int of the parcel as a boolean: any value but 0 is true.
     */
    static boolean readBoolean(Parcel parcel)
    {
        return parcel.readInt() != 0;
    }

    /**
     * Writes the boolean as an int, 1 for true and 0 for false.
     */
    static void writeBoolean(Parcel parcel, boolean value)
    {
        parcel.writeInt(value ? 1 : 0);
    }
}
