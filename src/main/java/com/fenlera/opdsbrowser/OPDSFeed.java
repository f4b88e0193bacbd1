/*
 * Feed type for OPDS catalogs: an AtomFeed whose entries are OPDSFeedEntry objects.
 */
package com.fenlera.opdsbrowser;

public class OPDSFeed extends AtomFeed<OPDSFeedEntry> {

}
