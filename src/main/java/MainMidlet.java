/*
 * Starts the application in two stages. startApp shows a splash screen and hands the rest of
 * startup to a new thread running run(). That thread sets up record storage, may wipe stored data,
 * prepares settings, builds and shows the root view, and may first ask for a confirmation. The
 * started and starting flags are shared between the lifecycle callbacks and that thread, so a
 * repeated startApp does nothing and destroyApp exits through AppLauncher only after a complete
 * start. Any startup failure replaces the screen with an error form whose exit command ends the
 * midlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Runnable, CommandListener {
    /**
     * Set only as the last step of a successful run(); a declined prompt or an exception leaves it
     * false.
     */
    private boolean started = false;
    /**
     * True from the moment startApp begins until run() ends in its finally block, whether or not
     * startup succeeded.
     */
    private boolean starting = false;

    public void run() {
        try {
        	/* Init RMS storage */
            SplashCanvas.addDot();
        	// Storage must be set up first, since every later step reaches record stores through
        	// RecordStoreManager.getInstance.
        	RecordStoreManager.init(new RmsStorage(), new StorageBackend());

        	/* Load or initialize persistent storage */
            SplashCanvas.addDot();
            AppContext.setMidlet(this);
	    
            SplashCanvas.addDot();
            // The wipe runs only when flag 131 is set and at least one record store already
            // exists; with no stores the else branch runs instead.
            if (AppContext.hasFlag((short) 131) 
            		&& !RecordStoreManager.getInstance().listStoreNames().isEmpty()) {
                /* Reset stored data */
                CacheRegistry.getMdCache().clearStore();
                CacheRegistry.getStrCache().clear();
                CacheRegistry.getAdvCache().clearStore();

                // After the Settings store is deleted, the context is bound to the midlet again
                // before the version is written and committed.
                RecordStoreManager.getInstance().delete("Settings");
                AppContext.setMidlet(this);
                AppContext.setValue((short) 114, getAppProperty("MIDlet-Version"));
                AppContext.commit();
            } else {
                // Only when no record store exists is the MIDlet-Version application property
                // recorded under key 114.
                if (RecordStoreManager.getInstance().listStoreNames().isEmpty()) {
                    AppContext.setValue((short) 114, getAppProperty("MIDlet-Version"));
                }
                AppContext.setValue((short) 131, AppContext.defaultValue);
            }

            /* Cache settings */
            SplashCanvas.addDot();
            // The three flags are read once into locals before prepare and commit run, and the
            // later branches use these copies.
            boolean firstRun = AppContext.hasFlag((short) 100);
            boolean addDynService = AppContext.hasFlag((short) 127);
            boolean showRecoveryPrompt = AppContext.hasFlag((short) 119);
	    
            // When flag 127 is set, prepare, commit and their two splash dots are skipped.
            if (!addDynService) {
                AppContext.prepare();
                SplashCanvas.addDot();
                AppContext.commit();
                SplashCanvas.addDot();
            }

            SplashCanvas.addDot();
            Navigator.init();

            SplashCanvas.addDot();
            Navigator.getInstance().createRootView();

            SplashCanvas.addDot();
            SplashCanvas.hide();
	    
            // Declining ends the midlet and returns before started is set, so destroyApp will not
            // call AppLauncher.exit; the finally block still clears starting.
            if (firstRun || showRecoveryPrompt) {
                boolean answer = AlertDialog.askConfirm(StringTable.get(108), StringTable.get(109, new String[]{StringTable.get(222)}), 16388);
	    		
                if (answer == true) {
                    AppContext.setValue((short) 100, AppContext.defaultValue);
                    AppContext.commit();
                } else {
                    notifyDestroyed();
                    return;
                }
            }
	    
            TaskScheduler.getInstance().addTask(new StartupTask());

            DisplayManager.getInstance().push(Navigator.getInstance().getCurrentView().getDisplay(), Navigator.getInstance().getCurrentView());
	    
            Navigator.getInstance().getRootList().setActive(true);

            // Flag 131 is read again here; when it is set, AppMidlet gets the root list and is
            // initialized, then the flag is reset and committed.
            if (AppContext.hasFlag((short) 131)) {
                AppMidlet.getInstance().setItemState(Navigator.getInstance().getRootList());
                AppMidlet.getInstance().init();
	    	    
                AppContext.setValue((short) 131, AppContext.defaultValue);
                AppContext.commit();
            }

            started = true;
        } catch (Throwable ex) {
        	/* Fail with error message */
            ex.printStackTrace();
            // Throwable is caught, so Errors also reach the error form, where their message is
            // replaced by a generic text.
            showError(ex);
        } finally {
            starting = false;
        }
    }

    /**
     * A resume after pauseApp returns early, so the splash screen and init thread are not started
     * twice, also while the init thread is still running.
     */
    public void startApp() {
        if (started == true || starting == true) {
            return;
        }
        starting = true;

        try {
        	/* Show splash screen */
            DisplayManager.init(Display.getDisplay(this));
            SplashCanvas.show();
            SplashCanvas.addDot();

	    /* New thread and start init process */
	    Thread thread = new Thread(this);
            // Startup continues on its own thread, so startApp can return while the splash screen
            // stays visible.
            thread.start();		
        } catch (Exception e) {
            showError(e);
        }
    }

    public void pauseApp() {
    }

    /**
     * The app is ended through AppLauncher only after a full startup, so a failed init skips it.
     */
    protected void destroyApp(boolean unconditional) {
        if (started == true) {
            boolean quitNow = true;
            AppLauncher.exit(quitNow);
        }
    }

    private void showError(Throwable th) {
        Form form = new Form(StringTable.get(136));
        String msg = th.getMessage();
        // A null or blank message, or any Error, falls back to string 136, the same text as the
        // form title.
        if ((msg == null) || (msg.trim().length() == 0) || (th instanceof Error)) {
            msg = StringTable.get(136);
        }
	    
        form.append(msg);
	    
        Display display = Display.getDisplay(this);
        display.setCurrent(form);
	    
        form.addCommand(new Command(StringTable.get(395), Command.EXIT, 0));
	    
        form.setCommandListener(this);
	    
        // Caches are flushed after the error form is already on screen.
        CacheRegistry.flushCaches();
    }

    public void commandAction(Command cmd, Displayable disp) {
        // Only EXIT-type commands end the midlet; the exit command added in showError is the only
        // command this class registers on that form.
        if (cmd.getCommandType() == Command.EXIT) {
            notifyDestroyed();
        }
    }
}
