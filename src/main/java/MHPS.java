/*
 * Runs a MIDP application that offers five games from a level list plus a GameScene mode started
 * from a difficulty list, and hosts whichever BaseScreen is active on one GameCanvas. Every list
 * and form reports to commandAction, which switches on the state code recorded by show, so each
 * screen must be displayed through show with its matching code. Menu labels and help texts are
 * read from the resource "t", so loadResources must run before any menu is built. The music flag
 * and high score are loaded in startApp and saved in destroyApp through record store "MHPS".
 * loadScreen starts or resumes a game and levelFinished ends it, while addScore turns each result
 * into the score, bonus and star rating that drawStats paints.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MHPS
  extends MIDlet
  implements CommandListener
{
  public GameCanvas canvas;
  public Display display;
  private List mainMenu;
  private List musicList;
  private List levelList;
  private List gameMenu;
  private List difficultyList;
  private Form form;
  private Command okCommand;
  private Command backCommand;
  private Command resetCommand;
  private String[] strings;
  private String helpText;
  /**
   * Per-game divisors that addScore uses to turn a score into a star rating.
   */
  private int[] limits;
  private String[] names;
  public BaseScreen screen;
  /**
   * Index of the current game: 0 to 4 for the level-list games and 5 for GameScene. It picks the
   * menu title, the help entry and the scoring branch.
   */
  private int selectedGame;
  private Class[] screenClasses;
  public boolean inCampaign;
  public boolean musicOn;
  /**
   * Raised only by a won GameScene result in addScore, and stored in the record store as 16 bits.
   */
  private int highScore;
  public byte difficulty;
  public int stars;
  public int totalScore;
  private int lastScore;
  /**
   * Bonus shown by drawStats. For GameScene it is 9999 only when the last result set a new high
   * score, and serves as a marker.
   */
  private int bonus;
  /**
   * Code of the screen on display: 2 main menu, 3 and 17 music list, 4 level list, 5 info, 14
   * about, 7 pre-game menu, 12 in-game menu, 8 help, 9 high score, 11 difficulty, 10 canvas, 1
   * between games.
   */
  private int state;
  
  protected void destroyApp(boolean unconditional)
  {
    // Settings are written before the display is released, so a quit from the menu and a shutdown
    // by the system both keep the music flag and high score.
    saveLoadSettings(false);
    this.display.setCurrent(null);
    notifyDestroyed();
  }
  
  protected void pauseApp()
  {
    notifyPaused();
  }
  
  protected void startApp()
  {
    // The phone calls startApp again when it resumes the MIDlet after pauseApp: what runs is kept.
    if (this.display != null) {
      return;
    }
    System.gc();
    this.canvas = new GameCanvas(this);
    // Assigning a static field of each class forces that class to be initialized here, between the
    // two collections, and gives BaseScreen its back reference before any screen exists.
    GameScreen3.loaded = true;
    GameScreen2.loaded = true;
    GameScreen.loaded = true;
    GameScene.loaded = true;
    TileLayer.loaded = true;
    Sprite.loaded = true;
    BaseScreen.midlet = this;
    MemoryGame.loaded = true;
    Game.loaded = true;
    Mover.loaded = true;
    System.gc();
    // These defaults remain when the record store is empty or unreadable, because saveLoadSettings
    // swallows every exception.
    this.musicOn = true;
    this.highScore = 0;
    try
    {
      this.screen = ((BaseScreen)Class.forName("BaseScreen").newInstance());
    }
    catch (Exception localException) {}
    this.display = Display.getDisplay(this);
    this.display.setCurrent(this.canvas);
    // Settings are loaded before the screen thread starts, so musicOn and highScore already hold
    // the stored values by then.
    saveLoadSettings(true);
    this.screen.startThread();
  }
  
  public void loadResources()
  {
    // Every create method reads strings and backCommand, so this must complete before any menu is
    // shown.
    this.screen.loadSounds();
    loadStrings();
    this.names = new String[6];
    this.screenClasses = new Class[6];
    try
    {
      this.screenClasses[0] = Class.forName("GameScreen3");
      this.screenClasses[1] = Class.forName("GameScreen2");
      this.screenClasses[2] = Class.forName("Game");
      this.screenClasses[3] = Class.forName("GameScreen");
      this.screenClasses[4] = Class.forName("MemoryGame");
      this.screenClasses[5] = Class.forName("GameScene");
    }
    catch (Exception localException) {}
    this.names[0] = "Moorhen Spy";
    this.names[1] = "Moortrooper";
    this.names[2] = "Incubator";
    this.names[3] = "Sorter";
    this.names[4] = "Moorcards";
    this.names[5] = "Moorhen Playsuit";
    this.limits = new int[5];
    this.limits[0] = 100;
    this.limits[1] = 60;
    this.limits[2] = 100;
    this.limits[3] = 150;
    this.limits[4] = 120;
    System.gc();
    this.okCommand = new Command("Ok", 4, 1);
    // Type 2 is BACK; its label comes from the resource strings.
    this.backCommand = new Command(this.strings[10], 2, 1);
    this.screen.stopRunning();
  }
  
  public void backToMenu()
  {
    createMainMenu();
    this.screen = null;
    show(this.mainMenu, 2);
  }
  
  public void show(Displayable d, int newState)
  {
    // The state must always match the displayed screen, since commandAction switches on it and
    // never inspects the Displayable. The screen already shown is not set again: the emulator would
    // send it a hideNotify, and the games only run while the canvas is visible.
    if (this.display.getCurrent() != d) {
      this.display.setCurrent(d);
    }
    this.state = newState;
  }
  
  /**
   * The entry order fixes the indexes that commandAction case 2 switches on: 0 difficulty, 1 level
   * list, 2 high score, 3 info, 4 about, 5 music, 6 quit. Type 3 is IMPLICIT, so a selection fires
   * the list's select command.
   */
  private void createMainMenu()
  {
    this.mainMenu = new List("Moorhen Playsuit", 3);
    this.mainMenu.append(this.strings[0], null);
    this.mainMenu.append(this.strings[1], null);
    this.mainMenu.append(this.strings[4], null);
    this.mainMenu.append(this.strings[2], null);
    this.mainMenu.append(this.strings[9], null);
    this.mainMenu.append(this.strings[3], null);
    this.mainMenu.append(this.strings[5], null);
    this.mainMenu.setCommandListener(this);
  }
  
  protected void createLevelList()
  {
    System.gc();
    // Only the first five names are listed; the sixth titles the in-game menu while a GameScene
    // runs.
    this.levelList = new List(this.strings[6], 3);
    this.levelList.append(this.names[0], null);
    this.levelList.append(this.names[1], null);
    this.levelList.append(this.names[2], null);
    this.levelList.append(this.names[3], null);
    this.levelList.append(this.names[4], null);
    this.levelList.addCommand(this.backCommand);
    this.levelList.setCommandListener(this);
    show(this.levelList, 4);
  }
  
  private void createAboutForm()
  {
    this.form = null;
    System.gc();
    this.form = new Form(this.strings[9]);
    // Help entry 6 holds the about text. Entry 5, used by createInfoForm, is also the help that
    // loadScreen loads for GameScene.
    this.form.append(loadHelp(6));
    this.form.addCommand(this.backCommand);
    this.form.setCommandListener(this);
    show(this.form, 14);
  }
  
  private void createInfoForm()
  {
    this.form = null;
    System.gc();
    this.form = new Form(this.strings[2]);
    this.form.append(loadHelp(5));
    this.form.addCommand(this.backCommand);
    this.form.setCommandListener(this);
    show(this.form, 5);
  }
  
  protected void createMusicList()
  {
    System.gc();
    String[] helpStrings = new String[1];
    for (int i = 0; i < 1; i++) {
      helpStrings[i] = this.strings[(12 + i)];
    }
    // Type 2 is MULTIPLE, giving one checkbox labelled strings[12] whose state mirrors musicOn.
    this.musicList = new List(this.strings[3], 2, helpStrings, null);
    this.musicList.addCommand(this.backCommand);
    this.musicList.setCommandListener(this);
    this.musicList.setSelectedIndex(0, this.musicOn);
    // When the list is opened from the in-game menu, state 17 is recorded so that back returns
    // there instead of to the main menu.
    show(this.musicList, this.state == 12 ? 17 : 3);
  }
  
  private void createDifficultyList()
  {
    System.gc();
    this.difficultyList = new List(this.strings[16], 3);
    this.difficultyList.append(this.strings[19], null);
    this.difficultyList.append(this.strings[20], null);
    this.difficultyList.append(this.strings[21], null);
    this.difficultyList.addCommand(this.backCommand);
    this.difficultyList.setCommandListener(this);
    show(this.difficultyList, 11);
  }
  
  private void quit()
  {
    destroyApp(true);
  }
  
  /**
   * withHelp true builds the pre-game menu (start, help and a back command; state 7). false builds
   * the in-game menu (resume, help, music, quit; no back command; state 12), whose entry order
   * case 12 relies on.
   */
  private void createGameMenu(int levelIndex, boolean withHelp)
  {
    System.gc();
    this.gameMenu = new List(this.names[levelIndex], 3);
    this.gameMenu.append(withHelp ? this.strings[7] : this.strings[14], null);
    this.gameMenu.append(this.strings[2], null);
    if (withHelp)
    {
      this.gameMenu.addCommand(this.backCommand);
    }
    else
    {
      this.gameMenu.append(this.strings[3], null);
      this.gameMenu.append(this.strings[15], null);
    }
    this.gameMenu.setCommandListener(this);
    show(this.gameMenu, withHelp ? 7 : 12);
  }
  
  /**
   * levelIndex is not read: the form shows helpText, which loadScreen or case 7 must already have
   * filled through loadHelp.
   */
  private void showHelp(int levelIndex)
  {
    this.form = null;
    System.gc();
    this.form = new Form(this.strings[2]);
    this.form.append(this.helpText);
    this.form.addCommand(this.backCommand);
    this.form.setCommandListener(this);
    show(this.form, 8);
  }
  
  private void createScoreForm()
  {
    System.gc();
    this.form = new Form(this.strings[4]);
    int score = this.highScore;
    this.form.append(this.strings[24] + ": " + score);
    // Reset is offered only for a nonzero score, and case 9 handles it.
    if (score != 0)
    {
      this.resetCommand = new Command(this.strings[8], 4, 1);
      this.form.addCommand(this.resetCommand);
    }
    this.form.addCommand(this.backCommand);
    this.form.setCommandListener(this);
    show(this.form, 9);
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    // -1 means no selection; each case reads the selection from its own list.
    int selectedIndex = -1;
    switch (this.state)
    {
    case 2: 
      selectedIndex = this.mainMenu.getSelectedIndex();
      if ((selectedIndex < 8) && (selectedIndex >= 0))
      {
        // The menu is dropped once a valid index is read; every path back rebuilds it through
        // createMainMenu.
        this.mainMenu = null;
        System.gc();
      }
      switch (selectedIndex)
      {
      case 0: 
        createDifficultyList();
        break;
      case 1: 
        createLevelList();
        break;
      case 2: 
        createScoreForm();
        break;
      case 3: 
        createInfoForm();
        break;
      case 4: 
        createAboutForm();
        break;
      case 5: 
        createMusicList();
        break;
      case 6: 
        quit();
      }
      break;
    case 3: 
      // A MULTIPLE list has no select action, so only back applies, and it commits the checkbox to
      // musicOn.
      if (command == this.backCommand)
      {
        boolean[] musicSelect = new boolean[1];
        this.musicList.getSelectedFlags(musicSelect);
        this.musicOn = musicSelect[0];
        this.musicList = null;
        System.gc();
        createMainMenu();
        show(this.mainMenu, 2);
      }
      break;
    case 4: 
      if (command == this.backCommand)
      {
        this.levelList = null;
        System.gc();
        createMainMenu();
        show(this.mainMenu, 2);
      }
      else
      {
        this.selectedGame = this.levelList.getSelectedIndex();
        if ((this.selectedGame >= 0) && (this.selectedGame < 5)) {
          createGameMenu(this.selectedGame, true);
        }
      }
      break;
    case 8: 
      this.form = null;
      System.gc();
      if (command == this.backCommand) {
        // screen is null before a game starts or after it ends, so back returns to the pre-game
        // menu then and to the in-game menu while a game is paused.
        if (this.screen == null) {
          createGameMenu(this.selectedGame, true);
        } else {
          createGameMenu(this.selectedGame, false);
        }
      }
      break;
    case 17: 
      if (command == this.backCommand)
      {
        boolean[] musicSelect = new boolean[1];
        this.musicList.getSelectedFlags(musicSelect);
        this.musicOn = musicSelect[0];
        this.musicList = null;
        System.gc();
        createGameMenu(this.selectedGame, false);
      }
      break;
    case 5: 
      if (command == this.backCommand)
      {
        this.form = null;
        System.gc();
        createMainMenu();
        show(this.mainMenu, 2);
      }
      break;
    case 14: 
      if (command == this.backCommand)
      {
        this.form = null;
        System.gc();
        createMainMenu();
        show(this.mainMenu, 2);
      }
      break;
    case 9: 
      if (command == this.backCommand)
      {
        this.form = null;
        this.resetCommand = null;
        System.gc();
        createMainMenu();
        show(this.mainMenu, 2);
      }
      else if (command == this.resetCommand)
      {
        // The only item is replaced with the zeroed text and the command is removed so it cannot
        // fire twice. The zero reaches the record store only at destroyApp.
        this.form.delete(0);
        this.highScore = 0;
        this.form.removeCommand(this.resetCommand);
        this.form.append(this.strings[24] + ":     " + 0);
      }
      break;
    case 7: 
      if (command == this.backCommand)
      {
        this.gameMenu = null;
        System.gc();
        createLevelList();
        show(this.levelList, 4);
      }
      else
      {
        selectedIndex = this.gameMenu.getSelectedIndex();
        this.gameMenu = null;
        System.gc();
        if ((selectedIndex < 2) && (selectedIndex >= 0)) {
          switch (selectedIndex)
          {
          case 0: 
            // state is 7 here, so loadScreen builds a new screen instead of resuming one.
            loadScreen(this.selectedGame, false);
            break;
          case 1: 
            this.helpText = loadHelp(this.selectedGame);
            showHelp(this.selectedGame);
          }
        }
      }
      break;
    case 11: 
      if (command == this.backCommand)
      {
        this.difficultyList = null;
        System.gc();
        createMainMenu();
        show(this.mainMenu, 2);
      }
      else
      {
        selectedIndex = this.difficultyList.getSelectedIndex();
        if ((selectedIndex < 3) && (selectedIndex >= 0))
        {
          this.difficultyList = null;
          System.gc();
          // The list index 0 to 2 becomes the difficulty that startGame runs with.
          this.difficulty = ((byte)selectedIndex);
          startGame();
        }
      }
      break;
    case 12: 
      // Type 1 is SCREEN, the type of an implicit list's select command; any other command is
      // ignored.
      if (command.getCommandType() == 1)
      {
        selectedIndex = this.gameMenu.getSelectedIndex();
        if ((selectedIndex < 4) && (selectedIndex >= 0))
        {
          this.gameMenu = null;
          System.gc();
          switch (selectedIndex)
          {
          case 0: 
            // With state 12, loadScreen resumes the current screen, so the -1 index is never used.
            loadScreen(-1, this.inCampaign);
            break;
          case 1: 
            showHelp(this.selectedGame);
            break;
          case 2: 
            createMusicList();
            break;
          case 3: 
            this.inCampaign = false;
            // The thread is stopped before the reference is dropped; the null screen then routes
            // help back to the pre-game menu.
            this.screen.stopRunning();
            this.screen = null;
            System.gc();
            createMainMenu();
            show(this.mainMenu, 2);
          }
        }
      }
      break;
    }
  }
  
  public void startGame()
  {
    // Clears the running total and stars and restarts GameScene from level 0.
    this.stars = (this.totalScore = 0);
    GameScene.level = 0;
    loadScreen(5, false);
  }
  
  public void loadScreen(int levelIndex, boolean campaign)
  {
    System.gc();
    this.inCampaign = campaign;
    // State 12 means the in-game menu is open, so the existing screen is resumed. Any other state
    // builds a new screen for levelIndex.
    if (this.state == 12)
    {
      this.form = null;
      System.gc();
      this.screen.clearQuit();
    }
    else
    {
      switch (levelIndex)
      {
      case 0: 
        this.screen = new GameScreen3();
        break;
      case 1: 
        this.screen = new GameScreen2();
        break;
      case 2: 
        this.screen = new Game();
        break;
      case 3: 
        this.screen = new GameScreen();
        break;
      case 4: 
        this.screen = new MemoryGame();
        break;
      case 5: 
        this.screen = new GameScene();
      }
      // All menu references are dropped so the collector can free them during play; each is
      // rebuilt on return.
      this.mainMenu = null;
      this.musicList = null;
      this.levelList = null;
      this.gameMenu = null;
      this.difficultyList = null;
      this.form = null;
      this.selectedGame = levelIndex;
      System.gc();
      // The help is loaded now, so the in-game menu's help entry can show it without reading the
      // resource.
      this.helpText = loadHelp(this.selectedGame);
      System.gc();
      this.screen.startThread();
    }
    show(this.canvas, 10);
  }
  
  public void showGameMenu()
  {
    createGameMenu(this.selectedGame, false);
    this.state = 12;
  }
  
  public void addScore(int score, int bonusToAdd, boolean won)
  {
    // GameScene results only update the high score. Other games add to totalScore and get a star
    // rating clamped to -3..3 that is never 0.
    if (this.selectedGame == 5)
    {
      this.bonus = 0;
      if ((won) && (score > this.highScore))
      {
        this.highScore = score;
        this.bonus = 9999;
      }
    }
    else
    {
      this.totalScore += score;
      if (won)
      {
        this.totalScore += bonusToAdd;
      }
      else
      {
        // A lost game keeps no bonus, so drawStats shows 0.
        bonusToAdd = 0;
      }
      if (this.selectedGame != 4)
      {
        // Example for game 1 (divisor 60): a score of 150 gives 2 stars; 30 gives 0, which becomes
        // -1; -130 gives -2, which becomes -3 after the decrement.
        this.stars = (score / this.limits[this.selectedGame]);
        if (this.stars <= 0) {
          this.stars -= 1;
        }
      }
      else if (score <= 0)
      {
        this.stars = -3;
      }
      else if (score <= 40)
      {
        this.stars = -2;
      }
      else if (score <= 70)
      {
        this.stars = -1;
      }
      else if (score <= 100)
      {
        this.stars = 1;
      }
      else if (score <= 140)
      {
        this.stars = 2;
      }
      else
      {
        this.stars = 3;
      }
      if (this.stars < -3) {
        this.stars = -3;
      }
      if (this.stars > 3) {
        this.stars = 3;
      }
      this.bonus = bonusToAdd;
    }
    this.lastScore = score;
  }
  
  public void drawStats(Graphics g)
  {
    // System face, bold, large. Anchor 68 is BASELINE|LEFT, so each string's baseline sits at the
    // given y, starting at x 3.
    g.setFont(Font.getFont(0, 1, 16));
    if (this.selectedGame == 5)
    {
      // 9999 is the marker addScore sets for a new high score, which adds the high-score label
      // above the score.
      if (this.bonus == 9999) {
        g.drawString(this.strings[24], 3, 100, 68);
      }
      g.drawString(this.strings[17] + ": " + this.lastScore, 3, 140, 68);
    }
    else
    {
      g.drawString(this.strings[17] + " : " + this.lastScore, 3, 100, 68);
      g.drawString(this.strings[25] + " : " + this.bonus, 3, 130, 68);
      g.drawString(this.strings[18] + " : " + this.stars, 3, 160, 68);
    }
  }
  
  public void levelFinished(boolean toMenu)
  {
    // State 1 keeps loadScreen, called below, from taking the resume branch that is reserved for
    // state 12.
    this.state = 1;
    this.selectedGame = 5;
    this.screen.stopRunning();
    this.screen = null;
    System.gc();
    if (toMenu)
    {
      createMainMenu();
      show(this.mainMenu, 2);
    }
    else if (this.inCampaign)
    {
      // A campaign finish goes straight back into GameScene, after clearing the flag.
      this.inCampaign = false;
      loadScreen(5, false);
    }
    else
    {
      createLevelList();
      show(this.levelList, 4);
    }
  }
  
  // Help texts follow the menu strings in resource "t"; the first byte holds the entry count.
  private String loadHelp(int nr)
  {
    try
    {
      Class clazz = getClass();
      DataInputStream stream = new DataInputStream(clazz.getResourceAsStream("t"));
      byte[] in = new byte[1];
      stream.read(in);
      byte numStr = in[0];
      // Example: with a count byte of 40, loadStrings keeps entries 0 to 33, and loadHelp(2) skips
      // 35 entries and returns entry 35.
      for (int i = 0; i < numStr + nr - 7; i++) {
        this.helpText = DataInputStream.readUTF(stream);
      }
      this.helpText = DataInputStream.readUTF(stream);
      stream.close();
      stream = null;
      System.out.println("Help Ok!");
    }
    catch (Exception e) {}
    // On a read failure the result is whatever helpText last held, which may be an entry read
    // before the failure.
    return this.helpText;
  }
  
  private void loadStrings()
  {
    try
    {
      DataInputStream stm = new DataInputStream(getClass().getResourceAsStream("t"));
      byte[] in = new byte[1];
      stm.read(in);
      byte numStr = in[0];
      // The count byte minus six gives the number of menu strings. An exception stops reading
      // silently, leaving later entries unset.
      this.strings = new String[numStr - 6];
      for (int i = 0; i < numStr - 6; i++) {
        this.strings[i] = DataInputStream.readUTF(stm);
      }
      stm.close();
    }
    catch (Exception e) {}
  }
  
  // Record layout: [0] music flag, [1..2] high score as little-endian 16 bits.
  private void saveLoadSettings(boolean load)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("MHPS", true);
      if (load)
      {
        int recordCount = store.getNumRecords();
        if (recordCount != 0)
        {
          byte[] record = new byte[3];
          // The record count is used as the record id, which fetches id 1 when the save branch has
          // written its single record.
          store.getRecord(recordCount, record, 0);
          this.musicOn = (record[0] == 1);
          // Example: bytes 0xE8 and 0x03 give 232 | 768 = 1000. record[2] is sign-extended, so
          // only values from 0 to 32767 come back unchanged.
          this.highScore = ((record[1] & 0xFF) | record[2] << 8);
        }
      }
      else
      {
        byte[] record = new byte[3];
        record[0] = ((byte)(this.musicOn ? 1 : 0));
        record[1] = ((byte)(this.highScore & 0xFF));
        record[2] = ((byte)(this.highScore >> 8));
        // A store with exactly one record has it overwritten in place; any other count appends a
        // new record.
        if (store.getNumRecords() == 1) {
          store.setRecord(1, record, 0, 3);
        } else {
          store.addRecord(record, 0, 3);
        }
      }
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
}
