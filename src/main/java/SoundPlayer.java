/*
 * Plays game sounds through MIDP Player objects, one per row of a table keyed by sound id.
 * Construction prefetches the rows flagged for preloading; play finds the row, does nothing when
 * the sound setting is zero or less, stops players of equal or lower priority, then creates the
 * player if needed and starts it. A new sound starts only if its player is prefetched and the most
 * recently started player is no longer running.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
  /**
   * Columns: 0 sound id, 1 resource file number, 2 preload flag, 3 keep player after start, 4
   * format (6 MIDI, 7 iMelody, 10 AMR), 5 extra loops with -1 looping forever, 8 priority.
   */
  private byte[][] soundTable = {
    {0, 0, 1, 1, 6, 0, 0, 1, 0},
    {1, 1, 1, 1, 6, 0, 0, 0, 0},
    {2, 2, 1, 1, 6, 0, 0, 0, 0},
    {3, 3, 1, 1, 6, 0, 0, 0, 0},
    {4, 4, 1, 1, 6, -1, 0, 0, 0},
    {5, 5, 1, 1, 6, -1, 0, 0, 0},
    {6, 6, 1, 1, 10, 0, 0, 0, 0},
    {7, 7, 1, 1, 10, 0, 0, 0, 0},
    {8, 8, 1, 1, 10, 0, 0, 0, 0},
    {9, 9, 1, 1, 10, 0, 0, 0, 0},
    {10, 10, 1, 1, 10, 0, 0, 0, 0},
    {11, 11, 1, 1, 10, 0, 0, 0, 0},
    {12, 12, 1, 1, 6, 0, 0, 0, 0},
    {13, 13, 1, 1, 10, 0, 0, 0, 0},
    {14, 14, 1, 1, 10, 0, 0, 0, 0},
    {15, 15, 1, 1, 10, 0, 0, 0, 0},
    {16, 16, 1, 1, 6, 0, 0, 0, 0},
    {17, 17, 1, 1, 10, 0, 0, 0, 0},
    {18, 18, 1, 1, 10, 0, 0, 0, 0}
  };
  /**
   * Parallel to soundTable rows; each slot holds a Player or null.
   */
  Object[] players;
  /**
   * loopingIndex is the row of the last player started, checked in start to block new sounds while
   * it plays.
   */
  private int currentIndex, loopingIndex;

  public void preloadAll() {
    players = new Object[soundTable.length];
    for (int i = 0; i < soundTable.length; ++i) {
      if (soundTable[i][2] == 1) {
        prepare(i);
      }
    }
  }

  public void play(int index) {
    currentIndex = findIndex(index);
    if (currentIndex < 0) {
      return;
    }
    // if sound is disabled in settings
    if (GPSShooter.settings[0] <= 0) {
      return;
    }
    // stop players of equal or lower priority
    for (int i = 0; i < players.length; ++i) {
      // Playing a priority-10 sound stops all rows; a priority-6 sound stops only the priority-6
      // rows.
      if (soundTable[i][8] <= soundTable[currentIndex][8]) {
        stop(i);
      }
    }

    if (soundTable[currentIndex][2] == 1) {
      start(currentIndex);
    } else {
      prepare(currentIndex);
      start(currentIndex);
    }
  }

  public void stop(int index) {
    int idx = findIndex(index);
    if (idx < 0) {
      return;
    }
    stopPlayer(idx);
  }

  private void stopPlayer(int index) {
    switch (soundTable[index][4]) {
      case 6:
      case 7:
      case 10:
      if (players[index] != null) {
        Player player = (Player)players[index];
        while (true) {
          try {
            player.stop();
            break;
          } catch (Exception e) {
            break;
          }
        }
      }
    }
  }

  private void prepare(int index) {
    String url = null, type = null;

    if (players[index] != null) return;

    switch (soundTable[index][4]) {
      case 6: url = ".mid"; type = "audio/midi"; break;
      case 7: url = ".iml"; type = "audio/imelody"; break;
      case 10: url = ".amr"; type = "audio/amr"; break;
    }
    if (players[index] != null || url == null || type == null) return;
    // Builds "/" + file number + extension, e.g. row 6 gives "/6.amr".
    InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(soundTable[index][1]).append(url).toString());
    while (true) {
      try {
        // Any exception leaves the slot null or holding an unprefetched player, which start then
        // skips.
        players[index] = Manager.createPlayer(is, type);
        if (players[index] != null) {
          ((Player)players[index]).prefetch();
        }
        break;
      } catch (Exception e) {
        break;
      }
    }
  }

  private void start(int index) {
    switch (soundTable[index][4]) {
      case 6:
      case 7:
      case 10:
      if (players[index] != null) {
        Player player = (Player)players[index];
        if (player.getState() != Player.PREFETCHED) {
          return;
        }
        // A looping sound (rows 4 and 5) blocks every new start until it is stopped.
        if (players[loopingIndex] != null) {
          if (((Player)players[loopingIndex]).getState() == Player.STARTED) {
            return;
          }
        }
        // A value n plays n + 1 times, e.g. 0 plays once.
        if (soundTable[index][5] < 0) {
          player.setLoopCount(-1);
        } else {
          player.setLoopCount(soundTable[index][5] + 1);
        }
        while (true) {
          try {
            try {
              player.setMediaTime(0);
            }
            catch (Exception ex) {
            }
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(GPSShooter.settings[0]);
            player.start();
            loopingIndex = index;
            break;
          } catch (Exception e) {
            break;
          }
        }
        switch (soundTable[index][3]) {
          // Dropping the reference makes the next play create a fresh player.
          case 0:
          players[index] = null;
          break;
          case 1:
          break;
        }
      }
    }
  }

  private int findIndex(int index) {
    for (int idx = 0; idx < soundTable.length; ++idx) {
      if (soundTable[idx][0] == index) {
        return idx;
      }
    }
    // Unknown ids make play and stop return silently.
    return -1;
  }

  public SoundPlayer() {
    preloadAll();
  }
}
