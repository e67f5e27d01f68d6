import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runs the game loop when flags has 0x1000; otherwise shows one screen until a timeout or a key
 * release.
 */
public class GameScreen extends GameCanvas implements Runnable{

  private GPSShooter game;
  private int delayMs;
  private int flags;

  public boolean looping, rendering;
  public short avgFrameMs = 50, frameMs = 50;
  private long lastFrameTime;

  // initializes action listener and lcdui system
  public GameScreen(GPSShooter game, int delay, int flags){
    super(false);
    this.game = game;
    this.delayMs = delay;
    this.flags = flags;
    // enable raw input
    setFullScreenMode(true);
  }

  // set up listeners before starting thread
  public void start(boolean looping, boolean rendering){
    this.looping = looping;
    this.rendering = rendering;
    // launch event listening thread
    new Thread(this).start();
  }

  // handles render callbacks
  public void paint(Graphics g){
    super.paint(g);
    g.setColor(0);
    g.setClip(0, -1, 240, 1);
    g.drawLine(0, -1, 240, -1);
  }

  // key triggered events
  // ignore key events not related to menu input
  protected void keyPressed(int keyCode){
    if ((flags & 0x1000) != 0) {
      game.handleCommand(keyCode);
    }
  }
  protected void keyRepeated(int keyCode){}
  protected void keyReleased(int keyCode){
    if ((flags & 0x1000) != 0) {
      game.clearMenuItem(keyCode);
    } else { // forced exit
      // Any release outside game mode ends the wait; onCommand then receives 4 | 0x400.
      flags = 4;
      // wake the waiting thread
      synchronized (this){ notifyAll(); }
    }
  }

  // -->EXECUTION THREAD<--

  public void run(){
    // select one game and one menu mode
    if ((flags & 0x1000) != 0){
      int fpsThresh = 20;
      long fpsCount = 0;
      // repaint regular screen
      do {
        if (rendering) {
          game.tick();
          game.paintScreen(getGraphics());
          flushGraphics();
        }
        // limit execution speed
        long frameTime = System.currentTimeMillis() - lastFrameTime;
        // Caps the loop at one frame per 50 ms, about 20 fps.
        if (frameTime < frameMs){
          try { Thread.sleep(frameMs - frameTime); } catch (Exception ex1){}
        }
        // measure frame times while connectionState is set
        if (game.connectionState != 0 && frameTime < 1000) {
          fpsCount += frameTime;
          if (--fpsThresh == 0) {
            fpsThresh = 20;
            // calculate average frame time
            avgFrameMs = (short)(fpsCount > 1000 ? fpsCount / 20 : 50);
            fpsCount = 0;
            // send the measured value
            byte[] data = new byte[6];
            // Little-endian in bytes 4..5; bytes 0..3 stay zero.
            data[4] = (byte)(avgFrameMs & 0xff);
            data[5] = (byte)((avgFrameMs >>> 8) & 0xff);
            game.connection.sendPacket(32, 
            game.connection.localId, 1009, 2, data);
          }
        }
        // Taken after the sleep, so the next frame time excludes it.
        lastFrameTime = System.currentTimeMillis();
      } while (looping);
    } else {
      // repaint once, outside the monitor: flushGraphics waits for the event thread, which
      // may be waiting in keyReleased for this monitor
      game.paintScreen(getGraphics());
      flushGraphics();
      synchronized (this){
        // wait for the delay or a key release
        // Held inside the monitor so keyReleased's notifyAll can cut the wait short.
        try { wait(delayMs); } catch (Exception ex2){}
      }
      // report the command with the timeout bit
      game.onCommand(flags | 0x400, false);
    }
  }

  public void hideNotify(){}

  public void showNotify(){}

}
