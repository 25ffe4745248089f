/*
 * Shows one coupon passed in the "coupon" argument: its headline, PLU text, a UPC-A barcode drawn
 * locally, an offer image and a countdown. The countdown ticks every 100 ms in tenths of a second
 * and closes the coupon when it runs out, while the close button and the home item ask first.
 * closeFragment pops the back stack and plays the cash sound through MainActivity, so the host
 * must be that activity. initCoupon marks the host window secure, and each resume sends a screen
 * view to analytics.
 */
package com.evdadex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RedeemFragment extends Fragment {

    private Tracker tracker;

	HashMap<String, Object> coupon;

	TextView couponDescription = null;
	ImageView couponImage = null;
	ImageView couponBarcode = null;
	TextView couponCode = null;
	TextView couponTimer = null;
	TextView cashierComment = null;
	Button closeButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument is cast to a map of coupon fields; all later reads go through
		// getStringValue and getIntValue.
		this.coupon = (HashMap<String, Object>) getArguments().get("coupon");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_redeem, container, false);

		couponDescription = (TextView) rootView.findViewById(R.id.coupon_description);
		couponImage = (ImageView) rootView.findViewById(R.id.coupon_image);
		couponBarcode = (ImageView) rootView.findViewById(R.id.coupon_barcode);
		couponCode = (TextView) rootView.findViewById(R.id.coupon_code);
		couponTimer = (TextView) rootView.findViewById(R.id.coupon_timer);
		cashierComment = (TextView) rootView.findViewById(R.id.cashier_comment);
		closeButton = (Button) rootView.findViewById(R.id.cancelButton);

        final RedeemFragment fragment = this;

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                fragment.closeRedeem();
			}
		});

		// Runs on every view creation, so a recreated view gets a new barcode and a new countdown.
		initCoupon(coupon);

		return rootView;
	}

	Timer timer = null;
	int timerCount = 0;
	boolean askingToClose = false;

	public void initCoupon(HashMap<String, Object> coupon) {
        couponDescription.setText(getStringValue(coupon, "headline"));
		couponCode.setText("PLU:  " + getStringValue(coupon, "upc code"));

		try {
			// A null code makes encodeAsBitmap return null, which leaves the barcode view empty.
			Bitmap upcBarcode = encodeAsBitmap(getStringValue(coupon, "upc code"), BarcodeFormat.UPC_A, 400, 250);
			couponBarcode.setImageBitmap(upcBarcode);
		} catch (WriterException e) {
			e.printStackTrace();
		}

        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		String smallOffer = getStringValue(coupon, "smallofferimage");
		if (smallOffer != null) {
			// Takes the text between src=" and the next quote, e.g. <img src="img/a.png"> gives
			// img/a.png, then prefixes a fixed base address before loading.
			int pos = smallOffer.indexOf("src=\"");
			if (pos >= 0) {
				String img = smallOffer.substring(pos+5);
				pos = img.indexOf("\"");
				img = img.substring(0, pos);
                img="http://demosite.example/" + img;
				ImageLoader.getInstance().displayImage(img, couponImage);
			}
		}

		// Minutes the coupon stays open; a missing or unparseable value gives 5.
		final int couponValidTime = getIntValue(coupon, "couponvalidtime", 5);

		timer = new Timer();
		// Ticks run on a timer thread, so view work is posted to the UI thread and skipped once
		// the fragment has no activity.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// timerCount is in tenths of a second, 600 per minute: 1234 shows
							// 2:03.4, since 1234/600 = 2, 1234%600 = 34, 34/10 = 3 and 34%10 = 4.
							int seconds = (timerCount % 600)/10;
							if (seconds < 10) {
								couponTimer.setText((timerCount / 600) + ":0" + seconds + "." + ((timerCount % 600)%10));
							} else {
								couponTimer.setText((timerCount / 600) + ":" + seconds + "." + ((timerCount % 600)%10));
							}
							--timerCount;
							// In the last minute the text turns red and blinks, hidden on one tick
							// in five (count%5 == 4).
							if (timerCount < 600) {
								couponTimer.setTextColor(Color.rgb(0xED, 0x1A, 0x2E));
								if (timerCount % 5 ==4) {
									couponTimer.setVisibility(View.INVISIBLE);
								} else {
									couponTimer.setVisibility(View.VISIBLE);
								}
							}
							// The count runs to -1, one tick after 0:00.0 is shown, before the
							// timer stops and the coupon closes.
							if (timerCount < 0) {
								timer.cancel();
								closeFragment();
							}
						}
					});
				}
			}
		}, 100, 100);

		// Assigned after scheduling; the default of 5 gives 3000 ticks, shown first as 5:00.0.
		timerCount = couponValidTime * 600;
	}

	/**
	 * Reached from the countdown or from the Yes button. Once the coupon has closed (the countdown
	 * ran out while the close dialog was open) it does nothing more. It pops only when the back
	 * stack is non-empty, but the sound plays either way.
	 */
	final void closeFragment() {
        if (timer != null) {
            timer.cancel();
        }
		FragmentActivity activity = getActivity();
		if (activity == null) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if(fm.getBackStackEntryCount()>0) {
            fm.popBackStack();
        }
		((MainActivity) activity).playCashSound();
	}

    /**
     * The countdown belongs to the view: it stops here, and a recreated view starts its own.
     */
    @Override
    public void onDestroyView() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // The action bar is shown again when the fragment leaves its activity.
        getActivity().getActionBar().show();
        super.onDetach();
    }

    private void closeRedeem() {
        final RedeemFragment fragment = this;

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(null);
		// Not cancelable, so only Yes or No ends the dialog; the countdown keeps running while it
		// is open.
		dialogBuilder.setMessage("Are you sure you want to close the coupon?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        fragment.closeFragment();
						dialog.cancel();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private int getIntValue(HashMap<String, Object> item, String key, int defValue) {
		// The value is read through toString, so numbers and numeric strings both parse; e.g. "10"
		// gives 10, "ten" gives the default.
		String value = "" + defValue;
		if (item.get(key) != null) {
			value = item.get(key).toString();
		}
		int result = defValue;
		try {
			result = Integer.parseInt(value);
		} catch (Exception ee) {
		}
		return result;
	}

	private String getStringValue(HashMap<String, Object> item, String key) {
		String value = null;
		// Missing keys and null values both give null.
		if (item.get(key) != null) {
			value = item.get(key).toString();
		}
		return value;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				closeRedeem();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	/**
	 * Encodes to a bit matrix and paints set modules black and the rest white in an ARGB_8888
	 * bitmap of the matrix size; returns null for null contents or a format the writer rejects.
	 */
	Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
		Bitmap bitmap = null;
		if (contents != null) {
			String contentsToEncode = contents;
			Map<EncodeHintType, Object> hints = null;
			String encoding = guessAppropriateEncoding(contentsToEncode);
			if (encoding != null) {
				hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
				hints.put(EncodeHintType.CHARACTER_SET, encoding);
			}
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix result;
			try {
				result = writer.encode(contentsToEncode, format, desiredWidth, desiredHeight, hints);
			} catch (IllegalArgumentException iae) {
				// Unsupported format
				return null;
			}
			int width = result.getWidth();
			int height = result.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
				}
			}

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		}
		return bitmap;
	}

	private static String guessAppropriateEncoding(CharSequence contents) {
		// Very crude at the moment
		for (int i = 0; i < contents.length(); i++) {
			// Only a character above 0xFF asks for UTF-8; otherwise no charset hint is passed and
			// the writer's default applies.
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here for onResume, which runs after this callback.
        tracker = EasyTracker.getInstance(getActivity());
    }

    @Override
    public void onResume(){
        super.onResume();
        // The screen name is set on the tracker before each screen view is sent.
        tracker.set("&cd", "Redeem Coupon");
        // Send a screen view.
        tracker.send(MapBuilder.createAppView().build());
    }
}
