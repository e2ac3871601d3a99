import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Start-up jobs: launch, first-run prompt, start-up error, root menu, exit (J1-J5, J24). */
public class StartTest {

    /** Root menu entries, as the list shows them (display names of the visible children of root). */
    static Vector<String> rootEntries(Emu emu) {
        Object root = emu.call("Navigator", "getInstance");
        Object node = Emu.on(Emu.on(root, "getRootList"), "getOption");
        Vector<String> names = new Vector<String>();
        for (Object child : (Vector<?>) Emu.on(node, "getVisibleChildren")) names.add((String) Emu.on(child, "getName"));
        return names;
    }

    @Test
    public void launchShowsSplashThenFirstRunPromptThenRootMenu() {
        Emu emu = Emu.start();
        Displayable prompt = emu.waitFor("TimedAlert");
        assertEquals("S108", prompt.getTitle());
        assertEquals("S109 S222", ((Alert) prompt).getString());
        emu.command("S60");
        Displayable list = emu.waitFor("GameCanvas");
        emu.paint();
        assertEquals("[s42, old, f1, alerts, main_help, tell]", rootEntries(emu).toString());
        assertTrue(Emu.labels(list).containsAll(java.util.Arrays.asList("S395", "S400")));
    }
}
