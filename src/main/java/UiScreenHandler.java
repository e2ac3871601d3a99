/*
 * Builds and tracks three kinds of screens for config commands: a token list, a numeric input form
 * and an item page. Each show method stores its screen in a field and hands it to DisplayManager
 * or AlertDialog with this object as the handler. onCommand then matches the screen that raised a
 * command against those fields by identity to pick the ConfigCommands callback, and handleCommand
 * picks which commands each screen carries. releaseScreens removes the stored screens again.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Handles the list, input and page screens shown for config commands.
 */
public final class UiScreenHandler implements CommandHandler {

    private final ConfigCommands configCommands;

    /**
     * Matched by identity in onCommand and handleCommand, so a later show call replaces the screen
     * that will be recognised.
     */
    private List listScreen;
    private Form inputForm;
    private ItemView currentPage;

    /**
     * Same order as the list entries, so a selected list index is also an index into this vector.
     */
    private Vector items;

    /**
     * Chooses between DELETE and OPEN in handleCommand for the input form and the list
     * respectively.
     */
    private boolean cancelable = false;
    private boolean multiSelect = false;

    public UiScreenHandler(ConfigCommands parent) {
        this.configCommands = parent;
    }

    public final void releaseScreens() {
        DisplayManager dmgr = DisplayManager.getInstance();
        dmgr.remove(inputForm);
        dmgr.remove(listScreen);
        // Only the page needs a null check here, because getForm is called on it.
        if (currentPage != null) {
            dmgr.remove(currentPage.getForm());
        }
    }

    public final void onCommand(MenuItem command,
            Displayable targetScreen) {

        // Checked before any screen matching, so DELETE from any screen dismisses the whole flow.
        if (command == ScreenController.DELETE_COMMAND) {
            configCommands.dismiss();
            return;
        }
        
        if (targetScreen == listScreen) {
            if (command == MenuItem.PRIMARY) {
                // With tokens [a, b], picking the second entry gives index 1 and passes token b.
                int sel = listScreen.getSelectedIndex();
                String token = (String) items.elementAt(sel);
                configCommands.setPaymentToken(token);
            } else {
                DisplayManager.getInstance().remove(listScreen);
            }
        }
        else if (targetScreen == inputForm) {
            if (command == ScreenController.SEND_COMMAND) {
                // The text field is always appended last by showInput, after the optional caption
                // item, so this index finds it with one or two items.
                int idx = inputForm.size() - 1;
                TextField field = (TextField) inputForm.get(idx);
                String shortcut = field.getString();
                configCommands.setLocation(shortcut);
            } else {
                DisplayManager.getInstance().remove(inputForm);
            }
        }
        else if (currentPage != null
                && targetScreen == currentPage.getForm()) {
            if (command == ScreenController.SEND_COMMAND) {
                String errorMessage;
                // On a validation error the alert is shown and startPurchase is skipped, leaving
                // the page open.
                if ((errorMessage = currentPage.getErrorMessage()) != null) {
                    // Show the validation error instead of proceeding.
                    String oldErrorMsg = errorMessage;
                    AlertDialog.showAlert(errorMessage);
                    return;
                }
                configCommands.startPurchase();
            } else {
                DisplayManager.getInstance().remove(currentPage.getForm());
            }
        }
    }

    public final void onSelection(short value, Displayable targetScreen) {
        // Not used.
    }

    public final void showList(Vector tokens, boolean multiple) {
        // A null or empty token vector shows no screen and reports a null token straight away.
        if (tokens == null || tokens.size() == 0) {
            configCommands.setPaymentToken(null);
            return;
        }

        this.multiSelect = multiple;

        this.items = tokens;
        listScreen = new List(StringTable.get(189), List.IMPLICIT);

        Enumeration item = tokens.elements();
        while (item.hasMoreElements()) {
            String token = (String) item.nextElement();
            listScreen.append(Localizer.translate(token), null);
        }
        DisplayManager.getInstance().push(listScreen, this);
    }
    
    public final void showInput(String defaultValue, boolean cancellable,
            String caption, boolean inputReadOnly) {

        this.cancelable = cancellable;
        
        // Set input field attributes
        int constraints = TextField.DECIMAL;

        // Create and show the Form.
        Form oldForm = inputForm;
        // The previous form is removed only after the new one has been pushed.
        inputForm = new Form(StringTable.get(73));
        if (caption != null) {
            // A read-only input shows the default value in the caption item itself instead of the
            // fixed text.
            String captionText = inputReadOnly
                    ? defaultValue
                    : StringTable.get(214);
            StringItem item = new StringItem(caption, captionText);
            inputForm.append(item);
        }
        String input = inputReadOnly
                ? StringTable.get(30)
                : StringTable.get(279);
        defaultValue = defaultValue == null ? "" : defaultValue;
        // The field holds at most 20 characters under the DECIMAL constraint.
        TextField field = new TextField(input, defaultValue, 20, constraints);
        field.setInitialInputMode("IS_LATIN_DIGITS");
        inputForm.append(field);
        DisplayManager.getInstance().push(inputForm, this);
        if (oldForm != null) {
            DisplayManager.getInstance().remove(oldForm);
        }
    }

    public final void handleCommand(CommandBinder binder, Displayable targetScreen) {
        if (targetScreen == inputForm) {
            // SEND is always attached to the input form; only the second command depends on
            // cancelable.
            binder.addCommand(ScreenController.SEND_COMMAND);
            if (cancelable) {
                binder.addCommand(ScreenController.DELETE_COMMAND);
            } else {
                binder.addCommand(ScreenController.OPEN_COMMAND);
            }
        } else if (targetScreen == listScreen) {
            if (multiSelect) {
                binder.addCommand(ScreenController.DELETE_COMMAND);
            } else {
                binder.addCommand(ScreenController.OPEN_COMMAND);
            }
        }
    }

    public final void showPage(ItemView page, boolean showAsDialog) {
        currentPage = page;
        page.setListener(this);
        
        boolean seldlg = false;
        // A page whose single item is a choice field sets flag 0x01 only if it allows more than
        // one selection; any other page always sets it.
        if (page.isSingleItemChoice()) {
            MultiChoiceField choice = (MultiChoiceField)
                    page.getFirstElement();
            seldlg = choice.getMaxSelections() > 1;
        } else {
            seldlg = true;
        }
        
        // Display flags passed on to AlertDialog.showScreen
        int flags = 0x00;
        if (seldlg) {
            flags |= 0x01;
        }
        // Exactly one of 0x80 or 0x200 is set; for example a dialog page with a one-selection
        // field gets flags 0x80.
        if (showAsDialog) {
            flags |= 0x80;
        } else {
            flags |= 0x200;
        }

        AlertDialog.showScreen(page.getForm(), flags, this);
    }
}
