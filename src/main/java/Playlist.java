/*
 * A screen that lists the visible children of the navigator's current node in a
 * SelectableItemView, with mode 1 handling inbox items and other modes handling store items. The
 * constructor registers it as the navigator's listener and as the screen of the canvas, then
 * applyMode builds the view. openItem decides whether a selection opens a message list, asks to
 * delete, adds a service menu, shows a subscribe prompt or navigates deeper. refresh reloads items
 * from the navigator and updateSelectionKey sets the static highlight key shared by all instances.
 * An advert ticker is requested in reload and arrives through setValue, which also records the
 * pending key used by the renew command.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Ticker;

/**
 *
 * A container for lists of items.
 */
public final class Playlist extends Container implements MessageObserver, CommandHandler, CallbackListener, ValueHolder {
  //static class variables
  private static String selectionKey;

  //instance variables
  private final ItemState navigator;
  /**
   * Created once and reused; applyMode only changes its column count afterwards.
   */
  private SelectableItemView list;
  private final GameCanvas display;
  private final ScreenController commandHandler;
  private AdEntry source;
  /**
   * 1 is the inbox; any other value is treated as the store in openItem.
   */
  private short mode;
  /**
   * Key of the node whose advert was requested. reload asks for a new advert only while this is
   * null.
   */
  private String pendingKey;
  private InfoForm notice;
  private ItemPopup popup;
  private ChatActionHandler dialog;

  public Playlist(ItemState navigator, GameCanvas display, short mode) {
    this.display = display;
    this.navigator = navigator;
    this.commandHandler = new ScreenController(this);
    navigator.setListener(this);
    display.setScreen(this);
    applyMode(mode,navigator.getDepth());
  }

  private void applyMode(short mode,int depth) {
    this.mode = mode;
    int columns;
    // Column count comes from skin values. Mode 0 or 2 below the root uses key 118 (default 3);
    // other cases use key 116 (default 4). Example: mode 0 at depth 0 with no skin value gives 4
    // columns.
    if(mode == 0) {
      if(depth >= 1) {
        columns = SkinManager.getInstance().getSkin().getInt((short) 118,3);
      }
      else {
        columns = SkinManager.getInstance().getSkin().getInt((short) 116,4);
      }
    }
    else if(mode == 2) {
      columns = SkinManager.getInstance().getSkin().getInt((short) 118,3);
    }
    else {
      columns = SkinManager.getInstance().getSkin().getInt((short) 116,4);
    }
    final int _columns = columns;
    Playlist self = this;
    // Children are removed first so the reused list is not added twice.
    self.removeAllChildren();
    BackgroundImage imgBg = BackgroundImage.DEFAULT_BACKGROUND;
    if(self.list == null) {
      self.list = new SelectableItemView(imgBg,_columns,self.mode);
    }
    else {
      self.list.setCount(_columns);
    }
    // Modes 0 and 2 mark the list changed so it is laid out again with the new column count.
    if(self.mode == 0 || self.mode == 2) {
      self.list.markChanged(true);
    }
    PositionLayout layout = new PositionLayout();
    layout.setInsets(0,0,0,0);
    self.list.setLayout(layout);
    SelectableItemView list = self.list;
    self.addChild(list,false);
  }//end applyMode

  public final void openItem() {
    Node item = selectedItem();
    item.loadFromResource();
    NodeMetadata fam = (NodeMetadata)CacheRegistry.getMdCache().fetch(item.getDisplayName());
    if(mode == 1) { // --------------------------------- INBOX
      // if item is not inbox root, open the item in message resource via MessageListController
      if(!item.hasChildren() && item.getName().startsWith("inbox_")) {
        MessageListController.getInstance().open(item.getDisplayName());
        return;
      }
    }
    else { // ------------------------------------------------------------ STORE
      // if the item is a service menu or a re-order item, run the appropriate actions
      if(item.getType() == 4 || item.getType() == 5) {
        if(item.getType() == 4) {
          // if a service menu item is expired show prompt to delete
          if(((Album)fam).isExpired() || !item.hasChildren()) {
            if(dialog == null) {
              dialog = new ChatActionHandler(this);
            }
            dialog.askDelete(fam.getTitle());
            Vector children = item.getChildren();
            if(children != null) {
              for(Enumeration e = children.elements(); e.hasMoreElements(); ) {
                Node child = (Node)e.nextElement();
                CacheRegistry.getMdCache().evict(child.getDisplayName());
              }
            }
            return;
          }
        }
        else { // item is re-order item
          boolean renew = false;
          Node itemToCheck = item;
          do {
            // Walks up the parents: whichever of "id3_1_1" (renew false) or "id3_1_2" (renew true)
            // is met first decides. Example: item, then X, then "id3_1_2" gives renew true.
            if((itemToCheck = itemToCheck.getParent()).getName().equals("id3_1_1")) {
              renew = false;
              break;
            }
            if(itemToCheck.getName().equals("id3_1_2")) {
              renew = true;
              break;
            }
          } while(itemToCheck != null);
          ServiceActions.addServiceMenu(item,renew);
        }
        this.navigator.open(item);
        return;
      }// end was servicemenu or reorder item
      boolean isSub = false;
      if(fam instanceof Album) {
        isSub = SubscriptionStore.getInstance().contains(((Album)fam).getProductId());
      }
      // if item is not subscribed/owned show subscription prompt and return
      if(!isSub && DisplayManager.getInstance().getCurrent() != notice) {
        // create new notice dialog
        notice = AppLauncher.createSubscribePrompt(item);
        if(notice != null) {
          DisplayManager.getInstance().push(notice,notice);
          return;
        }
      }
      else if(item.hasChildren()) {
        ServiceActions.processItem(item.getName());
      }
      display.setTicker(null);
      // Leaf albums are processed and give their title to the canvas before navigation.
      if(fam instanceof Album && !item.hasChildren()) {
        ServiceActions.processItem(item.getName());
        display.setTitle(fam.getTitle());
      }
      // push item
      navigator.open(item);
    }
  }//end openItem

  public final void showMessage(String title) {
    if(this.dialog == null) {
      this.dialog = new ChatActionHandler(this);
    }
    this.dialog.askDelete(title);
  }

  public final void clearSelection() {
    this.pendingKey = null;
    this.display.setTicker(null);
    // The list returns to the top before the navigator moves up a level.
    this.list.moveTo(0);
    navigator.goUp();
  }

  public final Node currentItem() {
    return this.list.getCurrentItem();
  }

  public final Node selectedItem() {
    Vector items = list.getItems();
    // Returns null when the list is empty.
    if(items != null && items.size() > 0) {
      return (Node)items.elementAt(list.getSelected());
    }
    return null;
  }

  public final void refresh(final boolean show) {
    // Items and selection are replaced under the shared component lock. The node's saved index is
    // restored, or 0 when it is -1.
    synchronized(Component.getLock()) {
      Node parent = this.navigator.getCurrentNode();
      this.list.setItems(parent, parent.getVisibleChildren());
      if(parent.getIndex() != -1) {
        this.list.setSelected(parent.getIndex());
      }
      else {
        this.list.setSelected(0);
      }
      this.list.moveTo(0);
      Playlist.updateSelectionKey(this.mode,this.navigator.getDepth(),this.list);
    }
    // Only a shown refresh pops the canvas if current and notifies listeners.
    if(show) {
      Playlist self = this;
      DisplayManager displayManager = DisplayManager.getInstance();
      displayManager.popIfCurrent(self.display);
      self.notifyRefresh();
    }
  }

  public final GameCanvas getDisplay() {
    return this.display;
  }

  public final ItemState getNavigator() {
    return this.navigator;
  }

  public final void cancelItem(short mode) {
    if(mode != 0) {
      // Non-zero modes clear the saved index, so the next refresh selects the first entry.
      this.list.getCurrentItem().setIndex(-1);
    }
  }

  public final void reload() {
    // Advert requests are made only at depth 1 and only when none is pending.
    if(this.navigator.getDepth() == 1 && pendingKey == null) {
      this.pendingKey = this.navigator.getCurrentNode().getName();
      AdvertManager.getInstance().findAdWithCallback(pendingKey, (short) 5, this);
    }
    this.list.invalidate();
    // At the root and first level the column count depends on depth, so the layout is rebuilt.
    if(this.navigator.getDepth() <= 1) {
      this.applyMode(this.mode,this.navigator.getDepth());
    }
    this.refresh(true);
  }//end reload

  public final String getSelectionKey() {
    return selectionKey;
  }

  public final void keyPressed(int keyCode, int gameAction) {
    super.keyPressed(keyCode,gameAction);
    // The highlight style is updated after the base class has moved the selection.
    updateSelectionKey(this.mode,this.navigator.getDepth(),this.list);
  }

  public final void paint(Graphics g) {
    super.paint(g);
  }

  public final void handleCommand(CommandBinder binder, Displayable owner) {
    String key;
    // A null name, or one with no metadata entry, falls back to a fixed title string.
    if((key = this.list.getCurrentItem().getName()) != null) {
      NodeMetadata fam = (NodeMetadata)CacheRegistry.getMdCache().fetch(key);
      this.display.setTitle(fam != null ? fam.getTitle() : StringTable.get(222));
    }
    else {
      this.display.setTitle(StringTable.get(222));
    }
    // Root shows exit, deeper levels show open; the advert ticker and the inbox command follow.
    if(Navigator.isRoot(navigator)) {
      binder.addCommand(ScreenController.EXIT_COMMAND);
    }
    else {
      binder.addCommand(ScreenController.OPEN_COMMAND);
    }
    AdvertManager.getInstance();
    AdvertManager.showTickerAd(binder,owner,this);
    binder.addCommand(ScreenController.INBOX_COMMAND);
  }//end handleCommand

  public final void onCommand(MenuItem cmd, Displayable owner) {
    Node selected = this.selectedItem();
    String key = null;
    if(selected != null) {
      key = selected.getDisplayName();
    }
    // The renew command asks for an advert for the pending key. Every other command goes to the
    // controller with the selection's display name.
    if(cmd == ServiceActions.renewCommand) {
      AdvertManager.getInstance().requestAd(this, this.pendingKey);
    }
    else {
      this.commandHandler.onCommandWithText(cmd,key);
    }
  }//end onCommand

  public final void onSelection(short cmd, Displayable owner) {
    this.navigator.onSelection(cmd,owner);
    // Selection 0 refreshes the list without popping or notifying.
    if(cmd == 0) {
      this.refresh(false);
    }
  }

  public final AdEntry getValue() {
    return this.source;
  }

  public final void setValue(AdEntry entry) {
    // A null entry is ignored. Otherwise the pending key and ticker come from it, and any log
    // entry for the key has counter "3" incremented and stored.
    if(entry != null) {
      this.source = entry;
      this.pendingKey = entry.getKey();
      Ticker ticker = entry.getTicker();
      NameCounter record;
      if((record = LogStore.getInstance().getEntry(entry.getKey())) != null) {
        record.increment("3");
        LogStore.getInstance().putEntry(record);
      }//end if
      this.display.setTicker(ticker);
    }
  }//end setValue ---------------------------------------------

  private static void updateSelectionKey(short mode,int depth,SelectableItemView list) {
    // Mode 1 always uses "main_selected". Below the root, an album's background colour above 0 and
    // a non-empty scroll style change the shared background and scroll bar, but the key is kept.
    if(mode != 1) {
      if(depth >= 1) {
        Node selectedItem = list.getCurrentItem();
        NodeMetadata item = (NodeMetadata)CacheRegistry.getMdCache().fetch(selectedItem.getDisplayName());
        if(item instanceof Album) {
          if(((Album)item).getBackgroundColor() > 0) {
            BackgroundImage.shared = new BackgroundImage(((Album)item).getBackgroundColor());
          }
          String scrollKey;
          if((scrollKey = ((Album)item).getScrollStyle()) != null && !scrollKey.equals("")) {
            ScrollBar.getInstance().setImageName(scrollKey);
          }
        }
      }
      else {
        ScrollBar.getInstance().setImageName("main_scroll");
        // At the root the lookup uses the item's name rather than its display name, and an album's
        // selected style replaces "main_selected".
        Node selectedItem = (Node)list.getItems().elementAt(list.getSelected());
        NodeMetadata item = (NodeMetadata)CacheRegistry.getMdCache().fetch(selectedItem.getName());
        if(item != null && item instanceof Album && ((Album)item).getSelectedStyle() != null) {
          selectionKey = ((Album)item).getSelectedStyle();
        }
        else {
          selectionKey = "main_selected";
        }
      }
    }
    else {
      selectionKey = "main_selected";
    }
    list.setHighlightStyle(selectionKey);
  }//end updateSelectionKey

  public final void showPopup(boolean noCover) {
    this.popup = null;
    // A new popup is built for the current item on each call.
    this.popup = new ItemPopup(this,this.list.getCurrentItem());
    this.popup.setVisible(noCover);
  }//end showPopup -------------------------------

  public final void deleteItem(String title) {
    // The dialog is created on first use and reused by showMessage and openItem.
    if(this.dialog == null) {
      this.dialog = new ChatActionHandler(this);
    }
    this.dialog.deleteItem(title);
  }//end deleteItem -------------------------------

  /**
   * The server reported the item as removed (parser event 8).
   */
  public final void onMessage(String id) {
    deleteItem(id);
  }

}//end class Playlist
