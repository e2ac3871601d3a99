import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the buffers of one group and tracks the ids still waiting to be processed; it registers
 * itself with the dispatcher for that group.
 */
public class ContentCatalog implements Persistable, PairListener {

	private Hashtable items;
	private String groupName;
	private Vector pendingIds;

	/**
	 * Used before read; items stays null until then, so the accessors check for null.
	 */
	public ContentCatalog() {
	}

	public ContentCatalog(String groupName) {
		this.groupName = groupName;
		items = new Hashtable();
		BufferEventDispatcher.getInstance().addBufferListener(groupName, this);
	}

	public final CountingCache get(String id) {
		if (items != null) {
			return (CountingCache) items.get(id);
		}
		return null;
	}

	public final Hashtable getItems() {
		return items;
	}

	public final boolean isEmpty() {
		return items == null || items.isEmpty();
	}

	/**
	 * @param vbs
	 * @param cn
	 */
	public final synchronized void put(String vbs, CountingCache cn) {
		// Throws NullPointerException if the no-argument constructor was used and read has not run
		// yet.
		items.put(vbs, cn);
		if (cn.isDirty()) {
			// A dirty buffer is queued as pending, just as if its stream had closed.
			onClose(groupName, vbs);
		}
	}

	public final synchronized void remove(String id) {
		if (items != null) {
			items.remove(id);
		}
	}

	public final int countPending() {
		if (pendingIds != null) {
			return pendingIds.size();
		}
		return 0;
	}

	/**
	 * array of buffers sorted by date, newest first
	 */
	public final CountingCache[] sortedValues() {

		CountingCache[] arr;
		if (items != null) {
			arr = new CountingCache[items.size()];

			int size = 0;
			for (Enumeration e = items.elements(); e.hasMoreElements(); size++) {
				CountingCache vb = (CountingCache) e.nextElement();
				arr[size] = (CountingCache) vb;
			}

			// sort by date
			quickSort(arr, 0, arr.length - 1, true);
			return arr;
		}
		return null;
	}

	public final short getTypeId() {
		return 16403;
	}

	/**
	 * Fields are written in the order items, groupName, pendingIds; read must use the same order.
	 */
	public final synchronized void writeTo(OutputStream arg0) {
		DataOutputStream int1 = new DataOutputStream(arg0);
		ObjectSerializer.writeObject(items, int1);
		ObjectSerializer.writeObject(groupName, int1);
		ObjectSerializer.writeObject(pendingIds, int1);
	}

	public final void readFrom(InputStream arg0) {
		DataInputStream int1 = new DataInputStream(arg0);
		items = (Hashtable) ObjectSerializer.readObject(int1);
		groupName = (String) ObjectSerializer.readObject(int1);
		pendingIds = (Vector) ObjectSerializer.readObject(int1);
		// The listener registration is redone on read because it is not persisted.
		BufferEventDispatcher.getInstance().addBufferListener(groupName, this);
	}

	public final synchronized void onChange(String streamName, String id) {
		if (pendingIds != null)
			pendingIds.removeElement(id);
	}

	public final synchronized void onOpen(String streamName, String id) {
		if (pendingIds != null)
			pendingIds.removeElement(id);
	}

	public final synchronized void onClose(String streamName, String id) {
		if (pendingIds == null) {
			pendingIds = new Vector();
		}
		if (!pendingIds.contains(id)) {
			pendingIds.addElement(id);
		}
	}

	/**
	 * Quicksort on creation time, with a null date treated as 0. With desc set, items newer than
	 * the pivot go to the left; for example, times 5 and 2 with pivot 3 sort as 5, 3, 2.
	 */
	private void quickSort(CountingCache[] header, int start, int end,
			boolean desc) {
		int i;
		long seed = 0;
		CountingCache v, val;
		int mid;

		if (end > start) {
			v = header[start];
			val = header[end];

			header[end] = v;
			header[start] = val;
			mid = start;
			if (v.getCreatedAt() == null) {
				seed = 0;
			} else {
				seed = v.getCreatedAt().getTime();
			}
			for (i = start; i < end; i++) {
				// partition by creation date against the pivot
				if (desc ^ (header[i].getCreatedAt() == null || header[i]
						.getCreatedAt().getTime() <= seed)) {
					val = header[i];
					header[i] = header[mid];
					header[mid] = val;
					mid++;
				}
			}

			header[end] = header[mid];
			header[mid] = v;
			quickSort(header, start, mid - 1, desc);
			quickSort(header, mid + 1, end, desc);
		}
	}

}
