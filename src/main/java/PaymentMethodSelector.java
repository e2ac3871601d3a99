import java.util.Vector;

/**
 * Leads the user of a purchase from the purchase options to a payment method: it shows the
 * screens through its DisplayController and passes each choice on to the purchase.
 */
public final class PaymentMethodSelector {

    private final PurchaseItem2 purchase;
    private final Vector purchaseItems;
    private final DisplayController display;
    private PurchaseItem selectedItem;
    private PaymentInfo selectedInfo;

    /**
     * @param purchase the purchase the choices are for
     * @param purchaseItems its purchase options (PurchaseItem)
     */
    public PaymentMethodSelector(PurchaseItem2 purchase, Vector purchaseItems) {
        this.purchase = purchase;
        this.purchaseItems = purchaseItems;
        // The controller gets this selector, so the screens can report choices back to it.
        this.display = new DisplayController(this);
    }

    /**
     * Shows the detail form of the purchase options.
     */
    public final void showMethods() {
        display.showDetail(purchaseItems);
    }

    /**
     * An option was chosen and goes to the purchase; null, when there is no option to choose,
     * abandons the purchase.
     */
    public final void setMethodList(PurchaseItem item) {
        // Kept so that updateMethodChoices shows the payment methods of this option.
        selectedItem = item;
        if (item == null) {
            purchase.cancel(false);
        } else {
            purchase.selectOption(item);
        }
    }

    /**
     * A payment method was chosen: a method that needs a code asks for it first, any other
     * starts the purchase. Null, when there is no method, abandons the purchase.
     */
    public final void setSelectedMethod(PaymentInfo info) {
        // Kept so that submitPayment can pass on the method together with the code entered later.
        selectedInfo = info;
        if (info == null) {
            purchase.cancel(false);
        } else if (info.isInputRequired()) {
            display.showInputForm();
        } else {
            // A method without input purchases with a null code.
            purchase.purchase(info, null);
        }
    }

    /**
     * The code entered for the chosen method starts the purchase.
     */
    public final void submitPayment(String input) {
        purchase.purchase(selectedInfo, input);
    }

    /**
     * Puts the detail form back under the top screen if it is no longer stacked.
     */
    public final void showAvailableMethods() {
        display.showDetailIfNeeded(purchaseItems);
    }

    /**
     * Shows the payment methods of the chosen option.
     */
    public final void updateMethodChoices() {
        display.showMainList(selectedItem.getPaymentMethods());
    }

    /**
     * The detail form was left with another command than proceed: the purchase is cancelled.
     */
    public final void showAlert() {
        purchase.cancel(true);
    }

    /**
     * Removes every screen of the selector.
     */
    public final void refresh() {
        display.dismissAll();
    }
}
