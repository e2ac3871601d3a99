/*
 * Singleton that keeps a stack of CommandBinder cards, each pairing a Displayable with its command
 * handler, and keeps the device Display showing the top card. The mutators change the stack under
 * the instance lock. When the top changes, switchCard notifies the cards and schedules run, which
 * performs setCurrent, usually through callSerially. Newly pushed screens go below any timed
 * alerts at the top, and timed alerts are shown through one shared alert layer. Cards removed from
 * the top are told of dismissal only once the next screen has been set. getInstance returns null
 * until init is called.
 */
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DisplayManager implements Runnable {
	private static DisplayManager instance;
	
	/**
	 * setRequestCode stores this regardless of its first argument.
	 */
	private int requestCode = -1;
	private Stack screenStack;
	private Display display;
	/**
	 * True while a run is scheduled, so several switches before it executes collapse into one
	 * update.
	 */
	private boolean updatePending = false;
	private CommandBinder alertLayer = new CommandBinder(new TimedAlert(), null);
	/**
	 * Cards removed while on top, held until flushRemovals tells them they are dismissed.
	 */
	private Vector pendingRemovals = new Vector();
	
	static Object currentInstance() {
		return instance;
	}
	
	/**
	 * Any previous instance is shut down first, so its screens receive dismiss notifications.
	 */
	public static void init(Display display) {
		shutdown();
		instance = new DisplayManager(display);
	}
	
	/**
	 * Dismisses all screens on the stack and releases the current instance.
	 */
	private static synchronized void shutdown() {
		if (instance != null) {
			// Cards are popped top first and each one is told it is dismissed.
			while (!instance.screenStack.empty()) {
				CommandBinder entry = (CommandBinder) instance.screenStack.pop();
				entry.notifyDismiss();
			}

			try {
				// Shows an empty Form and waits, collecting garbage, until it is shown or current:
				// at most six 200 ms checks (checks 0 to 5), so about 1.2 s.
				Form form = new Form("");
				form.append("");
				instance.display.setCurrent(form);
				Thread.yield();
				short checks = 0;
				Displayable cur = null;
				while (!form.isShown() && !form.equals(cur) && checks <= 5) {
					System.gc();
					Thread.sleep(200);
					cur = instance.display.getCurrent();
					
					checks++;
				}
			} catch (Throwable th) {
			}
			
			// After this, getInstance returns null until init runs again.
			instance.screenStack = null;
			instance.display = null;
			instance.alertLayer = null;
			
			instance = null;
		}
	}
	
	public static DisplayManager getInstance() {
		return instance;
	}
	
	private DisplayManager(Display display) {
		this.display = display;
		
		screenStack = new Stack();
	}
	
	public final Display getDisplay() {
		return display;
	}
	
	public final void setRequestCode(int which, int code) {
		this.requestCode = code;
	}
	
	public final int getRequestCode() {
		return requestCode;
	}
	
	public final synchronized Displayable getCurrent() {
		if (screenStack.empty()) {
			return null;
		}
		return ((CommandBinder) screenStack.peek()).getDisplayable();
	}
	
	public final synchronized CommandBinder getTopCard() {
		if (screenStack.empty()) {
			return null;
		}
		return (CommandBinder) screenStack.peek();
	}

	/**
	 * A screen that is itself a CommandHandler handles its own commands.
	 */
	public final synchronized void push(Displayable screen) {
		if (screen instanceof CommandHandler) {
			push(screen, (CommandHandler) screen);
		} else {
			push(screen, null);
		}
	}

	public final synchronized void push(Displayable displayable, CommandHandler handler) {
		if (displayable == null) {
			throw new IllegalArgumentException();
		}
		
		CommandBinder oldcard = getTopCard();
		
		CommandBinder newcard = new CommandBinder(displayable, handler);
		
		pushCard(newcard);
		
		if (getTopCard() == newcard) {
			// only switch if the new card ended up on top (see pushCard)
			switchCard(oldcard, newcard);
		}
	}

	/**
	 * Inserts the screen just below the top of the stack.
	 */
	public final synchronized void insertBeforeTop(Displayable displayable, CommandHandler handler) {
		if (displayable == null) {
			throw new IllegalArgumentException();
		}
		
		CommandBinder newcard = new CommandBinder(displayable, handler);
		
		// Position size - 1 puts the card under the current top; on an empty stack it becomes the
		// only card. The display is not switched.
		int pos = screenStack.size() - 1;
		if (pos < 0) {
			pos = 0;
		}
		screenStack.insertElementAt(newcard, pos);
	}

	/**
	 * Runs begin again on the top card when it holds the given screen.
	 */
	public final synchronized void popIfCurrent(Displayable list) {
		if (getCurrent() == list) {
			getTopCard().begin();
		}
	}
	
	/**
	 * Inserts the card below any timed alerts at the top of the stack.
	 */
	private synchronized void pushCard(CommandBinder card) {
		// Each Displayable may appear in the stack only once.
		if (contains(card.getDisplayable())) {
			throw new IllegalStateException("Displayable already in stack");
		}
		
		int pos = screenStack.size();
		
		// Walks down past consecutive timed alerts. With [list, timedAlert], the card goes at
		// index 1, below the alert, and push then leaves the display unchanged.
		while (pos >= 1) {
			CommandBinder top = (CommandBinder) screenStack.elementAt(pos - 1);
			Displayable disp = top.getDisplayable();
			if (!(disp instanceof TimedAlert) || !((TimedAlert) disp).isTimed()) {
				break;
			} else {
				pos--;
			}
		}
		
		screenStack.insertElementAt(card, pos);
	}
	
	public final synchronized boolean contains(Displayable screen) {
		Enumeration elements = screenStack.elements();
		while (elements.hasMoreElements()) {
			CommandBinder card = (CommandBinder) elements.nextElement();
			if (card.getDisplayable() == screen) {
				return true;
			}
		}
		return false;
	}
	
	public final synchronized void dismiss(AlertView alert) {
		remove((Displayable) alert);
	}
	
	public final synchronized void remove(Displayable displayable) {
		CommandBinder oldCard = getTopCard();
				
		// Searches from the top down and stops at the first match.
		for (int n = screenStack.size() - 1; n >= 0; n--) {
			CommandBinder bind = (CommandBinder) screenStack.elementAt(n);
			
			Displayable disp = bind.getDisplayable();
			if (disp == displayable) {
				screenStack.removeElementAt(n);
				// only hide this layer if this was the top layer
				if (oldCard == bind) {
					// Dismissal of the top card waits until the next screen is current; a card
					// lower down is notified at once.
					pendingRemovals.addElement(bind);
					switchCard(oldCard, getTopCard());
				} else {
					bind.notifyDismiss();
				}
				return;
			}
		}
	}

	/**
	 * Every card, bottom first, flushes its commands and then runs begin.
	 */
	public final synchronized void destroyAll() {
		Enumeration elements = screenStack.elements();
		while (elements.hasMoreElements()) {
			CommandBinder card = (CommandBinder) elements.nextElement();
			card.flushCommands();
			card.begin();
		}
	}
	
	public static synchronized void reset() {
	}
	
	private void switchCard(CommandBinder oldcard, CommandBinder newcard) {
		if (oldcard != null) {
			oldcard.notifyHide();
		}
		
		// An empty stack clears the display and flushes pending removals at once.
		if (newcard == null) {
			display.setCurrent(null);
			flushRemovals();
		} else {
			newcard.notifyShow();
			
			boolean immediate = false;
			// With nothing on the display, the update runs now on this thread; otherwise it is
			// queued for the UI thread.
			if (display.getCurrent() == null) {
				immediate = true;
			}
			
			if (!updatePending) {
				updatePending = true;
				if (immediate) {
					run();
				} else {
					display.callSerially(this);
				}
			}
		}
	}

	/**
	 * Shows the top card in one of three ways: through an intermediate NotifyCanvas when a timed
	 * Alert would be replaced by another Alert, through the shared alert layer for a TimedAlert,
	 * or directly otherwise. Pending removals are flushed only on the direct path.
	 */
	public final synchronized void run() {
		updatePending = false;
		
		if (getTopCard() == null) {
			return;
		}
		
		Displayable current = display.getCurrent();
		Displayable newScreen = getTopCard().getDisplayable();
		boolean method = false;
		if (current instanceof Alert && newScreen instanceof Alert && ((Alert) current).getTimeout() != Alert.FOREVER) {
			method = true;
		}
		if (method) {
			// an alert replacing a timed alert goes through an intermediate canvas
			instance.display.setCurrent(new NotifyCanvas(this));
		} else if (newScreen instanceof TimedAlert) {
			alertLayer.bind(getTopCard().getListener(), newScreen);
			alertLayer.begin();
			// Copied after the commands are rebuilt: an Alert still holding the previous alert's
			// commands may refuse the timeout.
			((TimedAlert) alertLayer.getDisplayable()).copyFrom((TimedAlert) newScreen);
			// Given the screen beneath as the next displayable, so the platform runs the timeout.
			Displayable next = topScreen();
			if (next != null) {
				display.setCurrent((Alert) alertLayer.getDisplayable(), next);
			} else {
				display.setCurrent(alertLayer.getDisplayable());
			}
		} else {
			getTopCard().begin();
			display.setCurrent(newScreen);
			if (alertLayer != null) {
				// don't keep unnecessarily
				((TimedAlert) alertLayer.getDisplayable()).setIndicator(null);
			}
			flushRemovals();
		}
	}

	/**
	 * The topmost stacked displayable that is not an Alert, or null.
	 */
	private Displayable topScreen() {
		for (int n = screenStack.size() - 1; n >= 0; n--) {
			Displayable disp = ((CommandBinder) screenStack.elementAt(n)).getDisplayable();
			if (!(disp instanceof Alert)) {
				return disp;
			}
		}
		return null;
	}

	/**
	 * Each pending card is notified once, then the list is emptied.
	 */
	private void flushRemovals() {
		if (pendingRemovals.size() > 0) {
			Enumeration elements = pendingRemovals.elements();
			while (elements.hasMoreElements()) {
				CommandBinder bind = (CommandBinder) elements.nextElement();
				bind.notifyDismiss();
			}
			pendingRemovals.setSize(0);
		}
	}
}
