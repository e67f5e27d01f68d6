/**
 * Carries out a pending state change on its own thread. It clears useStateThread, copies
 * pendingState into enteringState, calls enterState, sets gameMode, and then acts on the state.
 * State 24 starts location tracking and then either starts play in state 8, shows screen 63, or
 * shows a text screen. State 0 switches to mode 11, and state 8 picks mode 9, 7 or 5, or screen
 * 63. pendingState goes back to -1 at the end unless state 24 returns early.
 */
class StateThread extends Thread
{
    private final GPSShooter owner;

    StateThread(final GPSShooter owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        owner.useStateThread = false;
        // enteringState is set before enterState is called, while gameMode is assigned only after
        // enterState returns.
        owner.enteringState = owner.pendingState;
        GPSShooter.enterState(owner);
        GPSShooter.gameMode = owner.pendingState;
        switch(owner.pendingState)
        {
            default:
                break;

            case 24: // '\030'
                owner.outsideArea = false;
                if(owner.startLocation())
                {
                    owner.locationEnabled = true;
                    owner.updateLocation();
                    if(!owner.isInsideArea())
                    {
                        // Started, but the position is outside the area: show screen 63 instead of
                        // entering state 8.
                        owner.startScreen(63);
                        // Both returns in this branch skip the reset of pendingState at the end of
                        // run.
                        return;
                    }
                    owner.worker = null;
                    owner.startPlay(8, true);
                    return;
                }
                // If location could not start and was not aborted, progress is cleared first:
                // phase and moves left go to zero, and the form stops rendering and looping and is
                // dropped. A text screen then follows.
                if(!owner.locationAborted)
                {
                    owner.phase = 0;
                    GPSShooter.setMovesLeft(owner, 0);
                    GPSShooter.getForm(owner).rendering = false;
                    GPSShooter.getForm(owner).looping = false;
                    GPSShooter.setForm(owner, null);
                    owner.startScreenText(4, GPSShooter.getString(55), GPSShooter.getString(104));
                }
                break;

            case 0: // '\0'
                owner.setGameMode(11);
                break;

            case 8: // '\b'
                // With phase above zero, state 9 needs moves left and the mapReady flag. Otherwise
                // the blink tick is reset and state 7 follows. Phase 0 or less enters state 5.
                if(owner.phase > 0)
                {
                    if(owner.locationEnabled)
                    {
                        if(owner.isInsideArea())
                        {
                            if(GPSShooter.getMovesLeft(owner) > 0 && owner.mapReady)
                            {
                                owner.setGameMode(9);
                                break;
                            }
                            GPSShooter.setBlinkTick(owner, (byte)0);
                            owner.setGameMode(7);
                            break;
                        }
                        owner.startScreen(63);
                        break;
                    }
                    if(GPSShooter.getMovesLeft(owner) > 0 && owner.mapReady)
                    {
                        owner.setGameMode(9);
                        break;
                    }
                    GPSShooter.setBlinkTick(owner, (byte)0);
                    owner.setGameMode(7);
                    break;
                }
                owner.setGameMode(5);
                break;
        }
        // Reached after every break, including the default case for states not listed.
        owner.pendingState = -1;
    }
}
