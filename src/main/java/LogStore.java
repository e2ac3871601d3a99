/*
 * Keeps a persisted table of named counters that is uploaded and then reset. One instance is
 * loaded from the record store under "log", or created fresh when loading fails or yields null.
 * putEntry adds entries and, at 20 or more, uploads them on the calling thread; an age check
 * against lastUpdated uploads them on a new thread instead. The upload request passes this object
 * as its callback, and handle clears the table unless the response is the first non-null one since
 * the last clear. setExpiry, putEntry and clear each write the whole object back to the record
 * store.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;

public final class LogStore implements StringCallback, Persistable, Runnable {

	private static LogStore instance;
    
    private static final short 
    		EXPIRY_INSTANT = 0, EXPIRY_DAY = 1, EXPIRY_WEEK = 2, 
    		EXPIRY_TWOWEEKS = 3, EXPIRY_MONTH = 4;
    
	/**
	 * MONTH_MS is 30 days: 30 * 86,400,000 = 2,592,000,000, beyond int range, which is why these
	 * are long.
	 */
	private static final long
    		DAY_MS = 24 * 60 * 60 * 1000,
    		WEEK_MS = 7 * DAY_MS,
    		TWOWEEK_MS = 14 * DAY_MS,
    		MONTH_MS = 30 * DAY_MS;
    
    /** Controls expiry of stored entries; a new log keeps its set for a day, setExpiry's default. */
    private long maxAgeMillis = DAY_MS;
    
    private Hashtable entries;
    
    /** Time at which the current set of entries was started. */
    private Date lastUpdated;
    
    /** Whether the next non-null response is to be ignored. */
    private boolean initial;

    public LogStore() {
        this.initial = true;
        this.entries = new Hashtable();
        this.lastUpdated = new Date(System.currentTimeMillis());
    }
    
    public static LogStore getInstance() {
    	if (LogStore.instance == null) {
    		
    		try {
				LogStore.instance = (LogStore)
					RecordStoreManager.getInstance()
								.load("log");
	        	// A null result from load is replaced below.
	        	if (LogStore.instance != null) {
	        		// A loaded log whose set is older than its expiry is uploaded on a background
	        		// thread right away.
	        		LogStore.instance.flushIfExpired();
	        	}
	        	
			} catch (AppException e) {}
			
			// Reached both after a failed load and after a load that returned null.
			if (LogStore.instance == null) {
				LogStore.instance = new LogStore();
			}
			
		}
        
        return LogStore.instance;
    }
    
    public final void setExpiry(final short expiry) {
    	
    	final long newMax;
    	
    	// Unknown codes fall back to one day, as EXPIRY_DAY does.
    	switch (expiry) {
    	
    	case EXPIRY_INSTANT: 	newMax = 0; break;
    	case EXPIRY_DAY: 		newMax = DAY_MS; break;
    	case EXPIRY_WEEK: 		newMax = WEEK_MS; break;
    	case EXPIRY_TWOWEEKS: 	newMax = TWOWEEK_MS; break;
    	case EXPIRY_MONTH: 		newMax = MONTH_MS; break;
    	default: 				newMax = DAY_MS;
    	}
    	
    	this.maxAgeMillis = newMax;
    	
    	/*
    		If the new maximum age is instant, flush all data now.
    		Otherwise, flush old data out.
    	*/
    	if (newMax != 0) {
    		this.flushIfExpired();
    	} else {
    		this.clear();
    	}
        
        this.save();
    }
    
    private void flushIfExpired() {
    	// With instant expiry nothing is flushed by age.
    	if (this.maxAgeMillis == 0) return;
    	
    	final Date now = new Date(System.currentTimeMillis());
    	
    	// With DAY_MS and lastUpdated 25 hours ago, 90,000,000 ms exceeds 86,400,000 and starts an
    	// upload.
    	if (now.getTime() - this.lastUpdated.getTime() > this.maxAgeMillis) {
    		flush(false);
    	}
    }
    
    public final NameCounter getEntry(final String name) {
    	
        // Instant expiry hands out no entries, so callers get null.
        if (this.maxAgeMillis <= 0) return null;
    
        NameCounter result = (NameCounter) this.entries.get(name);
        
        // A missing name yields a new, unstored counter; it enters the table only through
        // putEntry.
        if (result == null) {
        	result = new NameCounter(name);
        }
        
        return result;
    }
    
    public final void putEntry(final NameCounter entry) {
        this.entries.put(entry.getName(), entry);
        
        // The upload runs synchronously here, before the save below.
        if (this.entries.size() >= 20) {
        	this.flush(true);
        }
        
        this.save();
    }

    public final Date getLastUpdated() {
        return this.lastUpdated;
    }
    
    public final Hashtable getEntries() {
        return this.entries;
    }
    
    /** Flush set of logs. */
    public final void clear() {
    	this.initial = true;
        this.entries.clear();
        this.lastUpdated = new Date(System.currentTimeMillis());
        this.save();
    }
    
    private void save() {
    	try {
			RecordStoreManager.getInstance().save("log", this);
		} catch (AppException e) {
		} catch (IllegalArgumentException e) {
		}
    }
    
    /** Uploads the entries, either on the calling thread or on a new one. */
    private void flush(final boolean inline) {
    	if (inline) {
    		run();
    	} else {
    		new Thread(this).start();
    	}
    }
    
    public final void run() {
    	try {
			final RequestPacket conn = RequestBuilder.getInstance().requestUpload(
												this.getEntries(), 
												this.getLastUpdated(),
												this);
			
			// A ProtocolException while building the request is swallowed and the entries stay in
			// the table.
			AppLauncher.send(conn, null);
    	} catch (ProtocolException e) {
    	}
    }
	
	public final void writeTo(final OutputStream dest) throws IOException {
		final DataOutputStream out = new DataOutputStream(dest);
		
		// Field order must match readFrom: entries, lastUpdated, then maxAgeMillis.
		ObjectSerializer.writeObject(this.entries, out);
		ObjectSerializer.writeObject(this.lastUpdated, out);
		
		out.writeLong(this.maxAgeMillis);
	}

	public final short getTypeId() {
		return 24576;
	}

	public final void readFrom(final InputStream src) throws IOException {
		final DataInputStream in = new DataInputStream(src);
		
		this.entries = (Hashtable) ObjectSerializer.readObject(in);
		this.lastUpdated = (Date) ObjectSerializer.readObject(in);
		this.maxAgeMillis = in.readLong();
	}
	
	public final void handle(final String errorOrNull) {
		/*
			The first non-null response after a clear is ignored;
			any other response clears the entries.
		*/
		if (errorOrNull != null && this.initial) {
			// After a clear, a first error string only resets initial; a later error, or any null
			// response, clears the table.
			this.initial = false;
			return;
		}
		
		this.clear();
	}

}
