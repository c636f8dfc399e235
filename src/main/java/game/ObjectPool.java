package game;

/**
 * A fixed set of nodes: the ones in use are linked from head, the free ones wait in a stack.
 */
public final class ObjectPool
{

    public Node head;
    private Node[] free;
    private int freeCount;

    public ObjectPool(Node[] nodes)
    {
        free = new Node[nodes.length];
        for (int i = 0; i < nodes.length; i++)
        {
            free[i] = nodes[i];
        }
        freeCount = nodes.length;
    }

    // Takes a free node into the list in use, or null when all are in use.
    public final Node poll()
    {
        if (freeCount == 0)
        {
            return null;
        }
        Node node = free[--freeCount];
        node.next = head;
        head = node;
        return node;
    }

    // Gives a node back. Its own next link is kept, so a walk standing on it goes on.
    public final void add(Node node)
    {
        if (head == node)
        {
            head = node.next;
        } else
        {
            Node prev = head;
            while (prev != null && prev.next != node)
            {
                prev = prev.next;
            }
            if (prev == null)
            {
                return;
            }
            prev.next = node.next;
        }
        free[freeCount++] = node;
    }
}
