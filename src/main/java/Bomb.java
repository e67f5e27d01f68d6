/**
 * Pickup item; property holds its remaining lifespan in ticks.
 */
public class Bomb extends GameSprite{
  // item value (amount or bit index)
  public short power;
  // constructs item from scratch
  public Bomb() {
    super();
    // Takes the next shared serial number.
    spriteIndex = GameSprite.nextSpriteIndex++;
    // -1 and -2 end and mark a peer's records, so the numbers wrap from -3 to 1.
    if (GameSprite.nextSpriteIndex == -2) GameSprite.nextSpriteIndex = 1;
  }
  // automatically despawns itself when lifespan expires
  public void update(boolean seq){
    super.update(seq);
    // check lifespan
    if (property > 0){
      // blink on half time
      if (property == 30 && flashTimer == 0) flashTimer = 30;
      property--;
    } else {
      // discard when countdown exceeded
      if (property == 0 && seq) kill();
    }
  }

  // removed when touched by a playable sprite of kind 0
  public void onCollide(GameSprite target, boolean solid){
    if (!solid) return;
    if (!target.playable) return;
    switch (target.kind){
      case 0:
        kill();
        break;
    }
  }
  
  // deactivates the item and adds it to queue buffers
  public void kill(){
    super.kill();
    // item disappears from game world
    GPSShooter.messages.addElement(this);
  }
  
}
