import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One purchase option of a service (keyed by SKU), read from a descriptor file: its texts, price,
 * level, purchase type (1 subscription, 2 one-off) and the payment methods it accepts.
 */
public final class PurchaseItem {

    private String sku;
    private String name;
    private String label;
    private String price;
    private String extra;
    private String note;
    private int level;
    private int purchaseType;
    /**
     * Starts empty so findEntry and getPaymentMethods work before readLegacy runs.
     */
    private Vector paymentMethods = new Vector();

    public PurchaseItem() {
    }

    /**
     * Reads one option record. All values are ObjectSerializer values: sku, name, label, price,
     * extra, note (String or null), level, purchaseType (Integer), the number of payment methods
     * (Integer), then per method paymentType (Integer), displayName (String), inputRequired
     * (Boolean) and the SMS messages (Hashtable or null).
     */
    public final void readLegacy(DataInputStream in) throws IOException {
        // Each read takes the next value from the stream, so this order must match the descriptor
        // file exactly.
        sku = (String) ObjectSerializer.readObject(in);
        name = (String) ObjectSerializer.readObject(in);
        label = (String) ObjectSerializer.readObject(in);
        price = (String) ObjectSerializer.readObject(in);
        extra = (String) ObjectSerializer.readObject(in);
        note = (String) ObjectSerializer.readObject(in);
        // A null or non-Integer value here throws NullPointerException or ClassCastException
        // rather than giving a default.
        level = ((Integer) ObjectSerializer.readObject(in)).intValue();
        purchaseType = ((Integer) ObjectSerializer.readObject(in)).intValue();
        int count = ((Integer) ObjectSerializer.readObject(in)).intValue();
        // Replaces any earlier list; a negative count makes the Vector constructor throw
        // IllegalArgumentException.
        paymentMethods = new Vector(count);
        for (int i = 0; i < count; i++) {
            int paymentType = ((Integer) ObjectSerializer.readObject(in)).intValue();
            String displayName = (String) ObjectSerializer.readObject(in);
            // A null flag throws NullPointerException.
            boolean inputRequired = ((Boolean) ObjectSerializer.readObject(in)).booleanValue();
            Hashtable smsMessages = (Hashtable) ObjectSerializer.readObject(in);
            paymentMethods.addElement(new PaymentInfo(paymentType, displayName, inputRequired,
                    smsMessages));
        }
    }

    public final String getSku() {
        return sku;
    }

    /**
     * 1 subscription, 2 one-off purchase.
     */
    public final int getPurchaseType() {
        return purchaseType;
    }

    /**
     * The payment method of the given payment type, or null.
     */
    public final PaymentInfo findEntry(int paymentType) {
        // When two methods share a payment type, the first in descriptor order wins.
        for (Enumeration e = paymentMethods.elements(); e.hasMoreElements();) {
            PaymentInfo info = (PaymentInfo) e.nextElement();
            if (info.getPaymentType() == paymentType) {
                return info;
            }
        }
        return null;
    }

    /**
     * The payment methods (PaymentInfo) in descriptor order.
     */
    public final Vector getPaymentMethods() {
        // The live Vector, not a copy; changes made by a caller show here.
        return paymentMethods;
    }

    public final String getName() {
        return name;
    }

    public final String getLabel() {
        return label;
    }

    public final String getPrice() {
        return price;
    }

    public final String getExtra() {
        return extra;
    }

    public final String getNote() {
        return note;
    }

    /**
     * 1, 2 or 3.
     */
    public final int getLevel() {
        return level;
    }
}
