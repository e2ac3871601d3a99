import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

final public class AdvertManager implements StringCallback {

	private Hashtable adsByKey = new Hashtable();
	private Vector recentKeys = new Vector();
	private AlertView notice;
	private AdEntry pendingAd;
	/*
	 * single instance pattern
	 */
	private static AdvertManager instance;
	public static AdvertManager getInstance() {
		if (instance == null)
			instance = new AdvertManager();
		return instance;
	}
	/**
	 * singleton constructor
	 */
	private AdvertManager() {
		try {
			loadAds();
		} catch (RuntimeException e) {
			// loading errors are ignored
		}
		return;
	}

	/**
	 * Load ads from the record stores. More recent ads are pushed to the end of the
	 * vector.
	 */
	private void loadAds() {
		// Entries are trimmed from the ad cache before any stored ad is reindexed, so only ads
		// read back below are looked up.
		CacheRegistry.getAdvCache().trim();
		Vector list = RecordStoreManager.getInstance().listStoreNames();
		for (Enumeration iter = list.elements(); iter.hasMoreElements();) {
			String storeName = (String) iter.nextElement();
			// Only record stores whose names start with "adv_" hold ads; any other store is
			// skipped.
			if (storeName.startsWith("adv_")) {
				AdEntry ad;
				ad = (AdEntry) RecordStoreManager.getInstance().load(storeName);
				if (ad != null) {
					if(!ad.isRemoved()){
						// This branch never runs, because the outer check has already excluded
						// removed ads.
						if (ad.isRemoved()) {
							removeAd(ad);
						} else {
							Vector groups;
							// Type 3 ads go to the recent list; other ads are indexed once under
							// each of their groups.
							if ( (groups = ad.getGroups()) != null && ad.getType()!=3) {
								for (Enumeration e = groups.elements(); e
										.hasMoreElements();) {
									indexAd((String) e.nextElement(), ad);
								}
							} else if (ad.getType() == 3) {
								addRecentAd(ad);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Indexes an ad by a lookup key, so that it can be found again.
	 * 
	 * @param key
	 * @param ad
	 * @see #findAd(String, short)
	 */
	private void indexAd(String key, AdEntry ad) {
		String adId = ad.getId();
		Vector adIds;
		// A key seen for the first time gets an empty list, which is put into the table below.
		if ( (adIds = (Vector) adsByKey.get(key)) == null) {
			adIds = new Vector();
		}
		// Dropping the ad's own id first keeps it from being evicted as a clash with itself.
		if (adIds.contains(adId)) {
			adIds.removeElement(adId);
		}
		// evict all ads from this slot
		// before we return
		ObjectCache adCache = CacheRegistry.getAdvCache();

		for (Enumeration en = adIds.elements(); en.hasMoreElements();) {
			// This assumes every id listed under the key is still in the cache; an evicted id
			// returns null and fails on getSlot.
			AdEntry listed = (AdEntry) adCache.fetch((String) en.nextElement());
			if (listed.getSlot() == ad.getSlot()) {
				// only one banner can displays at a time
				// so we remove remanants before we return
				removeAd(listed);
			}
		}
		adIds.addElement(adId);
		adsByKey.put(key, adIds);

	}

	/**
	 * Add a entry to the recent adverts list.
	 * 
	 */
	private void addRecentAd(AdEntry ad) {
		if (recentKeys.contains(ad.getId())) {
			recentKeys.removeElement(ad.getId());
		}
		// Capped the size on the recent adverts
		if (recentKeys.size() >= 10) {
			// The oldest id, at the start of the list, is dropped.
			recentKeys.removeElementAt(0);
		}
		recentKeys.addElement(ad.getId()); // push it to the end
	}

	/**
	 * Add a new advert to the lookup store.
	 * 
	 * @param ad
	 */
	public final void putAd(AdEntry ad) {
		// discard removed ads
		if (ad.isRemoved()) {
			return;
		}
		// remove an existing ad if there is conflict
		AdEntry existing = (AdEntry) CacheRegistry.getAdvCache().fetch(ad.getId());
		// discard duplicate
		if (existing != null) {
			removeAd(existing);
		}
		Vector groups;
		if ( (groups = ad.getGroups()) != null && ad.getType()!=3) {
			for (Enumeration e = groups.elements(); e.hasMoreElements();) {
				indexAd((String) e.nextElement(), ad);
			}
		} else if (ad.getType() == 3) {
			addRecentAd(ad);
		}
		// The ad is cached only after indexing, so indexAd's slot scan never sees the new ad
		// itself.
		CacheRegistry.getAdvCache().store(ad.getId(), ad);
	}

	/**
	 * Remove an <code>AdEntry</code> from lookup store.
	 * 
	 * @param ad
	 *            to be removed.
	 */
	private void removeAd(AdEntry ad) {
		if (ad == null) {
			throw new IllegalArgumentException();
		}
		Vector groups = ad.getGroups();
		// getGroups may be null for type 3 ads; such an ad is in no group list.
		for (Enumeration iter = groups == null ? new Vector().elements() : groups.elements(); iter.hasMoreElements();) {
			String group = (String) iter.nextElement();
			Vector adIds;
			if ( (adIds = (Vector) adsByKey.get(group)) != null) {
				adIds.removeElement(ad.getId());
				// reinsert the vector
				adsByKey.put(group, adIds);
			}
		}
		recentKeys.removeElement(ad.getId());
		CacheRegistry.getAdvCache().evict(ad.getId());
	}

	/**
	 * ids of the ads already shown, most recent last
	 */
	private static Vector shownIds = new Vector();

	/**
	 * Finds a relevant advert which matches a lookup key and a slot. An advert
	 * found in the recent list is moved to the end of that list.
	 * 
	 * @param key -
	 *            <code>String</code> key to match adverts to history sections.
	 * @param slot -
	 *            slot of the advert
	 * @return <code>AdEntry</code> if one is found for the given key, null
	 *         otherwise.
	 */
	public final AdEntry findAd(String key, short slot) {
		if (Utils.isNullOrEmpty(key)) {
			throw new IllegalArgumentException();
		}
		AdEntry ad = null;
		Vector adIds = (Vector) adsByKey.get(key);
		if (adIds != null) {
			// scan ads by group
			for (Enumeration en = adIds.elements(); en.hasMoreElements() && (ad = tryAcquireAd((String) en.nextElement(),slot))==null;) {
			}
		}

		// The recent list is used only when no group ad fits.
		if (ad == null && !recentKeys.isEmpty()) {
			String adId;
			// scan recent
			for (Enumeration en = recentKeys.elements(); en.hasMoreElements();) {
				adId = (String) en.nextElement();
				if ( (ad = tryAcquireAd(adId,slot)) != null) {
					// The match is moved to the end; the loop breaks straight away, so the
					// enumeration is not used after this change.
					recentKeys.removeElement(adId);
					recentKeys.addElement(adId);
					break;
				}
			}
		}
		return ad;
	}
	
	/**
	 * Returns the cached ad if it fits the slot and its display frequency
	 * allows showing it now, and marks it as shown; null otherwise.
	 */
	private AdEntry tryAcquireAd(String adId, short slot) {
		AdEntry ad = null;
		if ( (ad = (AdEntry) CacheRegistry.getAdvCache().fetch(adId)) != null) {
			boolean show = false;
			if (ad == null) {
				throw new IllegalArgumentException();
			}
			if (ad.isRemoved()) {
				removeAd(ad);
				show = false;
			} else if (ad.getSlot() == slot) {
				// Frequency 1 always shows; 2 shows only in slot 2; 3 shows once per session; 4
				// shows once a day. Any other frequency is never shown.
				if (ad.getFrequency() == 1) {
					show = true;
				} else if (ad.getFrequency() == 2
						&& ad.getSlot() == 2) {
					show = true;
				} else if (ad.getFrequency() == 3) {
					if (!shownIds.contains(ad.getId())) {
						show = true;
					} else {
						show = false; // repeat ads are restricted in once per
						// session
					}
				} else if (ad.getFrequency() == 4) {
					Date shownAt = ad.getShownAt();
					if (shownAt == null) {
						show = true;
					} else {
						Calendar c = Calendar.getInstance();
						c.setTime(shownAt);
						Date now = new Date(System.currentTimeMillis());
						Calendar d = Calendar.getInstance();
						d.setTime(now);

						// Another weekday, or a day or more since, means it was not shown today.
						if (c.get(Calendar.DAY_OF_WEEK) != d.get(Calendar.DAY_OF_WEEK)
								|| now.getTime() - shownAt.getTime() >= 24L * 60 * 60 * 1000) {
							show = true;
						} else {
							show = false;
						}
					}
				}

			}
			if (show) {
				// Removing the id and adding it again keeps one entry per id, with the most recent
				// at the end.
				shownIds.removeElement(ad.getId());
				shownIds.addElement(ad.getId());
				ad.setShownAt(new Date(System.currentTimeMillis()));
				return ad;
			}

		}

		// if no ad is available return null
		return null;
	}

	/**
	 * Finds an advert and hands it to the holder if one is found.
	 * 
	 * @param key
	 * @param slot
	 * @param holder
	 * @return the advert found, or null
	 */
	public final AdEntry findAdWithCallback(String key,
			short slot, ValueHolder holder) {
		AdEntry ad;
		if ( (ad = findAd(key, slot)) != null) {
			holder.setValue(ad);
		}
		return ad;
	}

	/**
	 * Adds the renew command when the screen shows a ticker and an advert is held.
	 * 
	 * @param binder
	 */
	public static void showTickerAd(CommandBinder binder, Displayable screen,
			ValueHolder holder) {
		// The renew command is offered only when the screen has a ticker and an ad is held.
		if (screen.getTicker() != null && holder.getValue() != null) {
			binder.addCommand(ServiceActions.renewCommand);
		}
	}

	/**
	 * Posts a request to the host application to obtain a new advert.
	 * 
	 * @param holder
	 * @param key
	 */
	public final void requestAd(ValueHolder holder, String key) {
		// A null key or null holder throws an exception; a holder with no ad does nothing.
		if (key != null && holder != null) {
			pendingAd = holder.getValue();
			if (pendingAd != null) {

				// see if a previously saved buffer already exists
				ConfigStore serCache = CacheRegistry.getSerCache();
				CountingCache saved;
				if ( (saved = serCache.getValue(key,
						pendingAd.getId())) != null) {
					// An already saved buffer is handed to the dispatcher instead of a new request
					// being sent.
					BufferEventDispatcher.getInstance().storeBuffer(key,
							pendingAd.getId());
					return;
				}

				/*
				 * increment counting data
				 */
				NameCounter counter;
				if ( (counter = LogStore.getInstance().getEntry(
						pendingAd.getId())) != null) {
					counter.increment("4");
					LogStore.getInstance().putEntry(counter);
				}

				RequestPacket connection = null;
				try {
					connection = RequestBuilder.getInstance().requestBannerAd(
							pendingAd, key, this);
					// The prompt is kept in notice so that handle can dismiss it when the request
					// finishes.
					notice = AlertDialog.showPrompt(
							StringTable.get(271),
							0);
					AppLauncher.send(connection,
							StringTable.get(29));
				} catch (ProtocolException e) {
					AlertDialog.showError(e.getMessage());
				}
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Callback for the request: a null message shows a generic warning, any other message is shown
	 * as an error, and the prompt is closed in both cases.
	 */
	public final void handle(String message) {
		if (message != null) {
			AlertDialog.showError(message);
		} else {
			AlertDialog.showWarning(StringTable
					.get(28));
		}
		DisplayManager.getInstance().dismiss(notice);
	}
}
