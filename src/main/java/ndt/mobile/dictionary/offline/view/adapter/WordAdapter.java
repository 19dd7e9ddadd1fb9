/*
 * Shows a list of Word objects as rows, inflating the given layout only when no recycled row is
 * supplied. Each row's text view shows the word with the "&#8242;" entity replaced by an
 * apostrophe. Every row, whether new or reused, gets the same background.
 */
package ndt.mobile.dictionary.offline.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ndt.mobile.dictionary.offline.R;
import ndt.mobile.dictionary.offline.model.Word;

public class WordAdapter extends ArrayAdapter<Word> {
	private int textViewId;
	private int layoutResource;
	private Context context;

	public WordAdapter(Context context, int layoutResource,
			int textViewResourceId, List<Word> words) {
		super(context, layoutResource, textViewResourceId, words);
		this.textViewId = textViewResourceId;
		this.layoutResource = layoutResource;
		this.context = context;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater myinflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null parent means the root layout parameters in the inflated layout are not
			// applied.
			convertView = myinflater.inflate(layoutResource, null);
		}
		Word word = getItem(pos); // The item located in this position
		// For a null item, a recycled row keeps its previous text.
		if (word != null) {
			TextView txt = (TextView) convertView.findViewById(textViewId);
			String con = word.getWord().replaceAll("&#8242;", "'");
			txt.setText(con);
		}
		// The background is set on every call, so reused rows always get it too.
		convertView.setBackgroundResource(R.drawable.bg_btn_007);
		return convertView;
	}
}
