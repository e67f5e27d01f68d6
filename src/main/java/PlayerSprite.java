import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Player sprite. Flag bit 1 lets it move, fire and take input. Bit 2 keeps it drawn. Bit 4 makes
 * onCollide ignore damage.
 */
public class PlayerSprite extends GameSprite{
  // blaser orb spawn patterns per level
  // { damage, radius, period, phase, phase step }
  public static short[][][] SPAWN_TABLE = {
    { { 250, 32, 32, 0, 1 } },
    { { 400, 32, 32, 0, 1 }, { 400, 32, 32, 0, -1 } },
    { { 500, 32, 32, 0, 2 }, { 500, 32, 32, 0, -2 } } };
  
  // blocker orb tables per level: { health, recharge ticks }
  public static int[][] LEVEL_TIMINGS = { { 2000, 200 }, { 3000, 200 }, { 5000, 200 } };
  
  // movement data
  public byte shipType;
  public byte moveX = 0;
  public byte moveY = 0;
  public boolean firing = false;
  
  // current weapon data
  public byte savedAttackSeries, weaponType;
  
  // attack phases
  public byte phase, nextPhase;
  public int nextPhaseTimer, phaseTimer = -1;
  public short nextPhaseSpeed, phaseSpeed;
  public boolean phaseActive;
  public int attackRadius, attackMaxRadius, attackStep, attackX, attackY, animFrame = 0;
  
  // bomb wave rings format: { period, angle, step, radius, x, y }
  public int[][] ringParams = {
    { 200, 0, 2, 18, 0, 0 }, { 200, 10, -2, 22, 0, 0 }, { 200, 20, 2, 18, 0, 0 }, { 200, 30, -2, 22, 0, 0 }, 
    { 200, 40, 2, 18, 0, 0 }, { 200, 50, -2, 22, 0, 0 }, { 200, 60, 2, 18, 0, 0 }, { 200, 70, -2, 22, 0, 0 }, 
    { 200, 80, 2, 18, 0, 0 }, { 200, 90, -2, 22, 0, 0 }, { 200, 100, 2, 18, 0, 0 }, { 200, 110, -2, 22, 0, 0 }, 
    { 200, 120, 2, 18, 0, 0 }, { 200, 130, -2, 22, 0, 0 }, { 200, 140, 2, 18, 0, 0 }, { 200, 150, -2, 22, 0, 0 }, 
    { 200, 160, 2, 18, 0, 0 }, { 200, 170, -2, 22, 0, 0 }, { 200, 180, 2, 18, 0, 0 }, { 200, 190, -2, 22, 0, 0 },
    { 200, 10, 2, 28, 0, 0 }, { 200, 20, -2, 32, 0, 0 }, { 200, 30, 2, 28, 0, 0 }, { 200, 40, -2, 32, 0, 0 }, 
    { 200, 50, 2, 28, 0, 0 }, { 200, 60, -2, 32, 0, 0 }, { 200, 70, 2, 28, 0, 0 }, { 200, 80, -2, 32, 0, 0 }, 
    { 200, 90, 2, 28, 0, 0 }, { 200, 100, -2, 32, 0, 0 }, { 200, 110, 2, 28, 0, 0 }, { 200, 120, -2, 32, 0, 0 }, 
    { 200, 130, 2, 28, 0, 0 }, { 200, 140, -2, 32, 0, 0 }, { 200, 150, 2, 28, 0, 0 }, { 200, 160, -2, 32, 0, 0 }, 
    { 200, 170, 2, 28, 0, 0 }, { 200, 180, -2, 32, 0, 0 }, { 200, 190, 2, 28, 0, 0 }, { 200, 0, -2, 32, 0, 0 } };
  
  // blocker orb data
  public byte level = 0;
  public Vector orbs = new Vector();
  public int orbHealth, orbRecharge;
  public int energy;
  
  // orbiting rings format: { period, angle, step, radius, x, y }
  public int[][] orbParams = {
    { 200, 0, 2, 18, 0, 0 }, { 200, 10, -2, 22, 0, 0 }, { 200, 20, 2, 18, 0, 0 }, { 200, 30, -2, 22, 0, 0 }, 
    { 200, 40, 2, 18, 0, 0 }, { 200, 50, -2, 22, 0, 0 }, { 200, 60, 2, 18, 0, 0 }, { 200, 70, -2, 22, 0, 0 }, 
    { 200, 80, 2, 18, 0, 0 }, { 200, 90, -2, 22, 0, 0 }, { 200, 100, 2, 18, 0, 0 }, { 200, 110, -2, 22, 0, 0 }, 
    { 200, 120, 2, 18, 0, 0 }, { 200, 130, -2, 22, 0, 0 }, { 200, 140, 2, 18, 0, 0 }, { 200, 150, -2, 22, 0, 0 }, 
    { 200, 160, 2, 18, 0, 0 }, { 200, 170, -2, 22, 0, 0 }, { 200, 180, 2, 18, 0, 0 }, { 200, 190, -2, 22, 0, 0 },
    { 200, 10, 2, 28, 0, 0 }, { 200, 20, -2, 32, 0, 0 }, { 200, 30, 2, 28, 0, 0 }, { 200, 40, -2, 32, 0, 0 }, 
    { 200, 50, 2, 28, 0, 0 }, { 200, 60, -2, 32, 0, 0 }, { 200, 70, 2, 28, 0, 0 }, { 200, 80, -2, 32, 0, 0 }, 
    { 200, 90, 2, 28, 0, 0 }, { 200, 100, -2, 32, 0, 0 }, { 200, 110, 2, 28, 0, 0 }, { 200, 120, -2, 32, 0, 0 }, 
    { 200, 130, 2, 28, 0, 0 }, { 200, 140, -2, 32, 0, 0 }, { 200, 150, 2, 28, 0, 0 }, { 200, 160, -2, 32, 0, 0 }, 
    { 200, 170, 2, 28, 0, 0 }, { 200, 180, -2, 32, 0, 0 }, { 200, 190, 2, 28, 0, 0 }, { 200, 0, -2, 32, 0, 0 },
    { 200, 0, 2, 38, 0, 0 }, { 200, 10, -2, 42, 0, 0 }, { 200, 20, 2, 38, 0, 0 }, { 200, 30, -2, 42, 0, 0 }, 
    { 200, 40, 2, 38, 0, 0 }, { 200, 50, -2, 42, 0, 0 }, { 200, 60, 2, 38, 0, 0 }, { 200, 70, -2, 42, 0, 0 }, 
    { 200, 80, 2, 38, 0, 0 }, { 200, 90, -2, 42, 0, 0 }, { 200, 100, 2, 38, 0, 0 }, { 200, 110, -2, 42, 0, 0 }, 
    { 200, 120, 2, 38, 0, 0 }, { 200, 130, -2, 42, 0, 0 }, { 200, 140, 2, 38, 0, 0 }, { 200, 150, -2, 42, 0, 0 }, 
    { 200, 160, 2, 38, 0, 0 }, { 200, 170, -2, 42, 0, 0 }, { 200, 180, 2, 38, 0, 0 }, { 200, 190, -2, 42, 0, 0 } };
  
  // stats
  public long playTime;
  public int roundCount, totalBombCount;
  public int totalHitCount;
  public int accuracyPercent, bulletHitCount, bombCount, deathCount, spawnCount, scoreCount;
  public int points;
  
  // initializes a player object from scratch
  public PlayerSprite(){
    super();
    // Bits 1 and 2; the death branch in onCollide clears both.
    flags = 3;
    speed = 4;
    // Health and energy start at the caps that pickups 100 and 101 enforce.
    property = 20000;
    energy = 50000;
    // Pattern 3 is the free shield pattern: refresh charges no energy for it, and it is the
    // fallback when energy runs out.
    attackSeries = 3;
    attackType = 0;

    // -1 means nothing saved or queued; updatePhase only pulls nextPhase while phase is -1.
    savedAttackSeries = -1;
    weaponType = -1;
    phase = -1;
    nextPhase = -1;
    stateFlags |= 1;
  }

  // position and velocity update and spawn routines
  public void update(boolean seq){
    // While dead the player neither moves, fires, nor advances orbs or phases.
    if ((flags & 1) == 0) return;
    super.update(seq);
    if (moveX != 0){
      screenX += moveX * speed;
      if (screenX < 0) screenX = 0;
      else if (screenX + width >= GPSShooter.mapPixelWidth) screenX = GPSShooter.mapPixelWidth - width;
    }
    if (moveY != 0){
      screenY += moveY * speed;
      if (screenY < 0) {
        // While leaving is set, the player may leave through the top; the bottom limit is lifted in
        // mode 11, e.g. height 16 stops at 272.
        if (!GPSShooter.leaving) screenY = 0;
      } else if (screenY > 320 - (height + 32) && GPSShooter.gameMode != 11) 
        screenY = 320 - (height + 32);
    }
    if (firing) refresh();
    // Orbs are placed after movement, so they centre on this tick's position.
    updateOrbs();
    updatePhase();
  }

  // drawing routine
  public void paint(Graphics g){
    // Orbs are drawn first so the sprite covers them.
    if ((flags & 3) > 0) {
      drawOrbs(g);
      super.paint(g);
    }
  }

  // -->BLOCKER<--
  
  // prepares the orbs for use
  public void spawnOrbs(){
    // kill old orbs
    clearOrbs();

    // Bit 4 blocks damage; fresh orbs always leave the player vulnerable.
    flags &= ~4;

    // Only type 0 (shield pool) and type 2 (Effect orbs) set anything up; other types get no orbs.
    switch (weaponType){
      case 0:
        // orb health & recharge
        orbHealth = LEVEL_TIMINGS[level][0];
        orbRecharge = 0;
        break;
      case 2:
        // spawn the orbs for the current level
        Effect tempOrb;
        // level indexes both tables, so it must stay 0..2.
        int len = SPAWN_TABLE[level].length;
        for (int i = 0; i < len; i++){
          tempOrb = (Effect)GPSShooter.createObjectInto(84, GPSShooter.effects);
          tempOrb.owner = this;
          tempOrb.extraData = SPAWN_TABLE[level][i][0];
          // The orb's own width is added, e.g. 32 + width 8 gives radius 40.
          tempOrb.radius = SPAWN_TABLE[level][i][1] + tempOrb.width;
          tempOrb.period = (byte)SPAWN_TABLE[level][i][2];
          tempOrb.phase = (byte)SPAWN_TABLE[level][i][3];
          tempOrb.phaseStep = (byte)SPAWN_TABLE[level][i][4];
          orbs.addElement(tempOrb);
        }
        break;
    }
  }
  
  // updates the orbs
  private void updateOrbs(){
    switch (weaponType){
      case 0:
        // recharge orbs if enabled
        if (orbRecharge > 0){
          // Gains max / ticks per tick, e.g. 2000 / 200 = 10 at level 0, so 200 ticks refill from
          // empty.
          orbHealth += LEVEL_TIMINGS[level][0] / LEVEL_TIMINGS[level][1];
          orbRecharge--;
          // clamp to full health
          if (orbHealth > LEVEL_TIMINGS[level][0]) orbHealth = LEVEL_TIMINGS[level][0];
        }

        int i;
        // 60 entries make 3 tiers of 20; i / 20 is the tier, so level 0 shows 20 orbs and level 2
        // all 60.
        for (i = 0; i < orbParams.length; i++){
          // position orbs of the rings unlocked by the current level
          if (i / (orbParams.length / 3) <= level){
            // All angles advance, even in locked tiers, so a newly unlocked tier is already in
            // step.
            orbParams[i][4] = screenX + width / 2 - 2 + ((GPSShooter.sin(411774 / orbParams[i][0] * orbParams[i][1]) * orbParams[i][3]) >> 16);
            // Same angle and radius as X, with a fixed offset in the sin argument.
            orbParams[i][5] = screenY + height / 2 - 2 + ((GPSShooter.sin(102943 + 411774 / orbParams[i][0] * orbParams[i][1]) * orbParams[i][3]) >> 16);
          }
          // rotate & constrain to circle boundary
          orbParams[i][1] += orbParams[i][2];
          // Wrapping keeps the angle in 0..period-1; with period 200 and step ±2 it returns to its
          // start every 100 ticks.
          if (orbParams[i][1] >= orbParams[i][0]) orbParams[i][1] -= orbParams[i][0];
          else if (orbParams[i][1] < 0) orbParams[i][1] += orbParams[i][0];
        }
        break;
    }
  }
  
  // draws the orbs
  private void drawOrbs(Graphics g){
    switch (weaponType){
      case 0:
        // Frame 4 - health quarters, floored at 1. At level 0 (quarter 500), 2000 gives frame 0,
        // 1200 gives 2, and 0 gives 3.
        int index, healthFrame = 1 > orbHealth / (LEVEL_TIMINGS[level][0] / 4) ? 1 : orbHealth / (LEVEL_TIMINGS[level][0] / 4);
        for (index = 0; index < orbParams.length; index++){
          if (index / (orbParams.length / 3) <= level)
            GPSShooter.drawImageFrame(g, 100, orbParams[index][4] - GPSShooter.scrollX, orbParams[index][5], 4 - healthFrame);
        }
        break;
    }
  }

  // -->SPECIAL PHASES<--
  
  // begins the next attack phase
  private void startAttack(){
    // Phases with no case here, including -1, leave phaseActive false, so command 114 does
    // nothing.
    switch (phase){
      case 0:
        flags |= 4;
        phaseActive = true;
        break;
      case 1:
        attackRadius = 0;
        // Square sprite 32 gives 416, reached at step 5 after 84 ticks.
        attackMaxRadius = 320 + (width > height ? width : height) * 3;
        attackStep = 5;
        phaseActive = true;
        // The wave centre stays where it started, even if the player moves.
        attackX = screenX;
        attackY = screenY;
        break;
      case 3:
        // speed reverts to 4 in endPhase, not to its earlier value.
        speed = (byte)phaseSpeed;
        phaseActive = true;
        break;
    }
  }
  
  // updates the special effects
  private void updatePhase(){
    // take over the queued phase
    if (phase == -1){
      // Runs every idle tick. A queued phase only becomes active later through startAttack.
      phase = nextPhase;
      phaseTimer = nextPhaseTimer;
      phaseSpeed = nextPhaseSpeed;
      nextPhase = -1;
    }
    // don't update inactive effects
    if (!phaseActive) return;
    // Checked before stepping, so the finishing tick does no wave work.
    if (isPhaseDone()){
      endPhase();
      phase = -1;
      phaseActive = false;
    } else {
      switch (phase){
        case 0:
          break;
        case 1:
          // update rings
          attackRadius += attackStep;
          // update targets
          int index, targetTopX, targetTopY, targetSizeX, targetSizeY;
          // Square of side attackRadius centred on the start centre; its corner can go negative.
          targetTopX = attackX + (width - attackRadius) / 2;
          targetTopY = attackY + (height - attackRadius) / 2;
          // Size is clipped to the 240x320 play area.
          targetSizeX = attackRadius < 240 - targetTopX ? attackRadius : 240 - targetTopX;
          targetSizeY = attackRadius < 320 - targetTopY ? attackRadius : 320 - targetTopY;
          // kill all enemies within the area
          Vector targets = GPSShooter.filterInRect(GPSShooter.enemies, targetTopX, targetTopY, targetSizeX, targetSizeY);
          GameSprite tempEnemy2;
          for (index = targets.size(); --index >= 0;){
            tempEnemy2 = (GameSprite)targets.elementAt(index);
            // Enemies with bit 4, and items (kind 4), survive the wave.
            if ((tempEnemy2.flags & 4) != 0 || tempEnemy2.kind == 4) continue;
            // onHit before kill, so each wave kill counts toward hitLimit and the countdown.
            onHit(tempEnemy2);
            tempEnemy2.kill();
          }
          // delete all bullets within the area
          targets = GPSShooter.filterInRect(GPSShooter.airObjects, targetTopX, targetTopY, targetSizeX, targetSizeY);
          GameSprite tempTarget;
          for (index = targets.size(); --index >= 0;){
            tempTarget = (GameSprite)targets.elementAt(index);
            if ((tempTarget.flags & 4) != 0) continue;
            tempTarget.kill();
          }
          // update orbiting rings
          for (index = 0; index < ringParams.length; index++){
            // Rings sit at their base radius plus half the wave size, so they ride out with it.
            ringParams[index][4] = attackX + width / 2 - 8 + ((GPSShooter.sin(411774 / ringParams[index][0] * ringParams[index][1]) * (ringParams[index][3] + attackRadius / 2)) >> 16);
            ringParams[index][5] = attackY + height / 2 - 8 + ((GPSShooter.sin(102943 + 411774 / ringParams[index][0] * ringParams[index][1]) * (ringParams[index][3] + attackRadius / 2)) >> 16);
            ringParams[index][1] += ringParams[index][2];
            if (ringParams[index][1] >= ringParams[index][0]) ringParams[index][1] -= ringParams[index][0];
            else if (ringParams[index][1] < 0) ringParams[index][1] += ringParams[index][0];
          }
          break;
        case 3:
          break;
      }
    }
  }
  
  // used to check whether an effect is finished
  private boolean isPhaseDone(){
    boolean fin = false;
    // Timed phases last timer + 1 ticks; a timer of -1 never finishes. Phase 1 ends by radius
    // only.
    switch (phase){
      case 0:
        // countdown to end of effect
        if (phaseTimer > 0) phaseTimer--;
        else if (phaseTimer == 0) fin = true;
        break;
      case 1:
        // ends when wave has reached max radius
        if (attackRadius >= attackMaxRadius) fin = true;
        break;
      case 3:
        // countdown to end of effect
        if (phaseTimer > 0) phaseTimer--;
        else if (phaseTimer == 0) fin = true;
        break;
    }
    return fin;
  }
  
  // shuts down an effect
  private void endPhase(){
    switch (phase){
      case 0:
        flags &= ~4;
        break;
      case 1:
        break;
      case 3:
        // Always restores 4, the constructor speed.
        speed = 4;
        break;
    }
  }

  // bomb wave ring animation
  public void drawAttack(Graphics g){
    if (!phaseActive) return;
    switch (phase){
      case 1:
        // Advances once per draw call, so the animation rate follows the paint rate.
        animFrame++;
        if (animFrame > 3) animFrame = 0;
        // draw rings
        for (int i = 0; i < ringParams.length; i++){
          GPSShooter.drawImageFrame(g, 101, 
            ringParams[i][4] - GPSShooter.scrollX, ringParams[i][5], animFrame);
        }
		break;
    }
  }

  // -->INPUT HANDLING<--
  
  // processes commands received by game screen
  public int handleCommand(int command, int[] target){
    // mark input activity
    stateFlags |= 2;
    // opcode records every command, even while dead.
    opcode = (byte)command;
    // don't allow any input when killed
    if ((flags & 1) != 0){
      // 100..107 are press/release pairs. A release only clears if the axis still holds that
      // direction, so a newer opposite press survives.
      switch (command){
        case 100:
          moveY = -1;
          break;
        case 101:
          if (moveY == -1) moveY = 0;
          break;
        case 102:
          moveX = -1;
          break;
        case 103:
          if (moveX == -1) moveX = 0;
          break;
        case 104:
          moveX = 1;
          break;
        case 105:
          if (moveX == 1) moveX = 0;
          break;
        case 106:
          moveY = 1;
          break;
        case 107:
          if (moveY == 1) moveY = 0;
          break;
        case 108:
          firing = true;
          break;
        case 109:
          firing = false;
          break;
        case 110:
          firing = false;
          moveX = 0;
          moveY = 0;
          break;
        case 111:
          // toggle between the shield and the saved weapon
          if (attackSeries == 3 && savedAttackSeries != -1) attackSeries = savedAttackSeries;
          else attackSeries = 3;
          break;
        case 114:
          // Ignored while a phase runs; pickups only set or queue the phase.
          if (!phaseActive) startAttack();
          break;
      }
    }
    return 0;
  }
  
  // -->ATTACK PATTERNS<--

  // fires the current attack pattern, paying its energy cost
  public void refresh(){
    if (attackSeries == -1) return;
    // wait out the delay
    if (fireDelay > 0){
      fireDelay--;
      return;
    }
    // use up energy
    if (attackSeries != 3){
      // Column 4 is the energy cost. If it is short, the remainder is dropped and the shield
      // pattern still fires this tick.
      if (energy >= GPSShooter.presets[attackSeries][attackType][4]) energy -= GPSShooter.presets[attackSeries][attackType][4];
      else {
        // reset to idle when energy depleted
        energy = 0;
        attackSeries = 3;
        attackType = 0;
      }
    }
    GPSShooter.spawnEvent(this, attackSeries, attackType);
  }
  
  // -->COLLISION EVENTS<--
  
  // processes collisions against monsters, effects & items
  public void onCollide(GameSprite target, boolean solid){
    // Kinds 1..3 deal extraData damage; kind 4 is an item.
    switch (target.kind){
      case 1:
      case 2:
      case 3:
        if ((flags & 4) == 0 && target.extraData > 0){
          // weapon-specific shield
          if (weaponType == 0){
            // subtract damage from orb health
            orbHealth -= target.extraData;
            if (orbHealth <= 0){
              flashTimer = 4;
              // store remainder of damage
              property += orbHealth;
              orbHealth = 0;
              // activate recharge mode
              if (orbRecharge == 0) orbRecharge = LEVEL_TIMINGS[level][1];
            }
          } else {
            // use normal health
            flashTimer = 4;
            property -= target.extraData;
            stateFlags |= 0x10;
          }
          // Death needs solid contact, and either no countdown running or a living player.
          if (property <= 0 && solid && (GPSShooter.countdown == -1 || (flags & 1) != 0)){
            // Clearing bit 1 stops input, bit 4 stops further damage, and clearing bit 2 stops
            // drawing.
            flags &= ~1;
            flags |= 4;
            flags &= ~2;
            GPSShooter.addFocusRing(this);
            GPSShooter.countdown = 50;
            deathCount++;
            clearOrbs();
            // -1 means the player holds no bit in that buffer.
            if (GPSShooter.columnB != -1) GPSShooter.unlocksB[GPSShooter.columnB] &= ~(1 << GPSShooter.bitB);
            if (GPSShooter.columnC != -1) GPSShooter.unlocksC[GPSShooter.columnC] &= ~(1 << GPSShooter.bitC);
            stateFlags |= 0x12;
          }
        }
        break;
      case 4:
        // ignore non-solid contacts
        if (!solid) return;
        // only playable, living players collect items
        if (!playable || property <= 0) return;
        stateFlags |= 0x22;
        // Kind 4 contacts must be Bomb objects, or the cast throws.
        Bomb item2 = (Bomb)target;
        // activate item
        switch (target.eventId){
          case 100:
            property += item2.power;
            if (property > 20000) property = 20000;
            break;
          case 101:
            energy += item2.power;
            if (energy > 50000) energy = 50000;
            break;
          case 102:
            // A new queued phase replaces any earlier queued one.
            if (phaseActive) nextPhase = 1;
			else phase = 1;
            break;
          case 103:
            if (phaseActive) {
              nextPhase = 0;
              nextPhaseTimer = item2.extraData;
            } else {
              phase = 0;
              phaseTimer = item2.extraData;
            }
            break;
          case 104:
            if (phaseActive) {
              nextPhase = 3;
              nextPhaseTimer = item2.extraData;
              nextPhaseSpeed = item2.power;
            } else {
              phase = 3;
              phaseTimer = item2.extraData;
              phaseSpeed = item2.power;
            }
            break;
          case 105:
            bombCount++;
            // restart the countdown if the matching event bits are set
            if ((GPSShooter.goalFlags & 0x80000000) != 0){
              if ((GPSShooter.goalFlags & 0x100) != 0 || (GPSShooter.goalFlags & 0x200) != 0) GPSShooter.countdown = 50;
            }
            // decrement counter when the item is in the list
            if (GPSShooter.indexOfShort(GPSShooter.specialTargetIds, (short)target.objectId) != -1){
              GPSShooter.specialTargets--;
              // restart the countdown if necessary
              if ((GPSShooter.goalFlags & 0x80000000) != 0 && (GPSShooter.goalFlags & 0x400) != 0){
                GPSShooter.countdown = 50;
              }
            }
            break;
          case 110:
          case 111:
          case 112:
            // set the item's bit
            GPSShooter.unlocksB[target.eventId - 110] |= 1 << item2.power;
            break;
          case 120:
          case 121:
          case 122:
            // set the item's bit
            GPSShooter.unlocksC[target.eventId - 120] |= 1 << item2.power;
            break;
        }
        break;
    }
  }
  
  // called when an enemy is destroyed by this player
  public void onHit(GameSprite target){
    // Credited for every enemy this player destroys, by the wave or via an Effect.
    bulletHitCount++;
    // restart the countdown if the matching event bits are set
    if ((GPSShooter.goalFlags & 0x80000000) != 0){
      if ((GPSShooter.goalFlags & 1) != 0 || (GPSShooter.goalFlags & 2) != 0) GPSShooter.countdown = 50;
    }
    // decrement counter when the enemy is in the list
    if (GPSShooter.indexOfShort(GPSShooter.mainTargetIds, (short)target.objectId) != -1){
      GPSShooter.hitLimit--;
      if ((GPSShooter.goalFlags & 0x80000000) != 0 && (GPSShooter.goalFlags & 4) != 0){
        GPSShooter.countdown = 50;
      }
    }
  }
  
  // effects instance management

  // deactivates all orbs
  public void clearOrbs(){
    // 0x20000000 marks each effect for discard, the same bit Bomb sets.
    for (int i = orbs.size(); --i >= 0;) ((Effect)orbs.elementAt(i)).flags |= 0x20000000;
    orbs.removeAllElements();
  }
  
}
