package app.text;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.pureRally3d.Mid;

public final class GameCanvas extends FullCanvas 
{
	public TextScreen menu = null;

	/////////////////////
	//Variables globales
	/////////////////////
	public static byte state = 0; 
	public static byte raceSet = 0;
	public static byte menuIndex;
	public static byte subScreen = 0;
	public static byte pauseState = 0;
	
	public static Image currentButton;
	//Botones  
	public static Image winImage, loseImage;
	public static int BTN_FAST_RACE = 0, BTN_OPTIONS = 1, BTN_HIGHSCORES = 2, BTN_MORE_GAMES = 3;
	public static int BTN_HELP = 4, BTN_ABOUT = 5, BTN_CHAMPIONSHIP = 7, BTN_MULTIPLAYER = 8;
	public Image[] buttonImages;
	public static Image[] carImages;
	public static int carIndex = 0;
	
	public static Image[] circuitImages;
	public static Image[] trackImages;
	public static Image[] trackPreviews;
	public static int trackIndex = 0;
	
	public static byte menuMode = 0;
	public static int  pendingAction = 0;
	
	public static byte selection = 0;
	
	private int[] ringRadius = new int[2];
	private int[] ringRadius2 = new int[2];
	
	public static int COLOR_GREEN = 0xFF00FF00;
	public static int[][] glowBuffers = new int[2][];
	public static int[] screenBuffer;
	public static Image logoImage;
	public static int logoX, logoY, logoHeight;
	public static long stateStartTime;
	public static int fadeStage = 0;
	public static int fadeColor = 0xFF000000;
	public static int glowColor = 0xFF95ED03;
	public static int glowCenterX = 65, glowCenterY = 34;
	public static int bufferWidth = 126;
	
	public static String[] strings;
	
	public static KeyHandler keyHandler = new KeyHandler("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	
	public static TextLayout 
	fontSmall,
	fontLarge,
	fontGear,
	fontSpeed;
	
	public static Image headerImage, footerImage, selectionBar, selectionBarBig;
	
	public static SpriteSet arrowSprite;

	public static byte musicTrack;
	
	// Barra de progreso de carga
	public static int loadProgress = 0, loadTotal = 0;
	public static boolean loading = false;
	public static byte softKeyMask = 0;
	
	// Opciones de cada menú (índices en strings)
	public static final short[][] MAIN_MENU_ITEMS = {{1, 10, 11, 12, 13, 14}, {21, 20}, {23, 24}, Mid.languageItems, {25, 26}, {34, 35},
			{32, 33}, {2, 2, 2, 2, 2, 2}, {52, 53}, new short[0], new short[0], {7, 8}, new short[0], new short[0]};
	// El menú principal sin la fila de puntuaciones, cuando no hay modo en línea
	public static final short[] OFFLINE_MAIN_ITEMS = {1, 10, 12, 13, 14};
	public static final short[][] PAUSE_MENU_ITEMS = {new short[0], {40, 53, 15}, {53}, Mid.languageItems, {25, 26}, {34, 35}, new short[0],
			new short[0], {40, 10, 13, 40, 40, 40}};
	public static final short[][] SELECT_MENU_ITEMS = {new short[0], new short[0], new short[0], {15, 46}, new short[0],
			{40, 10, 13, 40, 40, 40, 40, 40}, {40, 40, 40, 40, 40, 40, 40, 40}};
	public static short[] currentRow;
	
	// Pila de estados de menú: 10 bytes por nivel
	public static byte[] stateBuffer = new byte[100];
	public static int stateDepth = -1;
	
	private int padding = 8;
	private int arrowMargin = 2;
	private int arrowSize = padding - (arrowMargin << 1);
	private int iconHeight = 12;
	public static int[] menuPositions = new int[4];
    
	public static int circuitIndex = 0;
	
	public RaceGame game;
	
	// < CountDown tools
	public Image[] countdownImages;
	public static byte countdownIndex = 0;
	
	public int pendingScore = 0;
	private static String[] highscores;
	public boolean menuImagesLoaded = false; 
	
	public Image championshipButton;
	
	public boolean resultImagesLoaded = false;
	public boolean pauseImagesLoaded = false;
	
	public Image pauseImage, pauseInfoImage;
	
	public boolean transitionReady = false;
	
	public static int animX1 = -1, animX2 = -1, animIndex1 = -1, animIndex2 = -1;
	
///////////////////////////////////////////////////////////
// Controls
//////////////////////////////////////////////////////////

	private int listMode, listX, listY, listWidth, listHeight;
	private int[] itemHeights;
	private int totalHeight, itemGap;
	private short[] rowStrings;
	private int scrollStyle;
	private int pendingKey = -1;
	private long lastKeyTime;
	private boolean centered;
	private static int selectedIndex;
	private int firstVisible, lastVisible;
	private static int scrollPos = -1;
	
	public static long elapsedTime = 0L;
	public static RaceData raceData = null;
	
	private int lastKey = 0;
	
	public int cheatIndex = 0;
	public boolean cheatActivated = false;
	public char[] cheatCode = {'9', '7', '1', '0', '3'};
	
	public static boolean running = false, frameDirty = false;
	public static long lastSoundTime = 0L, totalElapsed = 0L, lastTickTime;
	public static int accumulator;
	public long lastFrameTime, frameDelta;
	
	// Textos de las funciones en línea
	public static String[] onlineStrings;
	
	public static ScoreEntry[] scoreEntries;
	public static int playerRank;
	
	private static final class ScoreEntry  
	{
		public String name; public String code; public int points; public long time;
	}

	public GameCanvas()
	{	
		fadeStage = 0;
		menuMode  = 0;
		state = 0;
		menuIndex = 4; 
		bestTimes = new int[6];
		circuitIndex = 0;
	}	
	
	public static final void collectGarbage()
	{
		System.gc(); 
		try 
		{
			Thread.sleep(400);            
		} 
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}   	
	}
	
	private void refreshScreen()
	{
		if(loading)
		{
			repaint();
			serviceRepaints();
			loadProgress++;
		}
	}
	
	private void loadLogo()
	{
		loading = true;
		loadTotal = 3;       
		loadProgress = 0;
		
		refreshScreen();
		
		logoImage = AssetStore.getInstance().getImage("zed.png");
		logoHeight = logoImage.getHeight();
		logoX = 120 - (bufferWidth >> 1);        
		logoY = 160 - (logoHeight >> 1);
		
		refreshScreen();
		loading = false;
	}
	
	private static void releaseIntro()
	{
		logoImage = null;  
		glowBuffers[0] = null;
		glowBuffers[1] = null;
		glowBuffers = null;    
		screenBuffer = null;
		collectGarbage();
	}
	
	public final void releaseMenuImages()
	{   
		currentButton = championshipButton;
		buttonImages = null;
		winImage = null;
		loseImage = null;
		carImages = null;      
		circuitImages = null; 
		trackImages = null;    
		trackPreviews = null;    
		headerImage = null;  
		footerImage = null;  
		arrowSprite = null;
		SoundPlayer.getInstance().releaseAll();
		
		collectGarbage();
		menuImagesLoaded = false;
	}
	
	private void loadFonts()
	{
		loading = true;			
		loadTotal = 2;
		loadProgress = 0;
		refreshScreen();
		
		String[] fileNames = 
		{
			"Font.ajofont",
			"ReflexFont.ajofont",
			"NumSpeed.ajofont",
			"NumGear.ajofont" 
		};
		
		refreshScreen();
		
		fontSmall = TextLayout.fromBytes(AssetStore.getInstance().loadBytes(fileNames[0]));
		fontLarge = TextLayout.fromBytes(AssetStore.getInstance().loadBytes(fileNames[1]));
		fontGear =  TextLayout.fromBytes(AssetStore.getInstance().loadBytes(fileNames[3]));
		fontSpeed = TextLayout.fromBytes(AssetStore.getInstance().loadBytes(fileNames[2]));
		
		refreshScreen();
		loadProgress = loadTotal;
		refreshScreen();

		loading = false;        
	}	
	
	public static void releaseFontImages()
	{ 	
		fontSmall = null;
		fontLarge = null;
		collectGarbage();
	}
	
	private void loadMenuImages()
	{
		if(menuImagesLoaded)
		{
			return;
		}    	  	
		loading = true;
		
		loadTotal = 5;
		loadProgress = 0;

		refreshScreen();
		
		String[] fileNames = 
		{
			"fastrace.png", 
			"options.png",
			"highscores.png", 
			"moregames.png",
			"help.png",      
			"about.png",
			"exit.png",
			"championship.png",
			"multiplayer.png"  	
		};   
		
		buttonImages = new Image[fileNames.length];
		
		for (int i = 0; i < fileNames.length; i++) 
		{
			buttonImages[i] = AssetStore.getInstance().getImage(fileNames[i]);
			refreshScreen();
		}
		
		championshipButton = buttonImages[BTN_CHAMPIONSHIP];
		currentButton = buttonImages[BTN_OPTIONS];
		
		refreshScreen();
		
		headerImage = AssetStore.getInstance().getImage("barro.png");
		footerImage = AssetStore.getInstance().getImage("barroinferior.png");
		
		//Fondo de acciones
		selectionBar = AssetStore.getInstance().getImage("barraseleccion.png");
		
		winImage = AssetStore.getInstance().getImage("congratulation.png");
		
		loseImage = AssetStore.getInstance().getImage("YouLose.png");

		carImages = new Image[4];    
		
		carImages[0] = AssetStore.getInstance().getImage("car01.png");
		carImages[1] = AssetStore.getInstance().getImage("car02.png");
		carImages[2] = AssetStore.getInstance().getImage("car03.png");
		carImages[3] = AssetStore.getInstance().getImage("car04.png");
		
		//SELECCIÓN DE CIRCUITO
		circuitImages = new Image[6]; 
		
		circuitImages[0] = AssetStore.getInstance().getImage("circuit1.png");
		circuitImages[1] = AssetStore.getInstance().getImage("circuit2.png");
		circuitImages[2] = AssetStore.getInstance().getImage("circuit3.png");
		circuitImages[3] = AssetStore.getInstance().getImage("circuit4.png");
		circuitImages[4] = AssetStore.getInstance().getImage("circuit5.png");
		circuitImages[5] = AssetStore.getInstance().getImage("circuit6.png");
		
		trackImages = new Image[6]; 
		
		trackImages[0] = AssetStore.getInstance().getImage("track1.png");
		trackImages[1] = AssetStore.getInstance().getImage("track2.png");
		trackImages[2] = AssetStore.getInstance().getImage("track3.png");
		trackImages[3] = AssetStore.getInstance().getImage("track4.png");
		trackImages[4] = AssetStore.getInstance().getImage("track5.png");
		trackImages[5] = AssetStore.getInstance().getImage("track6.png");
		
		Image a = AssetStore.getInstance().getImage("ForestTrack.png");
		Image b = AssetStore.getInstance().getImage("AsphaltTrack.png");
		Image c = AssetStore.getInstance().getImage("WinterTrack.png");
		
		trackPreviews = new Image[]{a, c, b, a, b, c};
		
		arrowSprite = new SpriteSet(AssetStore.getInstance().loadBytes("flechas.ajo"), 0);
		refreshScreen();
		
		musicTrack = SoundPlayer.getInstance().loadSound("ZG_PureRally_3D.mid");
		
		refreshScreen();       
		
		loadProgress = loadTotal;
		refreshScreen();     
		menuImagesLoaded = true;
		loading = false;
	}
	
	private void loadCountdownImages()
	{
		try
		{    		
			loadProgress = 0;
			
			String imgs[] = {"Three", "Two", "One", "Go"};
			countdownImages = new Image[imgs.length];
			for (int i = 0; i < countdownImages.length; i++) 
			{
				countdownImages[i] = AssetStore.getInstance().getImage(imgs[i] + ".png");
			}
			
			countdownIndex = 0;  
			refreshScreen();     		
		}
		catch(Exception er)
		{
			er.printStackTrace();
		}
	}
	
	private void loadResultImages()
	{
		if(resultImagesLoaded)
		{
			return;
		}
		
		loadTotal = 5;
		loadProgress = 0;
		
		refreshScreen();
		
		refreshScreen();
		
		//MENU FONDO
		headerImage = AssetStore.getInstance().getImage("barro.png");
		footerImage = AssetStore.getInstance().getImage("barroinferior.png");
		//Fondo de acciones
		selectionBarBig = AssetStore.getInstance().getImage("barraseleccionbig.png");
		
		arrowSprite = new SpriteSet(AssetStore.getInstance().loadBytes("flechas.ajo"), 0);
		refreshScreen();
		
		musicTrack = SoundPlayer.getInstance().loadSound("ZG_PureRally_3D.mid");
		
		refreshScreen(); 
		
		loadProgress = loadTotal;
		refreshScreen(); 

		resultImagesLoaded = true;
	}
	
	private static void releaseResultImages()
	{   
		headerImage = null;  
		footerImage = null;      
		selectionBarBig = null;
		arrowSprite = null;
		SoundPlayer.getInstance().releaseAll();
		
		collectGarbage();
	}

	private void loadPauseImages()
	{
		if(Mid.soundEnabled)
			SoundPlayer.getInstance().stopAll();
		
		if(pauseImagesLoaded)
		{
			return;
		}
		
		loading = true;		
		
		loadTotal = 2;
		loadProgress = 0;
		
		refreshScreen();
		
		refreshScreen();
		
		pauseImage = AssetStore.getInstance().getImage("pause.png");
		
		refreshScreen(); 
		
		pauseInfoImage = AssetStore.getInstance().getImage("pause_inf.png");
		
		refreshScreen();
		
		loadCountdownImages();
		
		game = new RaceGame();
		pauseState = 0;
		
		loadProgress = loadTotal;
		refreshScreen();
		
		pauseImagesLoaded = true;
		loading = false; 
	}      
	
	public final void releaseTrackView()
	{
		RaceGame.clearRace();
		game = null;
		raceData = null;
		pauseImage = null;
		pauseInfoImage = null;
		countdownImages = null;
		collectGarbage();  
		pauseImagesLoaded = false;
	}
	
	private static void loadLanguage(int index)
	{
		Mid.language = index;
		Mid.saveConfig();
		strings = readStringArray("lang" + Mid.languageCodes[Mid.language] + ".dat");
		onlineStrings = readStringArray("highscores" + Mid.languageCodes[Mid.language] + ".dat");
	}
	
	private static String[] readStringArray(String file)
	{
		try
		{   
			byte[] lang = AssetStore.getInstance().loadBytes(file);
			
			Vector arrayVec = new Vector();
			
			ByteArrayInputStream bi = new ByteArrayInputStream(lang);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int a;
			
			// Una cadena por línea; las líneas sin '\n' final se descartan
			while((a = bi.read()) != -1)
			{
				if(a != 10)
					bo.write(a);
				
				if(a == 10)
				{
					arrayVec.addElement(new String(bo.toByteArray(), "UTF-8"));
					bo.reset();
				}
			}
			
			String[] out = new String[arrayVec.size()];
			for(int i = 0; i < arrayVec.size(); i++)
			{
				out[i] = (String)arrayVec.elementAt(i);
				out[i] = replaceAll(out[i], "^", "\n");
				if(out[i].endsWith("\r"))
					out[i] = out[i].substring(0, out[i].length() - 1);
			}
			return out;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	private static int[] bestTimes;
	
	private void loadBestTimes() 
	{
		DataInputStream reader = Mid.openRecord("sgrr");
		
		try  
		{
			for(int i = 0; i < 6; i++) 
				bestTimes[i] = reader.readInt();
		}   
		catch (Exception e)   
		{    
			for(int j = 0; j < 6; j++)
				bestTimes[j] = 0;
			
			saveBestTimes(); 
		}
	}
	
	private static void saveBestTimes() 
	{
		try
		{   
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream writer = new DataOutputStream(b); 
			
			if(raceSet == 1 && (bestTimes[trackIndex] <= 0 || bestTimes[trackIndex] > RaceGame.elapsedMillis))
				bestTimes[trackIndex] = RaceGame.elapsedMillis;
			
			for(int i = 0; i < 6; i++) 
				writer.writeInt(bestTimes[i]);
			
			Mid.saveRecord("sgrr", b);
			
			writer.close();
			b.close();
		} 
		catch (Exception e)  
		{  
			e.printStackTrace();	     
		}
	}
	
	private static void loadChampionship()
	{
		DataInputStream reader = Mid.openRecord("sgcs");
		
		try  
		{
			circuitIndex = reader.readByte();
			RaceGame.loadScores(reader);
		}   
		catch (Exception e)   
		{ 
			resetChampionship();
		}
	}
	
	private static void saveChampionship(boolean winner)
	{
		try 
		{
			ByteArrayOutputStream bd = new ByteArrayOutputStream();
			DataOutputStream w = new DataOutputStream(bd);
			
			if(winner)
				circuitIndex++; 
			
			w.writeByte(circuitIndex);
			RaceGame.saveScores(w);
			
			Mid.saveRecord("sgcs", bd);
			
			w.close();
			bd.close();
		} 
		catch (Exception e)  
		{  
			resetChampionship();      
		}
	}
	
	public final void showNotify()
	{		
	}
	
	public final void hideNotify()
	{
		keyHandler.clearKeys();	
		
		if(state == 3 && pauseState == 0)
		{
			pauseState = 1;
			enterSelect((byte) 1, (byte) 1);
		}
	}			
	
	public final void paint(Graphics g)
	{			
		if(!running)   
		{  
			g.setColor(0xFF000000);
			g.fillRect(0, 0, 240, 320);	
			return;
		}
		
		if(loading) 
		{
			drawProgressBar(g);
			return;
		}
		if(menu != null)
		{
			menu.paint(g);
			return;
		}
		
		switch(state) 
		{
			case 0:
				drawIntro(g);		
				return;
			case 1:
				drawSplash(g);
				return;			
			case 2:
				drawMainScreen(g);
				return;
			case 3:
				if(raceData != null)
				{
					game.render(g);   
					drawCountdown(g);
				}
				///>> Pausado  
				switch(pauseState)
				{
					case 1:
					case 2:
					case 3:
					case 4:
						drawPauseOverlay(g);
						return;
					default:
						return;
				}
			case 4:
				drawChampionshipScreen(g);
				return;		
			case 5:
				drawLoading(g);
				return;
			case 7:
				drawFastRaceScreen(g);
				return;
			default:
				break;
		}
	}
	
	// Intro del logo
	private void drawIntro(Graphics g)
	{
		transitionReady = false;
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);	
		
		switch(fadeStage)
		{
			case 1:
			case 5:
				g.drawImage(logoImage, logoX, logoY, 20);
				g.drawRGB(screenBuffer, 0, bufferWidth, logoX, logoY, bufferWidth, logoHeight, true);
				break;
			case 2:
				g.drawImage(logoImage, logoX, logoY, 20);
				break;
			case 3:
				g.drawImage(logoImage, logoX, logoY, 20);
				drawPulse(g, 0, elapsedTime, 0);
				
				if(elapsedTime - stateStartTime < 150)
					g.drawRGB(glowBuffers[0], 0, 70, logoX + glowCenterX - 35, logoY + glowCenterY - 35, 70, 70, true);
				
				if(elapsedTime - stateStartTime > 150)
				{
					drawPulse(g, 1, elapsedTime - 150, -10);
					if(elapsedTime - 150 - stateStartTime < 100)
						g.drawRGB(glowBuffers[1], 0, 70, logoX + glowCenterX - 35, logoY + glowCenterY - 35, 70, 70, true);
				}
				break;
			case 4:
				g.drawImage(logoImage, logoX, logoY, 20);
				break;	
			default:
				break;
		}
		transitionReady = true;
	}
	
	private void drawPulse(Graphics g, int index, long elapsedTime, int gap)
	{	
		int cutoff = (int)(320 * (elapsedTime - stateStartTime) / 400) + 10 + gap;
		g.setColor(blendColor(glowColor, -cutoff));
		for (int i = 0; i < 1; i++)
			g.drawArc(logoX + glowCenterX - (ringRadius[index] >> 1) - (1 - i), logoY + glowCenterY - (ringRadius[index] >> 1) - (1 - i), ringRadius[index] + ((1 - i) << 1), ringRadius[index] + ((1 - i) << 1), 0, 360);   
		if(ringRadius2[index] > 0)
		{
			cutoff = (int)(350 * (elapsedTime - stateStartTime - 150) / 200) + 50 + gap;
			g.setColor(blendColor(glowColor, -cutoff));
			for (int i = 0; i < 1; i++)
				g.drawArc(logoX + glowCenterX - (ringRadius2[index] >> 1) - (1 - i), logoY + glowCenterY - (ringRadius2[index] >> 1) - (1 - i), ringRadius2[index] + ((1 - i) << 1), ringRadius2[index] + ((1 - i) << 1), 0, 360); 		      		   
		}
	}
	
	private static int blendColor(int color, int cutoff)
	{
		int 
		red =        (color & 0x000000FF)      ,
		green =      (color & 0x0000FF00) >> 8 ,
		blue =       (color & 0x00FF0000) >> 16,
		alpha =      (color & 0xFF000000) >> 24;

		red += cutoff;
		green += cutoff;
		blue += cutoff;

		if (red > 0xFF) red = 0xFF;   if (red < 0) red = 0;
		if (green > 0xFF) green = 0xFF; if (green < 0) green = 0;
		if (blue > 0xFF) blue = 0xFF; if (blue < 0) blue = 0;

		alpha <<= 24;        alpha &= 0xFF000000;      
		red <<= 16;        red &= 0x00FF0000;
		green <<= 8;        green &= 0x0000FF00;
		blue &= 0x000000FF;

		return (alpha | red | green | blue);
	}
	
	private void drawSplash(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 240, 320);
		
		Image splash = AssetStore.getInstance().getImage("splash.png");		
		
		int y = 160 - (splash.getHeight() >> 1);
		g.drawImage(splash, 0, y, 20);
		
		pendingAction = 1;
		serviceRepaints();
	}
	
	private void drawMainScreen(Graphics g)
	{		
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 240, 320);
		drawHeaderFooter(g);	
		
		g.setClip(0, 0, 240, 320);
		
		switch(menuIndex) 
		{
			case 0:
				fontSmall.drawText(g, strings[menuIndex], 10, 10, 240, 20, 20);
				g.setColor(255, 162, 52);
				g.fillRoundRect(0, 26, 240, 2, 5, 5);
				
				int startIndex = selectedIndex;
				
				// Sin modo en línea no existe el botón de puntuaciones
				if(!Mid.onlineEnabled && selectedIndex >= 2)
					startIndex++;
				
				currentButton = buttonImages[startIndex];
				g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
				softKeyMask = 17;
				break;
			case 3:
				fontSmall.drawText(g, Mid.languageTitles[Mid.language], 10, 10, 240, 20, 20);
				g.setColor(255, 162, 52);
				g.fillRoundRect(0, 26, 240, 2, 5, 5);
				currentButton = buttonImages[BTN_OPTIONS];
				g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
				break;		
			case 7:
				fontSmall.drawText(g, strings[11], 10, 10, 240, 20, 20);
				g.setColor(255, 162, 52);
				g.fillRoundRect(0, 26, 240, 2, 5, 5);
				currentButton = buttonImages[BTN_HIGHSCORES];
				g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
				softKeyMask = 5;
				break;
			case 11:
				fontSmall.drawText(g, strings[1], 10, 10, 240, 20, 20);
				g.setColor(255, 162, 52);
				g.fillRoundRect(0, 26, 240, 2, 5, 5);
				int index2;
				switch(selectedIndex)
				{
					case 0:
						index2 = BTN_FAST_RACE;
						break;
					case 1:
						index2 = BTN_CHAMPIONSHIP;
						break;
					default:
						index2 = BTN_MULTIPLAYER;
						break;
				}
				
				currentButton = buttonImages[index2];
				g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
				softKeyMask = 5;
				break;
			case 12:
				g.drawImage(winImage, 120, 160, 3);
				fontSmall.drawText(g, strings[8], 10, 10, 240, 20, 20);
				g.setColor(255, 162, 52);
				g.fillRoundRect(0, 26, 240, 2, 5, 5);
				currentButton = championshipButton;
				g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
				softKeyMask = 1;				
				break;
			case 13:
				g.drawImage(loseImage, 120, 160, 3);
				fontSmall.drawText(g, strings[8], 10, 10, 240, 20, 20);
				g.setColor(255, 162, 52);
				g.fillRoundRect(0, 26, 240, 2, 5, 5);
				currentButton = championshipButton;
				g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
				softKeyMask = 1;
				break;
			default:
				fontSmall.drawText(g, strings[menuIndex], 10, 10, 240, 20, 20);
				g.setColor(255, 162, 52);
				g.fillRoundRect(0, 26, 240, 2, 5, 5);
				g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
				break;
		}
		
		drawList(g);

		drawSoftKeys(g, softKeyMask);
	}
	
	private void drawChampionshipScreen(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 240, 320);
		
		switch(subScreen)
		{
			case 0:
				g.drawImage(carImages[carIndex], 120, 160, 3);
				drawHeaderFooter(g);
				g.setClip(0, 0, 240, 320);
				
				fontSmall.drawText(g, strings[16], 10, 10, 240, 20, 20);
				
				g.setColor(255, 162, 52);
				g.fillRoundRect(0, 26, 240, 2, 5, 5);
				g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
				
				if(animIndex1 == -1)
					arrowSprite.drawSequence(g, 4, 128, 320 - footerImage.getHeight(), (byte) 0);
				else 
				{
					animX1 += 40;
					animIndex1 = arrowSprite.drawAt(g, 2, animX1, 128, 320 - footerImage.getHeight(), (byte) 0, false);
				}
				
				if(animIndex2 == -1)
					arrowSprite.drawSequence(g, 6, 102, 320 - footerImage.getHeight(), (byte) 0);
				else 
				{
					animX2 += 40;
					animIndex2 = arrowSprite.drawAt(g, 3, animX2, 102, 320 - footerImage.getHeight(), (byte) 0, false);
				}
				
				softKeyMask = 5;
				drawSoftKeys(g, softKeyMask);
				return;
			case 1:
				g.drawImage(trackPreviews[circuitIndex], 120, footerImage.getHeight(), 17);
				
				Image circuitImg = circuitImages[circuitIndex];
				g.drawImage(circuitImg, circuitImg.getWidth() / 2, 160, 3);
				
				Image trackImg = trackImages[circuitIndex];
				g.drawImage(trackImg, 240 - trackImg.getWidth(), 160, 6);
				drawHeaderFooter(g);
				g.setClip(0, 0, 240, 320);
				
				g.setColor(255, 162, 52);
				g.fillRoundRect(0, 26, 240, 2, 5, 5);
				
				g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
				
				softKeyMask = 5;
				drawSoftKeys(g, softKeyMask);
				return;
			case 3:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 240, 320);
				drawHeaderFooter(g);
				g.setClip(0, 0, 240, 320);
				fontSmall.drawText(g, strings[47], 10, 10, 240, 20, 20);
				break;
			case 4:
			case 5:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 240, 320);
				drawHeaderFooter(g);
				fontSmall.drawText(g, strings[18], 10, 10, 240, 20, 20);
				break;
			case 6:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 240, 320);
				drawHeaderFooter(g);
				fontSmall.drawText(g, strings[18], 10, 10, 240, 20, 20);
				break;
			default:
				drawSoftKeys(g, softKeyMask);
				return;
		}
		
		g.setColor(255, 162, 52);
		g.fillRoundRect(0, 26, 240, 2, 5, 5);
		currentButton = championshipButton;
		g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
		drawList(g);
		softKeyMask = 1;
		drawSoftKeys(g, softKeyMask);
	}
	
	private void drawFastRaceScreen(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 240, 320);
		
		switch(subScreen)
		{
			case 0:
				g.drawImage(carImages[carIndex], 120, 160, 3);
				drawHeaderFooter(g);
				g.setClip(0, 0, 240, 320);
				
				fontSmall.drawText(g, strings[16], 10, 10, 240, 20, 20);
				
				g.setColor(255, 162, 52);
				g.fillRoundRect(0, 26, 240, 2, 5, 5);
				g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
				
				if(animIndex1 == -1)
					arrowSprite.drawSequence(g, 4, 128, 320 - footerImage.getHeight(), (byte) 0);
				else 
				{
					animX1 += 40;
					animIndex1 = arrowSprite.drawAt(g, 2, animX1, 128, 320 - footerImage.getHeight(), (byte) 0, false);
				}
				
				if(animIndex2 == -1)
					arrowSprite.drawSequence(g, 6, 102, 320 - footerImage.getHeight(), (byte) 0);
				else 
				{
					animX2 += 40;
					animIndex2 = arrowSprite.drawAt(g, 3, animX2, 102, 320 - footerImage.getHeight(), (byte) 0, false);
				}
				
				softKeyMask = 5;
				drawSoftKeys(g, softKeyMask);
				return;
			case 1:
				g.drawImage(trackPreviews[trackIndex], 120, footerImage.getHeight(), 17);
				
				Image circuitImg = circuitImages[trackIndex];
				g.drawImage(circuitImg, circuitImg.getWidth() / 2, 160, 3);
				
				Image trackImg = trackImages[trackIndex];
				g.drawImage(trackImg, 240 - trackImg.getWidth(), 160, 6);
				drawHeaderFooter(g);
				g.setClip(0, 0, 240, 320);
				
				fontSmall.drawText(g, strings[17], 10, 10, 240, 20, 20);
				
				g.setColor(255, 162, 52);
				g.fillRoundRect(0, 26, 240, 2, 5, 5);
				
				g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);									
				
				if(bestTimes[trackIndex] != 0)
					fontLarge.drawTextLine(g, "BEST: " + RaceGame.formatTime(bestTimes[trackIndex]), 5, 320 - footerImage.getHeight() - 25, 20);
				else 
					fontLarge.drawTextLine(g, "BEST: --:--:--", 5, 320 - footerImage.getHeight() - 25, 20);
				
				if(animIndex1 == -1)
					arrowSprite.drawSequence(g, 4, 128, 320 - footerImage.getHeight(), (byte) 0);
				else 
				{
					animX1 += 40;
					animIndex1 = arrowSprite.drawAt(g, 2, animX1, 128, 320 - footerImage.getHeight(), (byte) 0, false);
				}
				
				if(animIndex2 == -1)
					arrowSprite.drawSequence(g, 6, 102, 320 - footerImage.getHeight(), (byte) 0);
				else 
				{
					animX2 += 40;
					animIndex2 = arrowSprite.drawAt(g, 3, animX2, 102, 320 - footerImage.getHeight(), (byte) 0, false);
				}
				
				softKeyMask = 5;
				drawSoftKeys(g, softKeyMask);
				return;
			case 3:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 240, 320);
				drawHeaderFooter(g);
				g.setClip(0, 0, 240, 320);
				fontSmall.drawText(g, strings[47], 10, 10, 240, 20, 20);
				break;
			case 4:
			case 5:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 240, 320);
				drawHeaderFooter(g);
				fontSmall.drawText(g, strings[18], 10, 10, 240, 20, 20);
				break;
			case 6:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 240, 320);
				drawHeaderFooter(g);
				fontSmall.drawText(g, strings[18], 10, 10, 240, 20, 20);
				break;
			default:
				drawSoftKeys(g, softKeyMask);
				return;
		}
		
		g.setColor(255, 162, 52);
		g.fillRoundRect(0, 26, 240, 2, 5, 5);
		currentButton = championshipButton;
		g.drawImage(currentButton, 240 - currentButton.getWidth(), 10, 17);
		drawList(g);
		softKeyMask = 1;
		drawSoftKeys(g, softKeyMask);
	}
	
	private static void drawLoading(Graphics g)
	{	
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 240, 320);
		
		int selectedIndex2 = circuitIndex;
		
		if(raceSet == 1)
			selectedIndex2 = trackIndex;
		
		g.drawImage(trackPreviews[selectedIndex2], 120, (int)(footerImage.getHeight() / 1.2), 17);
		
		g.setClip(0, 0, 240, 320);
		
		fontSmall.drawTextLine(g, strings[29], 120, 320 - footerImage.getHeight(), 17);
		
		// La carga de la carrera se hace en el siguiente ciclo
		loading = true; 
	}

	private void drawPauseOverlay(Graphics g)
	{
		switch(pauseState)
		{
			case 1:
			case 2:
			case 3:
			case 4:
				///>> Menú pausa
				g.setColor(0xffffff);
				g.fillRect(0, 100, 240, 106);
				
				g.drawImage(pauseImage, 0, 100, 36);
				g.drawImage(pauseInfoImage, 0, 206, 20);
				drawList(g);
				drawSoftKeys(g, softKeyMask);
				break;
			default:
				break;
		}
	}
	
	private void drawCountdown(Graphics g)
	{		
		switch(countdownIndex)
		{ 
			case 0:
			case 1:
			case 2:
			case 3:
				g.drawImage(countdownImages[countdownIndex], 120, 80, 17);
				if(elapsedTime > 1000)
				{
					countdownIndex++; 
					elapsedTime = 0;
				}
				break;
			default:
				break;
		}
	}
	
	public static void drawHeaderFooter(Graphics g)
	{			
		g.drawImage(headerImage, 0, 0, 20);
		g.drawImage(footerImage, 0, 320 - footerImage.getHeight(), 20);
	}     
	
	public static void drawSoftKeys(Graphics g, int layout)
	{
		fontSmall.setFontSize(0);
		if((layout & 1) == 1)
			fontSmall.drawTextLine(g, strings[42], 2, 310, Graphics.LEFT | Graphics.VCENTER);
		
		if((layout & 2) == 2)
		{
			fontSmall.drawTextLine(g, strings[43], 238, 310, Graphics.RIGHT | Graphics.VCENTER);
			return;
		}
		if((layout & 4) == 4)
		{
			fontSmall.drawTextLine(g, strings[44], 238, 310, Graphics.RIGHT | Graphics.VCENTER);
			return;
		}
		if((layout & 8) == 8)
		{
			fontSmall.drawTextLine(g, strings[45], 238, 310, Graphics.RIGHT | Graphics.VCENTER);
			return;
		}
		if((layout & 16) == 16)
			fontSmall.drawTextLine(g, strings[15], 238, 310, Graphics.RIGHT | Graphics.VCENTER);
	}

	private static void drawProgressBar(Graphics g) 
	{
		//Barra de progreso naranja
		g.setColor(0xFFFF9900); 
		g.fillRect(4, 314, 232, 4);
		g.setColor(0xFF000000);
		g.fillRect(5, 315, 230, 2);
		g.setColor(0xFFFF9900);
		g.fillRect(5, 315, loadProgress * 230 / loadTotal, 2);		
	}
	
	private void setupList(int mode, int[] rect, int numberOfItems, int itemHeight, int itemGap, boolean shouldCenter, int scrollStyle, short[] strings)
	{
		setupListFull(mode, rect, numberOfItems, itemHeight, itemGap, shouldCenter, scrollStyle, 0, -1, strings);
	}
	
	private void setupListFull(int mode, int[] rect, int numberOfItems, int itemHeight, int itemGap, boolean shouldCenter, int scrollStyle, int selectedIndex, int aux, short[] strings)
	{
		int[] itemHeights = new int[numberOfItems];
		
		for(int i = 0; i < itemHeights.length; i++)
			itemHeights[i] = itemHeight;
		
		setupListHeights(mode, rect, itemHeights, itemGap, shouldCenter, scrollStyle, selectedIndex, aux, strings);	
	}
	
	private void setupListHeights(int mode, int[] rect, int[] itemHeights, int itemGap, boolean shouldCenter, int scrollStyle, short[] strings)
	{
		setupListHeights(mode, rect, itemHeights, itemGap, shouldCenter, scrollStyle, 0, -1, strings);
	}
	
	private void setupListHeights(int mode, int[] rect, int[] itemHeights, int itemGap, boolean shouldCenter, int scrollStyle, int selectedIndex, int aux, short[] strings)
	{
		listX = rect[0];
		listY = rect[1] + padding;
		listWidth = rect[2];
		listHeight = rect[3] - (padding << 1);
		rowStrings = strings;
		listMode = mode;
		
		if(rowStrings != null)
		{
			listY += iconHeight;
			listHeight -= iconHeight << 1;	
		}
		
		this.itemHeights = itemHeights;
		this.itemGap = itemGap;
		this.scrollStyle = scrollStyle;
		
		centered = true;
		
		if(this.scrollStyle == 1)
			centered = false;
		
		GameCanvas.selectedIndex = selectedIndex;
		firstVisible = 0;
		scrollPos = aux;
		
		totalHeight = totalHeightOf(itemHeights.length - 1, true);
		
		boolean equalHeights = true;
		
		for(int i = 1; i < itemHeights.length && equalHeights; i++)
		{
			if(itemHeights[0] != itemHeights[i])
				equalHeights = false;	
		}
		
		if(totalHeight <= listHeight)
		{
			int aux2 = (listHeight - totalHeight) >> 1;
			scrollPos = listY + aux2;
		}
		else 
		{
			if(shouldCenter && equalHeights)
			{
				// Center list by sacrificing the list last row (and gap)
				int numberVisible = listHeight / (itemHeights[0] + itemGap);
				int sacrifice = numberVisible * (itemHeights[0] + itemGap);
				sacrifice = (sacrifice + itemHeights[0] <= listHeight) ? sacrifice + itemHeights[0] : sacrifice - itemGap;
				listY += (listHeight - sacrifice) >> 1;
				listHeight = sacrifice;
			}
			
			if(scrollPos == -1)
				scrollPos = listY - totalHeightOf(firstVisible - 1, true);
		}
		
		computeVisible();
	}
	
	private void computeVisible()
	{		
		firstVisible = -1;
		lastVisible = itemHeights.length - 1;
		
		int y = scrollPos;
		
		for(int i = 0; i < itemHeights.length; i++)
		{
			if(firstVisible == -1 && y + itemHeights[i] > listY)
				firstVisible = i;
			
			if(y >= listY + listHeight)
			{
				lastVisible = i - 1;
				break;
			}
			y += itemHeights[i] + itemGap;
		}
	}
	
	private int totalHeightOf(int endIndex, boolean end)
	{
		int total = 0;
		
		for(int i = 0; i <= endIndex && i < itemHeights.length; i++)
		{
			total += itemHeights[i];
			if(i < itemHeights.length - 1 && (i < endIndex || end))
				total += itemGap;
		}
		return total;
	}	
	
	private void updateRepeat()
	{
		if(pendingKey == -1)
			return;
		
		if(scrollStyle == 0 && elapsedTime - lastKeyTime > 400 || scrollStyle == 1)
			moveSelection(pendingKey);   	
	}
	
	// action: 0 = abajo, 1 = arriba
	private void moveSelection(int action)
	{
		int aux;
		
		lastKeyTime = elapsedTime;
		pendingKey = action;
		
		if(scrollStyle == 0)
		{	
			if(pendingKey == 0)
			{
				if(selectedIndex < itemHeights.length - 1)
					selectedIndex++;
				
				if(totalHeight > listHeight && selectedIndex >= lastVisible)
				{
					lastVisible = selectedIndex + 1;
					
					if(lastVisible > itemHeights.length - 1)
						lastVisible = itemHeights.length - 1;	
				}
				else if(selectedIndex < lastVisible - 1 || scrollPos + totalHeightOf(lastVisible, false) <= listY + listHeight)
					return;
				
				scrollPos = listY + listHeight - totalHeightOf(lastVisible, false);
				aux = totalHeightOf(selectedIndex - 1, true);
				if(scrollPos + aux < listY)
					scrollPos = listY - aux;
				if(scrollPos > listY)
					scrollPos = listY;
			}
			else if(pendingKey == 1)
			{
				if(selectedIndex > 0)
					selectedIndex--;
				if(totalHeight > listHeight && selectedIndex <= firstVisible)
				{
					firstVisible = selectedIndex - 1;
					if(firstVisible < 0)
						firstVisible = 0;	
				}
				else if(selectedIndex != firstVisible + 1 || scrollPos + totalHeightOf(firstVisible - 1, false) >= listY)
					return;
				
				scrollPos = listY - totalHeightOf(firstVisible - 1, true);
				aux = totalHeightOf(selectedIndex, false);
				if(scrollPos + aux > listY + listHeight)
					scrollPos = listY + listHeight - aux;
				if(scrollPos + totalHeight < listY + listHeight)	
					scrollPos = listY;
			}
		}
		else if(scrollStyle == 1)
		{
			if(pendingKey == 0)
			{
				scrollPos -= 2;
				
				if(scrollPos + totalHeight < listY + listHeight)
					scrollPos = listY + listHeight - totalHeight;	
			}
			else if(pendingKey == 1)
			{
				scrollPos += 2;
				
				if(scrollPos > listY)
					scrollPos = listY;
			}
		}
		
		computeVisible();
	}
	
	private void drawList(Graphics g)
	{
		int y = scrollPos;
		
		for(int i = 0; i < firstVisible; i++)
			y += itemHeights[i] + itemGap;
		
		for(int i = Math.max(firstVisible, 0); i <= lastVisible; i++)
		{
			g.setClip(listX, listY, listWidth, listHeight);
			drawListItem(g, i, y, itemHeights[i] + itemGap + 2, centered ? i == selectedIndex : false);
			y += itemHeights[i] + itemGap;
		}
		
		g.setClip(0, 0, 240, 320);
		if(firstVisible > 0)
		{  
			drawArrow(g, listX + (listWidth >> 1), listY - padding + arrowMargin, arrowSize, true, 0xff000000);
			
			if(rowStrings != null && firstVisible > 0)
				fontSmall.drawTextLine(g, strings[rowStrings[firstVisible - 1]], listX + (listWidth >> 1), listY - padding - (iconHeight >> 1), 3);
		}
		if(lastVisible < itemHeights.length - 1)
		{
			drawArrow(g, listX + (listWidth >> 1), listY + listHeight + arrowMargin, arrowSize, false, 0xff000000);
			
			if(rowStrings != null && lastVisible < rowStrings.length - 1)
				fontSmall.drawTextLine(g, strings[rowStrings[lastVisible + 1]], listX + (listWidth >> 1), listY + listHeight + padding + (iconHeight >> 1), 3);
		}
		g.setColor(0xff000000);
	}
	
	private void drawListItem(Graphics g, int index, int y, int height, boolean selected)
	{
		switch(listMode)
		{
			case 0:
				// En las tablas de fin de carrera se resalta la fila del jugador
				if((state == 4 || state == 7) && menuMode == 2 && (selection == 5 || selection == 6))
					selected = getPlayerRank() - 1 == index;
				
				drawListEntry(g, index, y, height, selected);
				return;
			case 1:	
				drawScoreRow(g, index, y + 3);
				break;
			default:
				break;
		}
	}
	
	private void drawScoreRow(Graphics g, int index, int y)
	{
		fontSmall.setFontSize(1);
		
		if(playerRank >= 6 && index == 5 && itemHeights[5] != itemHeights[0])
		{
			fontSmall.drawTextLine(g, "...", 110, y - fontSmall.charHeight, 20);
		}
		else if(playerRank >= 6 && index == 6 && itemHeights[5] != itemHeights[0])
		{
			g.setColor(0xFF9900);
			g.fillRoundRect(-5, y - fontSmall.charHeight / 2, 240, fontSmall.charHeight * 2 + 6, 5, 5);
			
			fontSmall.drawTextLine(g, scoreEntries[5].points + "", 15, y - fontSmall.charHeight / 2, Graphics.TOP | Graphics.LEFT);
			fontSmall.drawTextLine(g, scoreEntries[5].name + "", 90, y - fontSmall.charHeight / 2, Graphics.TOP | Graphics.LEFT);
			fontSmall.drawTextLine(g, scoreEntries[5].code, 15, y + fontSmall.charHeight / 2, Graphics.TOP | Graphics.LEFT);
			fontSmall.drawTextLine(g, scoreEntries[5].time + "", 90, y + fontSmall.charHeight / 2, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			if(playerRank == index + 1)
			{
				g.setColor(0xFF9900);
				g.fillRoundRect(-5, y - fontSmall.charHeight / 2, 240, fontSmall.charHeight * 2 + 6, 5, 5);
			}
			
			fontSmall.drawTextLine(g, scoreEntries[index].points + "", 15, y - fontSmall.charHeight / 2, Graphics.TOP | Graphics.LEFT);
			fontSmall.drawTextLine(g, scoreEntries[index].name + "", 90, y - fontSmall.charHeight / 2, Graphics.TOP | Graphics.LEFT);
			fontSmall.drawTextLine(g, scoreEntries[index].code, 15, y + fontSmall.charHeight / 2, Graphics.TOP | Graphics.LEFT);
			fontSmall.drawTextLine(g, scoreEntries[index].time + "", 90, y + fontSmall.charHeight / 2, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setColor(0x11111111);
		g.drawLine(24, y + itemHeights[index] - 2, 216, y + itemHeights[index] - 2);
	}
	
	private void drawListEntry(Graphics g, int index, int y, int height, boolean selected)
	{
		if(currentRow.length == 0)
			return;
		
		if(selected)
		{
			g.setColor(0xFF9900);			
			
			if(state != 4 && state != 7 || menuMode != 2)
				g.drawImage(selectionBar, 0, y - 2 - height, 20);
			else
			{
				switch(selection)
				{
					case 5:
						g.drawImage(selectionBarBig, 0, y + 7, 20);
						break;
					case 6:
						g.drawImage(selectionBarBig, 0, y + 2, 20);
						break;
					default:
						break;
				}
			}
		}
		
		fontSmall.setFontSize(1);
		
		if((state != 4 && state != 7 || menuMode != 2) && (state == 2 || lastKey != 32))
		{
			switch(menuIndex) 
			{
				case 3:
					if(selectedIndex == index)
					{
						fontSmall.drawText(g, Mid.languageNames[currentRow[index]], 36, y, 168, 37, 36);
						return;
					}
					fontLarge.drawText(g, Mid.languageNames[currentRow[index]], 36, y, 168, 37, 36);
					return;
				default:
					if(selectedIndex == index)
					{
						fontSmall.drawText(g, strings[currentRow[index]], 36, y, 168, 37, 36);
						return;
					}
					fontLarge.drawText(g, strings[currentRow[index]], 36, y, 168, 37, 36);	
					break;
			}
		}
		else
		{
			TextLayout font = fontLarge;
			
			if(selected)
				font = fontSmall;
			
			if(selection != 6)
			{
				font.drawText(g, highscores[index], 36, y + height, 168, 60, 36);
				return;
			}
			font.drawText(g, highscores[index] + " PTS", 36, y + height, 168, 60, 36);
		}
	}
	
	private static void drawArrow(Graphics g, int cx, int y, int size, boolean up, int color)
	{
		g.setColor(color);
		
		int ar = 0;
		if(!up)
			ar = size - 1;
		
		for(int i = 0; i < size; i++)
			g.drawLine(cx - (ar - i), y + i, cx + (ar - i), y + i);
	}
	
	////////////////////
	//THE heart of the game
	/////////////////////
	private void updateGame() 
	{			
		if(state != 3 || pauseState == 0)
			elapsedTime += 40;
		
		pollKeys();
		
		switch(state) 
		{
			case 0:
				updateIntro();
				return;
			case 1:
				updateSplash(); 
				return;
			case 2:
				updateTimer();
				playSound(musicTrack, 30000);
				return;
			case 3:
				switch(menuMode)
				{
					case 0:
						if(raceData == null)
						{
							raceData = TimelineParser.parseTimeline("circuit" + (raceSet == 0 ? (circuitIndex + 1) : (trackIndex + 1)) + ".map");
							game.setRaceData(raceData);
							elapsedTime = 0;
							pauseState = 0;
						}
						if(pauseState == 0)
							game.update();
						updateTimer();
						return;
					case 2:
						resultImagesLoaded = false;
						
						state = (raceSet == 0) ? (byte) 4 : (byte) 7;
						subScreen = 4;
						
						highscores = RaceGame.getTimeRankings();
						
						releaseTrackView();
						raceData = null;
						
						loadResultImages();
						
						enterLevel((byte) 5, (byte) 1);
						return;
					default:
						return;
				}
			case 5:
				updateLoading();
				return;
			default:
				break;
		}
	}
	
	private static void advanceFade(int d)
	{
		stateStartTime = elapsedTime;
		fadeStage += d;
	}
	
	private void updateIntro()
	{
		int alpha;
		
		switch(fadeStage)
		{		
			case 0:
				loadLogo();
				createLogoBuffer();
				initGlowBuffers();
				
				ringRadius[0] = 4;
				ringRadius[1] = 4;
				
				advanceFade(1);
				return;
			case 1:
				if(transitionReady && elapsedTime - stateStartTime < 1000)
				{
					alpha = (int)(255 * (elapsedTime - stateStartTime) / 1000);
					if(alpha > 255)
						alpha = 255;
					
					fillScreen(((255 - alpha) << 24) | (fadeColor & 0x00FFFFFF));
					return;
				}
				if(transitionReady && elapsedTime - stateStartTime > 1000)
				{
					advanceFade(1);
					return;
				}
				break;
			case 2:
				if(transitionReady && elapsedTime - stateStartTime > 100)
				{
					advanceFade(1);
					return;
				}
				break;
			case 3:
				if(transitionReady && elapsedTime - stateStartTime < 550)
				{
					if(transitionReady && elapsedTime - stateStartTime < 400)
					{	
						ringRadius[0] = 4 + (int)(230 * (elapsedTime - stateStartTime) / 400);
						if(elapsedTime - stateStartTime > 150)
							ringRadius2[0] = 4 + (int)(240 * (elapsedTime - stateStartTime - 150) / 250);
						else 
							fillGlow(0, elapsedTime);
					}
					if(transitionReady && elapsedTime - stateStartTime > 150)
					{					
						ringRadius[1] = 4 + (int)(230 * (elapsedTime - stateStartTime - 150) / 400);
						if(elapsedTime - 150 - stateStartTime > 150)
						{		
							ringRadius2[1] = 4 + (int)(240 * (elapsedTime - stateStartTime - 150 - 150) / 250);
							return;
						}
						fillGlow(1, elapsedTime - 150);
						return;
					}					
					break;
				}
				if(transitionReady && elapsedTime - stateStartTime > 400)
				{
					advanceFade(1);
					return;
				}
				break;
			case 4:
				if(transitionReady && elapsedTime - stateStartTime > 1000)
				{
					advanceFade(1);
					return;
				}
				break;
			case 5:
				if(transitionReady && elapsedTime - stateStartTime < 100)
				{
					alpha = (int)(255 * (elapsedTime - stateStartTime) / 100);
					if(alpha > 255)
						alpha = 255;
					
					fillScreen((alpha << 24) | (fadeColor & 0x00FFFFFF));
					return;
				}
				if(transitionReady && elapsedTime - stateStartTime > 100)
				{
					advanceFade(1);
					return;
				}
				break;
			case 6:
				if(transitionReady && elapsedTime - stateStartTime > 1000)
				{
					advanceFade(1);
					return;
				}
				break;
			case 7:
				releaseIntro();
				loadFonts();
				loadMenuImages();
				state = 2;
				if(Mid.language != -1)
				{
					loadLanguage(Mid.language);
					enterState((byte) 4, (byte) 1);
				}
				else
				{
					Mid.language = 0;
					loadLanguage(Mid.language);
					enterState((byte) 3, (byte) 1);
				}
				break;
			default:
				break;
		}
	}
	
	// Rellena el halo del logo
	private static void fillGlow(int index, long timeElapsed)
	{
		int alpha = (int)(150 * (timeElapsed - stateStartTime) / 150);       
		int radius = (int)(35 * (timeElapsed - stateStartTime) / 150);

		if(alpha > 255) alpha = 255;
		
		int color = blendColor(COLOR_GREEN, alpha);
		int cutoff = 200 - alpha;
		for(int i = 0; i < 70; i++)
		{
			for(int j = 0; j < 70; j++)
			{
				int dist = (j - 35) * (j - 35) + (i - 35) * (i - 35);
				
				if(dist < radius * radius)
				{
					int tmpalpha = ((255 - 255 * dist / (radius * radius)) + cutoff) / 2;
					if(tmpalpha > 255)
						tmpalpha = 255;

					glowBuffers[index][i * 70 + j] = (tmpalpha << 24) | (color & 0x00FFFFFF);
				}
			}
		} 
	}
	
	private static void initGlowBuffers()
	{
		glowBuffers[0] = new int[70 * 70];    
		glowBuffers[1] = new int[70 * 70]; 	
	}
	
	private void createLogoBuffer()
	{
		screenBuffer = new int[logoHeight * bufferWidth];
		fillScreen(fadeColor);
	}
	
	private static void fillScreen(int color)
	{
		for(int j = 0; j < bufferWidth; j++)
		{
			screenBuffer[j] = color;
		}
		
		for(int y = 1; y < logoHeight; y++)
			System.arraycopy(screenBuffer, 0, screenBuffer, y * bufferWidth, bufferWidth);
	}
	
	private void updateSplash()
	{
		switch(pendingAction)
		{
			case 1:
				releaseIntro();
				loadFonts();
				loadMenuImages();	
				
				if(Mid.language != -1)
				{
					loadLanguage(Mid.language);
					enterState((byte) 4, (byte) 1);
				}
				else
				{
					Mid.language = 4;
					loadLanguage(Mid.language);
					enterState((byte) 3, (byte) 1);
				}
				
				state = 2;
				elapsedTime = 0;
				break;
			default:
				break;
		}
	}
	
	private void updateLoading()
	{
		if(loading)
		{
			releaseMenuImages();
			loadPauseImages();
			
			state = 3;
			loading = false;
			menuMode = 0;
		}
	}
	
	private void updateTimer()
	{
		updateRepeat();
	}
	
	private void enterState(byte menuIndex, byte sk)
	{	
		if(menuIndex == 0)
			stateDepth = -1;
		
		if(menuIndex != GameCanvas.menuIndex && (sk & 4) == 4)
			saveState();
		
		switch(state)
		{
			case 2:
				GameCanvas.menuIndex = menuIndex;
				break;
			default:
				break;
		}
		
		softKeyMask = sk;
		layoutMenu();
		
		if(currentRow.length > 0)
			setupList(0, menuPositions, currentRow.length, fontSmall.charHeight, 8, true, 0, null);			
	}
	
	private void enterSelect(byte selection, byte sk)
	{
		if(selection == 1)
			stateDepth = -1;
		
		if((selection != GameCanvas.selection || selection != pauseState) && (sk & 4) == 4)
		{
			if(GameCanvas.selection == 1 || pauseState == 1)
				stateDepth++;
			
			saveState();
		}
		
		GameCanvas.selection = selection;
		pauseState = selection;
		softKeyMask = sk;
		layoutMenu();
		
		setupList(0, menuPositions, currentRow.length, fontSmall.charHeight, 8, true, 0, null);			
	}
	
	private void enterLevel(byte selection, byte sk)
	{
		if(selection == 1)
			stateDepth = -1;
		
		if(selection != GameCanvas.selection && (sk & 4) == 4)
		{
			if(GameCanvas.selection == 1)
				stateDepth++;
			
			saveState();
		}
		
		GameCanvas.selection = selection;
		softKeyMask = sk;
		layoutMenu();
		
		int rowHeight = 0;
		
		switch(selection)
		{
			case 5:
				rowHeight = fontSmall.charHeight * 3 + 10;
				break;
			case 6:
				rowHeight = fontSmall.charHeight * 3 - 12;
				break;
			default:
				break;
		}
		
		setupList(0, menuPositions, currentRow.length, rowHeight, 15, true, 0, null);			
	}
	
	// Tabla de puntuaciones en línea
	private void enterMenu(byte selection, byte sk, boolean showAll)
	{
		saveState();
		
		menuIndex = selection;
		softKeyMask = sk;
		
		menuPositions[0] = 0;
		menuPositions[1] = 60;
		menuPositions[2] = 240;
		menuPositions[3] = 250;
		
		int number;
		
		if(showAll)
		{
			number = scoreEntries.length;
		}
		else if(playerRank <= 4)
		{
			number = 5;
			if(5 > scoreEntries.length)
				number = scoreEntries.length;
		}
		else 
			number = playerRank == 5 ? 6 : 7;
		
		int rowHeight = fontSmall.charHeight * 2;
		
		int itemHeights[] = new int[number];
		
		for (int i = 0; i < number; i++) 
		{
			// Separador "..." antes de la fila del jugador
			if(i == 5 && number >= 7)
				itemHeights[i] = rowHeight / 4;
			else
				itemHeights[i] = rowHeight;
		}
		
		setupListHeights(1, menuPositions, itemHeights, 8, true, 0, null);			
	}
	
	private void enterSubMenu(byte selection, byte sk)
	{
		if(selection == 1)
			stateDepth = -1;
		
		if(selection != GameCanvas.selection && (sk & 4) == 4)
		{
			if(GameCanvas.selection == 1)
				stateDepth++;
			
			saveState();
		}
		
		GameCanvas.selection = selection;
		softKeyMask = sk;
		layoutMenu();
		
		setupList(0, menuPositions, currentRow.length, fontSmall.charHeight, 8, true, 0, null);
	}
	
	private void restoreState()
	{
		int index = stateDepth * 10;
		//restaura desde el stateBuffer un estado atras	
		switch(state)
		{
			case 2:
				menuIndex = stateBuffer[index];
				break;
			case 3:
				pauseState = stateBuffer[index];
				selection = stateBuffer[index];
				break;
			default:
				break;
		}
		index++;
		softKeyMask = stateBuffer[index]; 
		index++;
		
		selectedIndex = readInt(stateBuffer, index);
		scrollPos = readInt(stateBuffer, index + 4);
		
		stateDepth--;
		
		layoutMenu();
		
		setupListFull(0, menuPositions, currentRow.length, fontSmall.charHeight, 8, true, 0, selectedIndex, scrollPos, null);		
	}
	
	private static void layoutMenu()
	{
		switch(state) 
		{
			case 2:
				if(menuIndex == 3)
					currentRow = Mid.languageItems;
				else if(menuIndex == 0 && !Mid.onlineEnabled)
					currentRow = OFFLINE_MAIN_ITEMS;
				else
					currentRow = MAIN_MENU_ITEMS[menuIndex];
				break;
			case 3:
				currentRow = PAUSE_MENU_ITEMS[selection];
				break;
			case 4:
			case 7:
				currentRow = SELECT_MENU_ITEMS[selection];
				break;
			default:
				currentRow = MAIN_MENU_ITEMS[menuIndex];
				break;
		}
		
		switch(state) 
		{
			case 2:
				switch(menuIndex) 
				{   
					case 0: 
						menuPositions[0] = 0;
						menuPositions[1] = 80;
						menuPositions[2] = 240;
						menuPositions[3] = 220;
						return;
					case 3: 
						menuPositions[0] = 0;
						menuPositions[1] = 90;
						menuPositions[2] = 240;
						menuPositions[3] = 220;
						return;
					case 4: 
						menuPositions[0] = 0;
						menuPositions[1] = 80;
						menuPositions[2] = 240;
						menuPositions[3] = 220;
						return;
					case 7:
						menuPositions[0] = 0;
						menuPositions[1] = 50;
						menuPositions[2] = 240;
						menuPositions[3] = 220;
						return;
					default:
						break;
				}
				break;
			case 3: 
				menuPositions[0] = 0;
				menuPositions[1] = 70;
				menuPositions[2] = 240;
				menuPositions[3] = 220;
				return;
			case 4:
			case 7:
				menuPositions[0] = 0;
				menuPositions[1] = 60;
				menuPositions[2] = 240;
				menuPositions[3] = 220;
				return;
			default:
				break;
		}
		
		menuPositions[0] = 0;
		menuPositions[1] = 80 + headerImage.getHeight() / 2;
		menuPositions[2] = 240;
		menuPositions[3] = 220 - footerImage.getHeight() - 10;
	}
	
	private static void saveState()
	{
		if(stateDepth >= 9)
			return;
		
		stateDepth++;
		
		int index = stateDepth * 10;		
		
		if(state == 3)
			stateBuffer[index] = selection;
		else 
			stateBuffer[index] = menuIndex;
		
		stateBuffer[index + 1] = softKeyMask; 
		
		writeInt(stateBuffer, index + 2, selectedIndex);
		writeInt(stateBuffer, index + 6, scrollPos);
	}
	
	private static void writeInt(byte[] b, int index, int number)
	{
		b[index    ] = (byte)((number & 0xFF000000) >> 24);
		b[index + 1] = (byte)((number & 0x00FF0000) >> 16);
		b[index + 2] = (byte)((number & 0x0000FF00) >> 8);
		b[index + 3] = (byte) (number & 0x000000FF);
	}	
	
	private static int readInt(byte[] b, int index)
	{
		return ((b[index] & 0xFF) << 24) | ((b[index + 1] & 0xFF) << 16) |
			((b[index + 2] & 0xFF) << 8) | (b[index + 3] & 0xFF);
	} 	 
	
	private static void playSound(byte index, int mil)
	{
		if(Mid.soundEnabled && System.currentTimeMillis() - lastSoundTime > mil)
		{
			SoundPlayer.getInstance().stopAll();
			SoundPlayer.getInstance().play(index);
			lastSoundTime = System.currentTimeMillis();
		}
	}
	
	private static void resetChampionship()
	{
		circuitIndex = 0;
		selection = 0;
		RaceGame.initTables();
		saveChampionship(false);
		bestTimes = new int[6];   		
	}
	
	private static void resetGame()
	{
		resetChampionship();
		circuitIndex = 0;
		
		state = 4;
		subScreen = 1;
	}
	
	public final void keyPressed(int key)
	{   
		keyHandler.onKeyPressed(key);  
	}
	
	public final void keyReleased(int key)
	{   
		keyHandler.onKeyReleased(key);
	}
	
	public final void pointerPressed(int x, int y) 
	{
		keyPressed((x < 120) ? -6 : -7);
	}
	
	public final void pointerReleased(int x, int y)
	{
		keyReleased((x < 120) ? -6 : -7);
	}
	
	private void pollKeys()   
	{   	
		if(keyHandler == null) 
			return;
		
		char key;
		
		while(keyHandler.hasEvents)
		{  
			key = keyHandler.nextKey();
			switch(keyHandler.eventType) 
			{
				case 0:		// keyPressed
					checkCheat(key);
					handleKeyDown(key);
					break;
				case 1:		// keyReleased  
					handleKeyUp(key);
					break;
				default:
					continue;
			}
			keyHandler.eventType = -100;
		}
	}  
	
	private void handleKeyUp(char key) 
	{
		switch(state) 
		{ 
			case 2:
				resetRepeat();  
				return;  
			case 3:
				clearKeyFlag(key);
				break;
			case 4:
				return;
			case 7:
				return;
			default:
				break;
		}
	}  
	
	private void resetRepeat()
	{
		pendingKey = -1;
	}
	
	private void clearKeyFlag(char key)
	{
		pendingKey = -1;
		
		switch(key) 
		{
			case '\u0002':
			case '5':
				RaceGame.inputFlags &= ~0x10;
				break;
			case '\u0003':
			case '4':
				RaceGame.inputFlags &= ~0x08;
				break;
			case '\u0004':
			case '6':
				RaceGame.inputFlags &= ~0x02;
				break;
			case '\u0005':
			case '2':
				RaceGame.inputFlags &= ~0x01;
				break;
			case '\u0006':
			case '8':
				RaceGame.inputFlags &= ~0x04;
				break;
			case '#':
				RaceGame.inputFlags &= ~0x400;
				break;
			case '*':
				RaceGame.inputFlags &= ~0x800;
				break;
			case '0':
				RaceGame.inputFlags &= ~0x20;
				break;
			case '1':
				RaceGame.inputFlags &= ~0x40;
				break;
			case '3':
				RaceGame.inputFlags &= ~0x80;
				break;
			case '7':
				RaceGame.inputFlags &= ~0x100;
				break;
			case '9':
				RaceGame.inputFlags &= ~0x200;
				break;
			default:
				break;
		}  
	}
	
	private void handleKeyDown(char key) 
	{
		switch(state) 
		{ 
			case 0:
				skipIntro();
				return;  
			case 2:
				pendingKey = -1;
				handleMenuChar(key);
				return;
			case 3:
				handleRaceChar(key);
				break; 
			case 4:
				handleChampionshipChar(key);
				return;  
			case 7:
				handleFastRaceChar(key);
				return;
			default:
				break;
		}
	}
	
	// Salta la intro del logo
	private static void skipIntro()
	{
		fadeStage = 7;
	}
	
	private void handleMenuChar(char key)
	{
		switch(key)
		{
			case '\0':
			case '\u0002':
			case '5':
				switch(menuIndex)
				{
					case 7:
						enterState((byte) 0, (byte) 17);
						return;
					case 12:
					case 13:
						if(pendingScore > 0 && Mid.onlineEnabled && sendRequest((byte) 1))
						{
							enterMenu((byte) 7, (byte) 5, false);
							pendingScore = 0;
							return;
						}
						enterState((byte) 0, (byte) 17);
						return;
					default:
						handleMenuKey(currentRow[selectedIndex]);
						break;
				}
				break;
			case '\u0001':
				if(state == 2)
				{
					switch(menuIndex)
					{
						case 7:
							enterState((byte) 0, (byte) 17);
							break;
						case 12:
						case 13:
							if(pendingScore > 0 && Mid.onlineEnabled && sendRequest((byte) 1))
							{
								enterMenu((byte) 7, (byte) 5, false);
								pendingScore = 0;
								break;
							}
							enterState((byte) 0, (byte) 17);
							break;
						default:
							if(stateDepth >= 0)
							{
								restoreState();
								break;
							}
							handleMenuKey(15);
							return;
					}
				}
				return;
			case '\u0003':
			case '4':
				return;
			case '\u0004':
			case '6':
				return;
			case '\u0005':
			case '2':
				moveSelection(1);
				return;
			case '\u0006':
			case '8':
				moveSelection(0);
				return;
			default:
				break;
		}
	}
	
	private void handleMenuKey(int key)
	{	
		lastKey = key;
		
		if(menuIndex == 3)
		{
			loadLanguage(selectedIndex);
			if(stateDepth < 0)
			{
				enterState((byte) 4, (byte) 1);
				return;
			}
			restoreState();
			return;
		}
		if(menuIndex == 7)
		{
			restoreState();
			return;
		}
		
		switch(key)   
		{ 
			case 1:
				enterState((byte) 11, (byte) 5);
				return;
			case 7:
				loadBestTimes();
				state = 7;
				subScreen = 0;
				return;
			case 8:
				loadChampionship();
				if(circuitIndex < 1)
				{
					state = 4;
					subScreen = 1;
					return;
				}
				enterState((byte) 1, (byte) 5);
				return;
			case 10:
				enterState((byte) 2, (byte) 5);
				return;
			case 11:
				enterState((byte) 6, (byte) 5);
				return;
			case 12:
				if(Mid.moreGamesEnabled)
				{
					try
					{
						keyHandler.clearKeys();
						if(TextScreen.showScreen(1, 1, strings[48].toCharArray(), strings[12].toCharArray(), fontLarge, fontSmall, this, 3) == 1)
						{
							launchBrowser();
							return;
						}
						enterState((byte) 0, (byte) 17);
						return;
					}
					catch(Exception e)
					{
						break;
					}
				}
				keyHandler.clearKeys();
				TextScreen.showScreenImage(0, 4, strings[49].toCharArray(), strings[12].toCharArray(), fontLarge, fontSmall, this, 4, buttonImages[BTN_MORE_GAMES]);
				break;
			case 13:
				enterState((byte) 5, (byte) 5);
				return;
			case 14:
				keyHandler.clearKeys();
				TextScreen.showScreenImage(0, 5, (strings[38] + Mid.version + strings[39]).toCharArray(), strings[14].toCharArray(), fontLarge, fontSmall, this, 4, buttonImages[BTN_ABOUT]);
				return;
			case 15:
				currentButton = AssetStore.getInstance().getImage("exit.png");
				keyHandler.clearKeys();
				if(TextScreen.showScreenImage(1, 4, strings[50].toCharArray(), strings[15].toCharArray(), fontLarge, fontSmall, this, 3, currentButton) == 1)
				{
					running = false;
					return;
				}
				break;
			case 20:
				resetGame();
				return;
			case 21:
				state = 4;
				subScreen = 1;
				return;
			case 23:
				enterState((byte) 4, (byte) 5);
				return;
			case 24:
				enterState((byte) 3, (byte) 5);
				return;
			case 25:
				if(!Mid.soundEnabled)
				{
					Mid.soundEnabled = true;
					if(state != 3)
						playSound(musicTrack, 0);  
					lastSoundTime = System.currentTimeMillis();
				}
				if(stateDepth >= 0)
				{
					restoreState();
					return;
				}
				enterState((byte) 0, (byte) 17);
				return;
			case 26:
				if(Mid.soundEnabled)
				{
					Mid.soundEnabled = false;
					SoundPlayer.getInstance().stopAll();
				}
				if(stateDepth >= 0)
				{
					restoreState();
					return;
				}
				enterState((byte) 0, (byte) 17);
				return;
			case 32:
				if(sendRequest((byte) 1))
				{
					enterMenu((byte) 7, (byte) 5, false);
					return;
				}
				lastKey = 0;
				return;
			case 33:
				if(sendRequest((byte) 3))
				{
					enterMenu((byte) 7, (byte) 5, true);
					return;
				}
				lastKey = 0;
				return;
			case 34:
				keyHandler.clearKeys();
				TextScreen.showScreenImage(0, 2, strings[36].toCharArray(), strings[34].toCharArray(), fontLarge, fontSmall, this, 4, buttonImages[BTN_HELP]);
				return;
			case 35:
				keyHandler.clearKeys();
				TextScreen.showScreenImage(0, 1, strings[37].toCharArray(), strings[35].toCharArray(), fontLarge, fontSmall, this, 4, buttonImages[BTN_HELP]);
				return;
			case 40:
				return;
			case 41:
				releaseTrackView();
				loadMenuImages();
				state = 2;
				enterState((byte) 0, (byte) 17);
				return;
			default:
				return;
		}
		enterState((byte) 0, (byte) 17);
	}   
	
	private void handleRaceKey(int keyCode) 
	{
		switch(keyCode) 
		{
			case 10:
				enterSelect((byte) 2, (byte) 5);
				return;
			case 15:
				state = 4;
				currentButton = AssetStore.getInstance().getImage("exit.png");
				keyHandler.clearKeys();
				
				if(TextScreen.showScreenImage(1, 4, strings[51].toCharArray(), strings[15].toCharArray(), fontLarge, fontSmall, this, 3, currentButton) == 1)
				{
					quitRace();
				}
				else
				{
					state = 3;
					pauseState = 1;
				}
				
				currentButton = null;
				break;
			case 25:
				Mid.vibrationEnabled = true;
				if(stateDepth >= 0)
				{
					restoreState();
					return;
				}
				enterState((byte) 0, (byte) 17);
				return;
			case 26:
				Mid.vibrationEnabled = false;
				if(stateDepth >= 0)
				{
					restoreState();
					return;
				}
				enterSelect((byte) 1, (byte) 1);
				return;
			case 34:
				keyHandler.clearKeys();
				TextScreen.showScreenImage(0, 2, strings[36].toCharArray(), strings[34].toCharArray(), fontLarge, fontSmall, this, 4, buttonImages[BTN_HELP]);
				return;
			case 35:
				keyHandler.clearKeys();
				TextScreen.showScreenImage(0, 1, strings[37].toCharArray(), strings[34].toCharArray(), fontLarge, fontSmall, this, 4, buttonImages[BTN_HELP]);
				return;
			case 40:
				pauseState = 0;
				return;
			case 53:
				enterSelect((byte) 4, (byte) 5);
				return;
			default:
				break;
		}
	}
	
	// Vuelve a poner el coche en la pieza en la que está
	public final void onCarStuck()
	{
		game.car.scene.reset();
		game.car.scene.position.set(0, 0, 0);
		game.car.placeOn((CameraPose) RaceGame.raceEntries.elementAt(RaceGame.currentEntry));
	}
	
	public final void quitRace()
	{   		
		state = 4;
		releaseTrackView();
		loadMenuImages();
		enterSubMenu((byte) 3, (byte) 1);
		subScreen = 3;
	}
	
	private boolean checkWin()
	{
		if(circuitIndex >= 6 && getPlayerRank() == 1)
		{
			state = 2;
			resetChampionship();
			enterState((byte) 12, (byte) 1);
			return true;
		}
		return false;
	}
	
	private static int getCurrentScore()
	{
		return RaceGame.points[0];
	}
	
	private static int getPlayerRank()
	{
		String temp;
		
		for(int i = 0; i < highscores.length; i++)
		{
			temp = highscores[i].substring(3, 9);
			
			if(temp.startsWith("PLAYER"))
				return i + 1;
		}
		
		return highscores.length + 1;
	}
	
	private boolean checkLose()
	{
		if(circuitIndex < 1)
			return false;
		
		int score, curScore = getCurrentScore();
		
		// Puntos mínimos por cada circuito superado
		switch(circuitIndex)
		{
			case 1: score = 5; break;
			case 2: score = 10; break;
			case 3: score = 16; break;
			case 4: score = 24; break;
			case 5: score = 30; break;
			default: score = 9999; break;
		}
		
		boolean lost = score > curScore;
		
		if(lost)
		{
			state = 2;
			resetChampionship();
			enterState((byte) 13, (byte) 1);
			return true;
		}
		return false;
	}
	
	private void handleChampionshipChar(char keyCode)
	{
		switch(keyCode)
		{
			case '\0':
			case '\u0002':
			case '5':
				break;
			case '\u0001':
				if(subScreen != 0 && subScreen != 1)
					break;
				state = 2;
				menuIndex = 0;
				enterState((byte) 0, (byte) 17);
				return;
			case '\u0003':
			case '4':
				switch(subScreen)
				{
					case 0:
						if(--carIndex < 0)
							carIndex = carImages.length - 1;
						animIndex2++;
						animX2 = 0;
						break;
					default:
						break;
				}
				return;
			case '\u0004':
			case '6':
				switch(subScreen)
				{
					case 0:
						if(++carIndex > carImages.length - 1)
							carIndex = 0;
						animIndex1++;
						animX1 = 0;
						break;
					default:
						break;
				}
				return;
			case '\u0005':
			case '2':
				if(subScreen != 3 && selection != 5 && selection != 6)
					return;
				moveSelection(1);
				return;
			case '\u0006':
			case '8':
				if(subScreen != 3 && selection != 5 && selection != 6)
					return;
				moveSelection(0);
				return;
			default:
				return;
		}
		
		switch(subScreen)
		{
			case 0:
				state = 5;
				break;
			case 1:
				subScreen = 0; 
				raceSet = 0;
				break;
			case 3:
				handleRaceOverKey(currentRow[selectedIndex]);
				break;
			default:
				break;
		}
		
		if(selection == 5)
		{
			highscores = RaceGame.getPointRankings();
			saveChampionship(true);
			enterLevel((byte) 6, (byte) 1);
			return;
		}
		if(selection == 6)
		{
			releaseResultImages();
			loadMenuImages();
			loading = false; 
			
			pendingScore = getCurrentScore() * 100;
			
			if(!checkWin() && !checkLose())
			{
				subScreen = 1;
				selection = 0;
			}
		}
	}
	
	private void handleFastRaceChar(char keyCode)
	{
		switch(keyCode)
		{
			case '\0':
			case '\u0002':
			case '5':
				switch(subScreen)
				{		  
					case 0:
						subScreen = 1; 
						break;
					case 1:
						state = 5;
						raceSet = 1;
						break;
					case 3:
						handleRaceOverKey(currentRow[selectedIndex]);
						break;
					default:
						break;
				}
				if(selection == 5)
				{
					saveBestTimes(); 
					state = 2;  
					handleMenuKey(1);  
					releaseResultImages();
					break;
				}
				return;
			case '\u0001':
				if(selection == 5)
				{
					saveBestTimes();
					state = 2;
					handleMenuKey(1); 
					break;
				}
				switch(subScreen)
				{
					case 0:
						state = 2;
						return;
					case 1:
						subScreen = 0;
						break;
					default:
						break;
				}
				return;
			case '\u0003':
			case '4':
				switch(subScreen)
				{
					case 0: 
						if(--carIndex < 0)
							carIndex = carImages.length - 1;
						break;  
					case 1:
						if(--trackIndex < 0)
							trackIndex = circuitImages.length - 1;
						break; 
					default:
						return;
				}
				animIndex2++;
				animX2 = 0;
				return; 
			case '\u0004':
			case '6':
				switch(subScreen)
				{
					case 0: 
						if(++carIndex > carImages.length - 1)
							carIndex = 0;
						break; 
					case 1: 
						if(++trackIndex > circuitImages.length - 1)
							trackIndex = 0;
						break; 
					default:
						return;
				}
				animIndex1++;
				animX1 = 0;
				return; 
			case '\u0005':
			case '2':
				if(subScreen != 3 && selection != 5)
					return;
				moveSelection(1);
				return;
			case '\u0006':
			case '8':
				if(subScreen != 3 && selection != 5)
					return;
				moveSelection(0);  
				return; 
			default:
				return;
		}
		loadMenuImages();
		selection = 0;
	}
	
	private void handleRaceOverKey(int keyPressed)
	{
		switch(keyPressed)
		{
			case 15:
				state = 2;  
				menuIndex = 0;
				enterState((byte) 0, (byte) 17);
				break; 
			case 46:
				state = 5;
				return;
			default:
				break;
		}
	}
	
	private void handleRaceChar(char key)
	{
		switch(key)   
		{
			case '\u0002':
			case '5':
				if(pauseState == 0)
					RaceGame.inputFlags |= 0x10;
				// sigue con la selección
			case '\0':
				switch(pauseState)
				{
					case 0:
						if(key != '5' && key != '\u0002')
						{
							pauseState = 1;
							enterSelect((byte) 1, softKeyMask);
							return;
						}
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						handleRaceKey(currentRow[selectedIndex]);
						break;
					default:
						break;
				}
				break;
			case '\u0001':
				switch(pauseState)
				{
					case 1:
						pauseState = 0;
						return;
					case 2:  
					case 3:
					case 4:
						restoreState();
						break;
					default:
						break;
				}
				return;
			case '\u0003':
			case '4': 
				RaceGame.inputFlags |= 0x08;
				RaceGame.inputFlags &= ~0x02; 
				return;
			case '\u0004':
			case '6':
				RaceGame.inputFlags |= 0x02;
				RaceGame.inputFlags &= ~0x08;
				return;
			case '\u0005':
			case '2':
				switch(pauseState)
				{
					case 0:
						RaceGame.inputFlags |= 0x01;
						RaceGame.inputFlags &= ~0x04; 
						return;
					case 1:
					case 2:
					case 3:
					case 4:
						moveSelection(1);
						break;
					default:
						break;
				}
				return;
			case '\u0006':
			case '8':
				switch(pauseState)
				{
					case 0:
						RaceGame.inputFlags |= 0x04;
						RaceGame.inputFlags &= ~0x01; 
						return;  
					case 1:
					case 2:
					case 3:
					case 4:
						moveSelection(0);
						break;
					default:
						break;
				}
				return;
			case '#': 
				RaceGame.inputFlags |= 0x400;
				return;
			case '*': 
				RaceGame.inputFlags |= 0x800;
				return;
			case '0':
				RaceGame.inputFlags |= 0x20;
				return;
			case '1': 
				RaceGame.inputFlags |= 0x40;
				return;
			case '3':	
				RaceGame.inputFlags |= 0x80;
				return;
			case '7': 
				RaceGame.inputFlags |= 0x100;
				return;
			case '9': 
				RaceGame.inputFlags |= 0x200;
				return;
			default:
				break;
		} 
	}
	
	private void checkCheat(char keyCode)
	{
		if(!cheatActivated && Mid.cheatsEnabled)
		{
			if(keyCode == cheatCode[cheatIndex])
			{
				cheatIndex++;
				
				if(cheatIndex != cheatCode.length)
					return;
				
				cheatActivated = true;
			}
			cheatIndex = 0;	
		}
	}
	
	public final void runGameLoop()
	{
		// Clear keys
		keyHandler.clearKeys();
		
		lastTickTime = System.currentTimeMillis();
		accumulator = 0;
		running = true;
		
		// Check state variable to detect exit
		while(running)
		{
			frameDirty = false;

			accumulator += computeFrameDelta();
			
			while(accumulator >= 40 && running)
			{
				frameDirty = true;
				
				updateGame();
				
				accumulator -= 40;
			}
			
			if(frameDirty)
			{
				repaint();
				serviceRepaints();
			}
			
			frameDelta = System.currentTimeMillis() - lastFrameTime;
			lastFrameTime = System.currentTimeMillis();
			
			// avoid division by 0 at frequency update
			if(frameDelta <= 0)
				frameDelta = 1;
			
			try 
			{
				Thread.sleep(5);            
			} 
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}   
		}
		
		keyHandler.clearKeys(); 
	}
	
	public static long computeFrameDelta() 
	{					
		long newTime = System.currentTimeMillis();
		long delta = newTime - lastTickTime;
		lastTickTime = newTime;
		
		totalElapsed += delta;

		if(delta < 80)
			return delta;
		return 80;
	} 
	
	private static String replaceAll(String s1, String search, String replacement)
	{
		int lastPos;
		
		if(s1.length() == 0) return s1;
		if(search.length() == 0) return s1;
		
		String strA;
		StringBuffer strB = new StringBuffer();
		
		while((lastPos = s1.indexOf(search)) != -1)
		{  
			if(lastPos != 0)
			{
				strA = s1.substring(0, lastPos);
				strB.append(strA + replacement);
			}
			else 
				strB.append(replacement);

			s1 = s1.substring(lastPos + search.length());
		} 
		strB.append(s1);
		return strB.toString();
	}
	
	public static String[] splitString(String s1, char ch)
	{
		String strA;
		int strT = 0;
		int strT2;
		Vector arrayVec = new Vector();
		strT2 = s1.indexOf(ch);
		
		while(strT2 >= 0)
		{  
			strA = s1.substring(strT, strT2);

			if(strA.equals(""))
			{
				strA = null;
			}
			
			arrayVec.addElement(strA);
			
			strT = strT2 + 1;
			strT2 = s1.indexOf(ch, strT);
		}
		
		strA = s1.substring(strT, s1.length());
		
		if(strA.equals(""))
		{
			strA = null;
		}
		
		arrayVec.addElement(strA);
		String returnArray[] = new String[arrayVec.size()];
		
		for(int e = 0; e < returnArray.length; e++)
		{
			returnArray[e] = (String)arrayVec.elementAt(e);
		} 
		return returnArray;
	}
	
	///////////////////////////////////////////////////////////
	// Puntuaciones en línea
	///////////////////////////////////////////////////////////
	
	private void writeRequest(byte type, DataOutputStream out) throws IOException
	{
		out.writeByte(type);
		NetLink.init();
		NetLink.writeHeader(out);
		out.writeByte(5);
		out.write(Mid.toBytes(Mid.deviceId));
		out.write(Mid.toBytes(Mid.version));
		out.writeInt(pendingScore);
	}
	
	private boolean readScores(ByteArrayInputStream in) throws IOException
	{
		DataInputStream reader = new DataInputStream(in);
		byte count = reader.readByte();
		
		if(count == 0)
		{
			scoreEntries = new ScoreEntry[0];
			playerRank = 0;
		}
		
		if(count != 0)
		{
			playerRank = reader.readInt();
			scoreEntries = new ScoreEntry[count];
			for(int i = 0; i < scoreEntries.length; i++)
			{
				scoreEntries[i] = new ScoreEntry();
				scoreEntries[i].points = reader.readInt();
				scoreEntries[i].name = Mid.readString(in);
				byte[] code = new byte[3];
				reader.read(code);
				scoreEntries[i].code = new String(code);
				scoreEntries[i].time = reader.readInt();
			}
		}
		return true;
	}
	
	private int askQuestion(String text)
	{
		int style = 2;
		switch(Mid.language)
		{
			case 0:
				style = 4;
				break;
			default:
				break;
		}
		keyHandler.clearKeys();
		return TextScreen.showScreenImage(1, style, text.toCharArray(), strings[11].toCharArray(), fontLarge, fontSmall, this, 3, buttonImages[BTN_HIGHSCORES]);
	}
	
	private void showWait(String text, Thread thread) throws Exception
	{
		keyHandler.clearKeys();
		TextScreen.showAndWait(text.toCharArray(), strings[11].toCharArray(), fontLarge, fontSmall, thread, this);
	}
	
	private void showMessage(String text)
	{
		keyHandler.clearKeys();
		TextScreen.showScreen(0, 1, text.toCharArray(), strings[11].toCharArray(), fontLarge, fontSmall, this, 1);
	}
	
	private String askText(String text, int minLength, int maxLength)
	{
		keyHandler.clearKeys();
		return TextScreen.runInput(text.toCharArray(), strings[11].toCharArray(), fontLarge, fontSmall, this, minLength, maxLength);
	}
	
	private static void closeLink(NetLink link)
	{
		if(link != null && link.response != null)
		{
			try
			{
				link.response.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		if(link != null && link.connection != null)
		{
			try
			{
				link.connection.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		collectGarbage();
	}
	
	private boolean ensureRegistered()
	{
		if(!Mid.userName.equals(""))
			return true;
		
		if(askQuestion(onlineStrings[2]) == 2)
			return false;
		
		NetLink link = null;
		try
		{
			boolean done = false;
			do
			{
				if(done)
				{
					closeLink(link);
					return false;
				}
				link = new NetLink(3, new ByteArrayOutputStream());
				Thread thread = new Thread(link);
				thread.start();
				showWait(onlineStrings[8], thread);
				if(link.status == 0)
				{
					closeLink(link);
					return requestNickname();
				}
				done = handleStatus(link);
				closeLink(link);
			}
			while(Mid.userName.equals(""));
			
			Mid.saveConfig();
			return true;
		}
		catch(Exception e)
		{
			showMessage("-1: " + onlineStrings[7]);
			closeLink(link);
			return false;
		}
	}
	
	private boolean requestNickname()
	{
		Mid.pendingName = askText(onlineStrings[5], 3, 14);
		if(!Mid.pendingName.equals(""))
			return registerNickname();
		return false;
	}
	
	private boolean registerNickname()
	{
		NetLink link = null;
		try
		{
			boolean done = false;
			while(!done)
			{
				link = new NetLink(2, new ByteArrayOutputStream());
				Thread thread = new Thread(link);
				link.request.write(Mid.pendingName.getBytes());
				thread.start();
				showWait(onlineStrings[6], thread);
				if(link.status == 0)
				{
					Mid.userName = Mid.pendingName;
					Mid.saveConfig();
					closeLink(link);
					return true;
				}
				done = handleStatus(link);
				closeLink(link);
			}
		}
		catch(Exception e)
		{
			showMessage("-2: " + onlineStrings[7]);
			closeLink(link);
			return false;
		}
		closeLink(link);
		return false;
	}
	
	private boolean sendRequest(byte type)
	{
		if(!ensureRegistered())
			return false;
		
		NetLink link = null;
		try
		{
			boolean done = false;
			while(!done)
			{
				link = new NetLink(0, new ByteArrayOutputStream());
				Thread thread = new Thread(link);
				DataOutputStream out = new DataOutputStream(link.request);
				writeRequest(type, out);
				thread.start();
				showWait(onlineStrings[6], thread);
				out.close();
				if(link.status == 0)
				{
					boolean result = readScores(link.response);
					closeLink(link);
					return result;
				}
				done = handleStatus(link);
				closeLink(link);
			}
		}
		catch(Exception e)
		{
			showMessage("-3: " + onlineStrings[7]);
			closeLink(link);
			return false;
		}
		closeLink(link);
		return false;
	}
	
	// Devuelve true si hay que dejar de reintentar
	private boolean handleStatus(NetLink link) throws Exception
	{
		switch(link.status)
		{
			case 1:
				showMessage(onlineStrings[9]);
				return true;
			case 2:
				showMessage(onlineStrings[10]);
				if(!requestNickname())
					return true;
				return false;
			case 3:
				Mid.pendingName = Mid.readString(link.response).toUpperCase();
				if(askQuestion(onlineStrings[11] + " " + Mid.pendingName) == 2)
				{
					if(!requestNickname())
						return true;
					return false;
				}
				break;
			case 4:
				Mid.userName = Mid.readString(link.response).toUpperCase();
				Mid.saveConfig();
				showMessage(onlineStrings[13] + " " + Mid.userName);
				return true;
			case 5:
				showMessage(onlineStrings[12]);
				Mid.pendingName = "";
				return true;
			case 6:
				if(askQuestion(String.valueOf((byte) link.response.read()) + ": " + onlineStrings[7] + ". " + onlineStrings[14]) == 2)
					return true;
				break;
			default:
				if(askQuestion(onlineStrings[7] + ". " + onlineStrings[14]) == 2)
					return true;
				break;
		}
		return false;
	}
	
	private static void launchBrowser() throws Exception
	{
		int code = Integer.parseInt(Mid.purchaseCode.substring(0, 3));
		byte[] data = hexToBytes(Mid.purchaseCode.substring(3));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		out.writeShort(code);
		out.write(data);
		out.write(123);
		out.write(1);
		out.writeInt(1001);
		String encoded = Mid.encode(Mid.encrypt(bo.toByteArray()), false);
		((MIDlet) Mid.instance).platformRequest(Mid.serviceUrl + "?dat=" + encoded);
		running = false;
	}
	
	private static byte[] hexToBytes(String hex)
	{
		byte[] out = new byte[hex.length() / 2];
		for(int i = 0; i < out.length; i++)
		{
			int pos = i * 2;
			out[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
		}
		return out;
	}
}
