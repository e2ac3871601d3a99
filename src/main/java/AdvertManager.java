import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

final public class AdvertManager implements StringCallback {

	private Hashtable adsByKey = new Hashtable();
	private Vector recentKeys = new Vector();
	private Alert2 notice;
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
			String adId = (String) iter.nextElement();
			// Only record stores whose names start with "adv_" hold ads; any other store is
			// skipped.
			if (adId.startsWith("adv_")) {
				AdEntry ad;
				ad = (AdEntry) RecordStoreManager.getInstance().load(adId);
				if (ad != null) {
					if(!ad.isRemoved()){
						// This branch never runs, because the outer check has already excluded
						// removed ads.
						if (ad.isRemoved()) {
							removeAd(ad);
						} else {
							Vector adIds;
							// Type 3 ads go to the recent list; other ads are indexed once under
							// each of their groups.
							if ( (adIds = ad.getGroups()) != null && ad.getType()!=3) {
								for (Enumeration e = adIds.elements(); e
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
		String sa = ad.getId();
		Vector vs;
		// A key seen for the first time gets an empty list, which is put into the table below.
		if ( (vs = (Vector) adsByKey.get(key)) == null) {
			vs = new Vector();
		}
		// Dropping the ad's own id first keeps it from being evicted as a clash with itself.
		if (vs.contains(sa)) {
			vs.removeElement(sa);
		}
		// evict all ads from this slot
		// before we return
		ObjectCache tpa = CacheRegistry.getAdvCache();

		for (Enumeration en = vs.elements(); en.hasMoreElements();) {
			// This assumes every id listed under the key is still in the cache; an evicted id
			// returns null and fails on getSlot.
			AdEntry vc = (AdEntry) tpa.fetch((String) en.nextElement());
			if (vc.getSlot() == ad.getSlot()) {
				// only one banner can displays at a time
				// so we remove remanants before we return
				removeAd(vc);
			}
		}
		vs.addElement(sa);
		adsByKey.put(key, vs);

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
		AdEntry vk = (AdEntry) CacheRegistry.getAdvCache().fetch(ad.getId());
		// discard duplicate
		if (vk != null) {
			removeAd(vk);
		}
		Vector adIds;
		if ( (adIds = ad.getGroups()) != null && ad.getType()!=3) {
			for (Enumeration e = adIds.elements(); e.hasMoreElements();) {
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
	 * @param va
	 *            to be removed.
	 */
	private void removeAd(AdEntry va) {
		if (va == null) {
			throw new IllegalArgumentException();
		}
		Vector adIds = va.getGroups();
		// getGroups may be null for type 3 ads; such an ad is in no group list.
		for (Enumeration iter = adIds == null ? new Vector().elements() : adIds.elements(); iter.hasMoreElements();) {
			String sb = (String) iter.nextElement();
			Vector vl;
			if ( (vl = (Vector) adsByKey.get(sb)) != null) {
				vl.removeElement(va.getId());
				// reinsert the vector
				adsByKey.put(sb, vl);
			}
		}
		recentKeys.removeElement(va.getId());
		CacheRegistry.getAdvCache().evict(va.getId());
	}

	/**
	 * ids of the ads already shown, most recent last
	 */
	private static Vector shownIds = new Vector();

	/**
	 * Finds a relevant advert which matches a lookup key and a slot. An advert
	 * found in the recent list is moved to the end of that list.
	 * 
	 * @param vas -
	 *            <code>String</code> key to match adverts to history sections.
	 * @param vdn -
	 *            slot of the advert
	 * @return <code>AdEntry</code> if one is found for the given key, null
	 *         otherwise.
	 */
	public final AdEntry findAd(String vas, short vdn) {
		if (Utils.isNullOrEmpty(vas)) {
			throw new IllegalArgumentException();
		}
		AdEntry vu = null;
		Vector vm = (Vector) adsByKey.get(vas);
		if (vm != null) {
			// scan ads by group
			for (Enumeration vav = vm.elements(); vav.hasMoreElements() && (vu = tryAcquireAd((String) vav.nextElement(),vdn))==null;) {
			}
		}

		// The recent list is used only when no group ad fits.
		if (vu == null && !recentKeys.isEmpty()) {
			String vam;
			// scan recent
			for (Enumeration vln = recentKeys.elements(); vln.hasMoreElements();) {
				vam = (String) vln.nextElement();
				if ( (vu = tryAcquireAd(vam,vdn)) != null) {
					// The match is moved to the end; the loop breaks straight away, so the
					// enumeration is not used after this change.
					recentKeys.removeElement(vam);
					recentKeys.addElement(vam);
					break;
				}
			}
		}
		return vu;
	}
	
	/**
	 * Returns the cached ad if it fits the slot and its display frequency
	 * allows showing it now, and marks it as shown; null otherwise.
	 */
	private AdEntry tryAcquireAd(String vai, short fruits) {
		AdEntry vo = null;
		if ( (vo = (AdEntry) CacheRegistry.getAdvCache().fetch(vai)) != null) {
			boolean val = false;
			AdEntry vc = (AdEntry) vo;
			if (vc == null) {
				throw new IllegalArgumentException();
			}
			if (vc.isRemoved()) {
				removeAd(vc);
				val = false;
			} else if (vc.getSlot() == fruits) {
				// Frequency 1 always shows; 2 shows only in slot 2; 3 shows once per session; 4
				// shows once a day. Any other frequency is never shown.
				if (vc.getFrequency() == 1) {
					val = true;
				} else if (vc.getFrequency() == 2
						&& vc.getSlot() == 2) {
					val = true;
				} else if (vc.getFrequency() == 3) {
					if (!shownIds.contains(vc.getId())) {
						val = true;
					} else {
						val = false; // repeat ads are restricted in once per
						// session
					}
				} else if (vc.getFrequency() == 4) {
					Date vgb = vc.getShownAt();
					if (vgb == null) {
						val = true;
					} else {
						Calendar c = Calendar.getInstance();
						c.setTime(vgb);
						Date vf = new Date(System.currentTimeMillis());
						Calendar d = Calendar.getInstance();
						d.setTime(vf);

						// Another weekday, or a day or more since, means it was not shown today.
						if (c.get(Calendar.DAY_OF_WEEK) != d.get(Calendar.DAY_OF_WEEK)
								|| vf.getTime() - vgb.getTime() >= 24L * 60 * 60 * 1000) {
							val = true;
						} else {
							val = false;
						}
					}
				}

			}
			if (val) {
				// Removing the id and adding it again keeps one entry per id, with the most recent
				// at the end.
				shownIds.removeElement(vo.getId());
				shownIds.addElement(vo.getId());
				vo.setShownAt(new Date(System.currentTimeMillis()));
				return vo;
			}

		}

		// if no ad is available return null
		return null;
	}

	/**
	 * Finds an advert and hands it to the holder if one is found.
	 * 
	 * @param vah
	 * @param locationBottomBanner
	 * @param jug
	 * @return the advert found, or null
	 */
	public final AdEntry findAdWithCallback(String vah,
			short locationBottomBanner, ValueHolder jug) {
		AdEntry val;
		if ( (val = findAd(vah, locationBottomBanner)) != null) {
			jug.setValue(val);
		}
		return val;
	}

	/**
	 * Adds the renew command when the screen shows a ticker and an advert is held.
	 * 
	 * @param pouch
	 */
	public static void showTickerAd(CommandBinder pouch, Displayable field,
			ValueHolder klo) {
		// The renew command is offered only when the screen has a ticker and an ad is held.
		if ( (field).getTicker() != null && klo.getValue() != null) {
			pouch.addCommand(ServiceActions.renewType);
		}
	}

	/**
	 * Posts a request to the host application to obtain a new advert.
	 * 
	 * @param jug
	 * @param vah
	 */
	public final void requestAd(ValueHolder jug, String vah) {
		// A null key or null holder throws an exception; a holder with no ad does nothing.
		if (vah != null && jug != null) {
			pendingAd = jug.getValue();
			if (pendingAd != null) {

				// see if a previously saved buffer already exists
				ConfigStore va = CacheRegistry.getSerCache();
				CountingCache vw;
				if ( (vw = va.getValue(vah,
						pendingAd.getId())) != null) {
					// An already saved buffer is handed to the dispatcher instead of a new request
					// being sent.
					BufferEventDispatcher.getInstance().storeBuffer(vah,
							pendingAd.getId());
					return;
				}

				/*
				 * increment counting data
				 */
				NameCounter vx;
				if ( (vx = LogStore.getInstance().getEntry(
						pendingAd.getId())) != null) {
					vx.increment("4");
					LogStore.getInstance().putEntry(vx);
				}

				Connection2 ephra = null;
				try {
					ephra = RequestBuilder.getInstance().requestBannerAd(
							pendingAd, vah, this);
					// The prompt is kept in notice so that handle can dismiss it when the request
					// finishes.
					notice = AlertDialog.showPrompt(
							StringTable.get(271),
							0);
					AppLauncher.sendNotification(ephra,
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
	public final void handle(String vdt) {
		if (vdt != null) {
			AlertDialog.showError(vdt);
		} else {
			AlertDialog.showWarning(StringTable
					.get(28));
		}
		DisplayManager.getInstance().dismiss(notice);
	}
}
