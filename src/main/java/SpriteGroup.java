import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The class SpriteGroup manages a set of related sprites as a single entity.
 *
 */
public class SpriteGroup extends Drone {

    // Collection of sprites in group
    public Vector children;

    /**
     * Constructs an instance of SpriteGroup
     */
    public SpriteGroup() {
        children = new Vector();
    }

    /**
     * Updates the group and every sprite in it.
     *
     * @param execute whether scripts may advance to their next opcode
     */
    public void update(boolean execute) {
        // An inactive group updates neither itself nor its children, so the children keep their
        // last origin.
        if ((flags & 1) == 0) {
            return;
        }
        super.update(execute);

        // Update sprites in group
        Vector killList = new Vector();
        int count = children.size();
        if (count > 0) {
            // Children are visited from last to first. Removals are deferred to the kill list so
            // indices stay valid during the loop, and a child that flags itself is still updated
            // this tick.
            while (--count >= 0) {
                GameSprite sprite = (GameSprite) children.elementAt(count);
                // Each child takes the group's screen position as its origin before updating, so
                // the whole set moves with the group.
                sprite.originX = screenX;
                sprite.originY = screenY;
                sprite.update(execute);

                // Recompute the screen position from the new origin
                sprite.syncPosition();

                if ((sprite.flags & 0x20000000) != 0) {
                    killList.addElement(sprite);
                }
            }
            count = killList.size();
            while (--count >= 0) {
                children.removeElement(killList.elementAt(count));
            }
        } else {
            // A group left with no children flags itself killed.
            flags |= 0x20000000;
        }
    }

    /**
     * Draws the sprites of the group onto the graphics context.
     *
     * @param graphics the graphics context.
     */
    public void paint(Graphics graphics) {
        // Children are drawn from last to first, so the first child ends up on top.
        if ((flags & 3) == 3) {
            int count = children.size();
            while (--count >= 0) {
                GameSprite sprite = (GameSprite) children.elementAt(count);
                sprite.paint(graphics);
            }
        }
    }

    /**
     * Defines how this sprites interacts with other game entities.
     *
     * @param other a game object.
     * @param execute whether scripts may advance to their next opcode
     */
    public void interact(GameSprite other, boolean execute) {
        int count = children.size();
        while (--count >= 0) {
            GameSprite sprite = (GameSprite) children.elementAt(count);
            sprite.interact(other, execute);
        }
    }

    /**
     * Kills the group and the sprites in it.
     */
    public void kill() {
        super.kill();

        GPSShooter.messages.addElement(this);

        int count = children.size();
        while (--count >= 0) {
            GameSprite child = (GameSprite) children.elementAt(count);
            child.kill();
        }
    }
}
