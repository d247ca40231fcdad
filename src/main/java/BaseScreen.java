/*
 * Base class for the game's screens: it keeps static overlay layers and a loading sprite that any
 * screen can paint over the canvas, and a table of twelve tone sounds played one at a time. It
 * also offers helpers to fill sprite and counter arrays, pick random numbers and read
 * length-prefixed resources. The default run shows two splash images, loads resources and returns
 * to the menu, while subclasses replace run, paint and the key hooks. Quitting is a handshake:
 * requestQuit sets quitRequested and shows the menu, and the screen thread waits in waitForQuit
 * until clearQuit or stopRunning is called.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 *<code>BaseScreen</code>是所有屏幕的基类，
 * 提供覆盖层绘制、音效、按键钩子和线程控制等通用功能。
 */
public class BaseScreen implements Runnable, SoundListener {
  /**
   * Static layers shared by every screen; paint and paintOverlays skip any that are null, and
   * clearScreens drops all of them.
   */
  public static TileLayer messageOverlay;
  public static TileLayer resultOverlay;
  private static Sprite loadingSprite;
  protected Thread gameThread;
  /**
   * Static, so it persists across screens: showMessage and showStats set it, and clearScreens or
   * the end of showStats clears it.
   */
  protected static boolean overlayShown = false;
  /**
   * Keeps the showStats loop spinning and makes paintOverlays add the background fill and stats
   * text; clearing it from another thread ends that loop.
   */
  protected boolean loopActive = false;
  /**
   * Set by startThread and cleared by stopRunning; waitForQuit stops waiting once it is false.
   */
  private boolean running;
  private boolean quitRequested;
  protected static long startTime;
  protected static long frameTime;
  public static DirectGraphics directGraphics = null;
  public static Graphics graphics = null;
  private static Random random = new Random(); /* 随机数生成器。 */
  public static short[] pixels = null;
  public static Sound[] sounds;
  public static MHPS midlet;
  /**
   * Index into sounds of the last sound started, or -1 when none; playSound and stopSound skip the
   * stop call for -1.
   */
  int currentSound = 0;
  /**
   * Volatile and written only through the synchronized setter, because the sound callback may
   * arrive on a different thread from playSound.
   */
  private volatile int soundState = Sound.SOUND_STOPPED;
  public static boolean enabled = false;

  public BaseScreen () {
  }

  //============================
  public void soundStateChanged(Sound sound, int event) {
    // Only the stopped event is recorded, so playSound knows it need not stop an earlier sound
    // before starting another.
    if (event == Sound.SOUND_STOPPED) {
      setSoundState(Sound.SOUND_STOPPED);
    }
  }

  private synchronized void setSoundState(int state) {
    soundState =state;
  }
  //===============================================
  public void stopSound() {
    if (currentSound != -1) {
      sounds[currentSound].stop();
    }
    setSoundState(Sound.SOUND_STOPPED);
    currentSound = -1;
  }
  //***************************************
  public  void playSound(int name_sound) {
    if (midlet.musicOn) {
       try {
        // Stops the sound still playing first, so a new sound cuts the previous one off.
        if (soundState == Sound.SOUND_PLAYING && currentSound != -1) {
          sounds[currentSound].stop();
        }
        // play(1) plays the tone once; the state and index are updated only after play returns.
        sounds[name_sound].play(1);
        setSoundState(Sound.SOUND_PLAYING);
        currentSound = name_sound;
      } catch (Exception exc) {
        // If play fails the requested sound is stopped, and soundState and currentSound keep their
        // earlier values.
        sounds[name_sound].stop();
      }
    }
  }

  /**
   * 绘制消息覆盖层和加载精灵。
   */
  public void paint(Graphics g) {
    // The DirectGraphics wrapper is refreshed from each Graphics passed in, so drawPixels uses the
    // latest one.
    directGraphics = DirectUtils.getDirectGraphics(g);

    if (messageOverlay != null)  messageOverlay.draw();
    if (loadingSprite != null)   loadingSprite.draw();
  }

  /**
   * 加载一个精灵，并把它的副本填入数组的其余位置。
   * 数组必须由调用者预先创建。
   *
   * @param sprites 要填充的精灵数组。
   * @param name   要加载的图形资源名称。
   * @param visible 每个精灵 visible 的初值。
   */
  public void fillSprites(Sprite[] sprites, String name, int visible) {
    int fillLen = sprites.length;

    sprites[0] = new Sprite(name, visible);

    // The pre-decrement fills indices length-1 down to 1 with copies of element 0; for length 3 it
    // fills 2 then 1, and a one-element array gets only the original.
    while (--fillLen != 0) {
      sprites[fillLen] = new Sprite(sprites[0], visible);
    }
  }

  /**
   * 加载一个精灵，并把它的副本填入数组的其余位置。
   * 数组必须由调用者预先创建。
   *
   * @param sprites    要填充的精灵数组。
   * @param name       所需图片的名称
   * @param frameWidth  每帧的宽度。
   * @param visible     每个精灵 visible 的初值。
   * @param transparent 透明标志。
   */
  public void fillSpritesAt(Sprite[] sprites, String name, int frameWidth, int visible, boolean transparent) {
    // Same fill order as fillSprites; an empty array fails at index 0 before the loop is reached.
    int fillLen = sprites.length;

    // 在第0位加载精灵并复制到其余部分。
    sprites[0] = new Sprite(name, frameWidth, visible, transparent);

    while (--fillLen != 0) {
      sprites[fillLen] = new Sprite(sprites[0], frameWidth, visible, transparent);
    }
  }

  /**
   * 加载一个计数器，并把它的副本填入数组的其余位置。
   * 数组必须由调用者预先创建。
   *
   * @param gauges 要填充的计数器数组
   * @param fontRes 数字图形的资源名称
   */
  public void fillGauges(Counter[] gauges, String fontRes, int digitCount, int initialValue, int spacing, int x, int y, int mode, int visible) {
    int fillLen = gauges.length;

    // 在第0位加载计数器并复制到其余部分。
    gauges[0] = new Counter(fontRes, digitCount, initialValue, spacing, x, y, mode, visible);

    while (--fillLen != 0) {
      gauges[fillLen] = new Counter(gauges[0], digitCount, initialValue, spacing, x, y, mode, visible);
    }
  }

  public void stopRunning() {
    running = false;
  }

  /**
   * 启动运行本屏幕的线程。
   */
  public void startThread() {
    // running is set only after the thread starts; waitForQuit and isThreadAlive read it.
    gameThread = new Thread(this);
    gameThread.start();
    running = true;
  }

  /**
   * 挂钩以启动异步退出过程。
   */
  public void requestQuit() {
    // The screen thread then waits in waitForQuit until clearQuit lets it continue or stopRunning
    // ends it.
    quitRequested = true;
    midlet.showGameMenu();
  }

  /**
   * Hook to clear asynchornous quit state once handled
   */
  public void clearQuit() {
    quitRequested = false;
  }

    /**
     * Default start sequence.  Works on basis that most screens will have
     * little initialisation, and so simply show up to two screens as a
     * nominal loading sequence before showing the menu.
     */

  public void run()
   {
   // Each splash is forced onto the screen with repaint plus serviceRepaints before the 1.5 second
   // sleep, so the image is visible for the whole pause.
   showMessage("k1");	// 输出第一个启动图片到屏幕    
		try
            {
            midlet.canvas.repaint();  
            midlet.canvas.serviceRepaints();            
            Thread.sleep(1500);         // 短暂显示启动画面
            }catch (Exception e) { } 
    messageOverlay = null;
	
    showMessage("d2");	//初始化第二个开场图
    loadingSprite = new Sprite("q2", 1);
    loadingSprite.setPosition(8, 4);
		try
            {
            midlet.canvas.repaint();  
            midlet.canvas.serviceRepaints();            
            Thread.sleep(1500);         // 短暂显示启动画面
            }catch (Exception e) { } 

	messageOverlay = null;
	loadingSprite = null;
	// Both splash images are dropped and collected before loadResources, so their memory is free
	// for the game resources.
	System.gc();
				
    midlet.loadResources();
    messageOverlay = null;
    midlet.backToMenu();
  }

  /**
   * 显示关卡结果，并在用户关闭前持续重绘。
   */
  public void showStats(int score, int bonus, boolean won) {
    // Blocks the calling thread: it repaints and yields until another thread clears loopActive,
    // then removes the overlays.
    loadingSprite = new Sprite("q2", 1);
    loadingSprite.setPosition(8, 4);
    midlet.addScore(score, bonus, won);
    loopActive = true;
    overlayShown = true;
    while (loopActive) {
      try {
        midlet.canvas.repaint();  
        midlet.canvas.serviceRepaints();            
        Thread.yield();
      }catch (Exception e) { } 
    }

    loadingSprite = null;
    messageOverlay = null;
    loopActive = false;
    overlayShown = false;
  }
/**
   *  从给定资源加载全屏消息覆盖层。
   */
  public static void showMessage(String resource) {
// Dropping the old overlay and collecting before loading keeps only one full-screen image in
// memory; the size is forced to the full 176 by 208 screen.
messageOverlay = null;
    System.gc();

    messageOverlay = new TileLayer(resource);
    messageOverlay.width = 176;
    messageOverlay.height = 208;
    // overlayShown makes GameScreen paint overlays instead of the game.
    overlayShown = true;
    System.gc();
  }

  /**
   * 显示“加载”精灵和消息覆盖层
   */
  public void showScreen(String resource) {
    loadingSprite = new Sprite("q2", 0);
    System.gc();
    loadingSprite.setPosition(8, 4);
//============================================
    showMessage(resource);
    System.gc();
  }

  /**
  根据胜负显示结果画面并播放对应音效
   */
  public void showResult(boolean won) {
    // A win shows e2 with sound 10; a loss shows a1 with sound 8.
    showMessage((won) ? "e2" : "a1");
    playSound((won) ? 10 : 8);
  }




  /**
   * 等待片刻后清除所有覆盖层。
   */
  public void clearScreens() {
    try {
      // The sleep keeps the overlay currently on screen visible for 1.8 seconds before everything
      // is cleared.
      Thread.sleep(1800);
    } catch (Exception e) { } 
    messageOverlay = null;
    resultOverlay = null;
    loadingSprite = null;
    overlayShown = false;
    System.gc();
  }

  /**
   * 绘制覆盖层；结果循环运行时先填充背景，最后绘制游戏结果。
   */
  public void paintOverlays(Graphics g) {
    // During the stats loop the whole 176 by 208 screen is filled first and the stats text is
    // drawn last, above the overlays.
    if (loopActive)
    {
    // 填充背景色。
    g.setColor(118, 183, 252);
    g.fillRect(0, 0, 176, 208);
    }

    if (messageOverlay != null)  messageOverlay.draw();
    if (resultOverlay != null)   resultOverlay.draw();
    if (loadingSprite != null)   loadingSprite.draw();
if (loopActive)
{
    g.setColor(0, 0, 0);
    midlet.drawStats(g);
    }
  }

  /**
   * 等待退出请求被清除；线程已停止时返回 false。
   */
  protected boolean waitForQuit() {
	// Waits by yielding; true means the quit was cleared and the caller may continue, false means
	// the thread was stopped meanwhile.
	while (quitRequested) {
    if (!running) {
      return false;
    }
    Thread.yield();
  }
  return true;
  }

  public boolean isThreadAlive() {
    return running;
  }

  /**
   * 按键按下时调用。
   */
  protected void onKeyPressed(int keyCode) { }

  /**
   * 按键释放时调用。
   */
  protected void onKeyReleased(int keyCode) { }

  /**
   * 按住按键重复时调用。
   */
  protected void onKeyRepeated(int keyCode) { }

  /**
   * 把有符号字节转换为 0~255 的无符号值。
   */
  public int toUnsigned(byte value)
{
  // Negative bytes map by adding 128 to the low seven bits: -1 gives 127 + 128 = 255, and -128
  // gives 0 + 128 = 128.
  return (value >= 0) ? value : ((value & 0x7f) + 128);
}

  /**
   * 返回 0 到 bound-1 之间的随机数。
   */
  public final int nextRandom(int bound)
{
  // Takes the magnitude of a random int modulo bound; bound must be positive, for example
  // nextRandom(4) yields 0 to 3.
  return Math.abs(random.nextInt()) % bound;
}


  /**
   * 读取资源：第一个字节为长度，随后是数据。出错时返回 null。
   */
  public byte[] readResource(String resource)
  {
    try
      {
        DataInputStream asset = new DataInputStream(this.getClass().getResourceAsStream(resource));
        byte[] header = new byte[1];
        asset.read(header);
        // The length byte is signed, so payloads of up to 127 bytes fit; a negative length, a
        // missing resource or a short stream ends in the catch and returns null.
        byte[] data = new byte[header[0]];
        asset.readFully(data);
        asset.close();
        return data;
	  }
    catch (Exception e)
	{
      return null;
	}
  }

    public void loadSounds(){
        try {
            sounds = new Sound[12]; //共12个音效资源

            String temp ;
            byte [] data;
            for ( int i = 0; i < sounds.length; ++i ) {
				temp="";
                // Names run x0 to x9 and then x10 and x11; for i = 11 the else branch appends "1"
                // and then 11 - 10 = 1.
                if ( i < 10 )
					temp += i;
				else
					temp += "1" + (i - 10);

				data = readResource("x" +(temp));

                // Each payload is parsed as a tone sequence; any failure skips the remaining
                // slots, leaving them null, and leaves currentSound at its previous value.
                sounds[i] = new Sound ( data, Sound.FORMAT_TONE );
			}

            currentSound = -1;  //当前播放的音效索引
        } catch ( Exception ex ) {

        }
  }

  /**
   * 把像素数组绘制到整个屏幕。
   */
  public static void drawPixels()
{
  // Copies pixels to the full screen with a scan length of 176, so the array needs at least 176 *
  // 208 = 36608 entries, and directGraphics must already have been set by paint.
  directGraphics.drawPixels(pixels, false, 0, 176, 0, 0, 176, 208, 0, 444);
}
}
