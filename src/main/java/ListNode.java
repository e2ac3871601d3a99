/**
 * This class represents one node in chain.
 */
public final
class ListNode
{
    /** Value this node holds */
    private Object value;
    /** Reference to the owner of this node */
    private final LinkedChain owner;
    /** Node linking */
    private ListNode prev, next;
    /** Flag indicating that node is in chain already */
    private boolean linked;

    /**
     * Creates a list item with value.
     * @param owner chain (list) instance.
     * @param value value the node will represent.
     */
    public ListNode( LinkedChain owner, Object value )
    {
        this.owner = owner;
        linked = false;
        this.value = value;
    }

    /**
     * Gets value.
     * @return value the node represents.
     */
    public final Object getValue()
    {
        return value;
    }

    /**
     * Sets value of node.
     * @param value value to set.
     */
    public final void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * Remove this node from chain.
     */
    public final void unlink()
    {
        if ( !linked )
            throw new IllegalStateException();

        if ( prev != null )
            prev.next = next;
        if ( next != null )
            next.prev = prev;

        // The owner's head and tail are updated when this node was an end of the chain.
        if ( LinkedChain.getHead( owner ) == this )
            LinkedChain.setHead( owner, next );
        if ( LinkedChain.getTail( owner ) == this )
            LinkedChain.setTail( owner, prev );

        prev = null;
        next = null;
        linked = false;
        LinkedChain.decrementSize( owner );
    }

    /**
     * Static helpers let the chain change this node's private links.
     */
    static boolean isLinked( ListNode node )
    {
        return node.linked;
    }

    static ListNode setPrev( ListNode node, ListNode prev )
    {
        return ( node.prev = prev );
    }

    static ListNode setNext( ListNode node, ListNode next )
    {
        return ( node.next = next );
    }

    static boolean markLinked( ListNode node, boolean linked )
    {
        // Always marks the node linked and returns true, whatever value is passed.
        node.linked = true;
        return ( true );
    }
}
