/*
 * Shows the account's messages, which arrive in the launching intent as numbered extras
 * "MESSAGES_0", "MESSAGES_1" and so on. onCreate reads them, hides any whose id is in the user
 * session's deleted-id list, and marks every one as read. It saves the read ids as a JSON array
 * under "readMessages" in the "HESS_PREFS" preferences, then hands the list to MessageAdapter. The
 * adapter's delete button removes a row from that same list, appends its id to the session's
 * deleted ids, saves them under "deletedMessages" and refreshes the view. Both id lists live on
 * the application's user session object, which this activity and the adapter share.
 */
package com.evdadex.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.evdadex.HessApplication;
import com.evdadex.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * View for messages activity.
 * 
 */
public class AccountMessagesActivity extends Activity {

	private ListView messageList;
	/**
	 * The adapter gets this same list reference, so rows it deletes vanish from here too.
	 */
	private List<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();
	HessApplication app;
	
	/**
	 * Parses an eight-digit date, a literal T and a six-digit time; displayFormat then shows only
	 * month/day/year.
	 */
	private static DateFormat parseFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    private static DateFormat displayFormat = new SimpleDateFormat("MM/dd/yyyy");
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        app = (HessApplication) getApplication();
        setContentView(R.layout.account_messages);
               
        // Records a screen view in Google Analytics under the name "Messages".
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.set(Fields.SCREEN_NAME, "Messages");
        easyTracker.send(MapBuilder.createAppView().build());
        
        messageList = (ListView) findViewById(R.id.account_message_list);       
        
        //font the header
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(),"fonts/Montserrat-Bold.ttf");
        TextView messageHeader = (TextView)findViewById(R.id.account_messages_header);
        messageHeader.setTypeface(boldTypeface);
        messageHeader.setTextSize(18);
        
        //get messages from intent
        int i = 0;
        Intent intent = getIntent();
        // Created lazily so the contains and add calls in the loop below never hit a null list.
        if (app.getUserSession().readMessageIds == null) 
        	app.getUserSession().readMessageIds = new ArrayList<String>();
        // Stops at the first missing index, so extras 0, 1 and 3 yield only messages 0 and 1.
        while (intent.hasExtra("MESSAGES_" + i)) {
        	Bundle extras = intent.getExtras();
        	HashMap<String, String> message = (HashMap<String, String>)extras.getSerializable("MESSAGES_"+i);
        	// A null deleted list means nothing has been deleted yet, so every message is shown.
        	if (app.getUserSession().deletedMessageIds == null || !app.getUserSession().deletedMessageIds.contains(message.get("id")))
        		messages.add((HashMap<String, String>)extras.getSerializable("MESSAGES_"+i));
        	i++;
        	// Every message in the intent, shown or hidden, is marked read; the contains check
        	// keeps each id in the list once.
        	if (!app.getUserSession().readMessageIds.contains(message.get("id")))
        		app.getUserSession().readMessageIds.add(message.get("id"));
        	
        }
        
        //persist read ids to disk
        SharedPreferences settings = getSharedPreferences("HESS_PREFS", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	ObjectMapper mapper = new ObjectMapper();
		// An empty list leaves any stored "readMessages" value as it was; a serialization failure
		// is logged and also leaves it unchanged.
		if (app.getUserSession().readMessageIds.size() > 0) {
			try {
				editor.putString("readMessages", mapper.writeValueAsString(app.getUserSession().readMessageIds));
			}
			catch (Exception e1) {
				Log.e("Acme", e1.getMessage(), e1);
			}
		}
    	// commit writes synchronously on the UI thread, and the call is made even when nothing was
    	// put.
    	editor.commit();
        
        // The activity is passed as the Context that the adapter uses for its inflater.
        messageList.setAdapter(new MessageAdapter(AccountMessagesActivity.this, messages));
	}
	
	/**
	 * Binds each message map to a recycled row, using the "id", "message" and "date" keys.
	 */
	public final class MessageAdapter extends BaseAdapter {
 
		private LayoutInflater inflater;

		private List<HashMap<String, String>> messages;
		/**
		 * Lets the anonymous click listener reach this adapter to call notifyDataSetChanged.
		 */
		MessageAdapter adapter = this;
		
		public MessageAdapter(Context context, List<HashMap<String, String>> messages) {
			inflater = LayoutInflater.from(context);
			this.messages = messages;
		}

		@Override
		public final int getCount() {
			return messages.size();
		}

		@Override
		public final Object getItem(int i) {
			return messages.get(i);
		}

		@Override
		public final long getItemId(int i) {
			// The row position doubles as the item id, so ids shift after a delete.
			return i;
		}

		@Override
		public final View getView(final int position, View view, ViewGroup viewGroup) {
			final MessageViewHolder holder;
			
			// A view is inflated only when none can be recycled, so the delete listener is
			// attached once per view and reads holder.position at click time.
			if (view == null) {
				holder = new MessageViewHolder();
				view = inflater.inflate(R.layout.account_message_item, null);
				
				holder.textView = (TextView) view.findViewById(R.id.account_message_text);
				holder.dateView = (TextView) view.findViewById(R.id.account_message_date);
				holder.deleteButton = (TextView) view.findViewById(R.id.account_message_delete_btn);
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						if (app.getUserSession().deletedMessageIds == null) 
			            	app.getUserSession().deletedMessageIds = new ArrayList<String>();
						// The id is read before remove, because remove shifts every later row down
						// by one.
						app.getUserSession().deletedMessageIds.add(messages.get(holder.position).get("id"));
						messages.remove(holder.position);
						
						//persist the deleted message ids to disk
				        SharedPreferences settings = getSharedPreferences("HESS_PREFS", Context.MODE_PRIVATE);
				    	SharedPreferences.Editor editor = settings.edit();
				    	ObjectMapper mapper = new ObjectMapper();
						// The null check cannot fail here, since the list was created and appended
						// to above.
						if (app.getUserSession().deletedMessageIds != null && app.getUserSession().deletedMessageIds.size() > 0) {
							try {
								editor.putString("deletedMessages", mapper.writeValueAsString(app.getUserSession().deletedMessageIds));
							}
							catch (Exception e2) {
								Log.e("Acme", e2.getMessage(), e2);
							}
						}
				    	editor.commit();
				    	
						// Redraws the rows from the now shorter list so positions match again.
						adapter.notifyDataSetChanged();
					}
				});
				view.setTag(holder);
			} else {
				holder = (MessageViewHolder) view.getTag();				
			}				

			// recycled views show a different row each time
			holder.position = position;
			// The holder must be updated on every bind, because a recycled view may have shown
			// another row before.
			holder.messageId = messages.get(position).get("id");
			holder.textView.setText(messages.get(position).get("message").toString());
			
			// One fixed message id gets a blank date; all other rows parse their "date" value, and
			// a parse failure is only logged, so the date view keeps its earlier text.
			if (!holder.messageId.equals("{B90681C5-95B6-4BDB-A7A8-318627FF8169}")) {
				try {
					Date date = parseFormat.parse(messages.get(position).get("date"));
					String formattedDate = displayFormat.format(date);
					holder.dateView.setText(formattedDate);
				}
				catch(ParseException e1) {
					Log.e("Acme", e1.getMessage(), e1);
				}
			}
			else {
				holder.dateView.setText("");
			}
			//font the messages
	        Typeface boldTypeface = Typeface.createFromAsset(getAssets(),"fonts/Montserrat-Bold.ttf");
	        Typeface regularTypeface = Typeface.createFromAsset(getAssets(),"fonts/Montserrat-Regular.ttf");
	        			
			holder.textView.setTypeface(boldTypeface);
			holder.textView.setTextSize(12);
			holder.dateView.setTypeface(boldTypeface);
			holder.dateView.setTextSize(10);
			holder.deleteButton.setTypeface(boldTypeface);
			holder.deleteButton.setTextSize(10);
			return view;
		}
	}
}
