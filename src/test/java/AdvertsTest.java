import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

/** Adverts: interstitial, ticker and renew, and AdvertManager's frequency and slot rules. */
public class AdvertsTest extends AppCase {

    @Before
    public void launch() {
        // Every test starts from a fresh first launch with empty storage.
        emu = Emu.firstLaunch();
    }

    /** The usage counts logged for this id. */
    String counts(String id) {
        return String.valueOf(Emu.on(Emu.on(emu.call("LogStore", "getInstance"), "getEntry", id), "getCounts"));
    }

    @Test
    public void interstitialThenTickersAndRenewFetchesTheBannerMessage() {
        MessagesTest.open(emu, "tell");                   // the status reply brings the adverts
        emu.alert("S275");
        Object ads = Emu.field(emu.call("AdvertManager", "getInstance"), "adsByKey");
        // The adverts come in after the status alert; this polls up to 5 s for f1's advert to be
        // stored.
        for (int i = 0; i < 50 && !((java.util.Hashtable<?, ?>) ads).containsKey("f1"); i++) Emu.sleep(100);
        emu.waitFor("GameCanvas");
        MessagesTest.open(emu, "s42");
        emu.waitFor("InfoForm");
        emu.command("S392");                              // open the service from depth 0: slot 1
        Displayable ad = emu.waitFor("WaitScreen");
        assertEquals("ad1", Emu.field(ad, "pageId"));
        emu.command("S62");
        Displayable list = emu.waitFor("GameCanvas");
        assertEquals("s42", list.getTitle());
        // The interstitial's own ticker stays on the list it leads to.
        assertEquals("ad1 ticker", list.getTicker().getString());
        emu.command("S390");
        MessagesTest.open(emu, "f1");                     // no interstitial for f1; its list at depth 1: slot 5
        for (int i = 0; i < 20 && !"f1".equals(emu.current().getTitle()); i++) Emu.sleep(100);
        assertEquals("ad2 ticker", emu.current().getTicker().getString());
        emu.command("S398");
        // Request 7 carries the banner and advert ids in its group 6.
        assertEquals("[6, 1, banner_id, ad2]", stub.await(7).group(6).toString());
        emu.alert("S28");
        emu.waitFor("GameCanvas");
        emu.command("S398");                              // the banner's message is saved now: it opens
        emu.alert("ad2 message");
        // Each advert is logged once, ad1 under key 3 and ad2 under key 4.
        assertEquals("{3=1}", counts("ad1"));
        assertEquals("{4=1}", counts("ad2"));
    }

    /** An advert's text list painted before it has been laid out (no width yet) draws nothing; given a width it has rows. */
    @Test
    public void advertTextPaintedBeforeItsLayoutDrawsNothingUntilItHasAWidth() {
        java.util.Vector<String> texts = new java.util.Vector<String>();
        texts.add("ad text");
        Object list = emu.create("ItemList");
        Emu.on(list, "setItems", Emu.on(emu.call("WordSplitter", "getInstance"), "splitWords", texts));
        // This paint comes before any layout, so it must draw nothing and not throw.
        Emu.on(list, "paint", javax.microedition.lcdui.Image.createImage(176, 208).getGraphics());
        // Asking for a height at width 100 lays the text out, so it then has rows.
        assertTrue((Integer) Emu.on(list, "getHeight", 100) > 0);
    }

    Object manager;

    String found(String key, int slot) {
        // The slot goes as a short: reflection will not narrow an Integer, so an int would match
        // no method.
        Object ad = Emu.on(manager, "findAd", key, (short) slot);
        return ad == null ? null : (String) Emu.on(ad, "getId");
    }

    @Test
    public void adsAreFoundByGroupAndSlotAsOftenAsTheirFrequencyAllows() {
        manager = emu.call("AdvertManager", "getInstance");
        Object dispatcher = emu.call("BufferEventDispatcher", "getInstance");
        Emu.on(dispatcher, "handleMessage", "localhost", "ad,always,k,1,1,1,t,1,g1,0\nad,slot2,k,1,2,2,t,1,g2,0\n"
                + "ad,notslot2,k,1,1,2,t,1,g3,0\nad,session,k,1,1,3,t,1,g4,0\nad,weekday,k,1,1,4,t,1,g5,0\nad,removed,k,1,1,1,,1,g6,0\n");
        assertEquals("always", found("g1", 1));
        // An advert that may always be shown is found again.
        assertEquals("always", found("g1", 1));
        assertNull(found("g1", 2));
        assertEquals("slot2", found("g2", 2));
        assertNull(found("g3", 1));
        assertEquals("session", found("g4", 1));
        // A once-per-session advert is found only the first time.
        assertNull(found("g4", 1));
        assertEquals("weekday", found("g5", 1));
        assertNull(found("g5", 1));
        // An advert with an empty text field is never found.
        assertNull(found("g6", 1));
        // a type 3 advert is in no group: it is found for any key once no group advert fits
        Emu.on(dispatcher, "handleMessage", "localhost", "ad,recent,k,3,1,1,t,0,0\n");
        assertEquals("recent", found("g3", 1));
    }

    @Test
    public void recentAdsKeepTheNewestTenAndOneWithoutGroupsIsReplacedByItsNewCopy() {
        manager = emu.call("AdvertManager", "getInstance");
        Object dispatcher = emu.call("BufferEventDispatcher", "getInstance");
        StringBuilder ads = new StringBuilder();
        // Eleven adverts, r0 to r10: the oldest, r0, is the one dropped.
        for (int i = 0; i <= 10; i++) ads.append("ad,r" + i + ",k,3,1,1,t,0,0\n");
        Emu.on(dispatcher, "handleMessage", "localhost", ads.toString());
        assertEquals("[r1, r2, r3, r4, r5, r6, r7, r8, r9, r10]", Emu.field(manager, "recentKeys").toString());
        // a type 3 advert may come with no group list at all; a new copy of it takes its place
        Object ad = emu.create("AdEntry", "nogroups", "k", 3, (short) 1, 1, "t", null, null);
        Emu.on(manager, "putAd", ad);
        // The second copy is for slot 2; finding it there shows it replaced the first.
        Emu.on(manager, "putAd", emu.create("AdEntry", "nogroups", "k", 3, (short) 2, 1, "t", null, null));
        assertEquals("nogroups", found("g1", 2));
    }
}
