/*
 * Drives one purchase of a catalogue item through a byte state machine, with one shared instance
 * per item key held in a static table that load and save move to and from the Purchases record
 * store. Loading, purchasing and sending run as CommandTask threads, and callbacks from the
 * superclass then advance the state: applyResult moves 0 to 1, confirm sets 6, commit finishes 6
 * into -2, and setName sets 7, which ends the flow. The UI helpers (updater for input and lists,
 * optionList for payment methods, worker for details) are closed in releaseResources. Type 1
 * purchases are also recorded in SubscriptionStore on commit.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PurchaseItem2
  extends StoreItem implements ConfigCommands
{

  public PurchaseItem2()
  {
    // State -1 means nothing has started yet; startLoading acts only from here.
    state = -1;
    updater = new UiScreenHandler(this);
  }


  public final short getTypeId(){
    return 20486;
  }


  /**
   * Fields are read in exactly the order writeTo writes them, after the superclass fields; any
   * change must be made to both methods together.
   */
  public final void readFrom(InputStream inputstream)
      throws IOException {

    super.readFrom(inputstream);
    DataInputStream datainputstream = new DataInputStream(inputstream);
    type = datainputstream.readInt();
    state = datainputstream.readByte();
    optionIndex = datainputstream.readInt();
    
    selectedOption = (String)ObjectSerializer.readObject(datainputstream);
    paymentData =(String)ObjectSerializer.readObject(datainputstream);
    
    // Registers with BufferEventDispatcher under its key when no data source was restored.
    if(dataSource == null){
      BufferEventDispatcher.getInstance().addListener(key, this);
    }
  }

  /**
   * Write order is type, state, optionIndex, selectedOption, paymentData; readFrom depends on
   * this exact sequence.
   */
  public final void writeTo(OutputStream outputstream) throws IOException {
    super.writeTo(outputstream);
    DataOutputStream dataoutputstream = new DataOutputStream(outputstream);
    dataoutputstream.writeInt(type);
    dataoutputstream.writeByte(state);
    dataoutputstream.writeInt(optionIndex);
    
    ObjectSerializer.writeObject(selectedOption,dataoutputstream);
    ObjectSerializer.writeObject(paymentData,dataoutputstream);
  }

  private PurchaseItem2(String sku)
  {
    super(sku);
    state = -1;
    updater = new UiScreenHandler(this);
  }

  public final void setType(int newType)
  {
    type = newType;
  }

  /**
   * Returns the shared instance for a key, creating it on first request; the static lock plus the
   * lock on the table make lookup and insert one step, so two callers get the same object.
   */
  public static synchronized PurchaseItem2 getInstance(String number)
  {
    PurchaseItem2 purchaseitem1;
    if(instances == null){
      instances = new Hashtable();
      PurchaseItem2 purchaseitem2;
      instances.put(number, purchaseitem2 = new PurchaseItem2(number));
      purchaseitem1 = purchaseitem2;
    }else{
      //does it exists in the hashtable
      synchronized(instances){
        purchaseitem1 = (PurchaseItem2)instances.get(number);
        if(purchaseitem1 == null){
          PurchaseItem2 purchaseitem2;
          instances.put(number, purchaseitem2 = new PurchaseItem2(number));
          purchaseitem1 = purchaseitem2;
        }
      }
    }
    return purchaseitem1;
  }

  /**
   * True only when an instance exists for the number and its purchase type equals type; false
   * before any instance exists.
   */
  public static boolean matches(String number, int type)
  {
    boolean flag = false;
    if(instances != null){
      synchronized(instances){
        if(contains(number))
          flag = ((PurchaseItem2)instances.get(number)).type == type;
      }
    }
    return flag;
  }

  public static boolean contains(String number){
    return hasEntry(number, instances);
  }

  public static void load()
  {
    // Replaces the whole table with what loadStore returns, so instances created earlier and not
    // saved are dropped from it.
    instances = loadStore(purchasesStoreName);
  }

  public static void disposeAll()
  {
    if(instances != null){
      // Keys are copied first because entries are removed from the table while looping.
      Vector keys = new Vector();
      Enumeration enumeration = instances.keys();
      while (enumeration.hasMoreElements()) {
        String s = (String) enumeration.nextElement();
        keys.addElement(s);
      }

      for(enumeration = keys.elements();enumeration
          .hasMoreElements();){
        PurchaseItem2 purchaseitem;
        // Each key comes from the table, so getInstance returns the existing entry.
        purchaseitem = getInstance((String)enumeration.nextElement());
        if(purchaseitem != null){
          purchaseitem.reload();
          // Only instances whose active flag is not set are disposed and removed; active ones stay
          // in the table.
          if(!purchaseitem.active){
            purchaseitem.dismiss();
            instances.remove(purchaseitem.key);
          }
        }
      }
    }
  }

/**
 * Saves all remaining instances to the record store.
 */
  public static void save() {
    saveStore(instances, purchasesStoreName);
  }

  public final void dismiss()
  {
    removeFromStore(key, instances);
    releaseResources();
    super.dismiss();
    optionList = null;
    worker = null;
    paymentData = null;
  }

  public final synchronized void startLoading()
  {
    // Synchronized check-and-set, so concurrent calls start at most one loading task.
    if(state == -1){
      state = 0;
      CommandTask commandtask = new CommandTask((short) 0,this);
      (new Thread(commandtask)).start();
    }
  }

  public final void fetch(){
    String s2 = StringTable.get(340);

    try{
     request = RequestBuilder.getInstance().requestItemDetail(key,this);
     super.load(s2);
    }catch(ProtocolException ex){
      AlertDialog.showError(ex.getMessage());
      dismiss();
    }
  }


  public final void runAction()
  {
    Album album = (Album)CacheRegistry.getMdCache().fetch(key);
    Vector vector = new Vector();
    purchaseOptions = new Vector();
    // Without album metadata the loop runs over the empty vector, so nothing matches.
    Enumeration enumeration = (album != null ? album.getOptions() : vector).elements();
    do{
      if(!enumeration.hasMoreElements())
        break;
      PurchaseItem purchaseitem;
      if((purchaseitem = (PurchaseItem)enumeration.nextElement()) != null && purchaseitem.getPurchaseType() == type){
        vector.addElement(purchaseitem);
        // purchaseOptions gains one entry per option matching this purchase type, so its size
        // counts the matches read by selectOption and setPaymentToken.
        purchaseOptions.addElement(selectedOption);
      }
    }while(true);
    // The selector is built once, for an album found, and reused on later refreshes.
    if(optionList == null && album != null)
      optionList = new PaymentMethodSelector(this,vector);
    // With no chosen option the user picks among methods; otherwise the chosen option's methods
    // are set.
    if(album != null){
      if(selectedOption == null)
        optionList.showMethods();
      else optionList.setMethodList(album.findOption(selectedOption));
    }
    notifyChanged();
  }

  public final void selectOption(PurchaseItem purchaseitem)
  {
    selectedOption = purchaseitem.getSku();
    itemView = dataSource.getItems() == null ? null : (ItemView)dataSource.getItems().get(selectedOption);
    // flag is true when no option matched this type.
    boolean flag = purchaseOptions == null || purchaseOptions.size() < 1;
    String s1;
    // Mode 1 asks for input prefilled with the current location, mode 3 shows the choices and sets
    // state 3, mode 2 asks for input starting empty; other modes show nothing extra.
    switch(dataSource.getMode()){
     case 1:
        s1 = StringTable.get(286,new String[]{location});
        updater.showInput(location,flag,s1,true);
        break;
     case 3:
        state = 3;
       updater.showList(dataSource.getChoices(),flag);
        break;
     case 2:
       updater.showInput("",flag,StringTable.get(212),false);
       break;
     default:
       break;
    }
    // optionList must exist, so runAction must have built it for an album before an option is
    // selected.
    optionList.showAvailableMethods();
  }

  public final void startPurchase()
  {
    // Starts the purchase step as CommandTask 3 off the caller's thread; state 4 records that it
    // began.
    state = 4;
    CommandTask commandtask = new CommandTask((short) 3,this);
    (new Thread(commandtask)).start();
  }

  /**
   * Requires a chosen option; keeps the payment type and data that selectPayment, confirm and
   * writeTo read later.
   */
  public final void purchase(PaymentInfo paymentinfo, String creditCardPwd){
    if(selectedOption == null)
      throw new IllegalArgumentException("PurchaseOption can't be null.");
    state = 5;
    optionIndex = paymentinfo.getPaymentType();
    paymentData = creditCardPwd;

    CommandTask commandtask = new CommandTask((short) 2,this);
    (new Thread(commandtask)).start();
  }

  public final synchronized void selectPayment()
  {
    // Nothing is shown once the item is in state 7, which is set by setName.
    if(state != 7){
      if(worker == null)
        worker = new MessageDetailsScreen(this);
      // The album must be in the metadata cache and hold the chosen option with an entry for
      // optionIndex.
      Album item1 = ((Album)CacheRegistry.getMdCache().fetch(key));
      String headline = item1.getKey();
      PurchaseItem purchaseitem;
      if(state != 7){
        purchaseitem = item1.findOption(selectedOption);

        PaymentInfo paymentinfo;
        paymentinfo = purchaseitem.findEntry(optionIndex);
        // optionIndex is overwritten with the entry's own payment type before the details are
        // shown.
        optionIndex = paymentinfo.getPaymentType();
        worker.showDetails(purchaseitem,headline, paymentinfo.getDisplayName(),paymentData);
      }
    }
  }

  public final void confirm()
  {
    // State 6 marks a confirmed purchase; canHandle accepts status 4 and commit acts only
    // in this state.
    state = 6;
    // Status text is switched before sending, since showStatus reads state 6.
    showStatus();
    try{
      Album album = (Album)CacheRegistry.getMdCache().fetch(key);
      PurchaseItem purchaseitem;
      purchaseitem = album.findOption(selectedOption);
      PaymentInfo paymentinfo;
      paymentinfo = purchaseitem.findEntry(optionIndex);
      String entityData =  paymentData;
      // The stream request carries the option, payment entry, payment data, location, note and
      // item view gathered in earlier steps.
      request = RequestBuilder.getInstance().requestStream(key,location,note,purchaseitem,paymentinfo,entityData,itemView,this);
       request.setAsync(true);
      AppLauncher.send(request, null);
      super.finishSend();
    }catch(ProtocolException ex){
      AlertDialog.showError(ex.getMessage());
    }
  }

  public final int getType()
  {
    return type;
  }

  public final synchronized boolean isActive()
  {
    // Any state other than 7 counts as active, including -1 and -2.
    return state != 7;
  }

  public final synchronized void cancel(boolean confirmed)
  {
    if(confirmed){
      // A confirmed cancel while loading (0) or after confirming (6) shows an info message first;
      // the superclass then cancels in every case.
      switch(state){
        case 0:
        case 6:
          AlertDialog.showInfo(StringTable.get(270));
          break;
        default:
          break;
      }
    }
    super.cancel(confirmed);
  }

  public final void reload()
  {
    super.reload();
  }

  /**
   * Record store name used by load and save for the instance table.
   */
  private static String purchasesStoreName = "Purchases";
  private static Hashtable instances;
  private Vector purchaseOptions;
  /**
   * Purchase type; 1 selects subscription handling in commit, the status texts and the posted
   * message codes.
   */
  private int type;
  /**
   * Values set in this class: -1 new, 0 loading, 1 loaded by applyResult, 2 token set, 3 choice
   * list shown, 4 by startPurchase or a token without item view, 5 purchasing, 6 confirmed, 7
   * after setName, -2 after commit.
   */
  private byte state;
  private final UiScreenHandler updater;
  /**
   * Payment type of the chosen payment entry, saved with the item.
   */
  private int optionIndex;
  private PaymentMethodSelector optionList;
  private MessageDetailsScreen worker;
  /**
   * Sku of the chosen purchase option; null until selectOption or readFrom sets it.
   */
  private String selectedOption;
  private String paymentData;


  protected final void showStatus(){
    String s2;
    // The text is chosen under the lock but set outside it.
    synchronized(this){
      if(state == 6){
        if(type == 1)
          s2 = StringTable.get(70);
        else
          s2 = StringTable.get(69);
      }else{
        s2 = StringTable.get(272);
      }
    }
    setStatus(s2);
  }

  public final void setName(String newLocation){
    // State 7 makes isActive return false and stops selectPayment.
    state = 7;
    // The new location string, not the current key, is passed to removeFromStore with the instance
    // table before the superclass renames.
    removeFromStore(newLocation, instances);
    super.setName(newLocation);
  }

    public final void registerOwner(){
      // Posts code 1 for type 1 purchases and 2 otherwise, but only when not yet loaded or already
      // confirmed.
      if(!isLoaded() || state == 6){
        int i = type != 1 ? 2 : 1;
        PendingMessages.getInstance().post(key, (byte) i, this);
      }
    }


  protected final void refreshStatus(){
    showStatus();
  }

  /**
   * Status 2 is accepted only while loading (state 0), status 4 only after confirm (state 6); any
   * other status is refused.
   */
  protected final boolean canHandle(short status){
    boolean flag = false;
    switch(status){
      case 2:
      synchronized(this){
        flag = state == 0;
      }
      break;
      case 4:
      synchronized(this){
        flag = state == 6;
      }
      break;
      default:
      break;
    }
    return flag;
  }


  protected final void registerProgress(){
    // Progress codes are 10 for type 1 and 11 for other types.
    int i = type != 1 ? 11 : 10;
    PendingMessages.getInstance().post(key, (byte) i, this);
  }

  protected final void applyResult(){
    synchronized(this){
      // Only the first result while loading takes effect; later calls find state 1 and change
      // nothing.
      if(state == 0){
        state = 1;
        if(selectedOption != null && dataSource.getItems() != null)
          itemView = (ItemView)dataSource.getItems().get(selectedOption);
        else
          itemView = null;
        location = dataSource.getLocation();
      }
    }
  }

  public final void setLocation(String str){

    // A blank location is refused with an error and no state change.
    if(str == null || str.trim().length() == 0){
      AlertDialog.showError(StringTable.get(226));
    }else{
      str = str.trim();
      // An unchanged location skips reloading and goes to the choice list in state 3; a new one
      // reloads the data and returns to state 0, where canHandle accepts status 2 and applyResult
      // acts again.
      if(str.equals(super.location)){
        Logger.log("No location defined, continuing with the original",(short) 7);
        state = 3;
        updater.showList(dataSource.getChoices(),false);
        notifyChanged();
      }else{
        super.location= str;
        reloadData(true);
        state = 0;
      }
    }
  }

  protected final void showFailure(){
		String s1 = StringTable.get(213);
		AlertDialog.showError(s1);
		updater.releaseScreens();
  }

/**
 * Stores the account and shows the item view; without an item view the payment methods are refreshed.
 */

  public final void setPaymentToken(String selection){

    note = selection;
    state = 2;
    // Without an item view the purchase is ready at once (state 4) and the method choices are
    // refreshed.
    if(itemView == null){
      synchronized(this){
        state = 4;
      }
      optionList.updateMethodChoices();
    }else{
      // flag is true only when fewer than two options matched, no location is set and there are no
      // choices; for example one option, a null location and zero choices give true.
      boolean flag = purchaseOptions.size() < 2 && location == null && dataSource.getChoices().size() == 0;

      updater.showPage(itemView,flag);
    }
  }
  public final void retryPurchase(){
    optionList.updateMethodChoices();
  }


  protected final void commit(){
    if(state == 6){
      // Moving to -2 first means a second commit finds no state 6 and does nothing.
      state = -2;

      notifyChanged();

      if(type == 1){
        //record the subscription if the subscription store does not have it yet
        if(!SubscriptionStore.getInstance().contains(super.key)){
          Record2 record = new Record2(super.key);
          record.setNote(note);

          String locString = location;
          record.setSubtitle(locString);

          String skuString = selectedOption;
          record.setLabel(skuString);

          // The record is flagged when an item view was chosen.
          boolean active = false;
          if(itemView != null)
            active = true;
          record.setFlagged(active);
          SubscriptionStore.getInstance().add(record);

          // Code 20 is posted only when a new subscription record was added.
          PendingMessages.getInstance().post(super.key, (byte) 20, null);
        }
      }

      // The finished purchase's key is passed to removeFromStore with the instance table, then its
      // state and screens are reset.
      removeFromStore(super.key, instances);
      resetState();
      releaseResources();
    }
  }

  protected final void reportError(String msg){
    // A non-empty message always posts code 30; without one, type 1 posts 30 and other types post
    // 31.
    if(msg != null && msg.length() > 0){
      PendingMessages.getInstance().post(super.key, (byte) 30, null);
      return;
    }
    if(type == 1){
        PendingMessages.getInstance().post(super.key, (byte) 30, null);
    }else{
        PendingMessages.getInstance().post(super.key, (byte) 31, null);
    }
  }

  protected final void releaseResources(){

    // Each helper is checked before use because worker and optionList are created only in later
    // steps.
    if(updater != null)
      updater.releaseScreens();
    if(worker != null)
      worker.close();
    if(optionList != null)
      optionList.refresh();
  }
}
