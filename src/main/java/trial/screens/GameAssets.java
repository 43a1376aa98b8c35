package trial.screens;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import trial.Trial;
import trial.gfx.BikeSprite;
import trial.utils.DeviceProbe;

/*
 * the singleton that handles all the assets 
 */
public class GameAssets
{
	public Trial app = null;
	
	// our singleton pointer
	private static GameAssets instance = null;
	
	// fonts
	public Font smallFont;
	public Font menuFont;
	public Font textFont;
	
	// the bike
	public BikeSprite bike;
	// the pixels
	public Image handsImage;
	public Image lossImage;
	public Image menuImage;
	public Image[] tileImages;
	public Image[] bgImages;
	public static final byte[] pieceCounts = new byte[]
	{
		6, 14, 8
	};
	private static final byte[] mapCounts = new byte[]
	{
		3,	4, 4, 4,
		4, 2
	};
	
	// audio objects
	public boolean soundEnabled;
	public int currentSound;
	public Sound sound1;
	public Sound sound2;
	public Sound sound3;
	public Sound sound4;
	public Sound sound5;
	
	// state
	public int state;
	/**
	 * Private so that only initialize creates it. Any exception here is swallowed, leaving fonts
	 * or the sound setting unset, but state still becomes 0.
	 */
	private GameAssets(Trial app)
	{ 
	    // our trial object
	    try {
	    	this.app = app;
	    	
	    	// start it at 0 so we know we are just starting
	    	loadProgress = 0;
	    	
			// the sound setting kept on the phone
			DeviceProbe prb = new DeviceProbe();
			if (prb != null) {
				this.soundEnabled = prb.readSoundEnabled();
				prb.close();
				prb = null;
			} else
				soundEnabled = true;
			// set the loaded status
		    loaded = false;
			
			// create the font
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	    } catch (Exception ex) {
	    	
	    } 
		// set its state
		state = 0;
	}
	
	/*
	 * loads the assets
	 */
	public byte loadProgress;
	public boolean loaded;
	/**
	 * loadProgress is 0 after construction, 99 during this call and 100 when it ends, whether or
	 * not loading worked; loaded tells the two apart. An image failure returns before the sounds
	 * are built, leaving state at 0 while bike already exists.
	 */
	public void loadAssets()
	{
		// mark loading
		loadProgress = 99;
		// create our bike sprite
		bike = new BikeSprite();
		try {
			handsImage = Image.createImage("/hands.png");
			lossImage = Image.createImage("/loss.jpg");
			menuImage = Image.createImage("/menu.jpg");
			System.out.println("tiles 1");
			// The image array sizes and the dispose loops must agree; all are 1.
			tileImages = new Image[1];
			for (int t=0;t<1;t++)
				tileImages[t] = Image.createImage("/tiles"+t+".png");
			// for the bg's
			System.out.println("bg");
			bgImages = new Image[1];
			for (int t=0;t<1;t++)
				bgImages[t] = Image.createImage("/bg"+t+".png");
		} catch (Exception ex) {
			System.out.println("error loading "+ex.toString());
			loaded = false;
			loadProgress = 100;
			return;
		}
		// images are loaded
		state = -1;
		
		// set the audio
		byte[] aData1 = new byte[] { 2, 74, 58, -128, 64, 0, -87, 48, -61, 12, 81, -124, 0, 0 };
		byte[] aData2 = new byte[] { 2, 74, 58, -128, 64, 1, 40, 35, 66, 116, 35, 66, 116, 35, 66, 116, 35, 66, 116, 0 };
		byte[] aData3 = new byte[] { 2, 74, 58, -128, 68, 4, 113, -23, 38, -61, 12, 52, -59, 17, 73, 58, 26, -95, 106, 19, -95, -86, 22, -95, 
		                             58, 26, -95, 106, 19, -95, -86, 22, -95, 58, 26, -95, 106, 19, -95, -86, 22, -95, 
		                             58, 26, -95, 106, 19, -95, -86, 22, -95, 4, 16, 65, 4, 16, 64, 0 };
		byte[] aData4 = new byte[] { 2, 74, 58, -128, 64, 5, -15, -23, 38, -62, 108, 81, 54, 36, -101, 20, 69, -119, 56, -125, 8, 48, -125, 12, 52, -61, 76, 48, 
		                             -62, -52, 38, -62, 108, 81, 54, 36, -101, 20, 69, -119, 56, -125, 8, 48, -125, 12, 52, -61, 76, 81, 
		                             22, 19, 98, 73, -63, 68, -32, -78, 104, 32, -126, 8, 32, -126, 8, 0 };
		byte[] aData5 = new byte[] { 2, 74, 58, -128, 66, 4, -111, -23, 42, -62, -84, 81, 54, 21, 98, 72, -80, -117, 14, 49, 68, 88, -125, 84, 35, 66, -76, 53, 66, 52, 
		                             43, 67, 84, 35, 66, -76, 53, 66, 52, 43, 67, 84, 35, 66, -76, 53, 66, 52, 
		                             43, 66, 8, 32, -126, 8, 32, -128, 0 };
		// A sound that fails to build is null; playSound and stopSound skip nulls.
		sound1 = createSound(aData1);
		sound2 = createSound(aData2);
		sound3 = createSound(aData3);
		sound4 = createSound(aData4);
		sound5 = createSound(aData5);
		
		if (bike == null)
			loaded = false;
		else
			loaded = true;
		loadProgress = 100;
	}
	
	/*
	 * Creates a tone sound from the given data.
	 * 
	 * @param data byte array with the tone sound data.
	 * 
	 * @return returns the generated sound or null if it could not be created.
	 */
	public static Sound createSound(byte[] data) 
	{
		// Null is returned if construction throws. If only init throws, the constructed object is
		// still returned.
		Sound sound = null;
		try {
			sound = new Sound(data, Sound.FORMAT_TONE);
			sound.init(data, Sound.FORMAT_TONE);
		} catch (Exception e) { }
		// return the sound
		return sound;
	}
	
	/*
	 * creates the singleton
	 */
	public static void initialize(Trial app)
	{
		// create
		if (instance == null)
			instance = new GameAssets(app);
	}
	
	/*
	 * returns the singleton
	 */
	public static GameAssets getInstance()
	{
		return instance;
	}
	
	/*
	 * Returns the map name based on the piece index.
	 * 
	 * @returns null if we failed or the map path name.
	 */
	public String getMapPath(byte piece)
	{
		// mapCounts holds pieces per map, summed in order. Pieces 0-2 are in map0, 3-6 in map1,
		// and so on up to 19-20 in map5; 21 or more returns null. Negative pieces land in map0.
		byte stg = 0;
		// points to the right map
		for (int m=0;m<mapCounts.length;m++) {
			stg += mapCounts[m];
			if (piece < stg) {
				return "/map"+m+".dat";
			}
		}
		return null;
	}
	
	/*
	 * this function returns the piece offset inside the map returned by getMapPath.
	 * 
	 * @return the offset on the map, or 0 if the piece is out of range.
	 */
	public byte getMapOffset(byte piece)
	{
		byte stg = 0;
		// iterate through each map file
		for (int m=0;m<mapCounts.length;m++) {
			// Piece 8 lies in map2 (pieces 7-10) and gets offset 8-7 = 1. Out-of-range pieces also
			// return 0, so check getMapPath for null first.
			if (piece < (stg+mapCounts[m]))
				return (byte)(piece-stg);
			stg += mapCounts[m];
		}
		return 0;
	}
		
	/*
	 * Plays the sound with the given id, if sound is enabled
	 */
	public void playSound(int sid)
	{
		// With sound off, currentSound keeps the previous id, so stopSound targets that one.
		if (!soundEnabled)
			return;
		// set the current sound
		currentSound = sid;
		// play the sound
		switch (sid) {
			// Ids do not match field numbers: 1 plays sound5, 2 sound3, 3 sound2, 4 sound1, 5
			// sound4. stopSound must keep the same mapping.
			case 1:
				if (sound5 != null)
					sound5.play(1);
			break;
			case 2:
				if (sound3 != null)
					sound3.play(1);
			break;
			case 3:
				if (sound2 != null)
					sound2.play(1);
			break;
			case 4:
				if (sound1 != null)
					sound1.play(1);
			break;
			case 5:
				if (sound4 != null)
					sound4.play(1);
			break;
		}
	}
	
	public void stopSound()
	{
		// Only the last id passed to playSound is stopped.
		switch (currentSound) {
			case 1:
				if (sound5 != null)
					sound5.stop();
			break;
			case 2:
				if (sound3 != null)
					sound3.stop();
			break;
			case 3:
				if (sound2 != null)
					sound2.stop();
			break;
			case 4:
				if (sound1 != null)
					sound1.stop();
			break;
			case 5:
				if (sound4 != null)
					sound4.stop();
			break;
		}
	}
	
	/*
	 * Update, currently does nothing
	 */
	public void update()
	{
		
	}
	
	/*
	 * Memory Management 
	 */
	public void dispose()
	{
		// fonts
		menuFont = null;
		// This expects loadAssets to have completed, because bike and both image arrays are used
		// below without null checks.
		textFont = null;
		smallFont = null;
		// the bike
		bike.dispose();
		bike = null;
		// tiles and bg images
		for (int t=0;t<1;t++)
			tileImages[t] = null;
		tileImages = null;
		for (int t=0;t<1;t++)
			bgImages[t] = null;
		bgImages = null;
		lossImage = null;
		menuImage = null;
		// sounds
		if (sound1 != null)
			sound1.release();
		if (sound2 != null)
			sound2.release();
		if (sound3 != null)
			sound3.release();
		if (sound4 != null)
			sound4.release();
		if (sound5 != null)
			sound5.release();
		// After this, getInstance returns null until initialize is called again.
		sound5 = sound4 = sound3 = sound2 = sound1 = null;
		// finally, our instance
		instance = null;
		System.gc();
	}
}
