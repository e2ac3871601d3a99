/*
 * A screen that shows one fixed message picked by its kind code. Its subtitle is StringTable entry
 * 188 filled with the localized text for its info code. createDisplayable wraps the message in a
 * ReferenceProperty on a fresh ScreenBuilder, keeps the result and asks for an ad, whose ticker
 * setValue applies to it. Only kind and info code are serialized, and readFrom rebuilds the
 * subtitle from them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

public class MessagePage extends Screen {
    private int kind;

    private int infoCode;

    private Displayable displayable;

    public MessagePage(String screenName, int kind, int infoCode) {
        super(screenName, "example");
        this.kind = kind;
        this.infoCode = infoCode;
        this.setSubtitle(StringTable.get(188, new String[]{Localizer.getMessage(this.infoCode)}));
    }

    public MessagePage() {
    }

    @Override
    public final Displayable createDisplayable() {
        String content;
        // A new ScreenBuilder is made on every call, so the displayable kept for setValue is
        // always the most recently built one.
        ScreenBuilder builder = new ScreenBuilder(this.getName(), "example");
        builder.setSubtitle(this.getSubtitle());
        ReferenceProperty reference = new ReferenceProperty(builder);
        // Each recognized kind selects one StringTable entry: kind 183 gives entry 178 and kind
        // 201 gives entry 187. Any other kind leaves the reference null.
        switch (this.kind) {
            case 183: {
                content = StringTable.get(178);
                break;
            }
            case 200: {
                content = StringTable.get(184);
                break;
            }
            case 193: {
                content = StringTable.get(182);
                break;
            }
            case 195: {
                content = StringTable.get(181);
                break;
            }
            case 191: {
                content = StringTable.get(179);
                break;
            }
            case 192: {
                content = StringTable.get(180);
                break;
            }
            case 190: {
                content = StringTable.get(183);
                break;
            }
            case 184: {
                content = StringTable.get(176);
                break;
            }
            case 203: {
                content = StringTable.get(186);
                break;
            }
            case 202: {
                content = StringTable.get(185);
                break;
            }
            case 181: {
                content = StringTable.get(177);
                break;
            }
            case 201: {
                content = StringTable.get(187);
                break;
            }
            default: {
                content = null;
            }
        }
        reference.setReference(content);
        builder.addListener(reference);
        this.displayable = builder.createDisplayable();
        AdvertManager.getInstance().findAdWithCallback(this.getName(), (short)7, this);
        return this.displayable;
    }

    @Override
    public final void setValue(AdEntry ad) {
        super.setValue(ad);
        if (ad == null) return;
        Ticker ticker = ad.getTicker();
        // Before createDisplayable has run there is no displayable, so the ticker is dropped.
        if (this.displayable == null) return;
        this.displayable.setTicker(ticker);
    }

    @Override
    public final short getTypeId() {
        return 16401;
    }

    @Override
    public final void readFrom(InputStream in) throws IOException {
        super.readFrom(in);
        DataInputStream input = new DataInputStream(in);
        this.kind = input.readInt();
        this.infoCode = input.readInt();
        // The subtitle is not in the stream, so it is recomputed here exactly as in the
        // three-argument constructor.
        this.setSubtitle(StringTable.get(188, new String[]{Localizer.getMessage(this.infoCode)}));
    }

    @Override
    public final void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        DataOutputStream output = new DataOutputStream(out);
        // Written after the superclass state in the order readFrom reads them: kind, then info
        // code.
        output.writeInt(this.kind);
        output.writeInt(this.infoCode);
    }
}
