/*
 * Keeps one group's cached buffers keyed by id, along with the ids that are still unread, and
 * persists the map, the group name and the unread list together. The catalog registers itself with
 * the buffer event dispatcher under its group name, both when built with a name and after
 * readFrom. Change and read events for that group then drop an id from the unread list, and unread
 * events add it. put records a dirty buffer as unread. sortedValues copies the buffers and orders
 * them newest first by creation date.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ContentCatalog implements Persistable, PairListener {

	/**
	 * Null after the no-arg constructor until readFrom fills it; get, isEmpty, remove and
	 * sortedValues allow for that.
	 */
	private Hashtable items;
	private String groupName;
	/**
	 * Created lazily by the first onUnread; countPending reports 0 while it is null.
	 */
	private Vector pendingIds;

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
	 * @param id
	 * @param buffer
	 */
	public final synchronized void put(String id, CountingCache buffer) {
		items.put(id, buffer);
		if (buffer.isDirty()) {
			onUnread(groupName, id);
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

			int index = 0;
			for (Enumeration e = items.elements(); e.hasMoreElements(); index++) {
				arr[index] = (CountingCache) e.nextElement();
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

	public final synchronized void writeTo(OutputStream out) {
		DataOutputStream dout = new DataOutputStream(out);
		// readFrom reads the fields in this same order, so the two methods must change together.
		ObjectSerializer.writeObject(items, dout);
		ObjectSerializer.writeObject(groupName, dout);
		ObjectSerializer.writeObject(pendingIds, dout);
	}

	public final void readFrom(InputStream in) {
		DataInputStream din = new DataInputStream(in);
		items = (Hashtable) ObjectSerializer.readObject(din);
		groupName = (String) ObjectSerializer.readObject(din);
		pendingIds = (Vector) ObjectSerializer.readObject(din);
		BufferEventDispatcher.getInstance().addBufferListener(groupName, this);
	}

	public final synchronized void onChange(String streamName, String id) {
		if (pendingIds != null)
			pendingIds.removeElement(id);
	}

	public final synchronized void onRead(String streamName, String id) {
		if (pendingIds != null)
			pendingIds.removeElement(id);
	}

	public final synchronized void onUnread(String streamName, String id) {
		if (pendingIds == null) {
			pendingIds = new Vector();
		}
		if (!pendingIds.contains(id)) {
			pendingIds.addElement(id);
		}
	}

	private void quickSort(CountingCache[] buffers, int start, int end,
			boolean desc) {
		int i;
		long pivotTime = 0;
		CountingCache pivot, swap;
		int mid;

		// A range of zero or one element is already sorted, which ends the recursion.
		if (end > start) {
			pivot = buffers[start];
			swap = buffers[end];

			buffers[end] = pivot;
			buffers[start] = swap;
			mid = start;
			// A missing creation date counts as time 0, so undated buffers sort as the oldest.
			if (pivot.getCreatedAt() == null) {
				pivotTime = 0;
			} else {
				pivotTime = pivot.getCreatedAt().getTime();
			}
			for (i = start; i < end; i++) {
				// partition by creation date against the pivot
				if (desc ^ (buffers[i].getCreatedAt() == null || buffers[i]
						.getCreatedAt().getTime() <= pivotTime)) {
					swap = buffers[i];
					buffers[i] = buffers[mid];
					buffers[mid] = swap;
					mid++;
				}
			}

			// Moves the pivot from the end into mid, between the newer and older parts.
			buffers[end] = buffers[mid];
			buffers[mid] = pivot;
			quickSort(buffers, start, mid - 1, desc);
			quickSort(buffers, mid + 1, end, desc);
		}
	}

}
