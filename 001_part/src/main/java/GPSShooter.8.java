import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.location.LocationListener;
import javax.microedition.midlet.MIDlet;

public class GPSShooter extends MIDlet implements CommandListener, ItemCommandListener,LocationListener {
	public int  accuracy = 0;
	
	byte currentIndex=0;
	boolean finished=false;
	
	public static short height;
	public static boolean[] activeFlags;
	public static boolean[] blockedFlags;
	public static Object[] resources;
	public static short[] altKeyList;
	public static long elapsedMillis;
	public static short itemValueA;
	public static short itemValueB;
	public static byte[] bufferA;
	public static byte[] bufferB;
	public static byte[] bufferC;
	public static byte columnA;
	public static Vector entities;
	
	public static Random random;
	public static byte randomIndex;
	public static int[] randomTable;
	
	public static int eventFlags;
	public static short hitLimit;
	public static short[] keyList;
	
	public static GameEngine display;	

	static boolean gameOver=false;
	
	/**开始时间*/
	public long startTime;
	
	public static boolean exitRequested = false;

	public static int gameMode;		
	private int screenId;
	
	private String text;
	private Vector items;
	private Form form;
	
	private byte difficulty2;
	private int ammo;
	private short damage;
	short counter;
	
	int cellWidth2=100,cellHeight2=100,checkpoint=0,lapCount=0;
	int originX=0,originY=0;
	double altitude=0;
	double heading=0;
	
	boolean paused2;
	boolean changed;
	public boolean running;
	
	static public GameSprite findEntityById(Vector v, int id) {
		if (v == null) {
			return (null);
		}
		for (int i = v.size();--i >= 0;) {
			GameSprite elem = (GameSprite) v.elementAt(i);
               
			if (elem != null) {
				if (elem.spriteIndex == id) {
					return elem;
				}
				if (elem.kind == 2) {
					final GameSprite result = findEntityById(((SpriteGroup) elem).children, id);
					if (result != null) {
						return result;
					}
				}
			}
		}
		return null;
	}	
	
	/**返回两个边界之间（含边界）的随机数；联网时使用预设的随机表。*/
	public static int randomRange(int low, int high) {
		if (high < low) {
			int tmp = low;
			low = high;
			high = tmp;
		}
		int span = Math.abs(high - low + 1);
		if (span == 0) {
			return 0;
		}
		if (gameOver && randomTable != null) {
			if (++randomIndex >= randomTable.length) {
				randomIndex = 0;
			}
			return low + Math.abs(randomTable[randomIndex]) % span;
		}
		return low + Math.abs(random.nextInt()) % span;
	}
	
	/**逐位求整数平方根。*/
	public static int sqrt(int value) {
		int root = 0;
		int bit = 32768;
		do {
			root ^= bit;
			if (root * root > value) {
				root ^= bit;
			}
		} while ((bit >>= 1) != 0);
		return root;
	}
	
	public static int distance(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		return sqrt(dx * dx + dy * dy);
	}
	
	/**16.16定点正弦，一个周期为411774。*/
	public static int sin(int angle) {
		int a = angle % 411774;
		int sign = 1;
		if (a > 102943 && a <= 205887) {
			a = 205887 - a;
		} else if (a > 205887 && a <= 308830) {
			a -= 205887;
			sign = -1;
		} else if (a > 308830) {
			a = 411774 - a;
			sign = -1;
		}
		int square = (int) ((long) a * a >> 16);
		return sign * (int) ((long) ((int) ((long) ((int) (498L * square >> 16) - 10882) * square >> 16) + 65536) * a >> 16);
	}
        
    private  GameScreen canvas;
    BluetoothPeer connection;    
    
    private  short[][] collisionMap;    
    public int[][] keyMap;
    public int goalX;
   	
	private byte rows;
	private byte cols;
	
	public void showStats() {
        initVectors();
        Player2 player = (Player2) createObject(0+columnA, true);
		loadRecord(6);
		saveRecord(6);

        final long ticks = player.lastTick;
        final long seconds = (ticks / 1000) % 60;
        final long minutes = (ticks / 60000) % 60;
        final long hours   = (ticks / 3600000);

		byte[] data = loadBytes(2);
		if (data[0] != 0) {
           accuracy=((data[3] + 256) % 256 << 24)| 
		((data[2] + 256) % 256 << 16)| 
		((data[1] + 256) % 256 << 8) |
		(data[0] + 256) % 256;
		}		
		
		form.append(
			(" "+getText(122)+":\n  "+accuracy) +
			("\n "+getText(148)+"\n  "+hours+(minutes < 10 ? ":0" : ":")+minutes+
			(seconds < 10 ? ":0" : ":")+seconds) +
			("\n "+getText(150)+"\n  "+( player.killCount )) +
			("\n "+getText(149)+"\n  "+( player.hitsTotal > 0 ?
			player.hitsGood * 100 / player.hitsTotal : 0)+"%") +
			("\n "+getText(147)+"\n  "+( player.lastCommand )) +
			("\n "+getText(151)+"\n  "+( player.pickupCount )) +
			("\n "+getText(146)+"\n  "+( player.deathCount )) +
			("\n "+getText(152)+"\n  "+player.scoreCount)+
			("\n "+getText(153)+"\n  "+player.spawnCount));
	}

       
    
	public void resetScore() {
		accuracy=0;
		storeBytes(new byte[]{},  2);
	}	
	
	
	
	/**更新最佳成绩。*/
	public void updateBestScore() {

		if(entities==null||(Player2) entities.elementAt(0)==null){
			return;
		}
		
		byte[] data = loadBytes(2);
		if (data[0] != 0) {
			accuracy=((data[3] + 256) % 256 << 24)| 
				((data[2] + 256) % 256 << 16)| 
				((data[1] + 256) % 256 << 8) |
				(data[0] + 256) % 256;
		}		
		
		int enemyDegrees=((Player2) entities.elementAt(0)).scoreCount*1000/((((Player2) entities.elementAt(0)).spawnCount>0?((Player2) entities.elementAt(0)).spawnCount:1)*1000)*
				(((Player2) entities.elementAt(0)).killCount*1000);
		if (enemyDegrees != accuracy) {
			if(enemyDegrees > accuracy){
				accuracy=enemyDegrees;
				storeBytes(new byte[]{},  2);
			}		
		}	
		
	}
	
    public void readSettings(DataInputStream input) throws Exception 
 	{       
		
 		Vector<String> tmpVector = new Vector<String>();
 		
 		tmpVector = loadStrings(2);
 		altitude=Double.parseDouble(tmpVector.elementAt(0));
 		heading=Double.parseDouble(tmpVector.elementAt(1));
 	
 		originX=input.readInt();
 		originY=input.readInt();
 		checkpoint=input.readInt();
 		lapCount=input.readInt();
 		cellWidth2=input.readInt();
 		cellHeight2=input.readInt();
        return;
 	} 

 	public void writeSettings(DataOutputStream output) throws Exception 
 	{	    
 		Vector<String> tmpVector = new Vector<String>();
 		
 		String strAlt=Double.toString(altitude);
 		String strHead=Double.toString(heading);
 		tmpVector.addElement(strAlt);
 		tmpVector.addElement(strHead);
 		saveStrings(2,tmpVector); 
 	
 	     output.writeInt(originX);
 	     output.writeInt(originY);
 	     output.writeInt(checkpoint);
 	     output.writeInt(lapCount);
 	    
 	     output.writeInt(cellWidth2);
  	     output.writeInt(cellHeight2);
     }  
    
 	public boolean hasSavedTrip() {  
		if(hasRecord(8)) {
			return true;
		}
        return false;
	}    

    
    
    public void readTimestamp(DataInputStream input) throws Exception 
 	{       
        startTime = input.readLong();
        return;
 	} 

 	public void writeTimestamp(DataOutputStream output) throws Exception 
 	{	     
 	     output.writeLong(System.currentTimeMillis());
     }
     /**写入行程数据。*/
     public void writeTripRecord(Player2 player, DataOutputStream output) throws Exception {
       
        final long ticks = player.lastTick;
        final int[] values = {
            player.killCount,
            player.pickupCount+player.bombCount,  
            player.hitsGood * 100 / (player.hitsTotal > 0 ? player.hitsTotal : 1),
            player.hitsGood,
            player.hitsTotal,
            player.lastCommand+player.bulletHitCount,
            player.deathCount,
            player.spawnCount,
            player.scoreCount,
            difficulty2
        };

        output.writeLong(ticks);
        for (int i = 0; i < values.length; i++) {
            output.writeInt(values[i]);
        }
    }  

	
	 /**读取行程数据。*/
	    public void readTripRecord(Player2 player, DataInputStream input) throws Exception {
	        try {
	        player.lastTick =input.readLong();
	        player.killCount =input.readInt();
	        player.pickupCount =input.readInt();
	        player.shotCount =input.readInt();
	        player.hitsGood =input.readInt();
	        player.hitsTotal=input.readInt();
	        player.lastCommand =input.readInt();
	        player.deathCount=input.readInt();
	        player.spawnCount=input.readInt();
	        player.scoreCount=input.readInt();
	        difficulty2 = (byte)input.readInt();
	        } catch (Exception e) {}
	    }
	    
	    /**从记录中获取数据。*/
	    private int loadRecord(final int recordId) {
	    	
	    	ByteArrayInputStream bais = null;
	        DataInputStream input = null;
	    
	        final byte[] data = loadBytes(recordId);
	        if (data == null) {
	        	showAlert(screenId,  getText(42), getText(43));
			} 
	        else {
	        	try {
	        	 	bais = new ByteArrayInputStream(data);
	        		input = new DataInputStream(bais);
	                if (recordId == 6) {
	                    readTripRecord((Player2) entities.elementAt(currentIndex), input);
	                } 
	                else {
	                if (recordId == 4) {
	                    if (gameOver == true){
	                    	input.skip(3);
	                    }
	                    else{
	                    	readBufferA(input);
	                    }
	                	readBufferB(input);
	                    readBufferC(input);
	                } 
	                else {
	                if (recordId == 5) {
	                    readTimestamp(input); 
	                } else {
	                	if (recordId == 7) {
	                        readGrid(input);
	                    } else {
	                    	if (recordId == 8) {
		                        readSettings(input);
		                    }
	                    }
	                }
	                }
	                }
	        	} catch (Exception e) {
	        	}
			}
	        return  0;
    	}
    /**回写指定ID的记录。*/
   	public int saveRecord(final int recordId) {
   		
   	    ByteArrayOutputStream baos = null;
   	    DataOutputStream output = null;
	   	 try {
	   		 baos = new ByteArrayOutputStream();
	   		 output = new DataOutputStream(baos);
	   		 if (recordId == 6) {
	             writeTripRecord((Player2) entities.elementAt(currentIndex), output);
	         } 	         
	         else {	        	 
	        	 if (recordId == 4) {                                                  
		                writeBufferA(output);
		             	writeBufferB(output);
		                writeBufferC(output);
		         }
	        	 else if (recordId == 5) {                                                   
			                writeTimestamp(output);
			    }
	        	 else if (recordId == 7) {                                                   
		                writeGrid(output);
		         }
	        	 else if (recordId == 8) {                                                   
		                writeSettings(output);
		         }
	         }
	         storeBytes(baos.toByteArray(), recordId);
	    } catch (Exception e) {
	    } finally {
	        try {
	            baos.close();
	            output.close();
	        } catch (Exception e) {}
	    }
		return 0;
	  }
   	
   	private byte[][] grid;
	private byte[][] gridBackup;
   	boolean dirty;
   	
   	/**将地图数据写入输出流。*/
   	public void writeGrid(DataOutputStream output) throws Exception {
   		try {
            // Вернем карту в изначальное состояния, пока не отредактированы.
            if (dirty != true) {
                for (int y = 0; y < gridBackup.length; ++y) {
                    for (int x = 0; x < gridBackup[y].length; ++x) {
                        grid[y][x] = gridBackup[y][x];
                    }
                }
            }
	        } catch (Exception e) {}
	   	    for (int y=0;y<rows;y++){
	    	      for(int x=0;x<cols;x++){
	    	    	  output.writeByte(grid[y][x]);
	    	      }
	    	    	
	    	}

	    }
   
   	  public void readGrid(DataInputStream input) throws Exception {
   	    initGrid();
   		try {
   		    for (int y=0;y<getRows();y++){
   	    	  for(int x=0;x<getCols();x++){
   	    		grid[y][x]= input.readByte(); 
   	    	  }
   		    }
   	    }
   		 catch (Exception e) {}
   	 }
   
   
   	    public void writeBufferA(DataOutputStream output) throws Exception {
   		    for (int x=0;x<3;x++){
   		    	output.writeByte(bufferA[x]);
   		    }
   		  }
   	    public void readBufferA(DataInputStream input) throws Exception {
   	    	try {
   	   		    for (int x=0;x<3;x++){
   	   	    	  byte temp= input.readByte(); 
   	   	    	  bufferA[x]=temp;
   	   	    	  }
   	   		    }
   	   		catch (Exception e) {}
   	   	}
   	    public void writeBufferB(DataOutputStream output) throws Exception {
   		    for (int x=0;x<3;x++){
   		    	output.writeByte(bufferB[x]);
   		    }
   		  }
   	    public void readBufferB(DataInputStream input) throws Exception {
   	    	try {
   	   		    for (int x=0;x<3;x++){
   	   	    	  byte temp= input.readByte(); 
   	   	    	  bufferB[x]=temp;
   	   	    	  }
   	   		    }
   	   		catch (Exception e) {}
   	   	}
   	    public void writeBufferC(DataOutputStream output) throws Exception {
   		    for (int x=0;x<3;x++){
   		    	output.writeByte(bufferC[x]);
   		    }
   		  }
   	    public void readBufferC(DataInputStream input) throws Exception {
   	    	try {
   	   		    for (int x=0;x<3;x++){
   	   	    	  byte temp= input.readByte(); 
   	   	    	  bufferC[x]=temp;
   	   	    	  }
   	   		    }
   	   		catch (Exception e) {}
   	   	}
   	    
   	  public boolean hasSavedLevel() {  
  		if(hasRecord(4)) {
  			return true;
  		}
          return false;
  	}   	    
   	    
   	/**从资源文件中加载地图。*/
	private int loadLevel(final int levelIndex) {
		final byte[] data = (byte[]) resources[2];
		int offset = 0;
		final int levelCount = ((data[offset] & 0xff) << 24)| 
		((data[offset + 1] & 0xff) << 16)| 
		((data[offset + 2] & 0xff) << 8) |
		(data[offset+3] & 0xff); offset += 4;
		if (levelIndex < 0 || levelIndex >= levelCount) {
			return  -1;
		}

		final int[] offsets = new int[levelCount];
		for (int i = 0; i < levelCount; i++) {
			offsets[i] = ((data[offset] & 0xff) << 24)| ((
			data[offset + 1] & 0xff) << 16)| ((data[offset+2] & 0xff) << 8)|
			(data[offset + 3] & 0xff);
			offset+=4;
		}
		for (int i = 0; i < levelIndex; i++) {
			offset += offsets[i];
		}

		damage = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
		eventFlags   = ((data[offset] & 0xff) << 24)| ((
		data[offset + 1] & 0xff) << 16)| ((data[offset + 2] & 0xff) << 8)|
		(data[offset + 3] & 0xff); offset += 4;
		hitLimit  = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
		final short keyCount   = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;
		if (keyCount > 0) {
			hitLimit = keyCount;
			keyList = new short[keyCount];
			for (int i = 0; i < keyCount; i++) {
				keyList[i] = (short)(((data[offset] & 0xff) <<
				8) | (data[offset + 1] & 0xff)); offset += 2;
			}
		}

		height = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;		
		final short keyCount2   = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;
		if (keyCount2 > 0) {
			height = keyCount2;
			altKeyList = new short[keyCount2];
			for (int i = 0; i < keyCount2; i++) {
				altKeyList[i] = (short)(((data[offset] & 0xff) <<
				8) | (data[offset + 1] & 0xff)); offset += 2;
			}
			
		}

		elapsedMillis = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff))*1000; offset += 2;
		
		final short rowCount    = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;		
		
		collisionMap = new short[rowCount][];
		ammo = 0;
		if(rowCount > 0) {
			for(int y = 0;y < rowCount;++y) {
				final short poolSize = (short)(((data[offset] & 0xff) << 8)| (data[offset + 1] & 0xff)); offset += 2;
				collisionMap[y] = new short[poolSize];

				for(int x = 0;x < poolSize;++x) {
					collisionMap[y][x] = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
				}
			}
		}
		
		
		itemValueA=(short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
		itemValueB=(short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
		
		resetUsageFlags();                                          
		loadMap(10, damage);                          

		final int imageUseCount= (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;
		for (int i = imageUseCount; --i >= 0;) {
			final short imageIndex = (short)(((data[offset] & 0xff) << 8)|
			(data[offset + 1] & 0xff)); offset += 2;
			markImageUsed(imageIndex);
		}
		if ((eventFlags&0x80000000)!=0) {
	         markImageUsed(56);
	         markImageUsed(99);
	     }
	     registerDefaults();
		loadMarkedImages();            
		resetWaves();
		return  0;
	}	
	
	private int skipLevel(int levelIndex) {
		final byte[] data =
		(byte[]) resources[2];
		int offset = 0;
		final int levelCount = ((data[offset] & 0xff) << 24)| ((
		data[offset + 1] & 0xff) << 16)| ((data[offset + 2] & 0xff) << 8)|
		(data[offset + 3] & 0xff); offset += 4;
		if (levelIndex < 0 || levelIndex >= levelCount) {
			return  -1;
		}
		final int[] offsets = new int[levelCount];
		for (int i = 0; i < levelCount; i++) {
			offsets[i] = ((data[offset] & 0xff) << 24)| ((
			data[offset + 1] & 0xff) << 16)| ((data[offset+2] & 0xff) << 8)|
			(data[offset + 3] & 0xff);
			offset+=4;
		}
		for (int i = 0; i < levelIndex; i++) {
			offset += offsets[i];
		}
		
			offset += 2;
			offset += 4;
			offset += 2;
		

		final short keyCount   = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;
		if (keyCount > 0) {
			
			for (int i = 0; i < keyCount; i++) {
				offset += 2;
			}
		}

		offset += 2;		

		final short keyCount2   = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;
		if (keyCount2 > 0) {
			
			for (int i = 0; i < keyCount2; i++) {
				offset += 2;
			}
		}

		offset += 2;
		final short rowCount    = (short)(((data[offset] & 0xff) << 8)|
		(data[offset + 1] & 0xff)); offset += 2;	
		
		collisionMap = new short[rowCount][];
		ammo = 0;
		if(rowCount > 0) {
			for(int y = 0;y < rowCount;++y) {
				final short poolSize = (short)(((data[offset] & 0xff) << 8)| (data[offset + 1] & 0xff)); offset += 2;
				collisionMap[y] = new short[poolSize];

				for(int x = 0;x < poolSize;++x) {
					collisionMap[y][x] = (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)); offset += 2;
				}
			}
				
		}                                                 
 
		return  0;
	}		
	
	private void registerDefaults() {                              
        markImageUsed(4 + (columnA * 2));
        markImageUsed(5 + (columnA * 2));

        markImageUsed(10);
        markImageUsed(11);
        markImageUsed(12);
        markImageUsed(100);
        markImageUsed(101);
        markImageUsed(13);

        markImageUsed(24);
        markImageUsed(25);
        markImageUsed(26);
        markImageUsed(27);		
        markImageUsed(21);
        markImageUsed(92);
        markImageUsed(28);
        markImageUsed(29);
        markImageUsed(30);
		markImageUsed(85);

		markImageUsed( 31);
		markImageUsed( 32);
		markImageUsed( 33);
		markImageUsed( 34);
		markImageUsed( 35);
		markImageUsed( 36);
		markImageUsed( 37);
		markImageUsed( 38);
		markImageUsed( 39);
		markImageUsed( 40);
		markImageUsed( 41);
		markImageUsed( 95);
	}	
	
	/**保存游戏或某些参数。*/
     public void saveAllRecords() {
	        writeRecord(7);
	        writeRecord(4);
	        writeRecord(5);
	        writeRecord(6);
	        if(finished==true){
	        writeRecord(8);
	        }       
	    }

    // ------------------------------------------------------------------
    //   Обработчики команд
    // ------------------------------------------------------------------    
		
    public void setMenuItem(final int keyCode, final boolean pressed){
		for(int i = keyMap.length;--i >= 0;) {
			if(keyMap[i][0] != keyCode)
				continue;

			if(pressed) {
				goalX |= (1 << i);
			}
			else {
				goalX &= ~(1 << i);
			}
			break;
		}       	
    } 
        
    

    
    
	/**处理按键、菜单等各种命令。*/
    public synchronized void handleCommand(final int keyCode) {
		switch(screenId) {
		case 11:
			
		    if(keyCode == -7){
				if(gameMode == 9) {
					running = false;
		    		exitRequested = true;
		    	}
		    	else{       		
		    		if(gameMode == 24) {
		    			stopLocation();
						changed = true;
					}
			    	canvas.rendering = false;                       
			    	display.stop(4);
					display.stop(5);
					switchScreen(12);
		    	}
				
				return;
			}
			
			
			switch(gameMode) {
			case 3:
				if(keyCode == 48) {
					paused2 = !paused2;
					 if(gameOver){
					 final byte[] tmpBuf     = new byte[7];
					 tmpBuf[4] = (byte) connection.localId;
				     tmpBuf[5] = (byte) (paused2 ? 1 : 0);
				     tmpBuf[6] = 0;
				     connection.sendPacket(0, connection.localId,  1020,  3, tmpBuf);					 
					 }
					else{
						blockedFlags = new boolean[activeFlags.length];
			    		for(int l=0;l< activeFlags.length;l++){
			    				blockedFlags[l]=activeFlags[l];
			    		}
			    		setOption(2, true);				
					}
				}
				break;
			}
			
			setMenuItem(keyCode, true);
			break;
		
		case 36:
			if(keyCode == -7){
    			stopLocation();
				changed = true;
	    	}
			else{
			   return;
			}
			break;				

		}
			
	}	
	public synchronized void clearMenuItem(final int keyCode) {
		setMenuItem(keyCode, false);
    }
    /**释放按下的左软键和5键。*/
    public void releaseMenuItems() {
		for(int i = keyMap.length;--i >= 0;) {
			if((goalX&(1 << i)) <= 0) {
				continue;
			}

			switch(keyMap[i][0]) {
				case -6: case 53:			
					running=false;	
					setMenuItem(keyMap[i][0], false);
					break;
			}
		}
    }     
    
}
