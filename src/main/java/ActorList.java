/*
 * An ordered list of game objects that grows as needed. The order is the order in which the game
 * updates and draws them.
 */
public class ActorList {

    public Actor[] items;
    public int count;

    public ActorList(int capacity) {
        items = new Actor[capacity];
    }

    public Actor get(int index) {
        return items[index];
    }

    public void add(Actor actor) {
        insert(actor, count);
    }

    /**
     * Shifts the objects from index on one place back.
     */
    public void insert(Actor actor, int index) {
        if (count == items.length) {
            Actor[] grown = new Actor[items.length * 2 + 1];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        System.arraycopy(items, index, items, index + 1, count - index);
        items[index] = actor;
        count++;
    }

    /**
     * Removes the first element identical to actor and keeps the order of the rest; false when it
     * is not in the list.
     */
    public boolean remove(Actor actor) {
        for (int i = 0; i < count; i++) {
            if (items[i] == actor) {
                count--;
                System.arraycopy(items, i + 1, items, i, count - i);
                items[count] = null;
                return true;
            }
        }
        return false;
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }
}
