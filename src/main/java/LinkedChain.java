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
	
	static ListNode getHead(LinkedChain chain){
		return chain.head;
	}

	static ListNode setHead(LinkedChain chain, ListNode value ){
		chain.head = value;
		return value;
	}

	static ListNode getTail(LinkedChain chain){
		return chain.tail;
	}

	static ListNode setTail(LinkedChain chain, ListNode value ){
		chain.tail = value;
		return value;
	}
	
	
	/**
	 * Returns the size before it was decremented.
	 */
	static int decrementSize(LinkedChain chain){
		return chain.size--;
	}
}
