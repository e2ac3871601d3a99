/*
 * Reads one page description from a TokenReader in a fixed token order: the page type, a
 * type-specific body, then commands with their keys, optional handlers and sub-actions. After each
 * nextToken call the value is taken from the reader's number or token field. tr and this.tokenizer
 * hold the same reader, so both read the current token. Text passed through resolve has its '@'
 * tokens substituted; if any was present, the pieces are recorded and publish sends a feedback
 * request at the end. readEntries separately reads typed defaults into a CountingCache.
 */
import java.util.Vector;

// Builds a screen, its items and its command tree from the tokens of a TokenReader.
public final class ScriptReader {
    private final TokenReader tokenizer;
    private Screen page;
    private final String name;
    private String value;
    /**
     * Set by resolve when any text contained a token; readPage then calls publish once at the end.
     */
    private boolean needsPublish = false;

    public ScriptReader(String name, String value, TokenReader tokenizer) {
        this.name = name;
        this.value = value;
        this.tokenizer = tokenizer;
    }

    /**
     * An unknown page, item, component, text or list kind throws AppException with StringTable
     * entry 135, and tokens already consumed are not restored.
     */
    public final void readPage() throws AppException {
        TokenReader tr = this.tokenizer;
        tr.nextToken();
        // Type 1 is a TextScreen (style, text kind, text), type 2 a FormPage (subtitle, item
        // count, items) and type 3 a ScreenBuilder (subtitle, component count, components).
        switch ((short)tr.number) {
            case 1: {
                TextScreen lp = new TextScreen(this.name, this.value);
                this.page = lp;
                tr = this.tokenizer;
                tr.nextToken();
                ((TextScreen)this.page).setStyle((short)tr.number);
                tr = this.tokenizer;
                tr.nextToken();
                int dataKind = (int)tr.number;
                tr = this.tokenizer;
                tr.nextToken();
                // Text kind 2 carries literal text, resolved for tokens; kind 1 carries a numeric
                // text id.
                if (dataKind == 2) {
                    String resolved = this.resolve(this.tokenizer.token);
                    ((TextScreen)this.page).setText(resolved);
                    break;
                }
                if (dataKind == 1) {
                    ((TextScreen)this.page).setTextId((int)this.tokenizer.number);
                    break;
                }
                throw new AppException(StringTable.get(135));
            }
            case 2: {
                FormPage action = new FormPage(this.name, this.value);
                this.page = action;
                tr = this.tokenizer;
                tr.nextToken();
                ((FormPage)this.page).setSubtitle(this.tokenizer.token);
                tr = this.tokenizer;
                tr.nextToken();
                int actionCount = (int)tr.number;
                // Each form item is its name, its type, then type-specific fields. Type 1 is text
                // (kind, then text or id), 3 an image name, 4 label, initial text and max size,
                // and 5 a choice group.
                while (actionCount > 0) {
                    tr.nextToken();
                    String itemName = this.tokenizer.token;
                    tr.nextToken();
                    BaseItem item;
                    switch ((short)tr.number) {
                        case 1: {
                            TextStringItem text = new TextStringItem(itemName, this.page);
                            tr.nextToken();
                            int textKind = (int)tr.number;
                            if (textKind == 2) {
                                tr.nextToken();
                                text.setText(this.resolve(this.tokenizer.token));
                            } else {
                                if (textKind != 1) {
                                    throw new AppException(StringTable.get(135));
                                }
                                tr.nextToken();
                                text.setTextId((int)tr.number);
                            }
                            item = text;
                            break;
                        }
                        case 3: {
                            ImageElement image = new ImageElement(itemName, this.page);
                            tr.nextToken();
                            image.setImageName(this.tokenizer.token);
                            item = image;
                            break;
                        }
                        case 4: {
                            InputElement input = new InputElement(itemName, this.page);
                            tr.nextToken();
                            input.setLabel(this.tokenizer.token);
                            tr.nextToken();
                            input.setText(this.tokenizer.token);
                            tr.nextToken();
                            input.setMaxSize((int)tr.number);
                            item = input;
                            break;
                        }
                        case 5: {
                            ChoiceOption choice = new ChoiceOption(itemName, this.page);
                            tr.nextToken();
                            choice.setTitle(this.tokenizer.token);
                            tr.nextToken();
                            choice.setChoiceType((int)tr.number);
                            tr.nextToken();
                            short listKind = (short)tr.number;
                            tr.nextToken();
                            int choiceCount = (int)tr.number;
                            // 1: numeric choice ids, 2: text choices
                            if (listKind == 1) {
                                int[] ids = new int[choiceCount];
                                // j counts down while the index ids.length - j counts up, so for
                                // choiceCount 3 the ids land at 0, 1 and 2 in stream order.
                                for (int j = choiceCount; j > 0; --j) {
                                    tr.nextToken();
                                    ids[ids.length - j] = (int)tr.number;
                                }
                                choice.setChoiceIds(ids);
                            } else {
                                if (listKind != 2) {
                                    throw new AppException(StringTable.get(135));
                                }
                                String[] labels = new String[choiceCount];
                                for (int j = choiceCount; j > 0; --j) {
                                    tr.nextToken();
                                    String label = this.resolve(this.tokenizer.token);
                                    labels[labels.length - j] = label;
                                }
                                choice.setChoices(labels);
                            }
                            item = choice;
                            break;
                        }
                        default: {
                            throw new AppException(StringTable.get(135));
                        }
                    }
                    this.page.addListener(item);
                    --actionCount;
                }
                break;
            }
            case 3: {
                ScreenBuilder builder = new ScreenBuilder(this.name, this.value);
                this.page = builder;
                tr = this.tokenizer;
                tr.nextToken();
                ((ScreenBuilder)this.page).setSubtitle(this.tokenizer.token);
                tr = this.tokenizer;
                tr.nextToken();
                int count = (int)tr.number;
                while (count > 0) {
                    tr = this.tokenizer;
                    tr.nextToken();
                    ComponentElement component;
                    switch ((short)tr.number) {
                        case 2: {
                            SkinImageRef cmp = new SkinImageRef(this.page);
                            tr = this.tokenizer;
                            tr.nextToken();
                            cmp.setImageName(this.tokenizer.token);
                            component = cmp;
                            break;
                        }
                        case 3: {
                            ReferenceProperty prop = new ReferenceProperty(this.page);
                            tr = this.tokenizer;
                            tr.nextToken();
                            String ref = this.tokenizer.token;
                            // Only references that contain a token go through resolve, so plain
                            // references neither trigger publishing nor add pending pieces.
                            if (AppLauncher.containsToken(ref)) {
                                ref = this.resolve(ref);
                            }
                            prop.setReference(ref);
                            component = prop;
                            break;
                        }
                        default: {
                            throw new AppException(StringTable.get(135));
                        }
                    }
                    this.page.addListener(component);
                    --count;
                }
                break;
            }
            default: {
                throw new AppException(StringTable.get(135));
            }
        }
        // Command list: each entry is label, command type, action type, value, keys, handler
        // flag, then its sub-actions.
        tr = this.tokenizer;
        tr.nextToken();
        int count = (int)tr.number;
        while (count > 0) {
            tr = this.tokenizer;
            tr.nextToken();
            String label = this.tokenizer.token;
            tr = this.tokenizer;
            tr.nextToken();
            MenuItem command = new MenuItem(label, (int)tr.number, 0);
            ScheduledAction action = new ScheduledAction(this.page, this.name, this.value);
            tr = this.tokenizer;
            tr.nextToken();
            action.setActionType((int)tr.number);
            action.setCommand(command);
            this.page.addCommand(action);
            tr = this.tokenizer;
            tr.nextToken();
            action.setValue(this.tokenizer.token);
            // Top-level actions read their value before keys and handler flags, while the
            // sub-actions below read keys and flags before their value; the two orders must stay
            // as they are.
            this.readChildren(action);
            this.readFlags(action);
            tr = this.tokenizer;
            tr.nextToken();
            int childCount = (int)tr.number;
            while (childCount > 0) {
                // Sub-actions get no MenuItem command and are attached to their parent action, not
                // to the page.
                ScheduledAction subAction = new ScheduledAction(this.page, this.name, this.value);
                tr = this.tokenizer;
                tr.nextToken();
                subAction.setActionType((int)tr.number);
                this.readChildren(subAction);
                this.readFlags(subAction);
                tr = this.tokenizer;
                tr.nextToken();
                subAction.setValue(this.tokenizer.token);
                action.addChild(subAction);
                --childCount;
            }
            --count;
        }
        // Publishing happens once per page, after all commands are read, however many texts
        // contained tokens.
        if (this.needsPublish) {
            this.publish();
        }
    }

    public final Screen getPage() {
        return this.page;
    }

    /**
     * Reads a count, then for each entry its name, value type and default: type 1 stores the
     * number as an Integer, type 2 the token text. Any other type throws AppException after its
     * default token was consumed, with earlier entries already added to dest. A count of zero or
     * less adds nothing.
     */
    public final void readEntries(CountingCache dest) throws AppException {
        TokenReader tr = this.tokenizer;
        tr.nextToken();
        int n = (int)tr.number;
        for (int i = n; i > 0; --i) {
            tr = this.tokenizer;
            tr.nextToken();
            String value = this.tokenizer.token;
            TypedValue sa = new TypedValue(value);
            tr = this.tokenizer;
            tr.nextToken();
            short t = (short)tr.number;
            sa.setValueType(t);
            tr = this.tokenizer;
            tr.nextToken();
            if (t == 1) {
                sa.setDefaultValue(new Integer((int)this.tokenizer.number));
            } else {
                if (t != 2) {
                    throw new AppException(StringTable.get(135));
                }
                sa.setDefaultValue(this.tokenizer.token);
            }
            dest.addListener(sa);
        }
    }

    /**
     * Substitution with '@' always runs. Only when the original text holds a token are its pieces
     * recorded as pending on the page and appended to the PreferenceStore list under this name. It
     * uses this.page, so it may be called only after the page object exists, as every call in this
     * class is.
     */
    private String resolve(String original) {
        String resolved = AppLauncher.substituteTokens(original, this.name, this.value, '@');
        if (AppLauncher.containsToken(original)) {
            this.needsPublish = true;
            Vector tokens = AppLauncher.splitAtTokens(original);
            this.page.addPending(tokens);
            PreferenceStore.getInstance();
            PreferenceStore.addAllToList(this.name, tokens);
        }
        return resolved;
    }

    /**
     * Reads a key count and then that many key tokens; a count of zero or less reads nothing more.
     */
    private void readChildren(ScheduledAction action) {
        TokenReader tr = this.tokenizer;
        tr.nextToken();
        int n = (int)tr.number;
        while (n > 0) {
            tr = this.tokenizer;
            tr.nextToken();
            action.addKey(this.tokenizer.token);
            --n;
        }
    }

    private void readFlags(ScheduledAction dest) {
        TokenReader tr = this.tokenizer;
        tr.nextToken();
        // Only the exact token "T" introduces a handler; any other token ends the flags with
        // nothing more read.
        boolean hasHandler = tr.token.equals("T");
        if (hasHandler) {
            tr = this.tokenizer;
            tr.nextToken();
            // The event number is cast to byte, so values outside -128..127 wrap; for example, 200
            // becomes -56.
            byte event = (byte)tr.number;
            RecordValue ev = new RecordValue(event);
            // token kind 2 is numeric, anything else is text
            if (this.tokenizer.nextToken() == 2) {
                int value = (int)this.tokenizer.number;
                ev.setValue(new Integer(value));
            } else {
                ev.setValue(this.tokenizer.token);
            }
            // The extra field follows the same rule: an Integer if the token is numeric, otherwise
            // the token text.
            if (this.tokenizer.nextToken() == 2) {
                int sc = (int)this.tokenizer.number;
                ev.setExtra(new Integer(sc));
            } else {
                ev.setExtra(this.tokenizer.token);
            }
            tr = this.tokenizer;
            tr.nextToken();
            // Data and key are taken as text whatever the token kind.
            ev.setData(this.tokenizer.token);
            tr = this.tokenizer;
            tr.nextToken();
            ev.setKey(this.tokenizer.token);
            dest.setHandler(ev);
        }
    }

    private void publish() {
        PreferenceStore.getInstance();
        // The list includes the token pieces that resolve appended under this name.
        String tokens = PreferenceStore.getList(this.name);
        try {
            RequestPacket resp = RequestBuilder.getInstance().requestFeedback(this.name, tokens, null);
            AppLauncher.send(resp, null);
        }
        catch (ProtocolException protocolException) {
            return;
        }
    }
}
