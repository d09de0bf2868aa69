/*
 * Runs a game loop on its own thread on top of a MIDlet. Each pass measures a smoothed frame time,
 * picks the active Screen from the scene number in Settings, then updates it, ticks it and
 * repaints it synchronously. While menuMode is set, no Screen is active and a startup menu state
 * machine runs instead, with language, options and main states. Commands and key presses arrive on
 * the UI thread and are either routed to the current scene or queued in pendingCommand for the
 * loop to consume. Subclasses supply the game-specific hooks and the Screen methods used when this
 * MIDlet is itself the scene.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable,
		CommandListener, Screen 
{
        
	/**
	 * Sum of the raw, uncapped gaps since the last resetFrameTimer, passed to tick as its second
	 * argument.
	 */
	private int elapsedTime = 0;
	private long lastFrameTime = 0;
	
	/**
	 * Ring buffer of the last 8 capped frame durations; frameTimeSum always equals the sum of its
	 * entries, so the average is a single shift.
	 */
	private int sampleIndex = 0;
	private int[] frameDurations = null;
	private int frameTimeSum = 0;
	
	private Screen currentScene = null;
	

        protected SoftKeyCanvas canvas = null;
	protected MidiPlayer audioManager = null;
	 protected MainMenu titleScene = null;

	private boolean exitRequested = false;
	private boolean started = false;
	private boolean destroyed = false;
	private boolean paused = false;
	private boolean released = false;
	private boolean renderOverlay = false;
	/**
	 * True only inside requestRepaint, so paint draws only repaints the loop itself serviced.
	 */
	private boolean repaintPending = false;

	private boolean menuMode = false;
	/**
	 * MENUSTATE_INIT is 0xffffffff, which is -1 as an int.
	 */
	public int menuState = MENUSTATE_INIT;
	static final int MENUSTATE_INIT = 0xffffffff, MENUSTATE_LANGUAGE = 1, MENUSTATE_OPTIONS = 2,
			MENUSTATE_MAIN = 3;

	/**
	 * Set by commandAction or handleMenuInput on the UI thread and consumed and cleared by
	 * updateMenu on the game thread.
	 */
	private Command pendingCommand = null;

	private boolean optionsBuilt = false;
	private Command  selectCommand  = null,backCommand  = null;
	
	private int  menuIndex = 0, menuCount = 0;
	String[]  menuLabels  = null ;			// menu entries
	private boolean menuLoaded = false;
	
	private Thread gameThread = null;

	public static int screenWidth = 0, screenHeight = 0;
	private static GameMidlet instance = null;

	public static GameMidlet getInstance() 
        {
		return instance;
	}

	/**
	 * Failures are only logged, so any field assigned after a failing step stays null; instance is
	 * set first so getInstance works regardless.
	 */
	public GameMidlet() 
        {
		instance = this;
		try {
			// Must be allocated before resetFrameTimer, which fills it.
			frameDurations = new int[8];
			resetFrameTimer();
			canvas = new SoftKeyCanvas();
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			audioManager = new MidiPlayer ();
			
			try {
				Settings.setSecondary(10, 1);
			} catch (Exception exception) {
				System.out.println("GameMIDlet DataStore.setMenuRecordsBuffer(10, 1) error:" + exception);
			}
			
			titleScene = new MainMenu(canvas);
		      
                         Settings.load();
                         ResourceLoader.initialize();
                         
                        if (ResourceLoader.readLocaleNames().length == 1) 
                        {
				try {
					Settings.setSecondary(12, 1);
				} catch (Exception exception) {
					System.out.println("GameMIDlet DataStore.setMenuRecordsBuffer(12, 1) error:" + exception);
				}
			}
		
		// Needs titleScene's palette, so it must follow MainMenu construction.
		MenuRenderer.init(titleScene.getPalette());
		} catch (Throwable throwable) {
			System.out.println("GameMIDlet error:" + throwable);
		}
	}



	/**
	 * The released flag makes cleanup run at most once, whether it is reached from destroyApp or
	 * from run.
	 */
	private void releaseResources() {
		if (!released) {
			releaseGameResources();
			ResourceLoader.closeStreams();
			released = true;
		}
	}

	/**
	 * Later calls only call measureFrameTime, which folds the whole gap since the last frame into
	 * elapsedTime and a 500 ms capped sample.
	 */
	protected void startApp() {
		try {
			if (started) 
                        {
				measureFrameTime();
			} 
                        else 
                        {
				menuMode = true;
				Settings.setSecondary( 11, 1);
				canvas.setController(this);
				canvas.setActive(true);
				if (gameThread == null) {
					gameThread = new Thread(this);
					gameThread.start();
				}
				started = true;
			}
		} catch (Throwable throwable) {
			System.out.println("startApp error:" + throwable);
		}
	}

	protected void pauseApp() {
		try {
			pauseGame();
		} catch (Throwable throwable) {
			System.out.println("pauseApp error:" + throwable);
		}
	}

	/**
	 * Resetting lastFrameTime keeps the paused interval out of the next frame time.
	 */
	protected void resumeGame() {
		try {
			Settings.repaintMenu = true;
			lastFrameTime = System.currentTimeMillis();
			paused = false;
			if (gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
			}
			if (menuState != MENUSTATE_INIT) {
				MenuRenderer.moveCursor(0);
			}
		} catch (Throwable throwable) {
			System.out.println("returnFromMIDletBreak error:" + throwable);
		}
	}

	/**
	 * exitRequested stops the loop, and destroyed stops run from calling destroyApp and
	 * notifyDestroyed a second time.
	 */
	protected void destroyApp(boolean unconditional) {
		try {
			destroyed = true;
			exitRequested = true;
			audioManager.stop();
			releaseResources();
		} catch (Throwable ignored) {
		}
	}

	public void run() 
        {
		try {
			while (!exitRequested && !paused)
			 {
				int frameTime = measureFrameTime();
				// The scene is chosen again after update because update may change the scene
				// number in Settings; on a change the new scene gets onShow and a fresh timer, so
				// its first tick does not see the switch time.
				currentScene = selectScene();
				if (currentScene != null) {
					currentScene.update();
					Screen nextScene = selectScene();
					if (currentScene != nextScene) {
						if (nextScene != null) {
							nextScene.onShow();
							resetFrameTimer();
						}
						currentScene = nextScene;
					} else if (currentScene == titleScene) {
						onTitleFrame();
					}
					// Rechecked because update may have requested exit or pause.
					if (!exitRequested && !paused) 
                                        {
                                               
						try {
							currentScene.tick(frameTime, elapsedTime);
						} catch (Exception exception) {
							System.out.println("GameMIDlet.run() engine():"
									+ exception);
						}
						requestRepaint();
					}
				} 
                                else if (menuMode)  
                                {
					// updateMenu returns false on the pass that leaves menu mode, so that pass
					// skips the repaint.
					boolean flag = updateMenu(frameTime, elapsedTime);
					if (!exitRequested && !paused && flag) 
                                        {
						requestRepaint();
					}
				}
				Thread.yield();
			}
			// A loop ended by pause leaves the MIDlet alive; only an exit request not already
			// handled by destroyApp makes it destroy itself.
			if (exitRequested && !destroyed) {
				destroyApp(true);
				notifyDestroyed();
			}
		} catch (Throwable throwable) {
			System.out.println("GameMIDlet.run error:" + throwable);
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so repaintPending is still true while paint
	 * executes.
	 */
	public void requestRepaint() 
        {
		repaintPending = true;
		canvas.repaint();
		canvas.serviceRepaints();
		repaintPending = false;
	}

	public void paint(Graphics graphics) 
        {
		if (!repaintPending)
			return;
		if(currentScene != null)
                {
			// The backdrop is drawn once per repaintBackdrop request and never when this MIDlet is
			// the scene; it then flags the menu for redrawing.
			if(currentScene != this && Settings.repaintBackdrop)
                        {
				drawBackdrop(graphics); 
				Settings.repaintBackdrop = false;
				Settings.repaintMenu = true;
			}
			try
                        {
				currentScene.paint(graphics, renderOverlay);
			} 
                        catch(Exception ex)
                        {
				System.out.println("draw error:" + ex);
			}
		} 
                else if (menuMode) 
                {
			drawMenuState(graphics);
		}
	}


	/**
	 * In menu mode only key presses are handled; repeats and releases are ignored.
	 */
	public void keyPressed(int keyCode) 
        {
		if (currentScene != null) 
                {
			currentScene.onKeyPressed(keyCode,canvas.getGameAction(keyCode));
		} 
                else if (menuMode) 
                {
			handleMenuInput(keyCode, canvas.getGameAction(keyCode));
		}
	}

	public void keyRepeated(int keyCode) 
        {
		if (currentScene != null)
                {
			currentScene.onKeyRepeated(keyCode, canvas.getGameAction(keyCode));
		} 
                else if (menuMode) 
                {
		}
	}

	public void keyReleased(int keyCode) 
        {
		if (currentScene != null)
                {
			currentScene.onKeyReleased(keyCode,canvas.getGameAction(keyCode));
		} 
                else if (menuMode)
                {
		}
		
	}

	public void commandAction(Command command, Displayable displayable) 
        {
		if (currentScene != null) 
                {
			currentScene.onCommand(command);
		} 
                else if (menuMode)
                {
			pendingCommand = command;
		}
		
	}

	protected abstract void releaseGameResources();

	protected abstract void pauseGame();

	protected abstract void initGame();

	/**
	 * Returning false ends menu mode and switches to scene 0.
	 */
	protected abstract boolean updateMenuState(int delta, int elapsed);

	protected abstract void drawMenu(Graphics graphics);

	protected abstract void drawBackdrop(Graphics graphics);

	protected abstract void onTitleFrame();

	public abstract void onKeyPressed(int keyCode, int gameAction);



	private void initialize() {
		initGame();
	}

	/**
	 * Up moves on 2 or UP and down on 8 or DOWN, only within 0 to menuCount-1, keeping
	 * Settings.cursor, the renderer cursor and the soft key label in step. The 5 key or FIRE
	 * queues the select command as if its soft key had been pressed.
	 */
	private void handleMenuInput(int keyCode, int gameAction)
	{
	    switch(menuState)
	    {
	    case MENUSTATE_LANGUAGE:
	        if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
	        {
	            if(menuIndex < menuCount - 1)
	            {
	                Settings.cursor++;
	                MenuRenderer.moveCursor(1);
	                menuIndex++;
	                selectCommand= new Command(menuLabels[menuIndex], Command.OK, 1);
	                canvas.setSoftKey(selectCommand, null);
	            }
	        }
	        else if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
	        {
	            if(menuIndex > 0)
	            {
	                Settings.cursor--;
	                MenuRenderer.moveCursor(-1);
	                menuIndex--;
	                selectCommand= new Command(menuLabels[menuIndex], Command.OK, 1);
	                canvas.setSoftKey(selectCommand, null);
	            }
	        }
	        else if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
	        {
	            pendingCommand = selectCommand;
	        }
	        break;

	    case MENUSTATE_MAIN:
	        onKeyPressed(keyCode, gameAction);
	        break;
	    }
	}

	/**
	 * A state machine advanced once per loop pass while in menu mode; it returns whether the pass
	 * should repaint.
	 */
	private boolean updateMenu(int delta, int elapsed) 
	{
		boolean flag = true;
		String localeNames[] = null;
		switch (menuState) 
		{
		case MENUSTATE_LANGUAGE: // 1
			// The language list is shown only on first start; otherwise control passes straight to
			// the options state.
			if (!Settings.firstStart) 
			{
				menuState = MENUSTATE_OPTIONS;
				break;
			}
			// The first pass builds the list and returns; later passes wait for a queued command.
			if (!menuLoaded) 
			{
				localeNames = ResourceLoader.readLocaleNames();
				menuCount = localeNames.length;
				menuLabels = new String[menuCount];
				for (int l = 0; l < menuCount; l++)
				{
					// Each locale is loaded in turn so that its label is read in its own language;
					// the chosen locale is loaded again once a selection is made.
					ResourceLoader.loadOffsets(l);
					menuLabels[l] = ResourceLoader.getString(1);
				}

				menuIndex = ResourceLoader.findLocaleIndex();
				if (menuIndex == -1)
					menuIndex = 0;
				selectCommand = new Command(menuLabels[menuIndex], Command.OK, 1);
				canvas.setSoftKey(selectCommand, null);
				MenuRenderer.showMenu(localeNames.length, null, null, 1, 0, 0, screenWidth, screenHeight, true);
				for (int i1 = 0; i1 < localeNames.length; i1++)
				{
					MenuRenderer.addItem(i1, null, localeNames[i1], 0);
				}

				Settings.cursor = menuIndex;
				menuLoaded = true;
				break;
			}
			// Any command other than select is discarded below, leaving the state unchanged.
			if (pendingCommand == null)
				break;
			if (pendingCommand == selectCommand)
			{
				ResourceLoader.loadOffsets(menuIndex);
				MenuRenderer.reset();
				canvas.removeSoftKey(selectCommand);
				selectCommand = null;
				menuState = MENUSTATE_OPTIONS;
			}
			pendingCommand = null;
			break;

		case MENUSTATE_OPTIONS: // 2
			// Built on the first pass only; later passes wait for a command.
			if (!optionsBuilt)
			{
				selectCommand = new Command(ResourceLoader.getString(15), Command.OK, 1);
				backCommand = new Command(ResourceLoader.getString(5), Command.CANCEL, 1);
				canvas.setSoftKey(selectCommand, null);
				canvas.setSoftKey(backCommand, null);
				MenuRenderer.showTitle(ResourceLoader.getImage(1), null, 1, 0, 0, screenWidth, screenHeight);
				MenuRenderer.setText(ResourceLoader.getString(19));
				Settings.repaintMenu = true;
				optionsBuilt = true;
				break;
			}
			if (pendingCommand == null)
				break;
			if (pendingCommand == selectCommand)
			{
				// Select stores 0 in setting 9 and enables audio, back stores 1 and disables it;
				// any other command still leaves for the main state with the setting untouched.
				Settings.setValue(9, 0);
				if (audioManager != null)
				{
					audioManager.setEnabled(true);
				}
			} else if (pendingCommand == backCommand)
			{
				Settings.setValue(9, 1);
				if (audioManager != null)
				{
					audioManager.setEnabled(false);
				}
			}
			MenuRenderer.reset();
			canvas.removeSoftKey(selectCommand);
			canvas.removeSoftKey(backCommand);
			selectCommand = null;
			backCommand = null;
			menuState = MENUSTATE_MAIN;
			Settings.firstStart = false;
			break;

		case MENUSTATE_MAIN:
			// Scene 0 makes selectScene return titleScene on the next pass.
			if (!updateMenuState(delta, elapsed))
			{
				menuState = MENUSTATE_INIT;
				menuMode = false;
				flag = false;
				Settings.setScene(0);
			}
			break;

		case MENUSTATE_INIT:
			initialize();
			menuState = MENUSTATE_MAIN;
			// Recurses exactly once, because the state is now MAIN.
			flag = updateMenu(delta, elapsed);
			break;
		}
		return flag;
	}

	private void drawMenuState(Graphics g) 
	{
		switch (menuState) 
		{
		// In this state the backdrop and menu flags are raised on every paint.
		case MENUSTATE_LANGUAGE: // 1
			Settings.repaintBackdrop = true;
			Settings.repaintMenu = true;
			MenuRenderer.paint(g);
			break;

		case MENUSTATE_OPTIONS: // 2
			MenuRenderer.paint(g);
			break;

		case MENUSTATE_MAIN: // 3
			drawMenu(g);
			break;
		}
	}

	/**
	 * Seeds all 8 samples with 40 ms, so the sum is 0x140 = 320 and the first average is already
	 * 40.
	 */
	protected void resetFrameTimer() 
	{
		elapsedTime = 0;
		lastFrameTime = System.currentTimeMillis();
		sampleIndex = 0;
		for (int i = 0; i < 8; i++)
		{
			frameDurations[i] = 40;
		}
		frameTimeSum = 0x140;
	}

	// moving average of the last 8 frame durations, each capped at 500 ms
	private int measureFrameTime()
	{
		// Example: with all samples at 40 and a 1000 ms gap, elapsedTime grows by 1000, the sample
		// is capped to 500, the sum becomes 320 - 40 + 500 = 780, and 780 >> 3 = 97 is returned.
		long l = System.currentTimeMillis();
		int i = (int) (l - lastFrameTime);
		elapsedTime += i;
		lastFrameTime = l;
		if (i > 500)
		{
			i = 500;
		}
		frameTimeSum -= frameDurations[sampleIndex];
		frameTimeSum += i;
		frameDurations[sampleIndex] = i;
		// Addition binds tighter than &, so the index wraps from 7 to 0.
		sampleIndex = sampleIndex + 1 & 7;
		return frameTimeSum >> 3;
	}

	/**
	 * Scene 0 selects the title screen and 1 selects this MIDlet. Scenes 2, 3 and unknown numbers
	 * keep the current scene, and 4 requests exit and returns null; menu mode always yields null.
	 */
	private Screen selectScene() {
		if (menuMode) {
			return null;
		}
		switch (Settings.getScene()) {
		default:
			return currentScene;

		case 0:
			return titleScene;

		case 1:
			return this;

		case 2:
		case 3:
			return currentScene;

		case 4:
			exitRequested = true;
			break;
		}
		return null;
	}

	/**
	 * Screen methods, called when scene 1 makes this MIDlet the current scene.
	 */
	public abstract void onCommand(Command command);

	public abstract void onKeyReleased(int keyCode, int gameAction);

	public abstract void onKeyRepeated(int keyCode, int gameAction);

	public abstract void paint(Graphics graphics, boolean flag);

	public abstract void tick(int delta, int elapsed);

	public abstract void onShow();

	public abstract void update();
}
