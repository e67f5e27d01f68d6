import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.location.LocationListener;
import javax.microedition.midlet.MIDlet;

public class GPSShooter extends MIDlet implements CommandListener, ItemCommandListener, LocationListener {

   private static final int FLAG_MASK_HIDDEN       = 0x20000000;
   private static final int FLAG_MASK_DISPOSABLE   = 0x4;

   private static final int MAX_RES_ATTRIBUTES = 7;
   private static final int MAIN_IMAGE = 0;
   private static final int RAW_ARRAY  = 2;

   private static final int LEVEL_TEXT   = 0;
   private static final int LEVEL_BYTES  = 1;
   private static final int LEVEL_SHORTS = 2;

   private static final int MAX_ANIM_FRAMES = 4;
   private static final int MAX_LEVEL_FRAGMENTS = 256;
   private static final int TYPE_FOCUS_RING = 13;

   private static final byte MOVE_ANIM=2;				// Same as Stationary byte Animated

   private static final byte PLAYER_OBJ        = 0;
   private static final byte DRONE_OBJ         = 1;
   private static final byte FRIEND_OBJ        = 2;
   private static final byte EFFECT            = 3;
   private static final byte PLAYER_MINE       = 4;

   private static final int MINIMAP_X = 53;
   private static final int MINIMAP_Y = 294;

   private static final String RES_FILE_NAME        ="/g";
   private static final String LEVELS_FILE_NAME        ="/d";

   private Vector itemList;
   private String statusText;
   private int counterValue = 0;
   int flags2 = 0;
	byte currentIndex = 0;

   public static int scrollX;

   public static int cellSize;

   public static int highScore;
   public static Object[] images;
   public static int[][] dataTable;
   public static boolean[] activeFlags;
   public static int activeCount;
   public static Object[] resources;
	public static int[][] dataInfo;
   public static boolean[] dataUsed;
   public static int progressMax;
   public static int loadedImageCount;
	private static Vector particles;

   public static Vector entities;
	public static Vector effects;
	public static Vector enemies2;
	public static Vector airObjects;
	public static Vector activeList;
   public static Vector messages;

   static int[][] eventTable;

   short shortValue;

	public void drawMinimap(Graphics g) {
		Player2 p2=(Player2)entities.elementAt(currentIndex);
		int tileX=0;
      	int tileY=0;
      	int levelWidth=cellSize+tileX;

		int count;
      	int oX=MINIMAP_X;
      	int oY=MINIMAP_Y;
      	int mw=20;
      	int mh=20;
      	// This is 16.16 fixed-point scaling against a 320-pixel reference, with the longer side
      	// kept at 20 pixels. For example, a width of 160 gives (160<<16)/320 = 32768, times 20,
      	// then >>16, which is 10.
      	if(levelWidth<320) {
        	mw=((levelWidth<<16)/320)*20>>16;
      	} else {
         	mh=((320<<16)/levelWidth)*20>>16;
      	}
      	g.setColor(0);
      	g.fillRect(oX,oY,mw,mh);
		g.setColor(0xff0000);
		Vector eo=filterInRect(enemies2,tileX,tileY,levelWidth,tileY+320);
         	count=eo.size();
         	while(--count>=0) {
				 GameSprite go=(GameSprite)eo.elementAt(count);
				 // This maps the position into 0..mw-1, and adding 1<<15 rounds to the nearest
				 // pixel. The level width must be larger than the sprite width, and 320 larger
				 // than its height, or the divisor is zero or negative.
				 int addX=oX+((((mw-1)<<16)/(levelWidth-go.width)*(go.screenX+tileX)+(1<<15))>>16);
	            int addY=oY+((((mh-1)<<16)/(320-go.height)*(go.screenY+tileY)+(1<<15))>>16);
    	        if(addX>=oX && addX<oX+mw && addY>=oY && addY<oY+mh) {
        	        g.fillRect(addX,addY,1,1);
            	}
	         }
      	g.setColor(0x00ff00);
      	// Unlike the enemy dots, the player dot is drawn without a bounds check.
      	int addX=oX+((((mw-1)<<16)/(levelWidth-p2.width)*(p2.screenX+tileX)+(1<<15))>>16);
      	int addY=oY+((((mh-1)<<16)/(320-p2.height)*(p2.screenY+tileY)+(1<<15))>>16);
      g.fillRect(addX,addY,1,1);
		g.setColor(0xaaaaaa);
      g.drawRect(oX-1,oY-1,mw+1,mh+1);
   }

public void loadResourceHeaders() {
	DataInputStream dis=null;
	try{
		dis=new DataInputStream(this.getClass().getResourceAsStream(RES_FILE_NAME));
		highScore=dis.readInt();
		images=new Object[highScore];
		dataTable=new int[highScore][MAX_RES_ATTRIBUTES];
		activeFlags=new boolean[highScore];
		for(int i=0; i<highScore; i++) {
			// Only the first four columns come from the file. Columns 4-6 are filled when the
			// image is decoded.
			for(int k=0; k<4; k++) {
				dataTable[i][k]=dis.readInt();
			}
		}
	}catch(Exception e) {}
   finally {
   	if(dis!=null) {
   		try{dis.close();}catch(Exception e) {}
   	}
   }
	try{
		dis=new DataInputStream(this.getClass().getResourceAsStream(LEVELS_FILE_NAME));
		activeCount=dis.readInt();
		resources=new Object[activeCount];
		dataInfo=new int[activeCount][2];
		dataUsed=new boolean[activeCount];
		for(int i=0; i<activeCount; i++) {
			for(int k=0; k<2; k++) {
				dataInfo[i][k]=dis.readInt();
			}
		}
	}catch(Exception e) {}
   finally {
   	if(dis!=null) {
   		try{dis.close();}catch(Exception e) {}
   	}
   }
}
public static void resetUsageFlags() {
	progressMax=0;
	loadedImageCount=0;
	// The workflow is reset, then mark, then loadMarkedImages. Indices outside 0..highScore-1 are
	// ignored by markImageUsed.
	for(int i=highScore; --i>=0;) {
		activeFlags[i]=false;
	}
}
public static void markImageUsed(int index) {
	if(index<0 || index>=highScore) {
		return;
	}
	activeFlags[index]=true;
}
public static void loadMarkedImages() {
	for(int i=0; i<highScore; i++) {
		if(!activeFlags[i]) {
			images[i]=null;
		} else {
			// progressMax counts marked images, and loadedImageCount grows as the scan passes each
			// one, so their ratio gives load progress.
			progressMax++;
		}
	}

		InputStream is=null;
		try{
			is=Class.forName("GPSShooter").getClass().getResourceAsStream(RES_FILE_NAME);
			// The resource file starts with a 4-byte count and then four 4-byte ints per image, so
			// this skips straight to the first image blob. For example, 10 images give 4 + 10*16 =
			// 164 bytes. The blobs follow in index order, each dataTable[i][0] bytes long.
			is.skip(highScore*4*4+4);
			for(int i=0; i<highScore; i++) {
				if(activeFlags[i]) {
					loadedImageCount++;
				}
				// Images already in memory are kept and their bytes skipped, so a reload only
				// decodes newly marked images. Unmarked ones were released above.
				if(!activeFlags[i]|| images[i]!=null) {
					is.skip(dataTable[i][0]);
				} else {
					Object imageData=null;
					byte[] arr=new byte[dataTable[i][0]];
					is.read(arr,0,arr.length);
					switch(dataTable[i][1]) {
						case (byte)MAIN_IMAGE:
							imageData=Image.createImage(arr,0,arr.length);
							// Columns 4, 5 and 6 (columns, rows, frame count) are derived here,
							// not read from the file. They are clamped to 1 so the modulo and
							// division in drawImageFrame never divide by zero. For example, a
							// 64x48 sheet of 16x16 frames gives 4 columns, 3 rows and 12 frames.
							dataTable[i][4]=((Image)imageData).getWidth()/dataTable[i][2];
							if(dataTable[i][4]<1) {
								dataTable[i][4]=1;
							}
							dataTable[i][5]=((Image)imageData).getHeight()/dataTable[i][3];
							if(dataTable[i][5]<1) {
								dataTable[i][5]=1;
							}
							dataTable[i][6]=dataTable[i][4]*dataTable[i][5];
							break;
						case (byte)RAW_ARRAY:
							Image procImage=Image.createImage(arr,0,arr.length);
							int width=procImage.getWidth();
							int height=procImage.getHeight();
							dataTable[i][4]=width/dataTable[i][2];
							if(dataTable[i][4]<1) {
								dataTable[i][4]=1;
							}
							dataTable[i][5]=height/dataTable[i][3];
							if(dataTable[i][5]<1) {
								dataTable[i][5]=1;
							}
							dataTable[i][6]=dataTable[i][4]*dataTable[i][5];
							int[] colors=new int[width*height];
							procImage.getRGB(colors,0,width,0,0,width,height);
							imageData=colors;
							break;
					}
					images[i]=imageData;
				}
			}
		}catch(Exception e) {}
   	finally {
   		if(is!=null) {
   			try{is.close();}catch(Exception e) {}
   		}
   	}
}
public static void resetDataFlags() {
	for(int i=activeCount; --i>=0;) {
		dataUsed[i]=false;
	}
}
public static void markDataUsed(int index) {
	if(index<0 || index>=activeCount) {
		return;
	}
	dataUsed[index]=true;
}
public static void loadMarkedData() {
	for(int i=0; i<activeCount; i++) {
		if(!dataUsed[i]) {
			resources[i]=null;
		}
	}
	DataInputStream dis=null;
	try{
		dis=new DataInputStream(Class.forName("GPSShooter").getClass().getResourceAsStream(LEVELS_FILE_NAME));
		// The level file header is a 4-byte count plus two ints per record, so 5 records give 4 +
		// 5*8 = 44 bytes to skip. For the two array formats only the parsed content is read, so
		// the stored length in column 0 must equal the bytes that content uses, or every later
		// record starts at the wrong offset.
		dis.skip(activeCount*2*4+4);
		for(int i=0; i<activeCount; i++) {
			if(!dataUsed[i] || resources[i]!=null) {
				dis.skip(dataInfo[i][0]);
			} else {
				switch(dataInfo[i][1]) {
					case LEVEL_SHORTS:
						// This reads an int count, then that many row lengths, then each row's
						// values in turn. For example, lengths [3,2] are followed by 5 shorts.
						int[] dims=readIntArray(dis);
						int dimCount=dims.length;
						short[][] levelRecords=new short[dimCount][];
						for(int a=0; a<dimCount; a++) {
							int dimSize=dims[a];
							levelRecords[a]=new short[dimSize];
							for(int b=0; b<dimSize; b++) {
								levelRecords[a][b]=dis.readShort();
							}
						}
						resources[i]=levelRecords;
						break;
					case LEVEL_BYTES:
						dims=readIntArray(dis);
						dimCount=dims.length;
						byte[][] levelTxtRecords=new byte[dimCount][];
						for(int a=0; a<dimCount; a++) {
							int dimSize=dims[a];
							levelTxtRecords[a]=new byte[dimSize];
							for(int b=0; b<dimSize; b++) {
								levelTxtRecords[a][b]=dis.readByte();
							}
						}
						resources[i]=levelTxtRecords;
						break;
					case LEVEL_TEXT:
						// Text records are read raw, using the full stored length.
						byte[] arr=new byte[dataInfo[i][0]];
						dis.read(arr,0,arr.length);
						resources[i]=arr;
						break;
				}
			}
		}
	}catch(Exception e) {}
   finally {
   	if(dis!=null) {
   		try{
         	dis.close();
      	} catch(Exception e) {}
   	}
   }
}
private static int[] readIntArray(DataInputStream dis) throws Exception {
	int dimCount=dis.readInt();
	int[] dims=new int[dimCount];
	for(int i=0; i<dimCount; i++) {
		dims[i]=dis.readInt();
	}
	return dims;
}
public static void drawImageFrame(Graphics dc,int imageIndex, int x, int y,int frameIndex) {
	Object img=images[imageIndex];
	if(img!=null) {
		switch(dataTable[imageIndex][1]) {
			case (byte)MAIN_IMAGE:
				int frameAdj=frameIndex%dataTable[imageIndex][6];
				int col=frameAdj%dataTable[imageIndex][4];
				int row=(frameAdj/dataTable[imageIndex][4])%dataTable[imageIndex][5];
				// The clip limits drawing to one frame, and the sheet is shifted so the wanted
				// frame lands at x,y. The clip is then reset to the full 240x320 screen.
				dc.setClip(x,y,dataTable[imageIndex][2],dataTable[imageIndex][3]);
				dc.drawImage((Image)img,x-col*dataTable[imageIndex][2],y-row*dataTable[imageIndex][3],Graphics.TOP | Graphics.LEFT);
				dc.setClip(0,0,240,320);
				break;
			case (byte)RAW_ARRAY:
				frameAdj=frameIndex%dataTable[imageIndex][6];
				col=(frameAdj%dataTable[imageIndex][4])*dataTable[imageIndex][2];
				// The offset and scan length both use the frame width as the pixel row length, so
				// frames sit frameWidth*frameHeight pixels apart. For example, frame 3 of a 16x16
				// strip starts at 3*256 = 768.
				row=((frameAdj/dataTable[imageIndex][4])%dataTable[imageIndex][5])*dataTable[imageIndex][2]*dataTable[imageIndex][3];
				int spriteIndex=(col+row);
				dc.drawRGB((int[])img,spriteIndex,dataTable[imageIndex][2],x,y,dataTable[imageIndex][2],dataTable[imageIndex][3],true);
				break;
		}
	}
}

public static void setFrameAlpha(int imageIndex,int frameIndex,int alpha) {
	Object img=images[imageIndex];
	if(img!=null) {
		switch(dataTable[imageIndex][1]) {
			case (byte)RAW_ARRAY:
				int[] colorData=(int[])img;
				// Alpha is kept at 1 or more because a fully transparent black pixel would become
				// 0 and be skipped as empty by later calls, so it could never be made visible
				// again. Only the low 8 bits are used. The shared pixel array is changed in place,
				// so every later draw of this image shows the new alpha.
				if(alpha<=0) {
					alpha=1;
				}
				alpha=(alpha&0xff)<<24;
				frameIndex=frameIndex%dataTable[imageIndex][6];
				int width=dataTable[imageIndex][2];
				int height=dataTable[imageIndex][3];
				int spriteIndex=(frameIndex%dataTable[imageIndex][4])*width+((frameIndex/dataTable[imageIndex][4])%dataTable[imageIndex][5])*width*height;
				int y=0;
				while(++y<=height) {
					int x=0;
					int colorIndex=spriteIndex;
					while(++x<=width) {
						if(colorData[colorIndex]!=0x00000000) {
							colorData[colorIndex]=(colorData[colorIndex]&0x00ffffff)|alpha;
						}
						colorIndex++;
					}
					spriteIndex+=width;
				}
				break;
		}
	}
}
//particle layout: index 0=life, index 1=start delay, index 2=x, index 3=y, index 4=frame delay, index 5=current delay, index 6=current frame,
//index 7/8=min/max start delay, index 9/10=min/max x, index 11/12=min/max y, index 13/14=min/max frame delay
private static void updateParticles() {
	// Removal is deferred so the backwards index walk over particles stays valid.
	Vector objectsToRemove=new Vector ();
	int count=particles.size() ;
	while(--count>=0) {
		int[] particle=(int[])particles.elementAt(count);
		if(particle[0]>0) {
			particle[0]--;
		}
	   if(particle[1]>0) {
	   	particle[1]--;
	   } else if(particle[5]>0) {
	      particle[5]--;
	   } else {
	   	particle[6]++;
			particle[5]=particle[4];
	      // After MAX_ANIM_FRAMES frames a particle is removed once its life has run out.
	      // Otherwise it is re-rolled from the ranges kept in slots 7-14, which is why
	      // spawnParticles stores them.
	      if(particle[6]>=MAX_ANIM_FRAMES) {
	      	if(particle[0]<=0) {
	               objectsToRemove.addElement(particle);
	            } else {
	               particle[1]=randomInRange(particle[7],particle[8]);
	               particle[2]=randomInRange(particle[9],particle[10]);
	               particle[3]=randomInRange(particle[11],particle[12]);
	               particle[4]=randomInRange(particle[13],particle[14]);
	   	         particle[5]=particle[4];
	   	         particle[6]=0;
				}
	      }
	   }
	}
	count=objectsToRemove.size() ;
	while(--count>=0) {
		particles.removeElement(objectsToRemove.elementAt(count)) ;
	}
}
private static void drawParticles(Graphics dc) {
	int count=particles.size() ;
	while(--count>=0) {
		int[] particle=(int[])particles.elementAt(count);
		if(particle[1]<=0) {
			// x is in world space and shifted by scrollX, while y is used as is. Nothing is drawn
			// until the start delay in slot 1 has reached 0.
			drawImageFrame(dc,TYPE_FOCUS_RING,particle[2]-scrollX,particle[3],particle[6]);
		}
	}
}
public static void spawnParticles(int amount,int life,int fdxl,int fdxh,int xl,int xh,int yl,int yh,int vxl,int vxh) {
	int particleCount=particles.size() ;
	// The total is capped at MAX_LEVEL_FRAGMENTS. For example, with 250 existing particles a
	// request for 10 is cut to 6.
	if(particleCount+amount>=MAX_LEVEL_FRAGMENTS) {
		amount=MAX_LEVEL_FRAGMENTS-particleCount;
	}
	while(--amount>=0) {
		int[] particle=new int[15] ;
		if(particle!=null) {
			particle[0]=life;
			particle[1]=randomInRange(fdxl,fdxh);
			particle[2]=randomInRange(xl,xh);
			particle[3]=randomInRange(yl,yh);
			// The last range pair feeds the frame delay in slot 4 and is kept in slots 13/14.
			particle[4]=randomInRange(vxl,vxh);
			particle[5]=particle[4];
			particle[6]=0;
			particle[7]=fdxl;
			particle[8]=fdxh;
			particle[9]=xl;
			particle[10]=xh;
			particle[11]=yl;
			particle[12]=yh;
			particle[13]=vxl;
			particle[14]=vxh;
			particles.addElement(particle);
		}
	}
}
public static void addFocusRing(GameSprite object) {
	switch(object.zOrder){
		// zOrder 0 gives a single centred ring with life 0, so it plays one cycle and is removed.
		// Higher values spawn more, longer-lived rings spread over the object's bounds, offset by
		// half a ring so they centre on the edges.
		case 0:
			int posX=object.screenX+(object.width-dataTable[TYPE_FOCUS_RING][2])/2;
			int posY=object.screenY+(object.height-dataTable[TYPE_FOCUS_RING][3])/2;
			spawnParticles(1,0,0,0,posX,posX,posY,posY,1,1);
			break;
		case 1:
			spawnParticles(3,10,1,3,object.screenX-dataTable[TYPE_FOCUS_RING][2]/2,object.screenX+object.width-dataTable[TYPE_FOCUS_RING][2]/2,object.screenY-dataTable[TYPE_FOCUS_RING][3]/2,object.screenY+object.height-dataTable[TYPE_FOCUS_RING][3]/2,0,2);
			break;
		case 2:
			spawnParticles(6,20,1,5,object.screenX-dataTable[TYPE_FOCUS_RING][2]/2,object.screenX+object.width-dataTable[TYPE_FOCUS_RING][2]/2,object.screenY-dataTable[TYPE_FOCUS_RING][3]/2,object.screenY+object.height-dataTable[TYPE_FOCUS_RING][3]/2,0,2);
			break;
		case 3:
			spawnParticles(8,40,1,7,object.screenX-dataTable[TYPE_FOCUS_RING][2],object.screenX+object.width,object.screenY-dataTable[TYPE_FOCUS_RING][3],object.screenY+object.height,0,2);
   			break;
	}
}

public void initVectors() {
	entities=new Vector ();
	effects=new Vector ();
	enemies2=new Vector ();
	airObjects=new Vector ();
	activeList=new Vector();
	messages=new Vector ();
}
public void updateObjects(Vector group) {
	int count=group.size() ;
	if(count>0) {
		Vector garbage=new Vector ();
		while(--count>=0) {
			GameSprite object=(GameSprite)group.elementAt(count);
			if((object.flags&FLAG_MASK_HIDDEN)==0) {
	        	// Bit 0x10000 of flags2 is passed inverted: the argument is true only while that
	        	// bit is clear.
	        	object.update((flags2&0x10000)==0);
			}
		}
	}
}
private void updateCollisions(Vector enemyArray,Vector friendlyArray) {
	int ecount=enemyArray.size();
	while(--ecount>=0) {
		GameSprite enemy=(GameSprite)enemyArray.elementAt(ecount)  ;
		int fcount=friendlyArray.size();
		while(--fcount>=0) {
			GameSprite friendly=(GameSprite)friendlyArray.elementAt(fcount)  ;
			enemy.interact(friendly,(flags2&0x10000)==0);
		}
	}
}
private void removeDeadObjects(Vector group) {
	Vector garbage=new Vector ();
	int count=group.size() ;
	while(--count>=0) {
		GameSprite object=(GameSprite)group.elementAt(count);
		if((object.flags&FLAG_MASK_HIDDEN)!=0) {
			garbage.addElement(object);
		}
	}
	count=garbage.size() ;
	while(--count>=0) {
		group.removeElement(garbage.elementAt(count)) ;
	}
}
/**
 * Every object is updated before any collision runs, and hidden objects are removed only at the
 * end. So an object hidden during this tick still takes part in this tick's collisions.
 */
public void updateAll() {
	updateObjects(entities);
	updateObjects(effects);
	updateObjects(enemies2);
	updateObjects(airObjects);
	updateObjects(activeList);
	updateCollisions(enemies2,entities);
  	updateCollisions(airObjects,entities);
  	updateCollisions(enemies2,effects);
	updateCollisions(activeList,entities);
	removeDeadObjects(entities);
	removeDeadObjects(effects);
	removeDeadObjects(enemies2);
	removeDeadObjects(airObjects);
	removeDeadObjects(activeList);
}
public void drawObjects(Graphics dc,Vector group) {
	int count=group.size() ;
	while(--count>=0) {
		GameSprite object=(GameSprite)group.elementAt(count);
		if((object.flags&FLAG_MASK_HIDDEN)==0) {
	        	object.paint(dc);
		}
	}
}
public void drawAll(Graphics dc) {
	int count=entities.size();
	while(--count>=0) {
		((Player2)entities.elementAt(count)).drawAttack(dc);
	}
	// Painter's order: later groups draw on top, so activeList is topmost.
	drawObjects(dc,airObjects);
	drawObjects(dc,enemies2);
	drawObjects(dc,effects);
	drawObjects(dc,entities);
	drawObjects(dc,activeList);
}
public static GameSprite createObject(int eventId, boolean deployable) {
	int eventCount=eventTable.length;
	for(int j=0; j<eventCount; j++) {
  	// Row layout: 0 is the id, 1 the kind, 2 the image index (-1 for none), 6-8 the move mode,
  	// step and sequence, and 9 the zOrder. Column 1 must be one of the five kinds handled below.
  	if(eventTable[j][0]==eventId) {
  		GameSprite mo=null;
  		switch(eventTable[j][1]) {
			 case PLAYER_OBJ:
				 	 mo=new Player2();
				 	 if(deployable) {
            	 	entities.addElement(mo);
				 	 }
				 	 break;
			 case DRONE_OBJ:
				 	 mo=new Drone();
            	if(deployable){
					enemies2.addElement(mo);
            	}
				 	break;
          case FRIEND_OBJ:
				 	 mo=new SpriteGroup();
				 	 if(deployable) {
					 	enemies2.addElement(mo);
            	}
				 	break;
			 // Effects are never added to a list here, even when deployable is true.
			 case EFFECT:
					 mo=new Effect();
					 break;
			case PLAYER_MINE:
					 mo=new Bomb();
					 if(deployable) {
					 	activeList.addElement(mo);
					 }
					 break;
		 }
		 mo.collisionType=(byte)eventId;
		 mo.kind=(byte)eventTable[j][1];
		 mo.typeId=eventTable[j][2];
		 if(mo.typeId!=(byte)-1) {
			 mo.width=dataTable[mo.typeId][2];
			 mo.height=dataTable[mo.typeId][3];
		 }
		 mo.moveMode=eventTable[j][6];
		 mo.moveStep=eventTable[j][7];
		 mo.moveSeq=eventTable[j][8];
		 // Animated movers start on their last frame.
		 if(mo.moveMode==MOVE_ANIM && mo.typeId!=(byte)-1) {
			mo.frame=dataTable[mo.typeId][6]-1;
		 }
		 mo.zOrder=(byte)eventTable[j][9];
		 return mo;
 		}
	}
	return null;
}
public static GameSprite createObjectInto(int typeId, Vector containerArray) {
    // false keeps the object out of its default list, so it ends up only in containerArray. A null
    // container returns it unattached.
    GameSprite newObject=GPSShooter.createObject(typeId, false);
    if(newObject!=null && containerArray!=null) {
        containerArray.addElement(newObject);
    }
    return newObject;
}
public static Vector flattenGroups(Vector sourceArray) {
	Vector expandedArray=new Vector ();
	int objectCount=sourceArray.size();
	// Only one level of groups is expanded. Because the walk runs backwards, the output is in
	// reverse order.
	while(--objectCount>=0) {
		GameSprite object=(GameSprite)sourceArray.elementAt(objectCount);
		if(object.kind==FRIEND_OBJ) {
			Vector childObjects=((SpriteGroup)object).children;
			int childCount=childObjects.size();
			while(--childCount>=0) {
				expandedArray.addElement(childObjects.elementAt(childCount));
			}
		} else {
			expandedArray.addElement(object);
		}
	}
	return expandedArray;
}
public static Vector sortByDistance(Vector sourceArray, int destX, int destY) {
	Vector sortedArray=new Vector ();
	if(sourceArray == null || sourceArray.size() == 0) {
		return sortedArray;
	}
	Vector flattenedArray = flattenGroups(sourceArray);
	if(flattenedArray.size() == 1) {
		sortedArray.addElement(flattenedArray.elementAt(0));
		return sortedArray;
	}
	int objectCount=flattenedArray.size();
	int[] distances=new int[objectCount];
	for(int i=0; i<objectCount; i++) {
		GameSprite j=(GameSprite)flattenedArray.elementAt(i);
		distances[i]=distance2(destX-scrollX,destY,j.screenX-scrollX,j.screenY);
		sortedArray.addElement(j);
	}
	// This is a bubble sort that swaps distances and objects together, so they stay paired. Equal
	// distances keep their order.
	for(int i=0;i<objectCount;i++) {
		for(int j = 0; j < objectCount - 1; j++) {
    		if(distances[j] > distances[j + 1]) {
      			int tempIndex = distances[j];
      			distances[j] = distances[j + 1];
      			distances[j + 1] = tempIndex;
      			Object tempObject = sortedArray.elementAt(j);
      			sortedArray.setElementAt(sortedArray.elementAt(j + 1), j);
      			sortedArray.setElementAt(tempObject, j + 1);
    		}
  		}
	}
	return sortedArray;
}
public static Vector filterInRect(Vector sourceArray, int px,int py, int width, int height) {
	Vector filteredArray=new Vector ();
	int objectCount=sourceArray.size();
	while(--objectCount>=0) {
		GameSprite j=(GameSprite)sourceArray.elementAt(objectCount);
		if(j.kind==FRIEND_OBJ) {
			// Groups are expanded at any depth, and a group itself is never returned.
			Vector childArray=filterInRect(((SpriteGroup)j).children,px,py,width,height);
			int childCount=childArray.size();
			while(--childCount>=0) {
				filteredArray.addElement(childArray.elementAt(childCount));
			}
		} else if(j.hitTest(px,py,width,height)) {
			filteredArray.addElement(j);
		}
	}
	return filteredArray;
}
public static GameSprite findById(Vector sourceArray,int targetId) {
	if(sourceArray==null) {
		return null;
	}
	int objectCount=sourceArray.size();
	while(--objectCount>=0) {
		GameSprite object=(GameSprite)sourceArray.elementAt(objectCount);
		if(object!=null) {
			// The match is on the priority field. A group is tested itself before its children are
			// searched.
			if(object.priority==targetId) {
				return object;
			}
			if(object.kind==FRIEND_OBJ) {
				Vector childObjects=((SpriteGroup)object).children;
				GameSprite childMatch=findById(childObjects,targetId);
				if(childMatch!=null && childMatch.priority==targetId) {
					return childMatch;
				}
			}
		}
	}
	return null;
}
public static void collectByKind(Vector sourceArray, Vector destArray, int kindFilter, boolean checkKind) {
	int objectCount=sourceArray.size();
	while(--objectCount>=0) {
		GameSprite object=(GameSprite)sourceArray.elementAt(objectCount);
		// With checkKind set, objects with the disposable flag are skipped. A matching group is
		// both added and searched, so its children can be added too.
		if(object.kind==kindFilter) {
			if(checkKind) {
				if((object.flags&FLAG_MASK_DISPOSABLE)==0) {
					destArray.addElement(object);
				}
			} else {
				destArray.addElement(object);
			}
		}
		if(object.kind==FRIEND_OBJ) {
			collectByKind(((SpriteGroup)object).children,destArray,kindFilter,checkKind);
		}
	}
}
}
