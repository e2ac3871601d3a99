/*
 * A menu entry with a kind number, stored after BufferedItem's fields. The kind decides both the
 * second text line and the overlay icon. Kind 4 entries take the text after the "inbox_service_"
 * prefix of their name as a group key and show that group's pending count. Kind 15 entries, and
 * names holding that prefix, show a shared unread overlay when the string-cache node has labels.
 * isHighlighted passes the kind to ServiceActions.runAction.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InboxItem extends BufferedItem {
  //Instance variables
  private short kind;
  //static clas variables
  private final static BitmapImage unreadOverlay = SkinManager.getInstance().getDefaultSkin().loadImage("unread_overlay");

  public InboxItem(String key,short category,int size) {
    // The base size is always 400; category becomes the kind.
    super(key,400);
    this.kind = category;
  }

  public InboxItem() {
  }

  public final short getKind() {
    return this.kind;
  }

  // the unread count, shown as the entry's second text line
  public final String getSubtitle() {
    String badge = null;
    // Only kind 4 entries get a subtitle. Others return null.
    if(this.kind == 4) {
      String name = this.getName();
      String key = name.substring("inbox_service_".length());
      ContentCatalog catalog;
      // A missing group counts as 0, so the subtitle stays null. Example: 3 pending gives string
      // 224 with "3"; 1 pending gives string 223.
      int count = ((catalog = CacheRegistry.getSerCache().getGroup(key)) != null)?catalog.countPending():0;
      if(count == 1) {
        badge = StringTable.get(223);
      }
      else if(count > 1) {
        String[] args = {Integer.toString(count)};
        badge = StringTable.get(224,args);
      }
    }
    return badge;
  }//end getSubtitle

  // the unread overlay, drawn small over the entry's icon
  public final BitmapImage getOverlayIcon() {
    Node tag;
    BitmapImage badge = null;
    // Kind 15 looks up its full name; the prefix branch below is used otherwise.
    if(this.kind == 15 && (tag = CacheRegistry.getStrCache().get(this.getName())).hasLabels()) {
      badge = unreadOverlay;
    }
    else if(this.getName().indexOf("inbox_service_") != -1) {
      String key = this.getName().substring("inbox_service_".length());
      Node tagRec;
      if((tagRec = CacheRegistry.getStrCache().get(key)).hasLabels()) {
        badge = unreadOverlay;
      }
    }
    return badge;
  } //end getOverlayIcon

  public final void writeTo(OutputStream out) throws IOException {
    super.writeTo(out);
    DataOutputStream outputStream = new DataOutputStream(out);
    // Written after the base fields; readFrom reads the short back in the same place.
    outputStream.writeShort(this.kind);
  } //end writeTo

  public final short getTypeId() {
    return 12289;
  }

  public final void readFrom(InputStream in) throws IOException {
    super.readFrom(in);
    DataInputStream inputStream = new DataInputStream(in);
    this.kind = inputStream.readShort();
  } //end readFrom

  public final boolean isHighlighted() {
    return ServiceActions.runAction(this.kind);
  }

}//end class InboxItem
