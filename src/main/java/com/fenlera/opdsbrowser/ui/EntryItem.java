/*
 * One row of the browser list for an OPDS feed entry. getView fills in the title, a summary
 * rendered as HTML, a thumbnail, and three clickable span lines: free download formats, authors,
 * and related links. A thumbnail comes either decoded inline from a base64 data link or fetched
 * through the shared LazyDrawableCache. The cache reports back through mImageHandler, which shows
 * the image only if the row's view is still tagged with that URL. Clicking a span either asks the
 * IBrowserActivity to download or opens a new BrowserActivity on the linked URL.
 */
package com.fenlera.opdsbrowser.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.opdsbrowser.AtomAuthor;
import com.fenlera.opdsbrowser.AtomContent;
import com.fenlera.opdsbrowser.AtomLink;
import com.fenlera.opdsbrowser.DataURL;
import com.fenlera.opdsbrowser.LazyDrawableCache;
import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.OPDSFeedEntry;
import com.fenlera.opdsbrowser.OPDSService;
import com.fenlera.opdsbrowser.R;

public class EntryItem implements IBrowserListViewItem {

	public EntryItem(Context ctx, OPDSFeedEntry feedEntry, OPDSService service, IBrowserActivity activity) {
		mFeedEntry = feedEntry;
		mContext = ctx;
		mService = service; 
		mActivity = activity;
		// Images are on unless the "show_images" preference is set to false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if ( prefs != null )
			mShowImages = prefs.getBoolean("show_images", true);
		// A thumbnail may be at most a third of the screen width. For example, a screen 1080
		// pixels wide gives 360.
		double w = ctx.getResources().getDisplayMetrics().widthPixels;
		mMaxThumbnailWidth = (int)( w / 3 );
	}
	
	public View getView(LayoutInflater inflater, View convertView) {
		try {
			View curView = null;
			// A recycled view is rebound field by field. Every field is set, or hidden, below so
			// nothing from the previous entry stays visible.
			if ( convertView == null ) {
				curView = inflater.inflate(R.layout.opds_entry_item, null);
			} else {
				curView = convertView;
			}
			
			TextView innerTextView  = (TextView)curView.findViewById(R.id.OPDSEntryTitle);
			String title = mFeedEntry.getTitle();
			if ( title != null ) {
				innerTextView.setText(title);
			} else
				innerTextView.setText("");
			
			
			innerTextView  = (TextView)curView.findViewById(R.id.OPDSEntryDesc);
			String summary = mFeedEntry.getSummary();
			// When the summary is missing or empty, the content body is used instead.
			if ( summary == null || summary.length() == 0 ) {
				AtomContent content = mFeedEntry.getContent();
				if ( content != null )
					summary = content.getData();
			}
			if ( summary != null ) {
				String trimmedSummary = summary.trim();
				innerTextView.setText(Html.fromHtml(trimmedSummary));
			} else {
				innerTextView.setText("");
			}

			mImageThumbnail = (ImageView)curView.findViewById(R.id.thumbnail);
			// Hidden until an image is ready
			mImageThumbnail.setVisibility(View.INVISIBLE);
			String thumbUrl  = null;
			// The first usable thumbnail link wins. An inline image is shown at once, while a
			// remote one only has its URL noted for fetching below. An inline link that fails to
			// decode falls through to the next link.
			if ( mShowImages ) {
				mImageThumbnail.setMaxWidth(mMaxThumbnailWidth);
				for( AtomLink l : mFeedEntry.getLinks() ) {
					try {
						if ( l.isThumbnail() ) {
							if ( l.isContainsData() ) {
								DataURL dataUrl = DataURL.decode(l.getHRef());
								if ( dataUrl != null  && dataUrl.getEncoder().equals("base64") ) {
									byte[] imageBytes = Base64.decode(dataUrl.getData(), Base64.DEFAULT);
									Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
									if ( bitmap != null ) {
										BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
										onImageReady(drawable);
										break;
									}
								}
							} else {
								thumbUrl = l.getHRef();
								if ( thumbUrl != null && thumbUrl.length() > 0 )
									break;
							}
						}
					} catch (Exception ex) {
						OPDSBrowserApp.safeExceptionTracker("EntryItem::getView", ex);
					}
				}
			}
			
			// The view is tagged with the URL it waits for, so that no other image, nor one that an
			// entry which bound this recycled view before asked for, is drawn into it.
			mImageThumbnail.setTag(thumbUrl);
			if ( thumbUrl != null ) {
				// Remote thumbnails are requested through the cache that all entries share. It hands
				// every image, with its URL, to every handler registered with it.
				mDownloadCache.addHandler(mImageHandler);
				mDownloadCache.fetchDrawableOnThread(thumbUrl);
			}
			
			innerTextView  = (TextView)curView.findViewById(R.id.DownloadLinksText);
			createDownloadLinks(innerTextView, mFeedEntry);

			innerTextView  = (TextView)curView.findViewById(R.id.AuthorsText);
			fillAuthorsView(innerTextView, mFeedEntry);
			
			innerTextView  = (TextView)curView.findViewById(R.id.EntryLinksText);
			fillEntryLinks(innerTextView, mFeedEntry);
			
			
			
			return curView;
		} catch (Exception ex) {
			// Any failure leaves the row without a view, and null is returned to the adapter.
			ex.printStackTrace();
			return null;
		}

	}
		
	public OPDSFeedEntry getFeedEntry() { return mFeedEntry; }
	
	@Override
	public int getViewType() {
		return ITEM_TYPE_ENTRY;
	}

	/**
	 * A clickable download label. It hands the link and its entry to the activity, and a failure
	 * shows as a download error toast.
	 */
	private class DownloadLinkSpan extends ClickableSpan {
		public DownloadLinkSpan(AtomLink link, OPDSFeedEntry feedEntry) {
			mLink = link;
			mEntry = feedEntry;
		}
		
		public void onClick(View widget) {
			try {
				mActivity.requestDownload(mLink, mEntry);
			} catch(Exception ex) {
				OPDSBrowserApp.showActionErrorToast(mContext, R.string.action_name_download, ex);
			}
		}
		
	    final AtomLink mLink;
	    final OPDSFeedEntry mEntry;
	}
	
	/**
	 * A clickable related-link title that opens a new BrowserActivity on the link's URL, passing
	 * the same service along.
	 */
	private class LinkSpan extends ClickableSpan {
		public LinkSpan(AtomLink link) {
			mLink = link;
		}
		
		public void onClick(View widget) {
			try {
				Intent intent = new Intent(mContext, BrowserActivity.class);
				intent.putExtra("url", mLink.getHRef());
				intent.putExtra("service", mService);
				mContext.startActivity(intent);
			} catch (Exception ex) {
				OPDSBrowserApp.showActionErrorToast(mContext, R.string.action_name_browse, ex);
			}
		}
		  
		final AtomLink mLink; 		
	}
	
	/**
	 * Works like LinkSpan, but opens the author's URL.
	 */
	private class AuthorSpan extends ClickableSpan {
		public AuthorSpan(AtomAuthor author) {
			mAuthor = author;
		}
		
		public void onClick(View widget) {
			try {
				Intent intent = new Intent(mContext, BrowserActivity.class);
				intent.putExtra("url", mAuthor.getHRef());
				intent.putExtra("service", mService);
				mContext.startActivity(intent);
			} catch (Exception ex) {
				OPDSBrowserApp.showActionErrorToast(mContext, R.string.action_name_browse, ex);
			}
		}
		
		final AtomAuthor mAuthor;
	}
	
	/**
	 * Writes the caption followed by one clickable label per link that has a type and passes
	 * isAcquisitionPossibleFree. The label is the file extension for the first MIME type, or the
	 * MIME type itself when no extension is known.
	 */
	private void createDownloadLinks(final TextView textView, final OPDSFeedEntry feedEntry) {
		int downloadLinksCount = 0;
		String caption = mContext.getString(R.string.download_links_caption);	
		SpannableStringBuilder links = new SpannableStringBuilder(caption);
		// startPos tracks where the next label begins so its span covers exactly that label. For
		// example, with a 9-character caption, " epub" puts the span at 10 to 14 and " pdf" at 15
		// to 18.
		int startPos = caption.length();
		for( AtomLink link : feedEntry.getLinks() ) {
			String[] types = link.getType();
			
			if ( types == null || types.length <= 0  )
				continue; 
			
			String typeName = AtomLink.getExtensionFromMimeType(types[0]);
			
			if ( !link.isAcquisitionPossibleFree() )
				continue;
			
			if ( typeName == null )
				typeName = types[0];
			
			ClickableSpan downloadSpan = new DownloadLinkSpan(link, feedEntry);
			links.append(" ");
			++startPos;
			links.append(typeName);
			links.setSpan(downloadSpan, startPos, startPos + typeName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			startPos += typeName.length();
			++downloadLinksCount;
		}
		if ( downloadLinksCount > 0 ) {
			textView.setText(links, TextView.BufferType.SPANNABLE);
			// Spans only react to taps when a LinkMovementMethod is set. With no labels, the whole
			// line is hidden.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Null or empty names are skipped. A name whose author has a link gets an AuthorSpan that
	 * opens it.
	 */
	private void fillAuthorsView(TextView textView, OPDSFeedEntry feedEntry) {
		String authorsCaption = mContext.getString(R.string.authors_caption);	
		SpannableStringBuilder authorsLinks = new SpannableStringBuilder(authorsCaption);
		int startPos = authorsCaption.length();
		int authorCount = 0;
		for( AtomAuthor author : feedEntry.getAuthors() ) {
			String name = author.getName();
			
			if( name == null || name.isEmpty() )
				continue;
			
			authorsLinks.append(" ");
			++startPos;
			authorsLinks.append(name);
			if( author.getHRef() != null )
				authorsLinks.setSpan(new AuthorSpan(author), startPos, startPos + name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			// startPos moves past every appended name, linked or not, so later spans stay aligned.
			startPos += name.length();
			++authorCount;
		}
		if ( authorCount > 0 ) {
			textView.setText(authorsLinks, TextView.BufferType.SPANNABLE);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}	
	}
	
	/**
	 * Lists the titles of related links. A link without a title or an href is skipped because
	 * there is nothing to show or open.
	 */
	private void fillEntryLinks(TextView textView, OPDSFeedEntry feedEntry) {
		String entryLinksCaption = mContext.getString(R.string.entry_links_caption);	
		SpannableStringBuilder entryLinks = new SpannableStringBuilder(entryLinksCaption);
		int startPos = entryLinksCaption.length();
		int entryLinkCount = 0;
		for( AtomLink link : feedEntry.getLinks() ) {
			
			if ( !link.isRelated() )
				continue;
			
			String title = link.getTitle();
			
			if( title == null  || title.length() == 0 || link.getHRef() == null )
				continue;
			
			ClickableSpan linkSpan = new LinkSpan(link);
			entryLinks.append(" ");
			++startPos;
			entryLinks.append(link.getTitle());
			entryLinks.setSpan(linkSpan, startPos,  startPos + title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			startPos += title.length();
			++entryLinkCount;
		}
		if ( entryLinkCount > 0 ) {
			textView.setText(entryLinks, TextView.BufferType.SPANNABLE);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called directly for inline images and from mImageHandler for fetched ones. The image stays
	 * invisible until this runs.
	 */
	private void onImageReady(final Drawable drawable) {
		mImageThumbnail.setImageDrawable(drawable);
		mImageThumbnail.setVisibility(View.VISIBLE);		
	}
	
	private final OPDSFeedEntry mFeedEntry;
	private final Context  mContext;
	private final OPDSService mService;
	private int mMaxThumbnailWidth;
	/**
	 * Points at the thumbnail view from the most recent getView call. Fetched images are checked
	 * against its tag.
	 */
	private ImageView mImageThumbnail;
	private final IBrowserActivity mActivity;
	/**
	 * One cache shared by every EntryItem, so each image reply reaches every handler registered
	 * with it.
	 */
	private static final LazyDrawableCache mDownloadCache = OPDSBrowserApp.getDrawableCache();	
	private boolean mShowImages = true;
	
	/**
	 * Runs on the main looper. MESSAGE_IMAGE_READY carries a Drawable in obj, shown only when its URL
	 * is the one the row's view waits for.
	 */
	private final Handler mImageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if ( msg.what == LazyDrawableCache.MESSAGE_IMAGE_READY && msg.getData().getString("url").equals(mImageThumbnail.getTag()) )
				onImageReady((Drawable) msg.obj);
		}
	}; 
}
