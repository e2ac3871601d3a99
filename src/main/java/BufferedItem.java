import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BufferedItem extends NodeMetadata {

  //Instance variables
  private int size;
  private MenuItem widget;
  // State text of an action entry; ServiceActions.processItem recomputes it, so it is not stored.
  private boolean alertVisible;
  private String alertText;

  protected BufferedItem(String key,int size) {
    super(key);
    this.size = size;
  }

  protected BufferedItem() {
  }

  /**
   * The widget is built lazily from the stored size and kept afterwards.
   */
  public final MenuItem getCommand() {
    if(this.widget == null) {
      this.widget = new MenuItem(this.size, 8, 0);
    }
    return this.widget;
  }

  public abstract short getTypeId();

  /**
   * The size follows the base fields; subclasses append their own after it.
   */
  public void readFrom(InputStream in) throws IOException {
    super.readFrom(in);
    DataInputStream inputStream = new DataInputStream(in);
    this.size = inputStream.readInt();
  } //end readFrom

  public void writeTo(OutputStream out) throws IOException {
    super.writeTo(out);
    DataOutputStream outputStream = new DataOutputStream(out);
    outputStream.writeInt(this.size);
  } //end writeTo

  public abstract boolean isHighlighted();

  /**
   * Sets the state text; while it is visible, ServiceActions.runAction shows it instead of acting.
   */
  public final void update(boolean alertVisible,String text) {
    this.alertVisible = alertVisible;
    this.alertText = text;
  }

  public final boolean hasAlert() {
    return this.alertVisible;
  }

  public final String getAlertText() {
    return this.alertText;
  }

}
// end class definition
