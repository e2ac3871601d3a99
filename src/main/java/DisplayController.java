/*
 * Runs a payment-method selection flow over four screens: a list of payment entries, a detail form
 * describing purchase items, an optional list for choosing among several items, and a one-field
 * input form. Each show method builds or reuses a screen and pushes it on the DisplayManager
 * singleton with this object as handler. onCommand identifies the screen by reference against the
 * stored fields and reports each choice to the PaymentMethodSelector given at construction, while
 * handleCommand supplies each screen's commands. buildDetailForm must run before the detail
 * screens are shown, since it creates them.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class DisplayController implements CommandHandler {

    private final PaymentMethodSelector listener;
    private List mainList;
    private List detailList;
    private Form detailForm;
    /**
     * Payment entries from the last showMainList call; index i matches row i of mainList because
     * rows are appended in the vector's order.
     */
    private Vector entries;
    /**
     * Purchase items from the last buildDetailForm call; when there are several, index i matches
     * row i of detailList.
     */
    private Vector detailItems;
    private Form inputForm;

    public DisplayController(PaymentMethodSelector paymentMethodSelector) {
        listener = paymentMethodSelector;
    }

    /**
     * Screens are matched by reference, so a displayable not held in these fields falls through
     * every branch and is ignored. On each screen any other command closes that screen, and on the
     * detail form it also asks the listener for an alert.
     */
    public final void onCommand(MenuItem command, Displayable displayable) {
        if (displayable == mainList) {
            if (command == MenuItem.PRIMARY) {
                listener.setSelectedMethod((PaymentInfo) entries.elementAt(mainList.getSelectedIndex()));
                return;
            }

            DisplayManager.getInstance().remove(displayable);
            return;
        }

        if (displayable == detailForm) {
            if (command == ServiceActions.confirmCommand) {
                // A single item has no chooser list, because buildDetailForm leaves detailList
                // null, so that item is reported directly instead of pushing a list.
                if (detailItems.size() == 1) {
                    listener.setMethodList((PurchaseItem) detailItems.elementAt(0));
                    return;
                }

                DisplayManager.getInstance().push(detailList, this);
                return;
            }

            listener.showAlert();
            DisplayManager.getInstance().remove(detailForm);
            return;
        }

        if (displayable == detailList) {
            if (command == MenuItem.PRIMARY) {
                listener.setMethodList((PurchaseItem) detailItems.elementAt(detailList.getSelectedIndex()));
                return;
            }

            DisplayManager.getInstance().remove(detailList);
            return;
        }

        if (displayable == inputForm) {
            if (command == ScreenController.SEND_COMMAND) {
                String input;
                // Only a non-empty entry is submitted; an empty field shows an error and leaves
                // the form open for another try.
                if ((input = ((TextField) inputForm.get(0)).getString()) != null && input.length() != 0) {
                    listener.submitPayment(input);
                    return;
                }

                AlertDialog.showError(StringTable.get(359));
                return;
            }

            DisplayManager.getInstance().remove(inputForm);
            return;
        }

    }

    /**
     * The form is built once and reused, so earlier text stays in the field on later shows. The
     * field holds at most 20 characters with constraint 2, TextField.NUMERIC.
     */
    public final void showInputForm() {
        if (inputForm == null) {
            Form inputForm = new Form(StringTable.get(284));
            this.inputForm = inputForm;
            inputForm.append(new TextField(StringTable.get(283), "", 20, 2));
        }
        DisplayManager.getInstance().push(inputForm, this);
    }

    public final void onSelection(short i, Displayable displayable) {
    }

    public final void dismissAll() {
        DisplayManager.getInstance().remove(detailForm);
        DisplayManager.getInstance().remove(detailList);
        DisplayManager.getInstance().remove(mainList);
        DisplayManager.getInstance().remove(inputForm);
    }

    /**
     * A new list replaces any earlier one on each call. With an empty vector nothing is pushed;
     * the listener is told null for both the item and the method instead.
     */
    public final void showMainList(Vector vector) {
        entries = vector;

        mainList = new List(StringTable.get(257), List.IMPLICIT);
        mainList.setFitPolicy(Choice.TEXT_WRAP_ON);

        Enumeration enumeration = entries.elements();
        while (enumeration.hasMoreElements()) {
            PaymentInfo paymentInfo = (PaymentInfo) enumeration.nextElement();
            mainList.append(paymentInfo.getDisplayName(), null);
        }
        if (entries.size() > 0) {
            DisplayManager.getInstance().push(mainList, this);
            return;
        }

        listener.setMethodList(null);
        listener.setSelectedMethod(null);
    }

    public final void showDetail(Vector purchaseItems) {
        buildDetailForm(purchaseItems);
        DisplayManager.getInstance().push(detailForm, this);
    }

    /**
     * The input form gets SEND and, since that branch does not return, also OPEN; the detail form
     * gets only confirm and delete; every other screen gets only OPEN.
     */
    public final void handleCommand(CommandBinder commandBinder, Displayable displayable) {
        if (displayable == inputForm) {
            commandBinder.addCommand(ScreenController.SEND_COMMAND);
        } else  if (displayable == detailForm) {
            commandBinder.addCommand(ServiceActions.confirmCommand);
            commandBinder.addCommand(ScreenController.DELETE_COMMAND);
            return;
        }
        commandBinder.addCommand(ScreenController.OPEN_COMMAND);
    }

    /**
     * The detail screens are built only on the first call, so later calls ignore purchaseItems.
     * When the form is not already managed, it and then any chooser list are inserted beneath the
     * current top screen rather than shown on top.
     */
    public final void showDetailIfNeeded(Vector purchaseItems) {
        if (detailForm == null) {
            buildDetailForm(purchaseItems);
        }
        if (!DisplayManager.getInstance().contains(detailForm)) {
            DisplayManager.getInstance().insertBeforeTop(detailForm, this);
            if (detailList != null) {
                DisplayManager.getInstance().insertBeforeTop(detailList, this);
            }
        }
    }

    /**
     * Requires at least one item, since the first element is read unconditionally; that item's
     * purchase type decides the text format for every item.
     */
    private void buildDetailForm(Vector vector) {
        detailItems = vector;


        boolean isStream = ((PurchaseItem) vector.elementAt(0)).getPurchaseType() == 1;

        boolean isMultiple = vector.size() > 1;
        detailForm = new Form(StringTable.get(31));
        // A chooser list is created only for several items; otherwise there is none.
        this.detailList = isMultiple ? new List(StringTable.get(287), Choice.IMPLICIT) : null;

        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < vector.size(); i++) {
            PurchaseItem purchaseItem = (PurchaseItem) vector.elementAt(i);
            stringBuffer.setLength(0);
            stringBuffer.append(purchaseItem.getLabel()).append('\n');

            String levelDescription;
            if (isStream) {
                stringBuffer.append(StringTable.get(328, new String[]{ purchaseItem.getPrice(), purchaseItem.getExtra() } )).append('\n');
                levelDescription = null;
                // Levels 1, 3 and 2 map to strings 82, 83 and 84; any other level leaves
                // levelDescription null when it is passed into string 80.
                switch (purchaseItem.getLevel()) {
                    case 1:
                        levelDescription = StringTable.get(82);
                        break;
                    case 3:
                        levelDescription = StringTable.get(83);
                        break;
                    case 2:
                        levelDescription = StringTable.get(84);
                        break;
                }
                stringBuffer.append(StringTable.get(80, new String[]{ purchaseItem.getNote(), levelDescription } ));
            } else {
                stringBuffer.append(purchaseItem.getPrice());
            }

            StringItem stringItem = new StringItem(purchaseItem.getName(), stringBuffer.toString());
            detailForm.append(stringItem);
            if (isMultiple) {
                detailList.append(purchaseItem.getName(), null);
            }
        }
    }
}
