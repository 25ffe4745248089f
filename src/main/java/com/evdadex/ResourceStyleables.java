/*
 * Holds four public int arrays of attribute ids, each mixing platform attributes from
 * android.R.attr with literal ids, and fills them once in the static initializer when the class is
 * first loaded.
 */
package com.evdadex;

/** Styleable attribute arrays */
public final class ResourceStyleables {
    /**
     * Nine ids, starting with the platform orientation and background attributes.
     */
    public static final int[] primaryAttrs;
    /**
     * Seven ids, with the platform background attribute first.
     */
    public static final int[] secondaryAttrs;
    /**
     * Fifteen ids, beginning with the platform text size, text color and background attributes.
     */
    public static final int[] tertiaryAttrs;
    /**
     * Five ids, with the platform background attribute first.
     */
    public static final int[] quaternaryAttrs;

    static {
        // The remaining attribute groups are built but not kept
        int[] threeAttrs = {2130771968, 2130771969, 2130771970};
        // The four fields are blank finals, so the compiler requires this block to assign each of
        // them exactly once; a new kept array has to be both declared above and assigned here.
        primaryAttrs = new int[]{android.R.attr.orientation, android.R.attr.background, 2130772009, 2130772011, 2130772013, 2130772014, 2130772015, 2130772016,
                2130772017};
        secondaryAttrs = new int[]{android.R.attr.background, 2130772009, 2130772010, 2130772011, 2130772012, 2130772018, 2130772019};
        int[] fourteenAttrs = {2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978,
                2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984};
        tertiaryAttrs = new int[]{android.R.attr.textSize, android.R.attr.textColor, android.R.attr.background, 2130772010, 2130772020, 2130772021, 2130772022, 2130772023,
                2130772024, 2130772025, 2130772026, 2130772027, 2130772028, 2130772029, 2130772030};
        quaternaryAttrs = new int[]{android.R.attr.background, 2130772010, 2130772031, 2130772032, 2130772033};
        int[] sixAttrs = {2130772003, 2130772004, 2130772005, 2130772006, 2130772007, 2130772008};
        (new int[1])[0] = 2130771992;
        int[] fourAttrs = {2130771997, 2130771998, 2130771999, 2130772000};
        int[] sevenAttrs = {2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991};
        int[] otherFourAttrs = {2130771993, 2130771994, 2130771995, 2130771996};
        int[] twoAttrs = {2130772001, 2130772002};
    }
}
