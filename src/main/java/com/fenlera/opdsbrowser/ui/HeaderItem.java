/*
 * A separator row for a browser list that shows a page number, formatted with the
 * feed_page_caption_format string resource.
 */
package com.fenlera.opdsbrowser.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenlera.opdsbrowser.R;

public class HeaderItem implements IBrowserListViewItem {

	private final Context mContext;
	private final int mPageNdx;
	
	public HeaderItem(Context context, int pageNdx) {
		this.mContext = context;
		this.mPageNdx = pageNdx;
	}
	
	@Override
	public int getViewType() {
		return ITEM_TYPE_HEADER;
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
	
		// Inflates only when the list offers no row to reuse. A recycled row just gets its caption
		// rewritten.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feed_page_separator, null);	
		}
		
		final TextView pageNumber = (TextView)convertView.findViewById(R.id.FeedPageCaption);
		if (pageNumber != null) {
			pageNumber.setText(String.format(this.mContext.getString(R.string.feed_page_caption_format), mPageNdx));			
		}
		
		return convertView;		
	}

}
