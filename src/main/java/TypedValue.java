/*
 * A named, persisted value with a default and a type code that may be set to 1 or 2. Type 1 holds
 * an Integer that getInt and getString both read. Any other type leaves getInt at 0 and has
 * getString cast the value to String. setDefaultValue sets both default and current, and reset
 * goes back to the default. writeTo stores name, default, value and type in that order, which
 * readFrom expects.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TypedValue implements Persistable {
  //Instance variables
  private short valueType;
  private Object defaultValue;
  private Object value;
  private String name;

  public TypedValue(String name) {
    this.name = name;
  }

  public TypedValue() {
  }

  public final String getName() {
    return this.name;
  }

  public final int getInt() {
    int result = 0;
    // Example: type 1 with Integer 7 gives 7; type 2 gives 0 whatever the value.
    if(this.valueType == 1) {
      result = ((Integer)this.value).intValue();
    }
    return result;
  }

  public final String getString() {
    String text;
    if(this.valueType == 1) {
      text = ((Integer)this.value).toString();
    }
    else {
      text = (String)this.value;
    }
    return text;
  }

  public final void reset() {
    this.value = this.defaultValue;
  }

  public final void setDefaultValue(Object value) {
    // The current value is also replaced, so a later reset returns to this value.
    this.defaultValue = value;
    this.value = value;
  }

  public final void setValueType(short valueType) {
    // Any code other than 1 or 2 is rejected and the old type is kept.
    if(valueType != 1 && valueType != 2) {
      throw new IllegalArgumentException();
    }
    this.valueType = valueType;
  }

  public final void setValue(Object value) {
    this.value = value;
  }

  public final void readFrom(InputStream in) throws IOException {
    DataInputStream inputStream = new DataInputStream(in);
    // Read order must match writeTo: name, default, value, then the type short.
    this.name = (String)ObjectSerializer.readObject(inputStream);
    this.defaultValue = ObjectSerializer.readObject(inputStream);
    this.value = ObjectSerializer.readObject(inputStream);
    this.valueType = inputStream.readShort();
  }

  public final void writeTo(OutputStream out) throws IOException {
    DataOutputStream outputStream = new DataOutputStream(out);
    ObjectSerializer.writeObject(this.name,outputStream);
    ObjectSerializer.writeObject(this.defaultValue,outputStream);
    ObjectSerializer.writeObject(this.value,outputStream);
    outputStream.writeShort(this.valueType);
  }

  public final short getTypeId() {
    return 16398;
  }

}//end class TypedValue
