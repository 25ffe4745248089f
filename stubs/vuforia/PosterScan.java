// Stand-in for the AR poster-scan engine and the camera behind VideoPlayback.startVuforia: no camera or
// tracking here; a scan ends at once with the result the run chooses, 1 win or 2 loss.
package vuforia;

public final class PosterScan {
    /** The result of every scan: set by a test, else the system property "posterscan.result" (default 2). */
    public static int result = Integer.getInteger("posterscan.result", 2);

    private PosterScan() {}

    public static int scan() {
        return result;
    }
}
