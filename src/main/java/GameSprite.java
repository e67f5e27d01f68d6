import javax.microedition.lcdui.Graphics;

/**
 * The class GameSprite defines a trivial moving picture.
 *
 */
public class GameSprite {

    public int objectId;
    public int screenX, screenY; // Screen coordinates
    public int originX, originY; // Screen location of sprite origin
    /**
     * Example: originX 100 and fixedX 5<<16 (327680) give screenX 105.
     */
    public int fixedX, fixedY; // Offsets from the origin (16.16 fixed point)
    public int width, height; // Dimensions
    public byte eventId;
    public byte kind; // Type of sprite
    public int flags; // Bit flags
    public int imageId; // Image index
    public byte speed;
    public int velX, velY; // Velocity (16.16 fixed point)
    public int animMode; // Frame animation mode
    public int animStep, animSeq, animSeqIndex;
    public int frame; // Frame number
    public short flashTimer; // Flash countdown
    public int property;
    public int extraData;

    public short waitTimer;

    public int scriptBank;
    public byte[] scriptCode; // Stores opcodes and arguments
    public int scriptPos, codeStart;
    public boolean finished; // True if finished
    public byte opcode;
    public int[] opArgs;
    public boolean ready; // True if previous opcode has finished
    public int distance; // Remaining "distance" allowed
    public int progress;
    public int dirX, dirY;

    // Interpolation parameters for wave motion
    public byte wavePhaseX;
    public byte wavePhaseY;
    public byte waveSpeedX;
    public byte waveSpeedY;

    public int targetX, targetY;
    public byte randomIndex = 0;
    public int finalSpeed, speedAccum, speedDelta;

    public int alpha;
    public int fadeTarget;
    public int fadeStep;

    public int mapIndex;
    public GameSprite target;
    public int minDistance;
    public byte chaseDelay;

    public int shotsFired, shotsHit;
    public byte spriteIndex = -1;
    public byte attackSeries = -1;
    public byte attackType;
    public byte fireDelay;

    public static byte nextSpriteIndex = 1;

    public byte targetTileX = -1, targetTileY;
    byte animPhase = 0;
    public byte stateFlags;
    public byte state; // 2 while flying in, 4 in play
    public boolean playable;
    public byte explosionSize;

    public GameSprite() {
        finished = false;
        // ready starts true, so the first update with execute reads the first opcode.
        ready = true;
        stateFlags = 1;
    }

    /**
     * Runs the script, animation, flashing and fading of the sprite.
     *
     * @param execute whether the script may advance to its next opcode
     */
    public void update(boolean execute) {
        if ((flags & 1) == 0) {
            return;
        }
        // The visible bit toggles on ticks where bit 1 of the remaining delay is set: two ticks
        // toggle, then two hold. At zero the sprite is forced visible.
        if (flashTimer > 0) {
            flashTimer--;
            if (flashTimer == 0) {
                flags |= 2;
            } else if ((flashTimer & 2) != 0) { // Flash
                flags ^= 2;
            }
        }

        // The script runs before the frame advances and before the alpha is applied, so SET_ALPHA
        // or START_FADE takes effect in the same tick.
        stepScript(execute);
        advanceFrame();

        if ((flags & 0x10000000) != 0) {
            refresh();
        }

        if ((flags & 0x40000000) != 0) {
            alpha += fadeStep;
            // The fade is clamped to fadeTarget and then clears its own flag.
            if ((fadeStep < 0 && alpha <= fadeTarget)
                    || (fadeStep > 0 && alpha >= fadeTarget)) {
                alpha = fadeTarget;
                flags &= 0xbfffffff;
            }
            // Masking keeps alpha in 0..255, so an out-of-range value wraps; for example, 260
            // becomes 4.
            alpha &= 0xFF;

            // Mark the alpha as changed
            flags |= 0x80000000;
        }
        // Clearing the top bit after the push means the frame alpha is written once per change,
        // not every tick.
        if ((flags & 0x80000000) != 0) {
            // Apply the changed alpha to the frame
            GPSShooter.setFrameAlpha(imageId, frame, alpha);
            flags &= 0x7fffffff;
        }
        if ((flags & 8) != 0) {
            // This uses the same 320 bound as isOffscreen.
            if (screenY >= 320) {
                // Parent will remove entity
                kill();
            }
        }
    }

    /**
     * Draws a sprite onto the graphics context.
     *
     * @param graphics the graphics context.
     */
    public void paint(Graphics graphics) {
        // The sprite is drawn only when both the active bit (1) and the visible bit (2) are set.
        // Only x is shifted by the scroll.
        if ((flags & 3) == 3) {
            GPSShooter.drawImageFrame(graphics, 
                    imageId, screenX - GPSShooter.scrollX, screenY, frame);
            if ((flags & 0x8000000) != 0) {
                // Frame 85 of the overlay is centred over the sprite, 4 pixels above it. Its phase
                // advances on every paint call, not every update.
                GPSShooter.drawImageFrame(graphics, 
                        85,
                        screenX - GPSShooter.scrollX
                        + ((width - GPSShooter.dataTable[85][2]) / 2),
                        screenY - GPSShooter.dataTable[85][3] - 4,
                        GPSShooter.pattern[animPhase]);
                animPhase = (byte)((animPhase + 1) % GPSShooter.pattern.length);
            }
        }
    }

    /**
     * Determines whether given rectangular area is intersected
     * by the sprite's rectangle.
     *
     * @param otherX       the x coordinate of the other rect
     * @param otherY       the y coordinate of the other rect
     * @param otherWidth   the width of the other rect
     * @param otherHeight  the height of the other rect
     *
     * @return             true if the rectangles intersect
     */
    public boolean hitTest(final int otherX, final int otherY,
                           final int otherWidth, final int otherHeight) {
        // Edges count unevenly. Touching at this sprite's left or top counts as a hit; touching at
        // its right or bottom does not. Example: screenX 10, width 5 against otherX 15 is no hit,
        // but against otherX 0, otherWidth 10 it is.
        return (screenX + width > otherX
                && screenX <= otherX + otherWidth
                && screenY + height > otherY
                && screenY <= otherY + otherHeight);
    }

    /**
     * Determines whether this sprite intersect's the given sprite's
     * rectangle.
     *
     * @param other  another GameSprite object
     * @return       true if the two sprites intersect
     */
    private boolean collidesWith(final GameSprite other) {
        return this.hitTest(other.screenX, other.screenY, other.width, other.height);
    }

    /**
     * Defines how this sprite interacts with other game entities.
     *
     * @param other a game object.
     * @param execute whether scripts may advance to their next opcode
     */
    public void interact(final GameSprite other, final boolean execute) {
        if (collidesWith(other)) {
            if ((flags & 4) == 0) {
                // Without flag 4, this sprite handles the collision too
                onCollide(other, execute);
            }
            // Notify other sprite of collision with this sprite
            other.onCollide(this, execute);
        }
    }

    /**
     * Defines the event handler when the sprite has collided
     * with another sprite, altering its state appropriately.
     *
     * @param other another GameSprite object
     * @param execute whether scripts may advance to their next opcode
     */
    public void onCollide(final GameSprite other, final boolean execute) {
    }

    /**
     * Determines whether the sprite is off the screen.
     *
     * @return true if the sprite is off the screen
     */
    public boolean isOffscreen() {
        // The bounds are 240 wide and 320 high, and only x is shifted by scrollX.
        int left = screenX - GPSShooter.scrollX;
        if (left >= 240 || left + width <= 0) {
            return true;
        } else if (screenY >= 320
                   || screenY + height <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Flags the sprite to be removed from the list of active entities.
     */
    public void kill() {
        flags |= 0x20000000;
    }

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @param other another GameSprite object
     */
    public void onHit(final GameSprite other) {
    }

    /**
     * The row index is the opcode. The first entry is the argument count; the rest are the byte
     * sizes of each argument. Example: IF (16) reads five arguments of 2, 1, 1, 2 and 2 bytes, 8
     * bytes after the opcode byte. The 36 rows match the opcode bound in readOpcode.
     */
    public static byte[][] argSizes = {
            {1, 2}, {0}, {0}, {1, 2}, {1, 2}, {2, 2, 2}, {2, 2, 2},
            {2, 2, 2}, {4, 2, 2, 2, 2}, {2, 2, 2}, {4, 2, 2, 2, 2}, {1, 1},
            {0}, {0}, {1, 2}, {1, 2}, {5, 2, 1, 1, 2, 2}, {2, 2, 2}, {0},
            {1, 2}, {0}, {0}, {6, 2, 2, 1, 1, 1, 1}, {4, 2, 2, 1, 1}, {1, 2},
            {2, 2, 2}, {0}, {0}, {2, 2, 1}, {3, 1, 2, 2}, {1, 2},
            {1, 2}, {2, 1, 1}, {1, 1}, {3, 2, 1, 1}, {3, 2, 2, 2}
    };

    /**
     * Performs the opcode's internal logic.
     */
    public void runOpcode() {
        // This is reset on every opcode; only the random opcodes leave it set to fixedIndex.
        randomIndex = -1;
        switch (opcode) {
            case 0: // WAIT
                ready = false;
                // stepScript decrements the timer in the same tick, so WAIT n holds for n+1 ticks
                // and the next opcode runs on tick n+2. A negative n never sets ready.
                waitTimer = (short)opArgs[0];
                break;
            case 1: // SHOW_SPRITE
                flags |= 2;
                break;
            case 2: // HIDE_SPRITE
                flags &= ~2;
                break;
            case 3: // SET_X
                // SET_X and SET_Y change only the offset. screenX and screenY follow at the next
                // syncPosition or movement.
                fixedX = opArgs[0] << 16;
                break;
            case 4: // SET_Y
                fixedY = opArgs[0] << 16;
                break;
            case 5: // SET_X_Y
                fixedX = opArgs[0] << 16;
                fixedY = opArgs[1] << 16;
                screenX = this.originX + (fixedX >> 16);
                screenY = this.originY + (fixedY >> 16);
                break;
            case 6: // SET_RANDOM_X
                randomIndex = GPSShooter.fixedIndex;
                fixedX
                = (GPSShooter.randomRange(opArgs[0], opArgs[1])) << 16;
                screenX = this.originX + (fixedX >> 16);
                break;
            case 7: // SET_RANDOM_Y
                randomIndex = GPSShooter.fixedIndex;
                fixedY
                        = (GPSShooter.randomRange(opArgs[0], opArgs[1])) << 16;
                screenY = this.originY + (fixedY >> 16);
                break;
            case 8: // SET_RANDOM_X_Y
                randomIndex = GPSShooter.fixedIndex;
                fixedX
                = GPSShooter.randomRange(opArgs[0], opArgs[1]) << 16;
                fixedY
                        = GPSShooter.randomRange(opArgs[2], opArgs[3]) << 16;
                screenX = this.originX + (fixedX >> 16);
                screenY = this.originY + (fixedY >> 16);
                break;
            case 9: // MOVE_TO_POINT
                ready = false;
                moveTo(opArgs[0], opArgs[1]);
                break;
            case 10: // MOVE_RANDOM_X_Y
                randomIndex = GPSShooter.fixedIndex;
                ready = false;
                moveTo(GPSShooter.randomRange(opArgs[0], opArgs[1]),
                        GPSShooter.randomRange(opArgs[2], opArgs[3]));
                break;
            case 11: // SET_SPEED
                speed = (byte)opArgs[0];
                break;
            case 12: // REFRESH
                refresh();
                break;
            case 13: // KILL
                kill();
                break;
            case 14: // ACTIVATE_SPRITE
                GameSprite child = GPSShooter.findById(GPSShooter.enemies, opArgs[0]);
                if (child != null) {
                    // Reactivate referenced sprite
                    child.flags |= 1;
                }
                break;
            case 15: // GOTO_STEP
                // Jump targets are byte offsets into scriptCode, not opcode counts.
                scriptPos = opArgs[0];
                break;
            case 16: // IF
                if (checkCondition(opArgs[0], opArgs[1], opArgs[2], opArgs[3])) {
                    scriptPos = opArgs[4];
                }
                break;
            case 17: // SUBROUTINE
                // Two ints are pushed per call: the bank, then the resume position. The saved
                // position already lies past the SUBROUTINE arguments, so RETURN resumes at the
                // next opcode.
                if (stackTop < 30) {
                    stack[++stackTop] = scriptBank;
                    stack[++stackTop] = scriptPos;
                    scriptBank = opArgs[0];
                    scriptCode = GPSShooter.byteRows[scriptBank];
                    scriptPos = opArgs[1];
                }
                break;
            case 18: // RETURN
                // On an empty stack, RETURN does nothing.
                if (stackTop != -1) {
                    scriptPos = stack[stackTop--];
                    scriptBank = stack[stackTop--];
                    scriptCode = GPSShooter.byteRows[scriptBank];
                }
                break;
            case 19: // LOOP
                if (stackTop < 30) {
                    // This pushes the position just past LOOP, which is the first body opcode,
                    // followed by the repeat count.
                    stack[++stackTop] = scriptPos;
                    stack[++stackTop] = opArgs[0];
                }
                break;
            case 20: // LOOP_END
                if (stackTop != -1) {
                    // Example: LOOP 3 runs the body three times. A count of 0 runs it once. A
                    // negative count is never decremented, so the body repeats without end.
                    int counter = stack[stackTop--];
                    int address = stack[stackTop--];
                    if (counter > 0) {
                        counter--;
                    }
                    if (counter != 0) {
                        stack[++stackTop] = address;
                        stack[++stackTop] = counter;
                        scriptPos = address;
                    }
                }
                break;
            case 21: // DEACTIVATE_SELF
                flags &= ~1;
                break;
            case 22: // MOVE_WAVE
                ready = false;
                wavePhaseX = (byte)opArgs[2];
                waveSpeedX = (byte)opArgs[3];
                wavePhaseY = (byte)opArgs[4];
                waveSpeedY = (byte)opArgs[5];
                startWave(opArgs[0], opArgs[1]);
                break;
            case 23: // SLIDE_TO
                ready = false;
                slideTo(opArgs[0], opArgs[1],
                        opArgs[2], opArgs[3]);
                break;
            case 24: // SET_ALPHA
                setAlpha(opArgs[0]);
                break;
            case 25: // START_FADE
                fadeTarget = opArgs[0];
                fadeStep = opArgs[1];
                flags |= 0x40000000;
                break;
            case 26: // SET_STATIC
                flags |= 0x10000000;
                break;
            case 27: // CLEAR_STATIC
                flags &= 0xefffffff;
                break;
            case 28: // TRACK
                ready = false;
                // The chase target is a random element of entities. Setting waitTimer to 0 makes
                // the first stepScript call aim immediately.
                target = (PlayerSprite)GPSShooter.entities.elementAt(
                        GPSShooter.randomRange(0, GPSShooter.entities.size() - 1));
                minDistance = opArgs[0];
                chaseDelay = (byte)opArgs[1];
                waitTimer = 0;
                break;
            case 29: // SET_ANIMATE
                animMode = opArgs[0];
                animStep = opArgs[1];
                animSeq = opArgs[2];
                // The animation restarts from frame 0 and the start of the sequence.
                animSeqIndex = 0;
                frame = 0;
                break;
            case 30: // SET_FRAME_STEP
                animStep = opArgs[0];
                break;
            case 31: // SET_FRAME
                frame = opArgs[0];
                break;
            case 32: // SET_ANIMATION_SET
                // Both indices wrap; for example, 10 gives attackSeries 2.
                attackSeries = (byte)(opArgs[0] % 8);
                attackType = (byte)(opArgs[1] % GPSShooter.presets[attackSeries].length);
                break;
            case 33: // SET_FLAG_4
                if (opArgs[0] > 0) {
                    flags |= 4;
                } else {
                    flags &= ~4;
                }
                break;
            case 34: // MOVE_ANGLE
                // The angle in degrees is reduced mod 360 and scaled. velY uses the same sine with
                // a fixed offset added to its argument.
                int angle = 1143 * (opArgs[0] % 360);
                velX = GPSShooter.sin(angle);
                velY = GPSShooter.sin(angle + 102943);
                // Speed ramps from the current speed to opArgs[1] over opArgs[2] ticks, in 16.16.
                // Example: speed 2 to 6 over 4 ticks gives speedDelta 65536 and speeds 3, 4, 5, 6.
                finalSpeed = opArgs[1] << 16;
                speedAccum = this.speed << 16;
                // A duration of 0 or less is forced to 1, so the speed jumps at once and the
                // division below never divides by zero.
                if (opArgs[2] <= 0) {
                    opArgs[2] = 1;
                }
                speedDelta = (((opArgs[1] - this.speed) << 16) / (opArgs[2]));
                break;
            case 35: // SPAWN_SPRITE
                GameSprite pooledEntity
                        = GPSShooter.createEntity(opArgs[0], true);
                if (pooledEntity != null) {
                    pooledEntity.screenX = opArgs[1];
                    pooledEntity.screenY = opArgs[2];
                    // The image is loaded on demand, only when the new sprite has one and it is
                    // not yet in memory.
                    if (pooledEntity.imageId != -1
                        && GPSShooter.images[pooledEntity.imageId] == null) {
                        GPSShooter.markImageUsed(pooledEntity.imageId);
                        GPSShooter.loadMarkedImages();
                    }
                }
                break;
        }
    }

    /**
     * Reads a big-endian value of the given size from the script code
     * and advances the script position past it.
     *
     * @param count           the current opcode (not used)
     * @param size            size of the value in bytes
     * @return                the value read
     */
    public int readValue(final byte count, final byte size) {
        int value = 0;
        // Construct integer of the appropriate size
        switch (size) {
            case 1:
                // Size 1 keeps the byte's sign, giving -128..127.
                value = scriptCode[scriptPos];
                break;
            case 2:
                // Size 2 is signed through the short cast; for example, bytes 0xFF 0xFE give -2.
                value = (short)(((scriptCode[scriptPos] & 0xFF) << 8)
                        | (scriptCode[scriptPos + 1] & 0xFF));
                break;
            // Size 3 is unsigned, giving 0..16777215.
            case 3:
                value = ((scriptCode[scriptPos] & 0xFF) << 16)
                        | ((scriptCode[scriptPos + 1] & 0xFF) << 8)
                        | (scriptCode[scriptPos + 2] & 0xFF);
                break;
            case 4:
                value = ((scriptCode[scriptPos] & 0xFF) << 24)
                        | ((scriptCode[scriptPos + 1] & 0xFF) << 16)
                        | ((scriptCode[scriptPos + 2] & 0xFF) << 8)
                        | (scriptCode[scriptPos + 3] & 0xFF);
                break;
        }
        // Any other size yields 0 but still skips size bytes.
        scriptPos += size;
        return value;
    }

    // Call and loop stack of the script
    private int[] stack = new int[32];
    private int stackTop = -1;

    public void readOpcode() {
        // codeStart records where this opcode began.
        codeStart = scriptPos;
        opcode = scriptCode[scriptPos];
        scriptPos++;
        // An opcode outside 0..35, including a negative byte, consumes one byte. It keeps the
        // previous opArgs and matches no case in runOpcode or stepScript.
        if (opcode >= 0 && opcode < 36) {
            opArgs = null;
            byte count = argSizes[opcode][0];
            if (count > 0) {
                opArgs = new int[count];
            }
            for (int i = 0; i < count; ++i) {
                byte argSize = argSizes[opcode][i + 1];
                opArgs[i] = readValue(opcode, argSize);
            }
        }
    }

    /**
     *  Steps through the instruction stored in the scriptCode from one
     *  instruction execution to the next.
     */
    public void stepScript(final boolean execute) {
        if (finished) {
            return;
        }
        if (scriptCode == null) {
            finished = true;
            return;
        }
        // True if previous opcode has completed
        if (ready) {
            // Running past the end of the code finishes the script; there is no implicit restart.
            if (scriptPos >= scriptCode.length) {
                finished = true;
                return;
            }
            // At most one opcode is read per tick, so even instant opcodes take a tick each.
            // Without execute, the current opcode keeps running but no new one starts.
            if (execute) {
                readOpcode();
                runOpcode();

                stateFlags |= 2;
            }
        }

        // Continue the current opcode
        switch (opcode) {
            // The continuation also runs in the tick the opcode was read, so a move takes its
            // first step at once.
            case 0: // WAIT
                if (waitTimer > 0) {
                    --waitTimer;
                } else if (waitTimer == 0) {
                    ready = true;
                }
                break;
            case 28: // TRACK
                // A null target, or one flagged killed, ends TRACK at once.
                if (target == null) {
                    ready = true;
                } else if ((target.flags & 0x20000000) != 0) {
                    // Target has been removed
                    ready = true;
                    target = null;
                } else if (waitTimer <= 0) {
                    // Chase target
                    waitTimer = (short)chaseDelay;
                    dirX = target.screenX
                            + (target.width / 2)
                            - (((fixedX >> 16) + width / 2));
                    dirY = target.screenY
                            + (target.height / 2)
                            - (((fixedY >> 16) + height / 2));
                    distance = GPSShooter.sqrt((dirX * dirX)
                                                      + (dirY * dirY));
                    /* 
                     * If sprite not already at target, and
                     * outside the desired range, step toward the
                     * target; otherwise the opcode is done.
                     */
                    if (distance != 0 && distance > minDistance) {
                        // The sprite moves speed pixels per tick toward the target centre; see
                        // moveTo for a worked fixed-point example.
                        velX = ((this.speed << 16) / distance) * dirX;
                        velY = ((this.speed << 16) / distance) * dirY;
                        fixedX += velX;
                        fixedY += velY;
                        screenX = this.originX + (fixedX >> 16);
                        screenY = this.originY + (fixedY >> 16);
                    } else {
                        ready = true;
                    }
                } else { // Keep moving with the last computed velocity
                    // Between aims the last velocity is reused for chaseDelay ticks, and the
                    // distance estimate drops by speed each tick.
                    --waitTimer;
                    if (distance > minDistance) {
                        fixedX += velX;
                        fixedY += velY;
                        screenX = this.originX + (fixedX >> 16);
                        screenY = this.originY + (fixedY >> 16);
                        distance -= speed;
                    }
                }
                break;
            case 22: // MOVE_WAVE
                // Position is the start point (velX, velY) plus the sine of the phase times the
                // amplitude (dirX, dirY). progress advances by speed, and the move ends when it
                // passes distance or drops below zero, so a negative speed runs it backward.
                fixedX = velX + GPSShooter.sin(
                                ((102943 * wavePhaseX)
                                 + ((102943 * waveSpeedX / distance)
                                    * progress)))
                         * dirX;
                fixedY = velY + GPSShooter.sin(
                                ((102943 * wavePhaseY)
                                 + ((102943 * waveSpeedY / distance)
                                    * progress))) * dirY;
                screenX = this.originX + (fixedX >> 16);
                screenY = this.originY + (fixedY >> 16);
                progress += speed;
                if (progress >= distance || progress < 0) {
                    ready = true;
                }
                break;
            case 9: // MOVE_TO_POINT
            case 10: // MOVE_RANDOM_X_Y
                // Counting distance down by speed and snapping to the stored target at the end
                // keeps rounding from leaving the sprite off the exact point.
                distance -= speed;
                if (distance > 0) {
                    fixedX += velX;
                    fixedY += velY;
                } else {
                    fixedX = targetX;
                    fixedY = targetY;
                    ready = true;
                }
                screenX = this.originX + (fixedX >> 16);
                screenY = this.originY + (fixedY >> 16);
                break;
            case 23: // SLIDE_TO
                // Speed changes by speedDelta per pixel moved, stops at finalSpeed, and is truncated
                // to a byte.
                speedAccum +=  speedDelta * speed;
                if ((speedAccum >= finalSpeed && speedDelta > 0)
                        || (speedAccum <= finalSpeed && speedDelta < 0)) {
                    speedAccum = finalSpeed;
                    speedDelta = 0;
                }
                speed = (byte)(speedAccum >> 16);
                progress += speed;
                if (progress < distance) {
                    // This interpolates along the straight line from the start, progress/distance
                    // of the way. Example: dirX 100, distance 100 and progress 25 put fixedX 25
                    // pixels from the start.
                    fixedX = velX + ((dirX << 16) / distance) * progress;
                    fixedY = velY + ((dirY << 16) / distance) * progress;
                } else {
                    fixedX = targetX;
                    fixedY = targetY;
                    ready = true;
                }
                screenX = this.originX + (fixedX >> 16);
                screenY = this.originY + (fixedY >> 16);
                break;
            case 34: // MOVE_ANGLE
                speedAccum += speedDelta;
                if ((speedAccum >= finalSpeed && speedDelta > 0)
                        || (speedAccum <= finalSpeed && speedDelta < 0)) {
                    speedAccum = finalSpeed;
                    speedDelta = 0;
                }
                speed = (byte)(speedAccum >> 16);
                // Speed scales the unit direction each tick. y is negated, so a positive sine
                // moves the sprite up the screen. The move ends only once the sprite is off
                // screen.
                fixedX += velX * speed;
                fixedY += velY * -speed;
                screenX = this.originX + (fixedX >> 16);
                screenY = this.originY + (fixedY >> 16);
                if (isOffscreen()) {
                    ready = true;
                }
                break;
            case 1: // SHOW_SPRITE
            case 2: // HIDE_SPRITE
            case 3: // SET_X
            case 4: // SET_Y
            case 5: // SET_X_Y
            case 6: // SET_RANDOM_X
            case 7: // SET_RANDOM_Y
            case 8: // SET_RANDOM_X_Y
            case 11: // SET_SPEED
            case 12: // REFRESH
            case 13: // KILL
            case 14: // ACTIVATE_SPRITE
            case 15: // GOTO_STEP
            case 16: // IF
            case 17: // SUBROUTINE
            case 18: // RETURN
            case 19: // LOOP
            case 20: // LOOP_END
            case 21: // DEACTIVATE_SELF
            case 24: // SET_ALPHA
            case 25: // START_FADE
            case 26: // SET_STATIC
            case 27: // CLEAR_STATIC
            case 29: // SET_ANIMATE
            case 30: // SET_FRAME_STEP
            case 31: // SET_FRAME
            case 32: // SET_ANIMATION_SET
            case 33: // SET_FLAG_4
            case 35: // SPAWN_SPRITE
                break;
        }
    }

    /**
     * Prepares the sprite to move to the given location.
     * Computes velocity given remaining distance to target.
     *
     * @param destX target's x coordinate
     * @param destY target's y coordinate
     */
    public void moveTo(final int destX, final int destY) {
        // Example: speed 2, moving from offset (0,0) to (3,4), gives distance 5 and (2<<16)/5 =
        // 26214. So velX is 78642 and velY is 104856, about 1.2 and 1.6 pixels a tick.
        targetX = destX << 16;
        targetY = destY << 16;
        dirX = destX - (fixedX >> 16);
        dirY = destY - (fixedY >> 16);
        distance = GPSShooter.sqrt((dirX * dirX) + (dirY * dirY));
        if (distance != 0) {
            velX = (this.speed << 16) / distance * dirX;
            velY = (this.speed << 16) / distance * dirY;
        } else {
            velX = 0;
            velY = 0;
        }
    }

    /**
     * Starts the wave motion.
     *
     * @param ampX The x-amplitude of the motion
     * @param ampY The y-amplitude of the motion
     */
    private void startWave(final int ampX, final int ampY) {
        // Store the initial location
        velX = fixedX;
        velY = fixedY;
        dirX = ampX;
        dirY = ampY;
        // Length of the motion: larger amplitude times half the larger wave speed
        distance = (ampX < 0 ? -ampX : ampX) > (ampY < 0 ? -ampY : ampY)
                   ? (ampX < 0 ? -ampX : ampX) : (ampY < 0 ? -ampY : ampY);
        distance *= (waveSpeedX > waveSpeedY ? waveSpeedX : waveSpeedY) / 2;
        // A motion of no length still takes one step.
        if (distance == 0) distance = 1;
        if (speed > 0) {
            progress = 0;
        } else {
            // Reverse motion
            progress = distance + speed % distance;
        }
    }

    /**
     * Prepares sprite to smoothly accelerate to its destination.
     *
     * @param destX     target's x coordinate
     * @param destY     target's y coordinate
     * @param maxSpeed  final speed
     * @param decel     divisor of the distance over which the speed changes
     */
    private void slideTo(final int destX, final int destY,
                         final int maxSpeed, final int decel) {
        // Store the initial location
        velX = fixedX;
        velY = fixedY;
        targetX = destX << 16;
        targetY = destY << 16;
        dirX = destX - (fixedX >> 16);
        dirY = destY - (fixedY >> 16);
        progress = 0;
        distance
            = GPSShooter.sqrt((dirX * dirX) + (dirY * dirY));
        if (distance != 0) {
            // Speed goes from the current speed to maxSpeed across distance/decel pixels, or
            // across the whole distance when decel is 0 or less. Example: distance 100, decel 2,
            // speed 1 and maxSpeed 5 give speedDelta (4<<16)/50 = 5242.
            finalSpeed = maxSpeed << 16;
            speedAccum = this.speed << 16;
            if (decel <= 0) {
                speedDelta = (maxSpeed - this.speed << 16) / distance;
            } else {
                // A change over less than a pixel takes one pixel.
                speedDelta = (maxSpeed - this.speed << 16) / (distance / decel > 0 ? distance / decel : 1);
            }
        }
    }

    /**
     * Evaluates a condition on a property of a sprite.
     *
     * @param subject    the participant to be queried
     * @param op         the logical operation to be applied
     * @param property   the property to be compared
     * @param value      the comparative value
     * @return           true if the condition holds
     */
    public boolean checkCondition(final int subject, final int op,
                                  final int property, final int value) {
        GameSprite child = null;
        // Subject -4 is a random entity, -3 the second entity, -2 the first, -1 this sprite. Any
        // other value is an id looked up in enemies.
        switch (subject) {
            case -4:
                int count = GPSShooter.entities.size();
                if (count > 0) {
                    child = (GameSprite)GPSShooter.entities.elementAt(
                            GPSShooter.randomRange(0, count - 1));
                }
                break;
            case -3:
                if (GPSShooter.entities.size() > 1) {
                    child = (GameSprite)GPSShooter.entities.elementAt(1);
                }
                break;
            case -2:
                if (GPSShooter.entities.size() > 0) {
                    child = (GameSprite)GPSShooter.entities.elementAt(0);
                }
                break;
            case -1:
                child = this;
                break;
            default:
                child = GPSShooter.findById(GPSShooter.enemies, subject);
                break;
        }
        // A missing subject satisfies only op 5, so an absent sprite counts as killed.
        if (child == null) {
            if (op == 5) {
                return true;
            }
            return false;
        }
        int lhs;
        // Properties 5 to 9 are read from PlayerSprite only when kind is 0. For other kinds they reach
        // the default below and return false.
        if (!(property < 5
                || property > 9)
                && child.kind == 0) {
            switch (property) {
                case 5:
                    lhs = ((PlayerSprite)child).energy;
                    break;
                case 6:
                    lhs = ((PlayerSprite)child).shipType;
                    break;
                case 7:
                    lhs = ((PlayerSprite)child).weaponType;
                    break;
                case 8:
                    lhs = ((PlayerSprite)child).level;
                    break;
                case 9:
                    lhs = ((PlayerSprite)child).phase;
                    break;
                default:
                    return false;
            }
        } else {
            switch (property) {
                case 0:
                    lhs = child.property;
                    break;
                case 1:
                    lhs = child.screenX;
                    break;
                case 2:
                    lhs = child.screenY;
                    break;
                case 3:
                    lhs = child.attackSeries;
                    break;
                case 4:
                    lhs = child.attackType;
                    break;
                default:
                    return false;
            }
        }
        // Ops 0 to 4 compare the property with value. Op 5 ignores both and tests the kill flag.
        // Any other op is false.
        switch (op) {
            case 0:
                return lhs < value;
            case 1:
                return lhs <= value;
            case 2:
                return lhs == value;
            case 3:
                return lhs >= value;
            case 4:
                return lhs > value;
            case 5:
                if ((child.flags & 0x20000000) != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void refresh() {
    }

    /**
     * Synchronize screen coordinates to fixed coordinates.
     */
    public void syncPosition() {
        screenX = this.originX + (fixedX >> 16);
        screenY = this.originY + (fixedY >> 16);
    }

    /**
     * Moves the frame forward by the appropriate amount.
     */
    protected void advanceFrame() {
        if (imageId == -1) {
            return;
        }
        // Column 6 of dataTable gives the image's frame count.
        int count = GPSShooter.dataTable[imageId][6];
        switch (animMode) {
            // Mode 1 plays forward and holds the last frame.
            case 1:
                frame += animStep;
                if (frame >= count) {
                    frame = count - 1;
                }
                break;
            case 2:
                // Mode 2 plays backward and stops stepping at frame 0.
                frame -= animStep;
                if (frame < 0) {
                    frame = 0;
                    animStep = 0;
                }
                break;
            case 3:
                // Mode 3 bounces off the end and stops at frame 0 on the way back. Example: with 5
                // frames, frame 3 and step 2, frame 5 becomes 5-2-0 = 3 and the step becomes -2.
                frame += animStep;
                if (frame >= count) {
                    frame = count - 2 - frame % count;
                    animStep = -animStep;
                } else if (frame < 0) {
                    frame = -frame % count;
                    animStep = 0;
                }
                break;
            case 4:
                // Mode 4 loops in either direction.
                frame += animStep;
                if (frame >= count) {
                    frame %= count;
                } else if (frame < 0) {
                    frame += count;
                }
                break;
            case 5:
                // Mode 5 loops backward; for example, with 8 frames, frame -1 becomes 7.
                frame -= animStep;
                if (frame < 0) {
                    frame = -frame % count;
                    frame = count - frame;
                }
                break;
            case 6:
                // Mode 6 bounces at both ends without stopping.
                frame += animStep;
                if (frame >= count) {
                    frame = count - 2 - frame % count;
                    animStep = -animStep;
                } else if (frame < 0) {
                    frame = -frame % count;
                    animStep = -animStep;
                }
                break;
            case 7:
                // Mode 7 plays a frame sequence. The frame is read before the index advances, and
                // the index wraps only at the top.
                frame
                = GPSShooter.patterns[animSeq][animSeqIndex];
                animSeqIndex += animStep;
                count = GPSShooter.patterns[animSeq].length;
                if (animSeqIndex >= count) {
                    animSeqIndex %= count;
                }
                break;
        }
    }

    /**
     * Sets the given value as the intensity of the sprite's opacity.
     *
     * @param alpha the new opacity
     */
    public void setAlpha(final int alpha) {
        this.alpha = alpha;
        // The dirty bit makes the next update pass the value to setFrameAlpha.
        flags |= 0x80000000;
    }
}
