/*
 * Checks that AtomFeedEntriesAdapter renders titles into atom_entry_item rows, reuses a row it is
 * handed, and reads the very list it was given.
 */
package com.fenlera.opdsbrowser.ui;

import android.view.View;
import android.widget.TextView;

import com.fenlera.opdsbrowser.AtomFeedEntry;
import com.fenlera.opdsbrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	@Test
	public void atomFeedEntriesAdapterShowsTitlesOfTheLiveList() {
		List<AtomFeedEntry> entries = new ArrayList<>();
		AtomFeedEntry titled = new AtomFeedEntry();
		titled.setTitle("Titled");
		entries.add(titled);
		entries.add(new AtomFeedEntry());
		AtomFeedEntriesAdapter adapter = new AtomFeedEntriesAdapter(RuntimeEnvironment.getApplication(), R.layout.atom_entry_item, entries);

		View row = adapter.getView(0, null, null);
		assertEquals("Titled", ((TextView)row.findViewById(R.id.AtomEntryTitle)).getText().toString());
		// Passing the row back returns that same view, which now shows an empty title for the
		// untitled entry.
		assertEquals(row, adapter.getView(1, row, null));
		assertEquals("", ((TextView)row.findViewById(R.id.AtomEntryTitle)).getText().toString());
		// The item id equals the position.
		assertEquals(1, adapter.getItemId(1));

		// Inserting into the original list shifts the titled entry to position 1, with no notify
		// call needed.
		entries.add(0, new AtomFeedEntry());
		assertEquals(3, adapter.getCount());
		assertEquals(titled, adapter.getItem(1));
	}
}
