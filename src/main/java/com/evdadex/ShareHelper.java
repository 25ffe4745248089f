/*
 * Shows a themed chooser dialog listing only the installed apps that accept plain-text ACTION_SEND
 * shares and whose package name contains "facebook" or "twitter". share builds the list through
 * PackageManager, binds each entry's label and icon through a SectionAdapter section, and acts on
 * the user's pick. Facebook entries go through the Facebook SDK share or message dialogs, whose
 * pending calls are tracked by the UiLifecycleHelper given to the constructor; any other entry
 * gets an explicit ACTION_SEND intent. The theme set by setTheme is read each time share builds
 * its dialog.
 */
package com.evdadex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.util.Iterator;
import java.util.List;

public final class ShareHelper {

	/**
	 * Serves the package manager lookups, the Facebook dialog builders, the alert dialog and
	 * startActivity, so it must stay valid while the dialog is open.
	 */
	private Activity activity = null;

	/**
	 * Receives each Facebook dialog's pending call, so it must be non-null whenever a Facebook
	 * entry is picked.
	 */
	private UiLifecycleHelper lifecycleHelper = null;

	// AlertDialog theme value passed to the dialog builder
	private int theme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;

	public ShareHelper(Activity activity, UiLifecycleHelper lifecycleHelper) {
		this.activity = activity;
		this.lifecycleHelper = lifecycleHelper;

		// The default theme is THEME_TRADITIONAL.
		this.setTheme(AlertDialog.THEME_TRADITIONAL);
	}

	/**
	 * Only THEME_TRADITIONAL to THEME_DEVICE_DEFAULT_LIGHT are accepted. Any other value resets the
	 * theme to THEME_TRADITIONAL before throwing, so the instance stays usable if the exception is caught.
	 */
	public void setTheme(int theme) {
		switch (theme) {
		case AlertDialog.THEME_TRADITIONAL:
			this.theme = AlertDialog.THEME_TRADITIONAL;
			break;
		case AlertDialog.THEME_HOLO_DARK:
			this.theme = AlertDialog.THEME_HOLO_DARK;
			break;
		case AlertDialog.THEME_HOLO_LIGHT:
			this.theme = AlertDialog.THEME_HOLO_LIGHT;
			break;
		case AlertDialog.THEME_DEVICE_DEFAULT_DARK:
			this.theme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
			break;
		case AlertDialog.THEME_DEVICE_DEFAULT_LIGHT:
			this.theme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
			break;
		default:
			this.theme = AlertDialog.THEME_TRADITIONAL;
			throw new RuntimeException("Theme not supported by ShareHelper");
		}
	}

	/**
	 * Only description goes into the query intent; name, link, caption and picture are used after
	 * the user picks an entry.
	 */
	public final void share(final String name, final String description, final String link, final String caption, final String picture) {
		Intent shareIntent = new Intent();
		String chooser = "Share via";

		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, description);

		shareIntent.setType("text/plain");
		PackageManager pm = activity.getPackageManager();
		// With flags 0 the query is not limited to activities in the default category.
		List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 0);

		Iterator<ResolveInfo> iterator = activities.iterator();

		// Only allow the user to share via Facebook / Twitter endpoints
		while (iterator.hasNext()) {
			ResolveInfo app = iterator.next();

			// The match is case-sensitive and anywhere in the package name:
			// com.example.facebook.lite stays, com.example.mail is removed. Removing through the
			// iterator avoids a ConcurrentModificationException.
			if (app.activityInfo.packageName.contains("facebook") || app.activityInfo.packageName.contains("twitter")) {
			} else {
				iterator.remove();
			}
		}

		final com.adapters.sections.SectionAdapter adapter = new com.adapters.sections.SectionAdapter(activity);

		com.adapters.sections.SectionAdapter.Section shareSection = new com.adapters.sections.SectionAdapter.Section("share");
		shareSection.setLayout(R.layout.share_item);
		// The filtered ResolveInfo list is the section's data; the binder below turns each one
		// into a share_item row.
		shareSection.setItems(activities);
		shareSection.setBinder(new com.adapters.sections.SectionAdapter.ItemBinder() {
			@Override
			public void bind(View view, Object objectItem) {
				ResolveInfo resolvedApp = (ResolveInfo) objectItem;
				PackageManager pm = activity.getPackageManager();
				ImageView iconImageView = (ImageView) view.findViewById(R.id.share_icon);
				TextView nameText = (TextView) view.findViewById(R.id.share_name);

				try {
					// Loading the other app's resources can fail, for example if it was
					// uninstalled after the query; the exception is printed and the rest of the
					// row is left unset.
					Resources resources = pm.getResourcesForApplication(resolvedApp.activityInfo.applicationInfo);

					// A nonzero labelRes means the activity has its own label, read from that
					// app's resources; otherwise the application's label is used.
					if (resolvedApp.activityInfo.labelRes != 0) {
						nameText.setText(resources.getString(resolvedApp.activityInfo.labelRes));
					} else {
						nameText.setText(resolvedApp.activityInfo.applicationInfo.loadLabel(pm).toString());
					}

					// use the activity icon
					iconImageView.setImageDrawable(resolvedApp.loadIcon(pm));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		shareSection.setEnabled(true);
		adapter.addSection(shareSection);

		// Uses the theme set at call time, so setTheme affects only dialogs built after it.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
		builder.setTitle(chooser);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				ResolveInfo resolvedApp = (ResolveInfo) adapter.getItem(which);

				// special case Facebook to use the Facebook dialogs
				if (resolvedApp.activityInfo.packageName.contains("facebook") && resolvedApp.activityInfo.name.contains("messenger")) {

					FacebookDialog shareDialog = new FacebookDialog.MessageDialogBuilder(activity)
							.setLink(link)
							.setCaption(caption)
							.setDescription(description)
							.setPicture(picture)
							.setName(name)

							.build();
					// present() starts the Facebook dialog, and the pending call it returns is
					// handed to lifecycleHelper to track.
					lifecycleHelper.trackPendingDialogCall(shareDialog.present());
				} else if (resolvedApp.activityInfo.packageName.contains("facebook")) {
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
							.setLink(link)
							.setCaption(caption)
							.setDescription(description)
							.setPicture(picture)
							.setName(name)
							.build();
					lifecycleHelper.trackPendingDialogCall(shareDialog.present());
				} else {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					String activityName = resolvedApp.activityInfo.name;
					String packageName = resolvedApp.activityInfo.packageName;
					// Naming the exact activity sends the intent straight to the chosen app with
					// no second chooser; only name and description are passed on this path.
					shareIntent.setClassName(packageName, activityName);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, name);
					shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					activity.startActivity(shareIntent);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
