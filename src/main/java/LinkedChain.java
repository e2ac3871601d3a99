public final class LinkedChain {
	
	private ListNode head;
	private ListNode tail;
	private int size;
	
	/**
	 * Adds the node at the head of the chain.
	 * 
	 * @param node the member to be added.
	 * 
	 * @throws IllegalArgumentException	when the node argument is null or it was already linked to other queue. 
	 */
	public final void add(ListNode node){
		// A node may be linked into only one chain at a time.
		if(node == null || ListNode.isLinked(node))
			throw new IllegalArgumentException();
		
		//if we had previous entries, switch on the link from new head to old head
		if(head != null)
			ListNode.setPrev(head, node);
		
		ListNode.setNext(node, head);		
		head = node;
		
		if(tail == null)
			tail = node;

		ListNode.markLinked(node, true);	
		size++;
	}	

	/**
	 * Nodes are added at the head, so the tail holds the oldest node.
	 */
	public final ListNode getOldest(){
		return tail;
	}
	

	public final int getSize(){
		return size;
	}
	
	static ListNode getHead(LinkedChain ch){
		return ch.head;
	}

	static ListNode setHead(LinkedChain ch, ListNode value ){
		ch.head = value;
		return value;
	}

	static ListNode getTail(LinkedChain ch){
		return ch.tail;
	}

	static ListNode setTail(LinkedChain ch, ListNode value ){
		ch.tail = value;
		return value;
	}
	
	
	/**
	 * Returns the size before it was decremented.
	 */
	static int decrementSize(LinkedChain ch){
		return ch.size--;
	}
}
