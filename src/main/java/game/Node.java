package game;

/**
 * A link of the lists that ObjectPool keeps.
 */
public class Node
{

    public Node next;
    public boolean active;
}
