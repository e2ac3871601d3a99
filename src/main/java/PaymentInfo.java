import java.util.Hashtable;

/**
 * One way to pay for a purchase option: its payment type (sent with the purchase request), the
 * name shown in the list of methods, whether the user must enter a code for it, and the
 * premium-SMS messages that go with the request.
 */
public final class PaymentInfo {

    private final int paymentType;
    private final String displayName;
    private final boolean inputRequired;
    /**
     * Stored as passed in, without a copy.
     */
    private final Hashtable smsMessages;

    public PaymentInfo(int paymentType, String displayName, boolean inputRequired,
            Hashtable smsMessages) {
        this.paymentType = paymentType;
        this.displayName = displayName;
        this.inputRequired = inputRequired;
        this.smsMessages = smsMessages;
    }

    public final int getPaymentType() {
        return paymentType;
    }

    public final String getDisplayName() {
        return displayName;
    }

    /**
     * True when the method asks the user for a numeric code before the purchase.
     */
    public final boolean isInputRequired() {
        // When true, the selector asks for a code before purchasing; otherwise the purchase starts
        // with a null code.
        return inputRequired;
    }

    /**
     * The premium-SMS messages of this method, or null.
     */
    public final Hashtable getSmsMessages() {
        return smsMessages;
    }
}
