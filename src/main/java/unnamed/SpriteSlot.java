/*
 * Mutable data holder tying an owning Sprite to an index, offsets and a count.
 */
package unnamed;

public class SpriteSlot {
    public Sprite owner;
    public int index;
    public int offsetX;
    public int offsetY;
    public int count;
}
