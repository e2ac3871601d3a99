/*
 * Keeps configurations in a static Hashtable keyed by name, loaded from and saved to the
 * "Configurations" store, and moves each one through a request flow. startRefresh, startInstall
 * and startUpdate set action 0, 1 or 2 and start a CommandTask thread. fetch submits the first
 * request in phase 0. applyResult, runAction, setLocation and setPaymentToken then carry the phase
 * forward until sendRecord sends the record in phase 5. commit then writes the note and location
 * back to the subscription settings, posts a completion message and drops the cache entry. writeTo
 * stores action and phase after the base state, and readFrom reads them back in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Configuration extends StoreItem implements ConfigCommands {
  //static class variables
  private static Hashtable cache;
  /**
   * Store name that load and save pass to the base class for the cache.
   */
  private static String storeName = "Configurations";

  //instance variables
  private final UiScreenHandler screenHandler = new UiScreenHandler(this);
  /**
   * Flow position: -1 before any request, 0 first request pending, 1 result applied, 2 entry list
   * shown, 3 token set, 4 purchase started, 5 record sent.
   */
  private byte phase = -1;
  /**
   * 0, 1 or 2, set by the start methods; it picks the runAction branch, the setPaymentToken path
   * and the commit message.
   */
  private byte action;
  /**
   * Saved subscription settings for this key; commit writes the new note and location into them.
   */
  private Record2 settings;
  /**
   * 1 when the saved settings have a subtitle, 3 when they do not; runAction uses it to choose the
   * prompt for action 0.
   */
  private short kind;

  public static Configuration open(String name) {
    Configuration config;
    // The first call creates the table and stores the new instance. Later calls look up and insert
    // under the table's lock, so one name maps to one cached instance.
    if(cache == null) {
      cache = new Hashtable();
      config = new Configuration(name);
      cache.put(name,config);
    }
    else {
      synchronized(cache) {
        if((config = (Configuration)cache.get(name)) == null) {
          config = new Configuration(name);
          cache.put(name,config);
        }
      }
    }
    return config;
  }

  public static boolean exists(String key) {
    return StoreItem.hasEntry(key,cache);
  }

  /**
   * Replaces the whole cache with the table read from the store.
   */
  public static void load() {
    cache = StoreItem.loadStore(storeName);
  }

  // dismisses and drops every cached configuration that is no longer active
  public static void purgeInactive() {
    if(cache != null) {
      // Keys are copied into a Vector first, so removing entries below does not disturb the
      // enumeration over the table's own keys.
      Vector keys = new Vector();
      Enumeration e = cache.keys();
      while(e.hasMoreElements()) {
        keys.addElement((String)e.nextElement());
      }
      Enumeration names = keys.elements();
      while(names.hasMoreElements()) {
        Configuration config;
        // open hands back the cached instance for the key.
        if((config = open((String)names.nextElement())) != null) {
          // Reloading refreshes the base state and the settings before active is tested.
          config.reload();
          if(!config.active) {
            config.dismiss();
            cache.remove(config.key);
          }
        }
      }
    }
  }

  public static void save() {
    saveStore(cache,storeName);
  }

  /**
   * The note and subtitle start from the saved settings, so a flow that changes nothing still
   * sends the saved values.
   */
  private Configuration(String name) {
    super(name);
    phase = -1;
    this.settings = SubscriptionStore.getInstance().get(name);
    this.note = this.settings.getNote();
    this.location = this.settings.getSubtitle();
    this.kind = (this.location == null)?(short) 3:(short) 1;
  }//end constructor

  public Configuration() {
  }//end constructor

  /**
   * Releases screens and removes the cache entry before the base class dismisses.
   */
  public final void dismiss() {
    if(this.screenHandler != null) this.screenHandler.releaseScreens();
    removeFromStore(key,cache);
    super.dismiss();
  }//end dismiss

  public final void startRefresh() {
    // action is set before the thread starts, because runAction, setPaymentToken and commit branch
    // on it.
    this.action = 0;
    new Thread(new CommandTask((short) 1,this)).start();
  }

  public final void startInstall() {
    this.action = 1;
    new Thread(new CommandTask((short) 0,this)).start();
  }

  public final void startUpdate() {
    this.action = 2;
    new Thread(new CommandTask((short) 0,this)).start();
  }

  public final void fetch() {
    try {
      // On success, phase 0 marks the first request as pending; canHandle allows status 2 only
      // then. A ProtocolException shows its message and dismisses the configuration.
      this.request = RequestBuilder.getInstance().requestSubmit(false, this.key, this.location, this.note, this);
      this.phase = 0;
      super.load(StringTable.get(342));
    }
    catch(ProtocolException e) {
      AlertDialog.showError(e.getMessage());
      this.dismiss();
    }
  }

  public final void runAction() {
    switch(this.action) {
      case 2: {
        // For action 2, a missing item view means the label was not in the result, so an alert
        // naming the album is shown and the flow ends.
        if(this.itemView == null) {
          Album album = (Album)CacheRegistry.getMdCache().fetch(this.key);
          String[] args = {album.getTitle()};
          AlertDialog.showAlert(StringTable.get(78,args));
          this.dismiss();
        }
        else {
          this.screenHandler.showPage(this.itemView,true);
        }
      }
      break;
      case 0: {
        // Kind 1 opens input prefilled with the current location; kind 2 opens empty input; kind 3
        // skips input and shows the entry list in phase 2.
        switch(this.kind) {
          case 1: {
            String prompt = StringTable.get(286,new String[]{this.location});
            this.screenHandler.showInput(this.location,true,prompt,true);
          }
          break;
          case 2: {
            this.screenHandler.showInput("", true, StringTable.get(212), false);
          }
          break;
          case 3: {
            this.phase = 2;
            this.screenHandler.showList(this.dataSource.getChoices(),true);
          }
          break;
        }
      }
      break;
      case 1: {
        // Action 1 goes straight to the entry list without changing phase.
        this.screenHandler.showList(this.dataSource.getChoices(),true);
      }
      break;
    }
    // Listeners are notified after every branch, including those that dismissed.
    this.notifyChanged();
  }

  public final void setLocation(String newLocation) {
    // A null or blank entry only shows an error; phase and location stay as they were.
    if(newLocation != null && newLocation.trim().length() != 0) {
      // The saved subtitle as the new location is rejected and ends the configuration.
      if(newLocation.trim().equals(this.settings.getSubtitle())) {
        AlertDialog.showAlert(StringTable.get(215));
        this.dismiss();
        return;
      }
      // A changed location triggers a new request; an unchanged one goes straight to the entry list.
      if(!newLocation.trim().equals(this.location)) {
        this.location = newLocation.trim();
        // Example: location "A", new input " B " trims to "B", so location becomes "B", data is
        // reloaded and phase returns to 0.
        this.reloadData(false);
        this.phase = 0;
        return;
      }
      this.phase = 2;
      this.screenHandler.showList(this.dataSource.getChoices(),false);
      return;
    }
    AlertDialog.showError(StringTable.get(226));
  }

  public final void setPaymentToken(String token) {
    // Phase 3 and the note are set first, so each path below sends or shows with the new token.
    this.phase = 3;
    this.note = token;
    if(this.action == 0) {
      // For action 0, an item view is shown for confirmation. Without one, the record is sent at
      // once in phase 4.
      if(this.itemView != null) {
        this.screenHandler.showPage(this.itemView,false);
      }
      else {
        this.phase = 4;
        this.sendRecord();
      }
    }
    else {
      // an install with an unchanged payment token is cancelled
      if(this.action == 1 && ((token == null && this.settings.getNote() == null) || (token != null && token.equals(this.settings.getNote())))) {
        AlertDialog.showAlert(StringTable.get(190));
        this.dismiss();
      }
      else {
        this.sendRecord();
      }
    }
  }

  private void sendRecord() {
    // The status text is set while phase is not yet 5, so a first send shows string 272. A retry
    // after a send, still in phase 5, shows string 69.
    this.updateStatusText();
    // release screen this.screenHandler
    this.screenHandler.releaseScreens();
    try {
      // A ProtocolException here leaves phase unchanged, so commit and reportError stay inactive.
      this.request = RequestBuilder.getInstance().requestRecord(this.key,this.settings.getLabel(),this.location,this.note,this.itemView, this);
      // Phase 5 marks the record as sent; commit and reportError act only in this phase.
      this.phase = 5;
      AppLauncher.send(this.request,StringTable.get(72));
      super.finishSend();
    }
    catch(ProtocolException e) {
      AlertDialog.showError(e.getMessage());
    }
  }

  public final void startPurchase() {
    // Phase 4 is set before the purchase task thread starts.
    this.phase = 4;
    new Thread(new CommandTask((short) 3,this)).start();
  }

  public final void retryPurchase() {
    // Builds and sends the record again from the current note and location.
    this.sendRecord();
  }

  public final void selectPayment() {
    throw new IllegalStateException("Can't select payment method for configuration.");
  }

  /**
   * Activation shows an alert before the base class records the new state.
   */
  public final void setActive(boolean active) {
    if(active) {
      AlertDialog.showAlert(StringTable.get(66));
    }
    super.setActive(active);
  }//end setActive

  public final void stopTasks() {
    if(this.screenHandler != null) this.screenHandler.releaseScreens();
  }

  /**
   * String 69 once the record is sent, string 272 in every other phase.
   */
  protected final void updateStatusText() {
    String text;
    if(this.phase == 5) {
      text = StringTable.get(69);
    }
    else {
      text = StringTable.get(272);
    }
    super.setStatus(text);
  }

  protected final void reportError(String text) {
    // Message 32 is posted only while the first request or the sent record is pending. Errors in
    // other phases post nothing.
    if(this.phase == 5 || this.phase == 0) {
      if(text != null && text.length() > 0) {
        PendingMessages.getInstance().post(this.key,(byte) 32,null);
      }
      else {
        PendingMessages.getInstance().post(this.key,(byte) 32,null);
      }
    }//end if -----------------------------
  }//end reportError ------------------------------------

  protected final void commit() {
    // Only a sent record is committed. The listener is removed first, then note and location are
    // saved.
    if(this.phase == 5) {
      BufferEventDispatcher.getInstance().removeListener(this.key,this);
      this.settings.setNote(this.note);
      this.settings.setSubtitle(this.location);
      SubscriptionStore.saveInstance();
      // An action outside 0..2 leaves message 0.
      int message = 0;
      switch(action) {
        case 0:
          message = 21;
        break;
        case 1:
          message = 22;
        break;
        case 2:
          message = 23;
        break;
      }//end switch
      // Example: action 1 posts message 22 for this key before the cache entry is removed.
      PendingMessages.getInstance().post(this.key,(byte) message,null);
      removeFromStore(this.key,cache);
      this.resetState();
      this.stopTasks();
    }
  }//end commit

  protected final void registerProgress() {
    PendingMessages.getInstance().post(this.key,(byte) 12,this);
  }

  protected final void showFailure() {
    AlertDialog.showError(StringTable.get(65));
  }

  protected final void applyResult() {
    // A missing or failed request leaves phase and fields unchanged.
    if(this.request != null && this.request.isSuccess()) {
      this.phase = 1;
      switch(action) {
        case 0: {
          // Action 0 takes the location from the result and looks up the item view by the saved
          // label. A result without items gives a null view.
          this.location = dataSource.getLocation();
          this.itemView = (dataSource.getItems() == null)?null:(ItemView)dataSource.getItems().get(this.settings.getLabel());
        }
        break;
        case 1:
        break;
        case 2: {
          this.itemView = (dataSource.getItems() == null)?null:(ItemView)dataSource.getItems().get(this.settings.getLabel());
        }
        break;
      }//end switch
    }
  }

  protected final boolean canHandle(short status) {
    boolean allowed = true;
    switch(status) {
      case 2: {
        // Status 2 is allowed only while the first request is pending; every other step is
        // allowed.
        allowed = phase == 0;
      }
      break;
    }//end switch
    return allowed;
  }//end canHandle

  public final short getTypeId() {
    return 20488;
  }

  public final void readFrom(InputStream in) throws IOException {
    super.readFrom(in);
    DataInputStream inputStream = new DataInputStream(in);
    // Must match writeTo's order: base state, then action, then phase.
    this.action = inputStream.readByte();
    this.phase = inputStream.readByte();
    // in case this Configurations object does not yet have its Record attached we have to add the listener...
    if(this.dataSource == null) {
      // Without a data source the restored instance must listen for buffer events for its key.
      BufferEventDispatcher.getInstance().addListener(this.key,this);
    }
  } //end readFrom

  public final void writeTo(OutputStream out) throws IOException {
    super.writeTo(out);
    DataOutputStream outputStream = new DataOutputStream(out);
    // readFrom reads these two bytes back in this order.
    outputStream.writeByte(this.action);
    outputStream.writeByte(this.phase);
  } //end writeTo

  public final void reload() {
    super.reload();
    // Settings are fetched again by key after the base reload, so the saved note and subtitle are
    // current.
    this.settings = SubscriptionStore.getInstance().get(this.key);
  }//end reload

  public final void setName(String newName) {
    // Any entry under the new name is dropped before the base class changes the key.
    StoreItem.removeFromStore(newName,cache);
    super.setName(newName);
  }

  public final void registerOwner() {
    // Posts message 3 with this instance attached.
    PendingMessages.getInstance().post(this.key,(byte) 3,this);
  }

  protected final void refreshStatus() {
    this.updateStatusText();
  }

}//end class Configuration
