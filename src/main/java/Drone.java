/**
 * Enemy sprite; property is its health.
 */
public class Drone extends GameSprite{
  // constructs the monster initialized from scratch
  public Drone() {
    super();
    spriteIndex = GameSprite.nextSpriteIndex++;
    // -1 and -2 end and mark a peer's records, so the numbers wrap from -3 to 1.
    if (GameSprite.nextSpriteIndex == -2) GameSprite.nextSpriteIndex = 1;
  }
  // counts down the delay timer
  public void update(boolean seq){
    super.update(seq);
    // wait out the delay
    if (fireDelay > 0){
      fireDelay--;
    }
  }

  // -->ATTACK PATTERNS<--

  // runs the current attack pattern once the delay has passed
  public void refresh(){
    if (attackSeries == -1) return;
    // wait out the delay
    if (fireDelay > 0){
      fireDelay--;
      return;
    }
    GPSShooter.spawnEvent(this, attackSeries, attackType);
  }

  // -->COLLISION EVENTS<--

  // processes collisions against monsters, effects & items
  public void onCollide(GameSprite target, boolean solid){
    // monster cannot be hit anymore
    if ((flags & 4) != 0 || target.kind == 0) return;
    // apply damage
    property -= target.extraData;
    // bot destroyed
    if (property <= 0 && solid){
      // deactivate & remove from world
      kill();
      // effect triggers onHit event on target
      if (target.kind == 3) ((Effect)target).owner.onHit(this);
    } else {
      // A non-solid contact can bring health to zero or below without killing.
      flashTimer = 4;
    }
  }

  // shuts down and queues removal
  public void kill(){
    super.kill();
    GPSShooter.messages.addElement(this);
    GPSShooter.addFocusRing(this);
  }
}
