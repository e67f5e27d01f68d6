import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;
import javax.microedition.midlet.MIDlet;

public class GPSShooter extends MIDlet implements CommandListener, ItemCommandListener, LocationListener{

    private String storedText;
    public static int gameState;
    byte currentIndex = 0;
    boolean paused = false;
    boolean paused2, blocked;
    public static byte stealth2;

    LocationProvider locationProvider;

    double lat = 0.0, lon = 0.0;
    int GPSStatus = 0;

    private byte[][] tileRows; // rows of tile indices of the current map
    public static int mapScrollX, mapScrollY, mapTileCount, mapMaxHeight, mapZoffset, mapScrollSpeed;
    public byte mapTileImage;

    private static String appTitle;
    private String[] messages;
    public static Font font; // start of variables for scrolling text

    private int blinkDelay, blinkCount, blinkFrame;
    private int iconX, iconY;
    private int scrollSpeed, scrollRemainder;
    private int cursor = 0;
    private static int sizeOfCaption = 0;
    private int firstLineIndex = 0;

    private short[][] labels = new short[4][3];
    private short[][] strArrays =
    {
        {46,46},
        {46,47},
        {46,48},
        {46,49},
        {46,50},
        {46,51}
    };
    private short cursorX;
    int captionState;

    public short[][] charSprites;
    public short[][] weaponSprites, explosionFrames;
    public int statusTimer;

    public static Object[] images, resources;
    public static Vector sprites;

    private byte levelIndex;

    public static int remainingTime; // status flags
    public static short hitLimit, explosionRadius;
    public static long elapsedMs;

    private int bigTick, resultState;
    private static boolean isLoaded;
    private short cursorY;
    private boolean exploded;
    private short overlayY;
    public static byte playerType;

    private byte[][] tileMap;
    private byte row, col;


    /**
     * Stores a fix only when it is valid and accurate to under 50 m horizontally; otherwise lat
     * and lon keep their previous values. Returns whether a fix was stored.
     */
    private boolean updateLocation(Location location){
		boolean foundSomething = false;
                if(location.isValid()){
                   QualifiedCoordinates qc = location.getQualifiedCoordinates();
                   int accuracy = (int)qc.getHorizontalAccuracy();
                   if(qc != null && accuracy < 50){
                   // GPSStatus holds the provider state at the time of the last stored fix.
                   GPSStatus = locationProvider.getState();
                   lat = qc.getLatitude();
                   lon = qc.getLongitude();
                   foundSomething = true;
                   }
                }
                return foundSomething;

	}

    public void locationUpdated(LocationProvider provider, Location loc) {

                updateLocation(loc);

	}

    public void providerStateChanged(LocationProvider arg0, int arg1) {


	}


     /**
      * Resource sky+3 holds an image offset byte, then a block count, then for each block a height
      * byte followed by height*10 tile bytes. st blocks are picked at random, repeats allowed, and
      * stacked top to bottom into tileRows.
      */
     private void loadMap(int st, int sky) {

        sky+=3;

          resetDataFlags();
          markDataUsed(sky);
          loadMarkedData();
          byte[] space2 = (byte[]) resources[sky];
          int index =  0;

          // index is still 0 here, so the tile image index is the first byte itself.
          mapTileImage = (byte)(index+space2[index]);
          index++;

          markImageUsed(mapTileImage);

          byte nrOfSpawnSpaces =  space2[index];
          index++;

          mapTileCount = 10;
          // Ten 24-px tiles make the map exactly 240 px, the screen width.
          mapZoffset = mapTileCount * 24;
          byte[] nWidth = new byte[nrOfSpawnSpaces];
          int[] spaceIndex = new int[nrOfSpawnSpaces];

          for(int i = 0; i< nrOfSpawnSpaces; i++){
              nWidth[i] = space2[index];
              index++;
              spaceIndex[i] = index;
              // Skips the block's tile bytes so index lands on the next height byte.
              index += nWidth[i]* mapTileCount ;
          }

          mapMaxHeight = 0;

          // pick a random block of rows for every layer
          int[] layerSpaceNo = new int[st];
          for(int i =0; i< st; i++){
            layerSpaceNo[i] = randomInRange(0, nrOfSpawnSpaces-1);
            mapMaxHeight += nWidth[layerSpaceNo[i]];
          }

          tileRows = new byte[mapMaxHeight][mapTileCount];
          int kex =  0;
          for(int i = 0; i< st; i++){
              int altHeight = nWidth[layerSpaceNo[i]];
              int indeX = spaceIndex[layerSpaceNo[i]];

              while(--altHeight >=0){
                  System.arraycopy(space2, indeX, tileRows[kex], 0, mapTileCount);
                  indeX += mapTileCount;
                  kex++;
              }
          }


          mapScrollX = 0;
          // Starts with the bottom 320 px of the map in view: 21 rows give 504 - 320 = 184.
          mapScrollY = mapMaxHeight*24 - 320;

          // This also applies one step of mapScrollSpeed before the first frame.
          clampZpPx();
    }


       public void drawMap(Graphics g) {
        // The first visible row is the scroll offset in 24-px tiles, wrapped by the map height.
        // That row is drawn partly above the screen by the remainder: mapScrollY 50 gives row 2 at
        // y = -2.
        int scanIndexY = (mapScrollY < 0? -mapScrollY : mapScrollY)/24 % mapMaxHeight;

        // Iterate over the visible tile rows
        for (int scanY = -((mapScrollY < 0? -mapScrollY : mapScrollY) % 24); scanY < 320; scanY += 24) {
            // Columns do not wrap; clampZpPx keeps mapScrollX so the column index stays below
            // mapTileCount.
            int scanIndexX = mapScrollX/24;

            for (int NoX = -(mapScrollX%24); NoX < 240; NoX += 24) {
                drawImageFrame(g, mapTileImage, NoX, scanY,
                this.tileRows[scanIndexY][scanIndexX]);
                scanIndexX++;
            }

            scanIndexY++;
            // Rows wrap, so the map repeats vertically while scrolling.
            if (scanIndexY >= mapMaxHeight) {
                scanIndexY = 0;
            }
        }
       }


     /**
      * Moves the view up by mapScrollSpeed pixels and wraps mapScrollY into 0..mapMaxHeight*24-1.
      * Only one map height is added or removed, so a step must be smaller than the map height in
      * pixels.
      */
     public void clampZpPx(){
        mapScrollY -= mapScrollSpeed;

        if(mapScrollX < 0){
            mapScrollX = 0;
        }else{
            int mapWidth = mapTileCount * 24;
            if(mapScrollX + 240 > mapWidth){
                // With a 240-px map this pins mapScrollX to 0.
                mapScrollX = mapWidth - 240;
            }
        }

        // Ensure vertical clamping
        if (mapScrollY < 0){
            mapScrollY += mapMaxHeight*24;
        } else if (mapScrollY >= mapMaxHeight*24){
            mapScrollY -= mapMaxHeight*24;
        }
    }

     /**
      * getCaption reads captionState, cursorY and related fields, so they must be set before this
      * runs.
      */
     private void initText(int iterator) {
font =  Font.getDefaultFont();

appTitle =getCaption((short) iterator);

messages = wrapText(appTitle, font, 169);
// Lines per screen in a 75-px text box, e.g. 5 for a 15-px font.
cursor = 75 /font.getHeight(); //  how many lines of texts will go on one screen
firstLineIndex = 0;

iconX = 214;
iconY = 181;

          // Relies on sizeOfCaption, which wrapText has just set.
          int remainingLines = sizeOfCaption - cursor;
          // The scroll icon has 61 px of travel, shared over the lines that do not fit. With 8
          // lines and 5 visible, that is 20 px per line with remainder 1. A value of -1 means
          // everything fits.
          scrollSpeed = (remainingLines > 0) ? 61 / remainingLines : -1;
          if (scrollSpeed > 0) {
              scrollRemainder = 61 % remainingLines;
          }

    }

    /**
     * Also sets cursorX, which drawScreen draws as the image shown with the caption.
     */
    public String getCaption(short iterator) {
        String s = "";
        if(captionState == 2){
            if(!isLoaded){
                s+=text(strokeTableA[cursorY][iterator+1]);
            }else{
                s += buildStatus((short) (iterator+1));
                cursorX = 46;
            }
        }else if(captionState == 4){

            if(resultState == 1){
                s+=text(53);
                cursorX = 90;
            }else if(resultState == 2){
                s+=text(54);
                cursorX = 45;
            }else if(bigTick == 1){
                s+=text(93);
                cursorX = 46;
            }else if(bigTick == 2){
                if(!isLoaded){
                    // Indexes strokeTableB with cursorY - 1, so cursorY must be at least 1 here.
                    s+=text(strokeTableB[cursorY-1][iterator+1]);
                }else{
                    s+=text(94);
                    cursorX = 46;
                }
            }
        }
        return s;
    }

/**
 * Builds the status caption, one '\n'-ended line per entry. labelIndex selects a column of
 * strArrays, so it must be 0 or 1. With no sprites yet, a fresh object of the player's type
 * supplies the hit and bomb counters.
 */
public String buildStatus(short labelIndex) {
  String a = "";
       Player wood;
       if (sprites.size() == 0) {
           Object o = createObject(0 + playerType, true);
           wood = (Player) o;
       }else{
           wood = (Player) sprites.elementAt(0);
       }

       int characterLabel = 0;

       // Rows 3-5 of strArrays apply only while neither flag is set and the tile at row, col is
       // below 10.
       if(!paused && !blocked &&
       tileMap[row][col] < 10){

       characterLabel = 3;

       }

        // remainingTime is a bit set: 7 covers bits 0-2, 1792 covers bits 8-10, and the sign bit
        // adds a timer. This nest comes down to three cases. No bit in 7 or 1792 with the sign
        // clear picks row 1, and the same with the sign set picks row 2. Any bit in 7 or 1792
        // picks row 0. characterLabel then shifts the choice to rows 3-5.
        if ((remainingTime & 7) == 0 && (remainingTime & 1792) == 0 ||
        (remainingTime & Integer.MIN_VALUE) == 0) {
            if ((remainingTime & 7) == 0 && (remainingTime & 1792) == 0
                    || (remainingTime & Integer.MIN_VALUE) != 0) {
                if ((remainingTime & 7) == 0 && (remainingTime & 1792) == 0
                        && (remainingTime & Integer.MIN_VALUE) == 0) {
                    a = ""+text(strArrays[1 + characterLabel][labelIndex])+"\n";
                } else if ((remainingTime & 7) == 0 && (remainingTime & 1792) == 0
                        && (remainingTime & Integer.MIN_VALUE) != 0) {
                    a = ""+text(strArrays[2 + characterLabel][labelIndex])+"\n";
                }
            } else {
                a = ""+text(strArrays[0 + characterLabel][labelIndex])+"\n";
            }
        } else {
            a = ""+text(strArrays[0 + characterLabel][labelIndex])+"\n";
        }

        String dString;

        // stealth2 above 5, from 3 to 5, and 2 or less each pick their own text.
        if(stealth2 >5){
           dString = text(39);
        }else if(stealth2 <=5 && stealth2>2){
            dString = text(41);
        }else{
           dString = text(40);
        }

        a +=  text(38) + " "
        +dString+"\n";
        if((remainingTime & 7) != 0){
            // Bit value 1 wins over value 2; value 4 alone adds no line.
            if((remainingTime & 1)!=0){
             a += text(35)+"\n";
            }else if((remainingTime & 2)!=0){
                 if(paused2){
                 // Remaining hits clamp at 0: hitLimit 10 with 12 hits shows 0/10.
                 a += text(36) + " "
                  + (((hitLimit-wood.bulletHitCount) < 0? 0 : (hitLimit-wood.bulletHitCount)))
         +"/"+hitLimit +"\n";}else{
         a += text(36)+" " + hitLimit +"\n";
                 }
            }
        }


        if((remainingTime & 1792) != 0){
            // Likewise 256 wins over 512, and 1024 alone adds no line.
            if((remainingTime & 256)!=0){
             a += text(17)+"\n";
            }else if((remainingTime & 512)!=0){
                if(paused2){
                 a += text(18) + " "
                  +(((explosionRadius-wood.bombCount) < 0? 0 : (explosionRadius-wood.bombCount)))
         +"/"+explosionRadius+"\n";

                }else{
                 a += text(18)+" "
                  + explosionRadius+"\n";
                }
            }
        }



         if((remainingTime & Integer.MIN_VALUE) != 0){
             // Whole seconds, truncated: 65432 ms shows 65.
             a += text(332)+" "
              + elapsedMs/1000L +"\n";
        }

        return a;
        }


    /**
     * Sum of character widths in pixels; null counts as 0.
     */
    public static int textWidth(String text, Font f) {
        int w = 0;

        if(text == null){
        return 0;}

        for (int i = 0; i < text.length(); i++) {
            w += f.charWidth(text.charAt(i));
        }

        return w;
    }


    /**
     * Widest single character in pixels; wrapText needs it to fit within the line width.
     */
    public static int maxCharWidth(String text, Font f) {
        int w = 0;

        if(text == null){
        return 0;}

        for (int i = 0; i < text.length(); i++) {
            if(w < f.charWidth(text.charAt(i))){
                w = f.charWidth(text.charAt(i));
            }
        }

        return w;
    }

    /**
     * Breaks s into lines at most width pixels wide. It prefers breaks after separators and splits
     * inside a word only when no separator fits. It returns a single error line when s has no
     * width or holds a character wider than width. It sets sizeOfCaption to the line count only on
     * success.
     */
    public static String[] wrapText(String s, Font f, int width){

                // Calculating width of text
                int textWidth = textWidth(s, f);

                // Checks if every character fits and the text is not empty
                if( (width >= maxCharWidth(s, f)) && textWidth != 0){

                    // Set up variables
                    char[] separators = {'\n',' ',',','?','-',':',';','/','.','"','!'};
                    String compiledText = "";
                    int lineCtr = 0;
                    int breakPos = -1;     // position of the last separator on the current line
                    int wordCtr = 0;       // start of the current line
                    int decLine = 0;       // number of lines
                    int breakWidth = 0;    // width since the last separator
                    int overflowPos = -1;
                    int fitPos = 0;        // last position that still fits on the line

                    // Scans String
                    for(int i=0;i<s.length();i++){

                        char ch2 = s.charAt(i);

                        // Detects '\n' and treats it as the end of a line
                        if( (ch2 == '\n') && (i != s.length()-1) && (lineCtr <= width)){

                            // A '\n' that is not the final character ends the line; a trailing one
                            // is left to the end-of-string flush.
                            String printText = compiledText + s.substring(wordCtr, i);

                            // Appends line to compiled text with a newline
                            compiledText = printText+"\n";
                            decLine++;

                            // Reset line start to after '\n'
                            wordCtr = i+1;

                            // Checks to see if there is a space directly after newline
                            if(s.charAt(i+1) == ' ' && (i+1 != s.length()-1)){
                                // Steps past both the newline and the space; the guard keeps i+2
                                // inside s.
                                i += 2;
                                wordCtr = i;
                            }

                            breakPos = -1;

                            lineCtr = f.charWidth(s.charAt(i));
                            if(lineCtr <= width && overflowPos == -1){
                                fitPos = i;
                            }
                        }else{

                            // Adds character width to counter
                            lineCtr += f.charWidth(ch2);

                            if(overflowPos == -1){
                                breakWidth += f.charWidth(ch2);
                            }
                            if(lineCtr <= width && overflowPos == -1){
                                fitPos = i;
                            }
                            if(lineCtr > width && i == s.length()-1){
                                overflowPos = i;
                            }

                            // Detects when text goes over width limit
                            if(lineCtr > width*2 || lineCtr > width && breakPos == -1 || overflowPos != -1){
                                // A line breaks here when it passes twice the width, or passes the
                                // width with no separator seen, or a later separator or the end of
                                // s was reached past the width. When a separator was seen, i is
                                // rewound to it and scanning resumes from there.
                                String printText;
                                if(breakPos != -1){
                                    if(wordCtr == breakPos){
                                        fitPos++;
                                        printText = compiledText + s.substring(wordCtr, fitPos);
                                        wordCtr = fitPos;
                                        i = fitPos;
                                    }else if(breakPos < wordCtr){
                                        printText = compiledText + s.substring(breakPos, wordCtr);
                                        breakPos++;
                                    }else{
                                        if(overflowPos != -1 && s.charAt(overflowPos) == ' '
                                                && breakWidth - f.charWidth(' ') <= width){
                                            breakWidth -= f.charWidth(' ');
                                        }
                                        if(breakWidth <= width){
                                            // split at the last separator
                                            breakPos++;
                                            printText = compiledText + s.substring(wordCtr, breakPos);
                                            wordCtr = breakPos;
                                            i = breakPos;
                                        }else{
                                            // split inside the word
                                            fitPos++;
                                            printText = compiledText + s.substring(wordCtr, fitPos);
                                            wordCtr = fitPos;
                                            i = fitPos;
                                        }
                                    }
                                    breakPos = -1;
                                    overflowPos = -1;
                                    fitPos = 0;
                                    breakWidth = 0;
                                }else{
                                    printText = compiledText + s.substring(wordCtr, i);
                                    wordCtr = i;
                                }

                                // Skips a space at the start of the new line
                                if(s.charAt(i) == ' ' && i != s.length()-1){
                                    i++;
                                    wordCtr = i;
                                }

                                // The character at i starts the new line's width.
                                lineCtr = f.charWidth(s.charAt(i));
                                if(lineCtr <= width && overflowPos == -1){
                                    fitPos = i;
                                }
                                compiledText = printText + "\n";
                                decLine++;
                            }
                        }

                        // Checks if char equals any separator
                        if(i != s.length()-1){
                            for(int q =  0;q<separators.length;q++){
                                if(s.charAt(i) == separators[q]){
                                    if(lineCtr <= width){
                                        if(s.charAt(i) == '\n'){
                                            // After a '\n', the break lands on the following
                                            // character.
                                            breakPos = i+1;
                                        }else{
                                            breakPos = i;
                                        }
                                        breakWidth = 0;
                                        overflowPos = -1;
                                    }else if(breakPos != -1){
                                        overflowPos = i;
                                    }
                                }
                            }
                        }

                        // Detects the end of a String
                        if(i == s.length()-1){
                            // Flushes the tail, so the last line is always added.
                            String printText = compiledText + s.substring(wordCtr, i+1);
                            decLine++;
                            compiledText = printText + "\n";
                        }
                    }

                    String[] t = new String[decLine]; // final String Array
                    sizeOfCaption = decLine;
                    int frowID = 0, startIndex = 0;

                    // Splices compiledText and adds it to the final array
                    for(int i =0;i<compiledText.length();i++){

                        // Detects '\n'
                        if(compiledText.charAt(i) == '\n' && frowID < t.length){

                            t[frowID] = compiledText.substring(startIndex,i);

                            // Resets start index. Sets it to after '\n'
                            startIndex = i+1;

                            // Increase row ID by 1, to move to next row
                            frowID++;
                        }
                    }

                    // Returns completed text array
                    return t;
                }
                // returns error message
                return new String[]{text(44)};
            }

     private void initGame2() {
        markImageUsed(55);
        markImageUsed(44);
        markImageUsed(45);
        markImageUsed(46);
        markImageUsed(89);
        markImageUsed(90);
        markImageUsed(47);
        markImageUsed(49);
        markImageUsed(48);
        markImageUsed(42);
        markImageUsed(43);
        markImageUsed(50);
        markImageUsed(51);

        loadMenuImages();

        blinkDelay = 1;
        blinkCount = randomInRange(4, 6);
        blinkFrame = 1;
        initSlots2();
        overlayY = 0;
        blinkCount = randomInRange(4, 6);
        // cursorY must be set before initText, since getCaption indexes the stroke tables with it.
        cursorY = (short)levelIndex;
        initText(overlayY);
        exploded = false;
}

    private void resetRound() {
        blinkCount = randomInRange(4, 6);
        initText(overlayY);
        exploded = false;
    }

     /**
      * Each slot is {active 0/1, y starting at 47, speed 1-4 px per frame}.
      */
     private void initSlots2(){
       for(int i =0; i< 4; i++){
           labels[i][0] = (short)randomInRange(0, 1);
           labels[i][1] = 47;
           labels[i][2] = (short)randomInRange(1, 4);
       }
    }

      /**
       * Only inactive slots are respawned; moving ones keep their position.
       */
      private void fillEmptySlots(){
       for(int i =0; i< 4; i++){
           if(labels[i][0] == 0){
              labels[i][0] = (short)randomInRange(0, 1);
              labels[i][1] = 47;
              labels[i][2] = (short)randomInRange(1, 4);
           }
       }
    }

     /**
      * One cycle is three calls: frame 1, frame 0, frame 0. Each cycle lowers blinkCount once, so
      * 4-6 blinks follow a reset.
      */
     public void drawBlinker(Graphics g){
         if(blinkFrame > 0){
             if(blinkDelay > 0){
                blinkDelay--;
             }else{
             blinkFrame--;
             blinkDelay = 1;
                }
             drawImageFrame(g,47, 140, 47, blinkFrame);
         }else{
             blinkDelay = 1;
             blinkFrame = 1;
             blinkCount--;
             drawImageFrame(g,47, 140, 47, blinkFrame-1);
             }
     }

     public void drawSlots(Graphics g){
        for(int i =0; i< 4; i++){
           if(labels[i][0] == 1){
            // The slot moves only if the step keeps y below 116; otherwise it goes inactive, e.g.
            // y 112 at speed 4 stops. The frame cycles through 9 by y.
            if(labels[i][1] < 116-labels[i][2]){
              labels[i][1] += labels[i][2];
              drawImageFrame(g,48, 140,  labels[i][1], labels[i][1]%9);
            }else{
                labels[i][0] = 0;
            }
           }
       }
    }

    public void drawScreen(Graphics g, int yaw) {

        drawImageFrame(g,55, 0, 0, 0);
        drawHitEffect(g);

        drawImageFrame(g,42, 127, 31, 0);
        drawImageFrame(g,43, 0, 159, 0);

        // While blinkCount is 2 or more, only the blinker shows. At 1 the caption image appears
        // under the blinker, and at 0 or below the image shows alone.
        if (blinkCount > 0) {
            if (blinkCount < 2) {
                if (gameState == 2) {
                    if (!isLoaded) {
                        // yaw picks the column in the stroke table.
                        drawImageFrame(g,strokeTableA[cursorY][yaw], 140, 47, 0);
                    } else {
                        drawImageFrame(g,cursorX, 140, 47, 0);
                    }
                } else if (gameState == 4) {
                    if (resultState == 1 || resultState == 2) {
                        drawImageFrame(g,cursorX, 140, 47, 0);
                    } else if (bigTick == 2) {

                        if (!isLoaded) {
                            drawImageFrame(g,strokeTableB[cursorY - 1][yaw], 140, 47, 0);
                        } else {

                            drawImageFrame(g,cursorX, 140, 47, 0);
                        }


                    } else if (bigTick == 1) {
                        drawImageFrame(g,cursorX, 140, 47, 0);
                    }
                }
                drawBlinker(g);
            } else {
                drawBlinker(g);
            }
        } else {
            if (gameState == 2) {
                if (!isLoaded) {
                    drawImageFrame(g,strokeTableA[cursorY][yaw], 140, 47, 0);
                } else {
                    drawImageFrame(g,cursorX, 140, 47, 0);
                }
            } else if (gameState == 4) {
                if (resultState == 1 || resultState == 2) {
                    drawImageFrame(g,cursorX, 140, 47, 0);
                } else if (bigTick == 2) {
                    if (!isLoaded) {
                        drawImageFrame(g,strokeTableB[cursorY - 1][yaw], 140, 47, 0);
                    } else {

                        drawImageFrame(g,cursorX, 140, 47, 0);
                    }
                } else if (bigTick == 1) {
                    drawImageFrame(g,cursorX, 140, 47, 0);
                }
            }
        }

        drawSlots(g);
        drawSideBars(g);

        drawImageFrame(g,49, iconX, iconY, 0);

        drawLines(g, messages);

        drawFooter(g);

        // Drawn last so the pause icon sits above the rest of the screen.
        if (paused2) {
                                g.setFont(font);
          g.setColor(0xffff);
                  g.fillTriangle(10, 10, 22, 10, 16, 16);
                  g.fillTriangle(16, 15, 10, 21, 22, 21);
                  // black triangle
                  g.setColor(0);
                  g.fillTriangle(13, 11, 19, 11, 16, 14);
                  g.drawLine(16, 15, 16, 17);
                  g.drawLine(15, 18, 13, 20);
                  g.drawLine(17, 18, 19, 20);
        }
    }
    /**
     * The bar spans y 181-260 and starts at the same top as the scroll icon at iconY.
     */
    public void drawSideBars(Graphics g){
                g.setColor(0);
                g.fillRect(212, 181, 14, 80);
                // inner bar
                g.setColor(3293015);
                g.fillRect(215, 181, 8, 80);
                // arrows above and below the bar
                drawImageFrame(g,50, 212, 171, 0);
                drawImageFrame(g,51, 212, 251, 0);
    }

     public void drawLines(Graphics g, String[] label) {
                      g.setFont(font);
                      g.setColor(0xffff);
                      // Centers the unused part of the 75-px box: a 14-px font leaves 5 px, so
                      // text starts at 178.
                      int y = 176 + 75 % Font.getFont(0).getHeight() / 2;
                      // Lines past the end of label are skipped, so a short caption leaves blank
                      // rows.
                      for (int i = firstLineIndex; i <  firstLineIndex+cursor; i++) {
                         // check if the scrolling has reached the last line!
                          if (i < label.length)
                              g.drawString(label[i], 29,
                                      y + (i - firstLineIndex)*font.getHeight()+0,
                                       Graphics.TOP | Graphics.LEFT);
                      }
     }

    public void drawHud(Graphics g) {

               drawImageFrame(g,28, 0, 288,0);
               Player wood = (Player) sprites.elementAt(currentIndex);

                // turbo bar
                Image img = (Image) images[29];
                if (img != null) {
                      // Turbo fills a 68-px bar at 20000, so 10000 gives 34 px. Any positive
                      // amount shows at least 1 px.
                      int Y1 =
                              68 * ((GameObject) wood).turbo /
                                      20000;
                      int iterator = 6;
                      if (Y1 == 0 && ((GameObject) wood).turbo > 0) Y1 = 1;
                      if (Y1 > 0) {
                          // The clip cuts the image to the bar length, and six copies one pixel
                          // apart fill its 6-px height. Anchor 20 is TOP | LEFT.
                          g.setClip(120, 294, Y1, 6);
                          while (--iterator >= 0) {
                              g.drawImage(img, 120, 294+iterator, 20);
                          }
                      }
                  }
                  // energy bar
                  Image img2 = (Image) images[30];
                  if (img2 != null) {
                      // Energy uses the same 68-px bar, with 50000 as full.
                      int Y1 =
                              68 * wood.energy /
                                      50000;
                      int k = 6;
                      if (Y1 == 0 && wood.energy > 0) Y1 = 1;
                      if (Y1 > 0) {
                          g.setClip(120, 303, Y1, 6);
                          while (--k >= 0) {
                              g.drawImage(img2, 120, 303+k, 20);
                          }
                      }
                  }

                  // Resets the clip to the full 240x320 screen before the icons.
                  g.setClip(0, 0, 240, 320);
                  if (wood.animSet >= 0 && wood.animSet <= 3) {
                      short[] arr = charSprites[wood.animSet - 0];
                      drawImageFrame(g,arr[0], arr[1], arr[2], arr[3]);
                      // animSet 3 has no level pips; the others get animIndex + 1 pips spaced 5 px
                      // apart.
                      if (wood.animSet != 3) {
                          for (int i = 0; i < wood.animIndex + 1; i++) {
                              g.setColor(14614272);
                              g.fillTriangle(39, 296+5*i, 42, 296+5*i, 42, 296+5*i+3);
                          }
                      }
                  }

                          // current weapon
                          if (wood.weaponType != -1) {

                              // Weapon type 1 shows the minimap instead of a weapon icon and pips.
                              if (wood.weaponType == 1) {
                                  drawMinimap(g);
                              } else {
                                  short[] arr = weaponSprites[wood.weaponType];
                                  drawImageFrame(g,arr[0], arr[1], arr[2], arr[3]);
                                  for (int i = 0; i < wood.level + 1; i++) {
                                      g.setColor(14614272);
                                      g.fillTriangle(70, 296+5*i, 73, 296+5*i, 73, 296+5*i+3);
                                  }
                              }

                          }

                          if (wood.phase != -1) {
                              if (wood.phaseActive) {
                                  // blink: hidden for half of every 10 frames
                                  statusTimer++;
                                  // Of every ten calls, four draw the icon and six return early
                                  // (counts 5 to 10). Returning here ends drawHud, so nothing may
                                  // be drawn after this block.
                                  if (statusTimer >= 5) {
                                      if (statusTimer >= 10) {
                                          statusTimer = 0;
                                      }
                                      return;
                                  }
                              }
                              short[] arr = explosionFrames[wood.phase];
                              drawImageFrame(g,arr[0], arr[1], arr[2], arr[3]);
                          }
    }


}
