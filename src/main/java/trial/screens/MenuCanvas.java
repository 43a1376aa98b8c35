package trial.screens;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trial.Trial;
import trial.utils.DeviceProbe;
import trial.utils.TextRenderer;

public class MenuCanvas extends FullCanvas implements Runnable {
	// *** mode states ***
	public final static byte MODE_STARTUP = 0;    /* show the logo */
	private final static byte MODE_TITLE = 1;      /* show the loading title */
	final static byte MODE_ENTER_WITH_SOUND = 13;      /* entry mode: play a sound, then show the menu */
	private final static byte MODE_ENTER_MENU = 12;      /* entry mode: show the menu */
	private final static byte MODE_SLIDE_IN = 3;   /* slide the menu in */
	private final static byte MODE_MENU = 5;       /* the menu mode */
	private final static byte MODE_SLIDE_OUT = 4;  /* slide the menu out */
	private final static byte MODE_CREDITS = 6;    /* show the credits screen */
	private final static byte MODE_LEVEL = 7;      /* load level */
	private final static byte MODE_EXIT = 8;       /* exit the application */
	final static byte MODE_WIN = 9;        /* win screen */
	final static byte MODE_LOSE = 10;      /* lose screen */
	private final static byte MODE_LOWMEM = 11;    /* not enough mem error screen */
	
	// *** the credits text ***
	private final static String[] sCredits = {
		"Coding:#n" +
	        "   Alex Sample#n" +
	        "Graphics:#n" +
	        "   Jamie Example#n" +
	        "#n" +
	        "(c)2007, Example Games"
	};

	// *** the menu items ***
	private final static String[] sMenuItems = {
		"Play Level ",
		"Tutorial",
		"Sound",
		"About",
		"Exit"
	};

	// *** misc ***
	private Image backImage;     /* background image */
	private Trial trial;         /* main game instance */
	private byte menuIndex;      /* index in the menu */
	
	private Thread myThread;     /* main thread of this task */
	private byte myMode;         /* mode of the menu, title, start game, etc. */
	private byte myModeToEnter;  /* next mode */
	private long nStartTime;     /* timer for splash screens */
	private int myVerticalSlide; /* vertical offset in pixels for sliding effects */
	private byte levelSelected;
	private byte levelMax;
	private byte levelToLoad;
	private byte selectedCredit; /* currently displayed credit line */
	private boolean showImage;
	private LevelScreen levelResource;
	private boolean running;
	private boolean paintEnabled;
	private int fpsTime; /* time in milliseconds of one frame update */
	
	// *** constructor ***
	public MenuCanvas(Trial trial, byte entryMode) {
		super();	
		this.trial = trial;
		menuIndex = 0;
		myMode = entryMode;
		myVerticalSlide = 0;
		// Target frame time in ms, which gives about 10 frames per second.
		fpsTime = 100;
		
		backImage = null;

		// *** load settings ***
		loadSettings();

		// *** set timer ***
		nStartTime = System.currentTimeMillis();
		
		// *** startup the thread ***
		paintEnabled = true;
		showImage = true;
		nStartTime = System.currentTimeMillis();
		myThread = new Thread(this);
		myThread.start();
	}
	
	// *** paint menu ***
	public void paint(Graphics g) {
		GameAssets assets = GameAssets.getInstance();
		
		// *** convert temporary modes ***
		if(myMode == MODE_ENTER_WITH_SOUND) {
			// Both entry modes are turned into MODE_MENU before the paintEnabled check, so they
			// take effect even while painting is disabled. A sound entry plays sound 5 once and
			// then goes the same way as MODE_ENTER_MENU.
			myMode = MODE_ENTER_MENU;
			assets.playSound(5);
		}
		
		if(myMode == MODE_ENTER_MENU) {
			myMode = MODE_MENU;
			backImage = assets.menuImage;
		}
		
		// check if refresh is enabled
		if(!paintEnabled) return;
		
		// update assets
		if(assets != null) {
			assets.update();
		}

		// *** reset the clip ***
		g.setClip(0, 0, 176, 208);

		// *** try to display image in any case if possible ***
		if(myMode == MODE_MENU && backImage == null) {
			try {
				backImage = Image.createImage("/intro.jpg");
			} catch (Exception e) {
				System.out.println("Cannot load title " + e.toString());
				try {
					backImage = Image.createImage("/intro.png");
				} catch (Exception ex) {
					System.out.println("2 Cannot load title "+ex.toString());
				}
			}
		}
		
		if(backImage != null && showImage) {
			// clean the programme logo background
			if(myMode == MODE_STARTUP) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 176, 208);
			}
			
			// Background
			g.drawImage(backImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
		}
		DirectUtils.getDirectGraphics(g);
		
		// *** dispatch modes ***
		switch (myMode) {
			case MODE_STARTUP:
				// load startup image
				if(backImage == null) {
					try {
						backImage = Image.createImage("/logo.png");
					} catch (Exception e) {
					}
					
					// fall back to the second logo
					if(backImage == null) {
						try {
							backImage = Image.createImage("/aim.png");
						} catch (Exception exc) {
						}
					}
					
					// start timer
					nStartTime = System.currentTimeMillis();
					// When neither logo loads, a start time of 0 makes the 1000 ms wait already
					// expired, so the title follows on the next frame instead of after a blank
					// second.
					if(backImage == null) {
						nStartTime = 0;
					}
				}
				
				// wait for a while
				if(System.currentTimeMillis() - nStartTime > 1000) {
					// *** switch to title screen ***
					backImage = null;
					System.gc();
					showImage = true;
					myMode = MODE_TITLE;
				}
				break;
				
			case MODE_TITLE:
				if(backImage == null) {
					try {
						backImage = Image.createImage("/intro.jpg");
					} catch (Exception e) {
						System.out.println("Cannot load title " + e.toString());
						try {
							backImage = Image.createImage("/intro.png");
						} catch (Exception ex) {
							System.out.println("2 Cannot load title "+ex.toString());
						}
					}
				} else if(assets.loadProgress == 1) {
					// paint image in background first
					showImage = false;
					// continue loading as good as possible
					assets.loadAssets();
				} else if(assets.loadProgress == 100) {
					// assets loaded
					showImage = true;
					if(!assets.loaded) {
						// When loadProgress reaches 100 without the assets being loaded, the
						// low-memory screen is shown. It stays until a key press ends the loop and
						// exits.
						myMode = MODE_LOWMEM;
					} else {
						// set screen mode to menu
						beginSlideIn(MODE_MENU);
					backImage = assets.menuImage;
					assets.playSound(5);
					}
				} else if(assets.loadProgress < 1) {
					g.setFont(assets.menuFont);
					g.setColor(255, 255, 255);
					g.drawString("Loading...", 171, 208 - assets.menuFont.getHeight() - 5, Graphics.TOP | Graphics.RIGHT);
					assets.loadProgress++;
				}
				break;
				
			case MODE_MENU:
				// The menu is drawn once and painting then stops until a key press in MODE_MENU
				// sets paintEnabled again. The missing break is deliberate, so the menu is drawn
				// by the default branch.
				paintEnabled = false;
				
			default:
	 			// get font
	 			Font f = assets.menuFont;

	 			// *** paint menu ***
	 			int nDistance = f.getHeight() * 3 / 2 - 3;
	 			for(int i=0; i<sMenuItems.length; i++) {
	 				// *** determine mark ***
	 				boolean bActive;
					if(i == menuIndex) {
						bActive = true;
					} else {
						bActive = false;
					}

					// *** make sure background is not overwritten ***
					if(myMode == MODE_SLIDE_IN || myMode == MODE_SLIDE_OUT) {
						// During a slide only the top myVerticalSlide pixels of each row are
						// visible, so the items grow into or shrink out of view without painting
						// over the background below them.
						g.setClip(0, 90 + i * nDistance, 176, myVerticalSlide);
					}
		 			
					// paint strings
					if(i == 0) {
						// The "<" mark is shown only above level 1 and the ">" mark only below
						// levelMax. This matches the limits that keyPressed enforces.
						if(levelSelected == 1) {
							if(levelSelected == levelMax) {
								TextRenderer.drawText(g, f, sMenuItems[i] + " " + levelSelected, 88, 90 + i * nDistance, Graphics.TOP | Graphics.HCENTER, bActive);
							} else {
								TextRenderer.drawText(g, f, sMenuItems[i] + " " + levelSelected + " >", 88, 90 + i * nDistance, Graphics.TOP | Graphics.HCENTER, bActive);
							}
						} else {
							if(levelSelected == levelMax) {
								TextRenderer.drawText(g, f, "< " + sMenuItems[i] + " " + levelSelected, 88, 90 + i * nDistance, Graphics.TOP | Graphics.HCENTER, bActive);
							} else {
								TextRenderer.drawText(g, f, "< " + sMenuItems[i] + " " + levelSelected + " >", 88, 90 + i * nDistance, Graphics.TOP | Graphics.HCENTER, bActive);
							}
						}
					} else if(i == 2) {
						if(assets.soundEnabled) {
							TextRenderer.drawText(g, f, sMenuItems[i] + " " + "On", 88, 90 + i * nDistance, Graphics.TOP | Graphics.HCENTER, bActive);
						} else {
							TextRenderer.drawText(g, f, sMenuItems[i] + " " + "Off", 88, 90 + i * nDistance, Graphics.TOP | Graphics.HCENTER, bActive);
						}
					} else {
						TextRenderer.drawText(g, f, sMenuItems[i], 88, 90 + i * nDistance, Graphics.TOP | Graphics.HCENTER, bActive);
					}
	 			}
	 			
	 			// update slide animation
	 			updateSlide();
				break;
				
			case MODE_CREDITS:
				drawWrappedText(g, sCredits[selectedCredit], 5, 90, 171, 203);
				
				TextRenderer.drawText(g, assets.smallFont, "Back", 171, 208 - assets.smallFont.getHeight() - 5, Graphics.TOP | Graphics.RIGHT, false);
				
				paintEnabled = false;
				break;
				
			case MODE_LOWMEM:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 176, 208);
				// paint title
				g.setFont(assets.menuFont);
				g.setColor(255, 255, 255);
				g.drawString("Not Enough mem!", 5, 5, 0);
				g.drawString("Please try to close other", 5, assets.menuFont.getHeight() + 5, 0);
				g.drawString("applications and try again", 5, assets.menuFont.getHeight() * 2 + 5, 0);
				break;
				
			case MODE_LEVEL:
				g.setFont(assets.menuFont);
				g.setColor(255, 255, 255);
				g.drawString("Loading...", 171, 208 - assets.menuFont.getHeight() - 5, Graphics.TOP | Graphics.RIGHT);

				// stop animation
				running = false;
				break;
				
			case MODE_EXIT:
				// stop animation
				running = false;

				// note the render routine won't be called any longer
				break;
				
			case MODE_WIN:
				// The null check makes the win sound and image load happen only once, although
				// this mode keeps repainting every frame.
				if(backImage == null) {
					// play sound
					assets.playSound(0);
					// load background image
					try {
						backImage = Image.createImage("/win.jpg");
					} catch (Exception e) { }
				}
				break;
				
			case MODE_LOSE:
				if(backImage == null) {
					// play sound
					assets.playSound(1);
					// take over loss image
					backImage = assets.lossImage;
				}
			}		
	}
	
	// *** sliding methods ***
	private void beginSlideIn(byte nStartMode) {    
		paintEnabled = true;
		showImage = true;
		myMode = MODE_SLIDE_IN;
		myModeToEnter = nStartMode;
		myVerticalSlide = 0;
	}
	
	private void beginSlideOut(byte nStartMode) {
	    paintEnabled = true;
	    showImage = true;
		myMode = MODE_SLIDE_OUT;
		myModeToEnter = nStartMode;
		myVerticalSlide = GameAssets.getInstance().menuFont.getHeight();
	}

	// *** update slide animation ***
	private void updateSlide() {
		if(myMode == MODE_SLIDE_IN) {
		    // Slide-in grows the clip by 3 px per frame until it reaches the font height. With a
		    // height of 14 that takes 5 frames (3, 6, 9, 12, 15), about 500 ms at 100 ms per
		    // frame.
		    myVerticalSlide += 3;
		    if(myVerticalSlide >= GameAssets.getInstance().menuFont.getHeight()) {
		        myMode = myModeToEnter;
		        paintEnabled = true;
		        showImage = true;
		    }
		} else if(myMode == MODE_SLIDE_OUT) {
		    myVerticalSlide -= 3;
		    // Slide-out starts at the font height and ends only once the offset drops below zero,
		    // so it shows one frame more than slide-in does.
		    if(myVerticalSlide < 0) {
		        myMode = myModeToEnter;
		        paintEnabled = true;
		        showImage = true;
		    }
		}
	}

	// *** load settings ***
	public void loadSettings() {
		try {
			DeviceProbe settings = new DeviceProbe();
			
			if(settings != null) {
				// load max level
				levelMax = settings.readMaxLevel();
				
				// get level selected
				levelSelected = settings.readSelectedLevel();
				
				// close store
				settings.close();
			} else {
				// *** default to the first level ***
				levelSelected = 1;
				levelMax = 1;
			}
			
			// clean up memory
			settings = null;
		} catch (Exception e) {
			// *** default to the first level ***
			levelSelected = 1;
			levelMax = 1;
		}
	}
	
	// *** interaction routines ***
	public void keyPressed(int key) {
		int gameAction = getGameAction(key);
		
		GameAssets assets = GameAssets.getInstance();
		switch(myMode) {
			case MODE_TITLE:
				// if image is loaded load menu automatically
				if(showImage == false) {
					// start overview
					beginSlideIn(MODE_MENU);
					backImage = assets.menuImage;
				}
				break;
				
			case MODE_MENU:
				// always enable paint
				paintEnabled = true;
				
				// adjust selection
				switch (key) {
					// Numeric keys are matched on the raw key code first. Other keys fall through
					// to their game action, where the same moves apply. Selection wraps, so up
					// from item 0 selects item 4.
					case KEY_NUM2:
						if(menuIndex == 0) {
							menuIndex = (byte) (sMenuItems.length - 1);
						} else {
							menuIndex--;
						}
						break;
					case KEY_NUM8:    
						if(menuIndex == sMenuItems.length - 1) {
							menuIndex = 0;
						} else {
							menuIndex++;
						}
						break;

					// select level
					case KEY_NUM4:
						if(menuIndex == 0) {
							if(levelSelected != 1) {
								levelSelected--;
							}
						} else if(menuIndex == 2) {
							toggleSound();
						}
						break;

					case KEY_NUM6:
						if(menuIndex == 0) {
							if(levelSelected != levelMax) {
								levelSelected++;
							}
						} else if(menuIndex == 2) {
							toggleSound();
						}
						break;

					case KEY_NUM5:
						activateItem();
						break;

					default:
						// adjust selection
						switch (gameAction) {
							case UP:
								if(menuIndex == 0) {
									menuIndex = (byte) (sMenuItems.length - 1);
								} else {
									menuIndex--;
								}
								break;
							case DOWN:    
								if(menuIndex == sMenuItems.length - 1) {
									menuIndex = 0;
								} else {
									menuIndex++;
								}
								break;

							// select level
							case LEFT:
								if(menuIndex == 0) {
									if(levelSelected != 1) {
										levelSelected--;
									}
								} else if(menuIndex == 2) {
									toggleSound();
								}
								break;

							case RIGHT:
								if(menuIndex == 0) {
									if(levelSelected != levelMax) {
										levelSelected++;
									}
								} else if(menuIndex == 2) {
									toggleSound();
								}
								break;

							case FIRE:
								activateItem();
								break;
						}
						break;
				}
				break;
				
			case MODE_CREDITS:
				// the back button on the Nokia devices
				if(key == -7) {
					beginSlideIn(MODE_MENU);
				}
				break;
				
			case MODE_WIN:
			case MODE_LOSE:
				// get rid of image, return to menu
				backImage = null;
				System.gc();
				// re-load images
				beginSlideIn(MODE_MENU);
				backImage = assets.menuImage;
				assets.playSound(5);
				break;
				
			case MODE_LOWMEM:
				// finish animation, exit
				running = false;
				break;
		}
	}
	
	// *** toggle sound ***
	private void toggleSound() {
		GameAssets assets = GameAssets.getInstance();
		
		if(assets.soundEnabled) {
		    assets.soundEnabled = false;
		    assets.stopSound();
		} else {
		    assets.soundEnabled = true;
		}
		
		// Each toggle is written to the store at once, and turning sound off also stops the sound
		// that is playing.
		DeviceProbe store = new DeviceProbe();
		store.writeSoundEnabled(assets.soundEnabled);
		store.close();
		store = null;
	}
	
	// *** activate menu item ***
	private void activateItem() {
		GameAssets assets = GameAssets.getInstance();
		
		switch (menuIndex) {
			case 0: // Play level
				// The menu image and any playing sound are dropped before the slide-out so that
				// the level can load with more free memory.
				backImage = null;    
				
				// collect garbage
				System.gc();
				
				// ***stop sound***
				assets.stopSound();
				
				// Play level N loads level N+2, so level 1 loads 2. The Tutorial loads 0.
				levelToLoad = (byte)(levelSelected + 3 - 1);
				beginSlideOut(MODE_LEVEL);
				break;
			case 1:  // Tutorial
				backImage = null;
				
				// collect garbage
				System.gc();
				
				// ***stop sound***
				assets.stopSound();
				
				levelToLoad = 0;
				beginSlideOut(MODE_LEVEL);
				break;
			case 2: // Switch sound
				toggleSound();
				break;
			case 3: // Credits
				selectedCredit = 0;
				beginSlideOut(MODE_CREDITS);
				break;
			case 4: // Exit
				beginSlideOut(MODE_EXIT);
				break;
		}
	}
	
	// *** render wrapped text ***
	private void drawWrappedText(Graphics g, String szText, int nLeft, int nTop, int nRight, int nBottom) {
	    // *** current line to paint ***
	    int nTextIndex = 0;
	    int nStartIndex = 0;
	    int nSpaceIndex = 0;
	    
	    // *** get a reference to the assets ***
	    GameAssets assets = GameAssets.getInstance();
	    
	    // *** line gap ***
	    int nHeight = assets.smallFont.getHeight();
	    
	    // *** breaking points ***
	    boolean bBreakRequited = false;
	    boolean bSkipedChar    = false;
	    
	    // *** set clip ***
	    g.setClip(nLeft, nTop, nRight, nBottom);
	    
	    // *** each char of the text ***
	    try {
	        for(int i=0; i<szText.length(); i++) {
	            // *** current char ***
	            char aktChar = szText.charAt(i);
	            
	            // *** check for line break or space ***
	            if(aktChar == '#') {
	                // "#n" ends a line. nSpaceIndex is set to the '#' so that the line stops
	                // before it, and bSkipedChar moves the next start past both characters. For
	                // "Coding:#n", the line drawn is substring(0,7) and the next one starts at 9.
	                // A '#' at the very end throws here; the empty catch below then falls through
	                // to painting the last line.
	                char nextChar = szText.charAt(++i);
	                switch (nextChar) {
	                    case 'n': {
	                        nSpaceIndex     = i-1;
	                        bBreakRequited  = true;
	                        bSkipedChar     = true;
	                    }
	                    break;
	                }
	            } else {
	            	//*** check for a space ***
	            	if(aktChar == ' ') {
	            		nSpaceIndex = i;
	            	}
	            	
	            	// *** check for break ***
	            	if(assets.smallFont.substringWidth(szText, nStartIndex, i-nStartIndex) > nRight-20) {
	            		bBreakRequited = true;
	            	}
	            }
	            
	            // *** require break ****
	            if(bBreakRequited == true) {
	                // *** paint text ***
	                TextRenderer.drawText(g, assets.smallFont, szText.substring(nStartIndex, nSpaceIndex), nLeft, nTop + nTextIndex * nHeight, 
	                					  0, false);
	                // *** next line ***
	                nTextIndex++;
	                
	                // *** set new index ***
	                nStartIndex = nSpaceIndex + 1;
	                if(bSkipedChar) {
	                    nStartIndex++;
	                }
	                nSpaceIndex = i +1;
	                
	                // *** reset break ***
	                bBreakRequited = false;
	                bSkipedChar    = false;
	            }
	        }
	    }
		catch (Exception e) { }
	    
	    // *** paint last line ***
	    if(nStartIndex != szText.length()) {
	        TextRenderer.drawText(g, assets.smallFont, szText.substring(nStartIndex, szText.length()), nLeft, nTop + nTextIndex * nHeight, 
	        					  0, false);
	    }
	}
	
	// *** hide notification ***
	protected void hideNotify() {
		super.hideNotify();
		repaint();
	}
	
	// *** MIDLET Cleanup ***
	public void clearResources() {
		if(levelResource != null) {
			levelResource = null;
		}
		backImage = null;
		System.gc();
	}
	
	// *** main game loop ***
	public void run() {
		// *** starting menu ***
		running = true;
		
		long startTime;
		int sleep;
		
		while(running == true) {
			startTime = System.currentTimeMillis();
			
		    try {
		        repaint();
		        // serviceRepaints waits for paint to finish, so the measured time includes
		        // drawing.
		        serviceRepaints();
		    } catch (Exception e) { }
		    
		    // *** wait to adhere frame rate ***
		    sleep = (int) (System.currentTimeMillis() -startTime);
		    // Only the rest of the frame is slept. For example, 30 ms of painting leaves a 70 ms
		    // sleep, and a frame longer than fpsTime gets no sleep.
		    if (sleep < fpsTime) {
		        try {
		            myThread.sleep(fpsTime -sleep);
		        } catch (Exception e) {;}
		    }
		}
		// *** clean up thread ***
		myThread = null;     
		
		// *** ok clean up the MIDLET ***
		clearResources();
		
		// select next mode
		switch(myMode) {
			case MODE_LEVEL:
				if(levelResource != null) {
					levelResource = null;
				}
				levelResource = new LevelScreen(levelToLoad);
			    trial.setScreen(levelResource);
				break;
			case MODE_EXIT:
			case MODE_LOWMEM:
				trial.exit();
				break;
		}
	}
}
