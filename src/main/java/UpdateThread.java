/**
 * Polls the peer every 25 ms while its listener's connectionState is nonzero.
 */
public final class UpdateThread extends Thread{
  // owning peer
  protected BluetoothPeer owner;
  // run thread instantly
  public UpdateThread(GPSShooter game, BluetoothPeer peer){
    owner = peer;
    // The thread starts as soon as it is constructed.
    start();
  }
  // polls the owner every 25 ms while its listener is active
  public void run(){
    // loop until owner dies
    try {
      // Any exception ends the polling loop.
      while (owner != null && owner.listener != null && owner.listener.connectionState != 0){
        try { Thread.sleep(25); } catch (Exception ex){}
        owner.receiveAll();
      }
    } catch (Exception ex){}
    // update thread dead
    owner.pollThread = null;
  }
}
