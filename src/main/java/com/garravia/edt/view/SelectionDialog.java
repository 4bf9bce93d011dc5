/*
 * A dialog that lists keyed labels and filters them as the user types in a search box. addData
 * puts each entry into the adapter and into two maps keyed alike, one for the label and one for
 * the search string. Each text change rebuilds the adapter in ascending key order, keeping the
 * entries whose search string contains the normalized query, and refreshes the title count.
 * Tapping a row passes that row's key to the listener and closes the dialog.
 */
package com.garravia.edt.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garravia.edt.R;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SelectionDialog extends Dialog {

	private static final String TAG = SelectionDialog.class.getSimpleName();

	private String title;
	private SelectionAdapter adapter;
	/**
	 * datas maps a key to its shown label and searchDatas maps it to its search string. Both are
	 * TreeMaps, so filtered results come back sorted by key.
	 */
	private SortedMap<Integer, String> datas, searchDatas;

	private ListView list;
	private OnSelectionListener listener;

	public SelectionDialog(Context context) {
		super(context, R.style.dialog);

		setContentView(R.layout.selection_dialog);
		setCanceledOnTouchOutside(true);

		datas = new TreeMap<>();
		searchDatas = new TreeMap<>();

		list = (ListView) findViewById(R.id.list);
		adapter = new SelectionAdapter(context);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The key comes from the row's tag, set in getView, not from the position. A
				// listener must be registered with setOnSelectionListener before any row is
				// tapped.
				listener.onSelection(((Integer) view.getTag()));
				dismiss();
			}
		});

		// Filter the list on the normalized search text
		EditText text = (EditText) findViewById(R.id.search);
		text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The query is normalized with Util.createSearchName, and matching is a substring
				// test against the search strings given to addData.
				final String searchText = Util.createSearchName(s.toString());
				
				adapter.clear();
				for (Integer key : searchDatas.keySet()) {
					// Logs the label of an entry whose search string is null.
					if (searchDatas.get(key) == null) {
						Log.log(TAG, datas.get(key));
					}
					if(searchDatas.get(key).contains(searchText)) {
						adapter.addData(key, datas.get(key));
					}
				}
				adapter.notifyDataSetChanged();
				
				updateTitle();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Until the first text change the list shows entries in insertion order. A repeated key adds a
	 * second row to the adapter, while the maps keep only the last value.
	 */
	public void addData(int key, String data, String searchData) {
		adapter.addData(key, data);
		datas.put(key, data);
		searchDatas.put(key, searchData);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Shows the title with the adapter's current row count, for example "Rooms (12)". setTitle
	 * must be called first, or the text starts with "null".
	 */
	public void updateTitle() {
		TextView t = (TextView) findViewById(R.id.title);
		t.setText(title + " (" + adapter.getCount() + ")");
	}

	public void setOnSelectionListener(OnSelectionListener listener) {
		this.listener = listener;
	}

	public static interface OnSelectionListener {
		public void onSelection(int key);
	}

	private class SelectionData {
		private int key;
		private String data;

		public SelectionData(int key, String data) {
			this.key = key;
			this.data = data;
		}

		public String getData() {
			return data;
		}

		public int getKey() {
			return key;
		}
	}

	/**
	 * Holds its own list of rows in display order, which is separate from the dialog's maps and is
	 * cleared and refilled by the search watcher.
	 */
	public class SelectionAdapter extends BaseAdapter {

		private List<SelectionData> datas;
		private Context context;

		public SelectionAdapter(Context context) {
			this.datas = new ArrayList<SelectionDialog.SelectionData>();
			this.context = context;
		}

		public void addData(int key, String data) {
			datas.add(new SelectionData(key, data));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SelectionData data = datas.get(position);

			if (convertView == null) {
				convertView = View.inflate(context, R.layout.selection_dialog_item,
						null);
			}

			// The tag is set on every bind because a recycled convertView still carries the key of
			// the row it showed before.
			convertView.setTag(data.getKey());

			TextView textview = (TextView) convertView.findViewById(R.id.data);
			textview.setText(data.getData());

			return convertView;
		}

		/**
		 * Only empties the list; the caller must call notifyDataSetChanged afterwards, as the
		 * search watcher does.
		 */
		public void clear() {
			datas.clear();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return datas.size();
		}
	}
}
