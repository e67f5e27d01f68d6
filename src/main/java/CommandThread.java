class CommandThread extends Thread
{
    private final GPSShooter owner;

    CommandThread(final GPSShooter owner) {
        this.owner = owner;
    }

    public void run()
    {
        switch(GPSShooter.getNextScreen(owner))
        {
        case 44: // ','
            owner.connection.setState(65794);
            break;
            
        case 46: // '.'
            owner.onCommand(208, false);
            break;  
            
        case 64: // '@'
            GPSShooter.setLoading(owner, false);
            owner.onCommand(204, false);
            // This returns before the common tail, so the phase stays set and startScreen is not
            // called.
            return;
            
        default:
            break;
        }
        GPSShooter.setLoading(owner, false);
        // The current phase is entered before being reset to -1, unless the screen started
        // another load, whose own thread then owns the new phase.
        int phase = GPSShooter.getNextScreen(owner);
        owner.startScreen(phase);
        if (GPSShooter.getNextScreen(owner) == phase)
            GPSShooter.setNextScreen(owner, -1);
    }
}
