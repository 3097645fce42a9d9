package de.elnevo.android.mensaplan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter that shows each section's title as a header row,
 * followed by the rows of that section's adapter.
 *
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_SECTION_HEADER = 0;

	private final ArrayAdapter<String> mHeaders;
	private final List<Adapter> mSections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		mHeaders = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	public void addSection(String section, Adapter adapter) {
		mHeaders.add(section);
		mSections.add(adapter);
	}

	/**
	 * @return The section index of a position and the row within that section, -1 for its header
	 */
	private int[] locate(int position) {
		int section = 0;
		while (position > mSections.get(section).getCount()) {
			position -= mSections.get(section).getCount() + 1;
			section++;
		}
		return new int[] {section, position - 1};
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return (at[1] < 0) ? mHeaders.getItem(at[0]) : mSections.get(at[0]).getItem(at[1]);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : mSections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : mSections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return TYPE_SECTION_HEADER;
		}
		// Each section's own view types follow those of the sections before it
		int type = 1;
		for (int i = 0; i < at[0]; i++) {
			type += mSections.get(i).getViewTypeCount();
		}
		return type + mSections.get(at[0]).getItemViewType(at[1]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		return (at[1] < 0) ? mHeaders.getView(at[0], convertView, parent)
				: mSections.get(at[0]).getView(at[1], convertView, parent);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
