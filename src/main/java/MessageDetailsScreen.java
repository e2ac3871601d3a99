import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The confirmation screen of a purchase: the chosen option with its price and the payment method.
 * SEND confirms the purchase, any other command cancels it.
 */
public final class MessageDetailsScreen implements CommandHandler {

    private final PurchaseItem2 owner;
    private Form form;

    public MessageDetailsScreen(PurchaseItem2 owner) {
        this.owner = owner;
    }

    /**
     * Builds the form and shows it in place of an earlier one.
     *
     * @param item the chosen option; its label and price are shown under its name
     * @param headline title of the form
     * @param paymentName name of the payment method
     * @param paymentData the code entered for the method, or null
     */
    public final void showDetails(PurchaseItem item, String headline, String paymentName,
            String paymentData) {
        StringBuffer text = new StringBuffer();
        text.append(item.getLabel()).append('\n');
        // Subscriptions show the price with its extra text, as the detail form does.
        if (item.getPurchaseType() == 1) {
            // The price and the extra text go into string 328 as its two arguments.
            text.append(StringTable.get(328, new String[] { item.getPrice(), item.getExtra() }));
        } else {
            text.append(item.getPrice());
        }
        Form details = new Form(headline);
        details.append(new StringItem(item.getName(), text.toString()));
        // paymentData may be null; the item then has a label and no text.
        details.append(new StringItem(paymentName, paymentData));
        // The field is switched before the push, so commands from the new form pass the check in
        // onCommand; the old form comes off only after the new one is on top.
        Form old = form;
        form = details;
        DisplayManager.getInstance().push(details, this);
        DisplayManager.getInstance().remove(old);
    }

    /**
     * Removes the form.
     */
    public final void close() {
        DisplayManager.getInstance().remove(form);
        form = null;
    }

    public final void handleCommand(CommandBinder binder, Displayable displayable) {
        binder.addCommand(ScreenController.SEND_COMMAND);
        binder.addCommand(ScreenController.CANCEL_COMMAND);
    }

    public final void onCommand(MenuItem command, Displayable displayable) {
        // Commands from any form other than the current one are ignored.
        if (displayable != form) {
            return;
        }
        // The form is removed before the owner reacts, so it is already gone when confirm or
        // cancel shows another screen.
        close();
        if (command == ScreenController.SEND_COMMAND) {
            owner.confirm();
        } else {
            owner.cancel(true);
        }
    }

    public final void onSelection(short type, Displayable displayable) {
    }
}
