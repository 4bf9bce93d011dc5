/*
 * Live view of the app's log messages. init registers this page and a Handler with Log. It then
 * backs a ListView with an adapter that reads Log.getMessages() on every call instead of holding a
 * copy. change() refreshes the list when messages arrive, and show() jumps to the newest entry.
 */
package com.garravia.edt.page;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garravia.edt.R;
import com.garravia.edt.Settings;
import com.garravia.edt.util.Log;

public class DebugPage extends Page
{
	// Classe
	private static final String TAG = DebugPage.class.getSimpleName();

	// Attributs
	private ListView listView;
	private BaseAdapter adapter;

	// Constructeur
	public DebugPage(Context context) {
		this(context, null);
	}
	public DebugPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public DebugPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// Initialisation
	public void init(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.debug_page, this, true);
		Log.setDebugPage(this);
		// The Handler binds to the looper of the thread that runs init.
		Log.setHandler(new Handler());
		
		// View
		listView = (ListView) findViewById(R.id.messages);
		adapter = new BaseAdapter() {
			@Override
			public long getItemId(int position) { return 0; }
			@Override
			public Object getItem(int position) { return null; }
			@Override
			public int getCount() { return Log.getMessages().size(); }

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, and each row layout is used directly as a TextView.
				if(convertView == null) {
					convertView = View.inflate(context, R.layout.debug_message, null);
				}

				// Guards against a position past the current message count; such a row keeps its
				// recycled text.
				if(position < Log.getMessages().size()) {
					final Log.Message message = Log.getMessages().get(position);

					// Détermination de la couleur
					int color = Color.BLACK;
					// Info is shown green, warning orange, error red, anything else black.
					if(message.getType() == Log.INFO) {
						color = Color.rgb(0, 168, 3);
					} else if(message.getType() == Log.WARNING) {
						color = 0xFFFF9900;
					} else if(message.getType() == Log.ERROR) {
						color = Color.RED;
					}

					((TextView) convertView).setText(message.getFormattedText());
					((TextView) convertView).setTextColor(color);
				}
				return convertView;
			}
		};
		listView.setAdapter(adapter);
	}

	public void change() {
		adapter.notifyDataSetChanged();
		listView.post(new Runnable() {
			public void run() {
				listView.invalidateViews();
				if(Settings.isAutoScroll()) {
					// With auto-scroll on, this posted step selects the last index once the new
					// rows are laid out.
					listView.setSelection(adapter.getCount() - 1);
				}
			}
		});
	}

	@Override
	public void show() {
		listView.setSelection(listView.getCount() - 1);
	}
}
