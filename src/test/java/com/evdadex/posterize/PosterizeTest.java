/*
 * Robolectric tests of the poster scan challenge. A new account's wallet, on a phone with a camera
 * and a location, taps SCAN. The wallet starts VideoPlayback for a result, and the scan activity
 * downloads and unpacks the bundle. The scan's result code is then handed back to the wallet,
 * which prompts to share, shows a toast or updates its counts. The field requested links these
 * steps: startScan stores the started intent, and finish and the cancel path return results
 * against it, so startScan must run first. Other tests cut the network with a proxy or truncate
 * the bundle file, then check that a later tour still gets the bundle.
 */
package com.evdadex.posterize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.evdadex.AppTest;
import com.evdadex.MainActivity;
import com.evdadex.R;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import vuforia.PosterScan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class PosterizeTest extends AppTest {

	/** The wallet of a new account (it has the scan challenge) on a phone with a camera and a fix at the given place. */
	private MainActivity walletAt(String phone, double latitude, double longitude) {
		signUp(phone);
		// A registered camera lets the scan start; WalletTest shows that without one the wallet
		// refuses the scan.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Gives every media source empty media info, so any video source can be set on the shadow
		// player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		MainActivity main = launch();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Waits for the wallet's counts and the loaded stations, so the SCAN row exists and the
		// store distance check has stations to compare.
		waitUntil(() -> counts(main).equals("3 challenges, 1 rewards") && !app().gasPriceManager.getStations().isEmpty());
		main.findViewById(R.id.mywallet_challenges_btn).performClick();
		return main;
	}

	private static String counts(MainActivity main) {
		return ((TextView) main.findViewById(R.id.mywallet_challenges_btn_count)).getText() + " challenges, "
				+ ((TextView) main.findViewById(R.id.mywallet_rewards_btn_count)).getText() + " rewards";
	}

	/**
	 * Clicks every row whose button reads SCAN; each row under mywallet_content is taken to have a
	 * mywallet_challenge_button.
	 */
	private static void tapScan(MainActivity main) {
		ViewGroup items = (ViewGroup) main.findViewById(R.id.mywallet_content);
		for (int i = 0; i < items.getChildCount(); i++) {
			Button button = (Button) items.getChildAt(i).findViewById(R.id.mywallet_challenge_button);
			if (button.getText().equals("SCAN")) button.performClick();
		}
	}

	/**
	 * Intent of the last activity the wallet started for a result, set by startScan and used
	 * whenever a result is passed back.
	 */
	private Intent requested;

	/** Starts the activity the wallet asked for and waits until its bundle is unpacked. */
	private VideoPlayback startScan(MainActivity main) {
		// Takes the intent from the shadow's queue of started activities, so each startScan
		// consumes one of them.
		requested = shadowOf(main).getNextStartedActivityForResult().intent;
		VideoPlayback scan = Robolectric.buildActivity(VideoPlayback.class, requested).setup().get();
		waitUntil(() -> scan.getSmallUri() != null);
		return scan;
	}

	/** Taps Start, the scan ends with the result, and the wallet gets it back. */
	private void finish(MainActivity main, VideoPlayback scan, int result) {
		// PosterScan.result is static and is read when Start is tapped; the tests pass 1 for a win
		// and 2 for a loss.
		PosterScan.result = result;
		scan.findViewById(R.id.posterize_start).performClick();
		assertTrue(scan.isFinishing());
		// Robolectric does not deliver activity results by itself, so the scan's result code is
		// handed to the wallet against the intent it started.
		shadowOf(main).receiveResult(requested, shadowOf(scan).getResultCode(), null);
		waitUntil(() -> true);
	}

	private static void yes(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
	}

	@Test
	public void scanAtAStoreDownloadsTheBundlePreviewsAndEndsAsTheScanSays() throws Exception {
		MainActivity main = walletAt("5557770001", 40.24149, -76.970496);
		tapScan(main);
		VideoPlayback scan = startScan(main);
		assertEquals(4, PosterizeTour.tourViewPager.getAdapter().getCount());
		for (String name : new String[] { "posterize_v3.zip", "PosterizeSmall.mp4", "Posterize.mp4", "config.json" }) {
			assertTrue(name, new File(scan.getFilesDir(), name).exists());
		}
		assertEquals("poster-coffee", BundleManager.getInstance().getConfig().get("target"));
		Intent progress = null;
		// Keeps the last progress broadcast; its received bytes equal its total only if the
		// download reached the end, and with no broadcast at all progress stays null and the test
		// fails.
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) if (sent.getAction().equals(BundleManager.ACTION_DOWNLOAD_PROGRESS)) progress = sent;
		assertEquals(progress.getLongExtra(BundleManager.TOTAL_BYTES, 0), progress.getLongExtra(BundleManager.RECEIVED_BYTES, -1));

		Button preview = (Button) scan.findViewById(R.id.posterize_preview);
		VideoView video = (VideoView) scan.findViewById(R.id.previewVideo);
		// The first tap shows the small video and starts it; the second hides it and restores the
		// Preview label.
		preview.performClick();
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(scan.getSmallUri().toString(), shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		preview.performClick();
		assertEquals(View.GONE, video.getVisibility());
		assertEquals("Preview", preview.getText());

		// A loss: the share prompt, whose Share sends the poster's loss text; the challenge stays.
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.PostActivity");
		// Registers an app that accepts plain-text ACTION_SEND, which is the item clickOnItem(0)
		// then picks from the share list.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(twitter);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(twitter, send);
		finish(main, scan, 2);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tell your friends how you did?", shadowOf(prompt).getMessage());
		yes(prompt);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("I got Posterized! Try your luck at the pump.", shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("3 challenges, 1 rewards", counts(main));

		// A win: the prompt again, and the server completes the challenge and gives its prize.
		tapScan(main);
		finish(main, startScan(main), 1);
		assertEquals("Tell your friends how you did?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The counts are polled because the win reaches the server asynchronously; one challenge
		// becomes a reward, so 3 and 1 turn into 2 and 2.
		waitUntil(() -> counts(main).equals("2 challenges, 2 rewards"));
		assertEquals("Congrats!  You have completed the scan boost!  You have won a Free Coffee.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void awayFromStoresOnlyPracticeIsOffered() {
		// A location with no store nearby, so the wallet offers practice instead of a scan.
		MainActivity main = walletAt("5557770002", 47.6, -122.3);
		tapScan(main);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("There are no stores near your location.  Would you like to try in practice mode?", shadowOf(ask).getMessage());
		yes(ask);
		VideoPlayback left = startScan(main);
		shadowOf(left).clickMenuItem(android.R.id.home); // "Back": cancelled, which frees the challenge
		shadowOf(main).receiveResult(requested, shadowOf(left).getResultCode(), null);
		tapScan(main);
		yes(ShadowAlertDialog.getLatestAlertDialog());
		finish(main, startScan(main), 1);
		assertEquals("Thanks for playing.  Play at a store next time to win.", ShadowToast.getTextOfLatestToast());
		assertEquals(shadowOf(ask).getMessage(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); // no share prompt
		assertEquals("3 challenges, 1 rewards", counts(main));
	}

	/** A tour opened while a proxy refuses the scheme's traffic fails its fetch; online again, the next tour gets the bundle. */
	private void tourAfterAFailedFetch(String scheme, String logTag) throws Exception {
		// Routes the scheme's traffic through a proxy at port 1 of the host named by the
		// standin.address property, so the first tour's fetch fails.
		System.setProperty(scheme + ".proxyHost", System.getProperty("standin.address"));
		System.setProperty(scheme + ".proxyPort", "1");
		try {
			Robolectric.buildActivity(VideoPlayback.class).setup();
			// For https the failure is awaited in the Services.getPosters log, and for http in the
			// BundleManager log.
			waitUntil(() -> !ShadowLog.getLogsForTag(logTag).isEmpty());
			Thread.sleep(200); // the failed task's result reaches the main thread
			waitUntil(() -> true);
		} finally {
			System.clearProperty(scheme + ".proxyHost");
			System.clearProperty(scheme + ".proxyPort");
		}
		// The second tour must fetch again rather than keep the first one's failure.
		VideoPlayback online = Robolectric.buildActivity(VideoPlayback.class).setup().get();
		waitUntil(() -> online.getSmallUri() != null);
	}

	@Test
	public void offlineTheTourStaysOpenAndTheNextOneGetsTheBundle() throws Exception {
		tourAfterAFailedFetch("https", "Services.getPosters");
	}

	@Test
	public void aFailedDownloadIsTriedAgainByTheNextTour() throws Exception {
		tourAfterAFailedFetch("http", "BundleManager");
	}

	@Test
	public void aCutOffBundleIsNotTakenAsComplete() throws Exception {
		// Fetches the whole bundle over http, of which only the first 60 bytes are kept.
		byte[] zip = new URL("http://bundles.example/app/posterize_v3.zip").openStream().readAllBytes();
		File bundle = new File(app().getFilesDir(), "posterize_v3.zip");
		Files.write(bundle.toPath(), Arrays.copyOf(zip, 60)); // cut off within the first video
		VideoPlayback scan = Robolectric.buildActivity(VideoPlayback.class).setup().get();
		// The wait ends when the app deletes the file or unpacks it; the null check then shows the
		// cut-off file was not unpacked.
		waitUntil(() -> !bundle.exists() || scan.getSmallUri() != null);
		assertNull(scan.getSmallUri());
	}
}
