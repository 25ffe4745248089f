/*
 * Caches one message row's views, its id and its current list position.
 */
package com.evdadex.account;

import android.widget.TextView;

class MessageViewHolder {
	TextView textView;
	TextView dateView;
	TextView deleteButton;
	String messageId;
	int position;
}
