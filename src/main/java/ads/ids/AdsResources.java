package ads.ids;

public final class AdsResources
{
    // Raw resource id
    public static final int RES_ID;

    static
    {
        // Assigned in a static block, so RES_ID is not a compile-time constant and is not inlined.
        RES_ID = 2131231031;
    }
}
