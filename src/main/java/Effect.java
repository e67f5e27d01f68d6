/*
 * Moves, animates and draws a projectile-like effect whose behaviour is chosen by eventId:
 * straight pixel steps (80, 85, 86), 16.16 fixed-point motion (81, 87, 88), homing on target (82),
 * a vertical beam growing from owner (83) and an orbit around owner (84). Each update moves the
 * effect, advances its animation, and marks it for removal once off screen when flag 0x10 is set.
 * paint draws beams as colored columns and hands every other kind to GameSprite. onCollide credits
 * the owning player's hit count once and removes the effect unless it is a beam or orbiter, or the
 * other sprite has kind 4.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Short-lived game object whose movement and drawing depend on eventId. Bit 1 of flags gates
 * all work, and bit 0x20000000 marks it for removal.
 */
public class Effect extends GameSprite {
  /**
   * One color per beam column; paint indexes this by column up to width, so an eventId 83 effect
   * needs width of at most 7.
   */
  private static int[] stripeColors = {
    0x002959c8, 0x0000f6ff, 0x009cfcff,
    0x00ffffff, 0x009cfcff, 0x0000f6ff,
    0x002959c8
  };
  /**
   * Orbit radius in pixels for eventId 84, multiplied by a 16.16 sine and shifted back down.
   */
  public int radius;
  /**
   * Ensures the owner's shotsHit grows at most once per effect.
   */
  public boolean scored;
  GameSprite owner;
  /**
   * Ticks a beam keeps following its owner after growth stops, before it marks itself for removal.
   */
  public short holdTime;
  public byte period, phase, phaseStep;

  public Effect() {
    // Sets bit 1, checked by update and paint, and bit 2, checked by paint before a beam is drawn.
    flags = 3;
  }

  public void update(boolean allowCollision) {
    if ((flags & 1) != 0) {
      switch (eventId) {
        case 80:
        case 85:
        case 86:
          screenX += velX;
          screenY += velY;
          break;
        case 81:
          fixedX += velX;
          fixedY += velY;
          // Keeps only the integer part, e.g. fixedX 0x58000 gives screenX 5.
          screenX = fixedX >> 16;
          screenY = fixedY >> 16;
          break;
        case 82:
          if (target != null) {
            // A target marked for removal is dropped and the effect flies straight up.
            if ((target.flags & 0x20000000) != 0) {
              target = null;
              velX = 0;
              velY = -speed;
              frame = 0;
            } else {
              // Offset from this sprite's top-left to the spot that centers it on target.
              int dx = target.screenX + (target.width - width) / 2 - screenX;
              int dy = target.screenY + (target.height - height) / 2 - screenY;
              // Each axis moves by at most speed, keeping its sign: with speed 4, dx -10 gives
              // velX -4 and dx 3 gives velX 3.
              velX = (byte)(((speed < (dx < 0 ? -dx : dx) ? speed : (dx < 0 ? -dx : dx)) * (dx < 0 ? -1 : 1)));
              velY = (byte)(((speed < (dy < 0 ? -dy : dy) ? speed : (dy < 0 ? -dy : dy)) * (dy < 0 ? -1 : 1)));
              // Picks one of eight frames clockwise from up: 0 up, 2 right, 4 down, 6 left; a zero
              // offset also uses 0.
              if (dx < 0) {
                if (dy < 0) frame = 7; else if (dy == 0) frame = 6; else frame = 5;
              } else if (dx == 0) {
                if (dy < 0) frame = 0; else if (dy == 0) frame = 0; else frame = 4;
              } else {
                if (dy < 0) frame = 1; else if (dy == 0) frame = 2; else frame = 3;
              }
            }
          } else {
            frame = 0;
            velX = 0;
            velY = -speed;
          }
          screenX += velX;
          screenY += velY;
          break;
        case 83:
          // Grows down by speed each tick while the bottom edge is above y 320, or up while the
          // top is below 0.
          if (speed > 0 && screenY + height < 320) {
            height += speed < 0 ? -speed : speed;
            originY = owner.screenY + owner.height / 2;
          } else if (speed < 0 && screenY > 0) {
            height += speed < 0 ? -speed : speed;
            // Keeps the bottom edge pinned to owner's top while growing upward.
            originY = owner.screenY - height;
          } else if (holdTime > 0) {
            holdTime--;
            if (owner.kind != 0) {
              originY = owner.screenY + owner.height / 2;
            } else {
              originY = owner.screenY - height;
            }
          } else {
            flags |= 0x20000000;
          }
          originX = owner.screenX;
          // Here fixedX and fixedY serve as plain pixel offsets from the origin, not 16.16 values.
          screenX = originX + fixedX;
          screenY = originY + fixedY;
          break;
        case 84:
          // orbit around owner using a 16.16 fixed-point sine
          screenX = owner.screenX + owner.width / 2 - width / 2 + ((GPSShooter.sin(411774 / period * phase) * radius) >> 16);
          screenY = owner.screenY + owner.height / 2 - height / 2 + ((GPSShooter.sin(102943 + 411774 / period * phase) * radius) >> 16);
          // Wrapping keeps phase in [0, period) for steps of either sign, e.g. period 12, phase
          // 11, step 2 gives 1.
          phase += phaseStep;
          if (phase >= period) {
            phase -= period;
          } else if (phase < 0) {
            phase += period;
          }
          break;
        case 87:
        case 88:
          fixedX += velX;
          fixedY += velY;
          screenX = fixedX >> 16;
          screenY = fixedY >> 16;
          break;
      }
      // Runs for every eventId, including unlisted ones that get no movement.
      advanceFrame();
      if ((flags & 0x10) != 0) {
        if (isOffscreen()) {
          flags |= 0x20000000;
        }
      }
    }
  }

  public void paint(Graphics g) {
    if ((flags & 1) != 0) {
      if (eventId == 83) {
        if ((flags & 2) != 0) {
          // Only x is shifted by the scroll; y is used as is.
          int x = screenX - GPSShooter.scrollX;
          int y = screenY;
          int color;
          // Draws only while owner is active, visible and has positive property, or has one of
          // these object ids.
          if ((((owner.flags & 1) == 0) || (owner.flags & 2) == 0
              || owner.property <= 0)
              && owner.objectId != 881
              && owner.objectId != 883
              && owner.objectId != 900
              && owner.objectId != 911) {
            return;
          }
          for (int i = 0; i < width; ++i) {
            color = stripeColors[i];
            g.setColor(color);
            // One vertical line per column; the drawn line covers height + 1 pixels.
            g.drawLine(x, y, x, y + height);
            ++x;
          }
        }
      } else {
        super.paint(g);
      }
    }
  }

  public void onCollide(GameSprite other, boolean trajectory) {
    // An owner of kind 0 is cast to PlayerSprite, so owner must be set before any collision.
    if (owner.kind == 0 && !scored) {
      ((PlayerSprite)owner).shotsHit++;
      scored = true;
    }
    // Kind 4 sprites do not consume the effect, and beams and orbiters survive every hit.
    if (other.kind != 4 && eventId != 84 && eventId != 83) {
      flags |= 0x20000000;
    }
  }
}
