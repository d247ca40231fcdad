/*
 * Runs one timed round of a conveyor sorting game: coloured blocks spawn at random on a belt, ride
 * right and fall off the end for a penalty, unless the player presses 1, 2 or 3 to have the cursor
 * grab the block beneath it and carry it to that shelf. Key callbacks only record pressedKey, and
 * the game thread in run calls handleInput, updateTiles, animateMove, updateSlots and
 * adjustScrollSpeed every 40 ms before repainting. Small integer codes in each sprite's visible
 * field serve as per-sprite state machines. When the timer reports time up, the sprites are
 * released and either a result screen or the stats loop follows.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen implements Runnable
{
  /**
   * Set when the timer runs out; it ends the loop in run and stops paint from drawing the
   * playfield.
   */
  private boolean gameOver;           // 游戏结束标志
/**
 * False until initGame has finished in run, so key callbacks cannot touch sprites that do not
 * exist yet.
 */
private boolean ready;              // 输入处理就绪标志
private TileLayer background;       // 背景图层
private Sprite backgroundOverlay;   // 底层区域的背景
private Sprite cloudsSprite;        // 背景动画精灵

// 游戏主循环更新后的数据
private int yOffset, xOffset;       // 块相对于光标的偏移
/**
 * Indexed by colour 0 to 2 with values 7, 3 and 5; used for pickup and delivery rewards, mismatch
 * and fall penalties, and the shelf bonus.
 */
protected byte[] weights;           // 每种颜色的分值权重
private Counter scoreCounter;       // 分数窗口计数器
private Counter timerCounter;        // 时间窗口计数器
private int bonusScore = 0;         // 奖励分数
private Sprite cursor;              // 搬运块的光标
private int initX;                  // 光标的起始位置
private int initY;
/**
 * Signed distance of the current leg; on arrival both are negated, so the same values drive the
 * trip home.
 */
private int distX;              // 运动的长度和方向
private int distY;
/**
 * True when the horizontal distance exceeds the vertical one; that axis then advances 11 pixels
 * per step and the other is interpolated.
 */
private boolean xLeads;
/**
 * Frames left to pause at a shelf while the cursor is in state 4.
 */
private int delayTimes;
/**
 * Last key not yet consumed; -255 stands for no key and is restored on release and when a drop
 * starts.
 */
private int pressedKey;             // 用户输入
/***********************************************************************/

private int movSpeed;               // 块的移动速度
private Sprite[] shelves;           // 三个彩色的货架精灵
/**
 * Block index divided by 3 gives its colour (0 to 2, 3 to 5, 6 to 8); visible 0 is idle, 1 riding
 * the belt, 2 falling off its end, 3 carried.
 */
private Sprite[] blocks;            // 传送带上的9个块精灵

/**
 * Colour of the delivery in progress, used on arrival to choose the cursor frame and the shelf to
 * advance.
 */
private int selectedColor;          // 当前搬运的颜色（-1=无）
private Sprite shelfFill;           // 块掉落时显示的精灵
/**
 * Counts down on every frame in updateTiles; the fall sprite is hidden only when it reaches
 * exactly zero, so it matters only after a fall sets it to 8.
 */
private int fillTimes;              // 掉落精灵剩余的显示帧数
/**
 * A block may spawn only once createInterval exceeds this limit; adjustScrollSpeed changes it as
 * time runs out.
 */
private int maxCreateInterval = 10;  // 创建新块所需的最小间隔
private int createInterval = 10;     // 最后一次创建块后的运行时间

/**
 * Non-negative while a delivery is under way; dropPiece refuses new drops until arrival resets it
 * to -1.
 */
private int carriedBlock = -1;       // 光标正在搬运的块索引（-1=无）
private boolean inited = false;      // 资源已初始化标志

public static boolean loaded;

/**
 * The b2 overlay shown here stays up until run calls clearScreens.
 */
public GameScreen()                  // 显示初始化屏幕
{
    ready = false;
    System.gc();
    BaseScreen.showMessage("b2");   
    System.gc();
}

/**
* Initialises sprites and resources for the game.
*/
private void initGame()
{
    System.gc();

    // 创建背景和最近的精灵
    background = new TileLayer("d", true);
    // The scrolling background covers the top 176 rows; the bottom strip from y 176 holds
    // backgroundOverlay and the two counters at y 186.
    background.height = 176;
    System.gc();
    backgroundOverlay = new Sprite("e", 176, 1, true);
    backgroundOverlay.y = 176;
    System.gc();
    cloudsSprite = new Sprite("n", 1);
    cloudsSprite.y = 95;
    System.gc();
    scoreCounter = new Counter("x", 5, 0, 10, 6, 186, 0, 1);  //分数
    // The timer reuses the score counter's digit graphics and starts at 90 with four digits; its
    // value drives adjustScrollSpeed and the end of the round.
    timerCounter = new Counter(scoreCounter, 4, 90, 10, 126, 186, 2, 1);         //时间
    System.gc();

 
    // 三个货架精灵。
    shelves = new Sprite[3];
    shelves[0] = new Sprite("h1", 1);
    System.gc();
    shelves[1] = new Sprite("d1", 1);
    System.gc();
    shelves[2] = new Sprite("m", 1);
    System.gc();
    // Home heights 138, 142 and 142 must match the return check in updateSlots.
    shelves[0].setPosition(3, 138);
    shelves[1].setPosition(58, 142);
    shelves[2].setPosition(115, 142);
    // 块掉落时显示的精灵。
    shelfFill = new Sprite("i", 0);
    shelfFill.setPosition(138, 131 );
    fillTimes = 0;
    System.gc();

    // 传送带上的九个块精灵，每种颜色三个。
    blocks = new Sprite[9];
    blocks[0] = new Sprite("g1", 0);
    System.gc();
    // These belt heights, 72, 78 and 74 per colour, must match the ones updateTiles uses when it
    // respawns a block.
    blocks[0].y = 72;
    blocks[1] = new Sprite(blocks[0], 0);
    blocks[1].y = 72;
    blocks[2] = new Sprite(blocks[0], 0);
    blocks[2].y = 72;
    
    blocks[3] = new Sprite("c1", 0);
    System.gc();
    blocks[3].y = 78;
    blocks[4] = new Sprite(blocks[3], 0);
    blocks[4].y = 78;
    blocks[5] = new Sprite(blocks[3], 0);
    blocks[5].y = 78;
    blocks[6] = new Sprite("l", 0);
    System.gc();
    blocks[6].y = 74;
    blocks[7] = new Sprite(blocks[6], 0);
    blocks[7].y = 74;
    blocks[8] = new Sprite(blocks[6], 0);
    blocks[8].y = 74;
    movSpeed = 4;
    
    // 光标精灵将移动到三个货架。
    cursor = new Sprite("u1", 0);
    // Home position (59, 74) with frame 3; the drop distances are measured from here and
    // animateMove brings the cursor back to it.
    cursor.setPosition(59, 74);
    cursor.setFrame(3);
    weights = new byte[3];
    weights[0] = 7;
    weights[1] = 3;
    weights[2] = 5;
    
    inited = true;
    gameOver = false;
    System.gc();
}

/**
* 按键按下处理。软键请求退出，结果画面显示时按键将其关闭。
*/
public void onKeyPressed(int key)
{
  // 确保游戏线程已经准备就绪。
if (!ready)
    {
    return;
    }
    
  // While the result loop runs or the game is over, any key clears loopActive, which ends the loop
  // in showStats.
  if (loopActive || gameOver)
    {
    // 关闭结果画面。
    loopActive = false;
    }
  else
    {
    switch (key)
      {
      // Codes -6 and -7 start the quit handshake instead of being stored.
      case -6:	
      case -7:
        requestQuit();
        break;
        
      default:           // 记录其他按键
if (key != pressedKey)  // 如果不在按键重复中。
          {
            pressedKey = key;
          }
      }
    }
}

/**
* 按键重复处理：记录按键供游戏线程处理。
*/
public void onKeyRepeated(int key)
{
  // 确保游戏线程已经准备就绪。
if (!ready)
    {
    return;
    }

  // A repeat re-arms pressedKey only after handleInput has consumed it, so holding 1, 2 or 3
  // repeats the drop once the cursor is home again.
  if (key != pressedKey)  // 如果不在按键重复中。
    {
      pressedKey = key;
    }
}

/**
* Handles key releases.  The input is reset.
*/
public void onKeyReleased(int key)
{
  // Ensure the game thread is ready.
if (!ready)
    {
    return;
    }

  // Releasing discards any key still pending, so a press made while the cursor is away is lost if
  // it is released before the cursor returns.
  pressedKey = -255;
}

/**
* Handles game inputs.
*/
private void handleInput()
{
  // Keys other than 1, 2 and 3 stay in pressedKey untouched; a number key is cleared before
  // dropPiece, so it fires once.
  if (cursor.visible == 1)  // 光标停在原位时才接受输入
    {
    switch (pressedKey)
      {
      case Canvas.KEY_NUM1:  // ... 3 shelf locations
pressedKey = -255;  
        dropPiece(0);
        break;

      case Canvas.KEY_NUM2:
        pressedKey = -255;  
        dropPiece(1);
        break;

      case Canvas.KEY_NUM3:
        pressedKey = -255;  
        dropPiece(2);
        break;
      }
    }
}

/**
* 把光标下与所选货架颜色相同的块交给光标搬运到该货架。
*
* 颜色不符的块被丢弃并扣分。
*/
public void dropPiece(int shelf)
{
    if (carriedBlock != -1) return;

    carriedBlock = -1;
    initX = cursor.x;
    initY = cursor.y;
    
  // 定位相应颜色的块。
int ndx = -1;
  for (ndx = 0; ndx < 9; ndx++)
    {
    // Only blocks on the belt whose x lies in [cursor.x - 9, cursor.x + 26) qualify; with the
    // cursor at home that is x 50 to 84.
    if (blocks[ndx].visible == 1 && blocks[ndx].x >= cursor.x - 9 && blocks[ndx].x < cursor.x + 26)
		{
      // Block colour is ndx / 3; only the first block in range is examined, because both branches
      // end at the break.
      if (ndx / 3 == shelf)
			{
			blocks[ndx].visible = 3;          // 分配块。
        carriedBlock = ndx;
        selectedColor = shelf;
 scoreCounter.adjust(weights[shelf]);  
        playSound(0);
        }
      else                          
{
        // 否则，无法选择块。
blocks[ndx].visible = 0;
        // A mismatch removes the block and costs both weights, for example shelf 0 with a colour 2
        // block loses 7 + 5 = 12, and no move starts because carriedBlock stays -1.
        scoreCounter.adjust(-(weights[shelf] + weights[ndx/3]));    // 惩罚。
playSound(2);        
        shelves[shelf].setFrame(0);   // 货架重置为初始帧
        selectedColor = -1;
        }
  	  break;
      }
    }
                            
    if (carriedBlock != -1)
	{
		int targetX;             // 目标货架的水平位置
		switch (shelf)         // 块相对于光标的偏移。
{
		// targetX is the cursor x that the leg aims for; the offsets place the block under the
		// cursor for each pairing of shelf and colour.
		case 0: targetX = 23;      //货架0定位。
if (ndx < 3)
          {
          xOffset = 2; yOffset = 27;
          }
        else if (ndx < 6)
          {
          xOffset = 2; yOffset = 33;
          }
        else
          {
          xOffset = 4; yOffset = 30;
          }
        break;

      case 1:                  // 货架1
        targetX = 58; 
        if (ndx < 3)
          {
          xOffset = 18; yOffset = 35;
          }
        else if (ndx < 6)
          {
          xOffset = 17; yOffset = 37;
          }
        else
          {
          xOffset = 20; yOffset = 37;
          }
        break;

      default: // 货架2
        targetX = 85;  
        if (ndx < 3)
          {
          xOffset = 37; yOffset = 27;
          }
        else if (ndx < 6)
          {
          xOffset = 35; yOffset = 32;
          }
        else
          {
          xOffset = 37; yOffset = 28;
          }
        break;
      }

    // The cursor takes the shelf's frame; the block is first placed 16 pixels left of and 50 below
    // its carry offset, and animateMove, later in the same frame, moves it to the plain offset.
    cursor.setFrame(shelf);
    // 把块放到光标处。
blocks[carriedBlock].setPosition(cursor.x + xOffset - 16, cursor.y + yOffset + 50);
    // From home (59, 74) to shelf 0: distX -36 and distY 6, so xLeads is true.
    distX = targetX - cursor.x;   // 到目标货架的水平距离
// Every leg aims at y 80; shelf 2 gives distX 85 - 59 = 26 against distY 6, so x leads there too.
distY = 80 - cursor.y;

    xLeads = (Math.abs(distX) > distY);
// 光标开始移动。
cursor.visible = 2;
    }
}

/**
* Animate the sprites when instructed.
*/
private void animateMove()
{
  // Cursor states: 1 home, 2 outbound, 4 paused at the shelf, 3 returning; state 4 counts
  // delayTimes down from 2 and switches to 3 on the second frame.
  if (cursor.visible == 4)
    {
    if (--delayTimes == 0)
      {
      cursor.visible = 3;
      }
    }
  else if (cursor.visible != 1)           // 光标正在移动
{
    if (xLeads)                       // 水平为主方向
{
      cursor.x += 11 * ((distX < 0) ? -1 : 1);
// The trailing axis is interpolated with integer division from the distance covered on the leading
// one; for shelf 0 the x steps 48, 37, 26, 15 give y 75, 77, 79, 81.
cursor.y = initY + (Math.abs(cursor.x - initX) * Math.abs(distY) / Math.abs(distX)) * ((distY < 0) ? -1 : 1);
}
    else
      {
      cursor.y += 11 * ((distY < 0) ? -1 : 1);
cursor.x = initX + (Math.abs(cursor.y - initY) * Math.abs(distX) / Math.abs(distY)) * ((distX < 0) ? -1 : 1);
}

    if (carriedBlock != -1)               // 块随光标移动。
{
      blocks[carriedBlock].setPosition(cursor.x + xOffset, cursor.y + yOffset);
    }

    // The leg ends on the first step that reaches or passes its target; for shelf 0 that is x 15,
    // past the target 23, and the reversed leg from (15, 81) lands back on (59, 74).
    if ((xLeads && distX > 0 && cursor.x >= initX + distX) ||
        (distX < 0 && cursor.x <= initX + distX) ||
        (!xLeads && distY > 0 && cursor.y >= initY + distY) ||
        (distY < 0 && cursor.y <= initY + distY))
      {
      if (cursor.visible == 2)
        {
        // 到达货架，准备沿原路返回。
        initX = cursor.x;
        initY = cursor.y;  
        distX = -distX;
        distY = -distY;
        cursor.visible = 4;               // 在这个位置延迟。
delayTimes = 2;
        cursor.setFrame(selectedColor);        
        blocks[carriedBlock].visible = 0; // 隐藏块

        // carriedBlock is freed at the shelf, but no new drop starts before the return, because
        // handleInput waits for cursor state 1.
        carriedBlock = -1;

        // 更新货架状态。
if (selectedColor != -1)
          {
          // 货架装满时滑出
if (shelves[selectedColor].frame == 5 && shelves[selectedColor].visible == 1)
            {
            // Frame 5 is the last fill frame, so the shelf switches to frame 6 and state 2 to
            // slide out for a bonus; other shelves advance one frame, also while sliding back in
            // state 3, but not while sliding out.
            shelves[selectedColor].setFrame(6);
            shelves[selectedColor].visible = 2;
            }
          // 否则前进到下一帧
else if (shelves[selectedColor].visible == 1 || shelves[selectedColor].visible == 3)
            {
            shelves[selectedColor].nextFrame();
            }
          // The delivery adds the weight a second time, so a colour 1 block earns 3 at pickup and
          // 3 here.
          scoreCounter.adjust(weights[selectedColor]);  
          }
        }

      else
        {
        // 返回原位。
        cursor.visible = 1;
        cursor.setFrame(3);
        carriedBlock = -1;
}
      }
    }
}

/**
* 更新传送带上的块。
*/
private void updateTiles()
{
  int i;

  // When nextFrame returns 3 the cloud animation is reset to frame 0.
  if (cloudsSprite.nextFrame() == 3)
    {
    cloudsSprite.setFrame(0);
    }

  // Spawning needs createInterval above the limit and then a 2 or 3 from nextRandom(4); up to nine
  // random picks look for an idle block, and createInterval restarts only when one is found.
  if (++createInterval > maxCreateInterval && nextRandom(4) > 1)
    {
    for (i = 0; i < 9; i++)             // 随机生成新块
{
      int ndx = nextRandom(9);
      if (blocks[ndx].visible == 0)
        {
        createInterval = 0;
        blocks[ndx].x = -16;                
        if (ndx < 3)    blocks[ndx].y = 72;           // 每种块的高度
else if (ndx < 6)   blocks[ndx].y = 78;
        else                blocks[ndx].y = 74;
        blocks[ndx].visible = 1;
        break;
        }
      }
    }

	for (i = 0; i < 9; i++)                 // 移动块
{
    switch (blocks[i].visible)
      {
      // Belt blocks move movSpeed pixels right and start falling at x 140; falling blocks drift 1
      // pixel right and 4 down per frame.
      case 1: blocks[i].x += movSpeed;
        if (blocks[i].x >= 140)
          {
          blocks[i].visible = 2;
          }
        break;

    case 2: blocks[i].x += 1;
        blocks[i].y += 4;
        // A colour 0 block that starts its fall at y 72 reaches 116 after 11 steps; the fall then
        // costs five times the weight, 35 for colour 0.
        if (blocks[i].y >= 116)
          {
          blocks[i].visible = 0;                 
          scoreCounter.adjust(-weights[i / 3] *5);  
          shelfFill.visible = 1;                 // 显示块掉落动画
shelfFill.setFrame(i/3);
          fillTimes = 8;
          playSound(9);
          }
        break;          
      }
    }

  if (--fillTimes  == 0)
    {
    shelfFill.visible = 0;
    }
}

/**
* 更新滑出和滑回的货架精灵
*/
public void updateSlots()
{
  for (int i = 0; i < 3; i++)
	{
		switch (shelves[i].visible)
		{
    // Shelves slide out and back in 7-pixel steps: from 138 a shelf leaves at 180 and returns
    // exactly to 138, and from 142 it leaves at 177 and returns to 142, which the equality check
    // relies on.
    case 2: shelves[i].y += 7;
        if (shelves[i].y > 176)
          {
          shelves[i].setFrame(0);
          shelves[i].visible = 3;
          }
        break;

      case 3: shelves[i].y -= 7;
        if (shelves[i].y == ((i == 0) ? 138 : 142))
          {
          shelves[i].visible = 1;
          // bonusScore is kept apart from scoreCounter and is only passed to showStats.
          bonusScore += weights[i] * 5;          
          }
        break;          
      }
    }
}

/**---------------------------- 游戏渲染 ----------------------------------------*/

/**
绘制游戏画面；显示覆盖层时改为绘制覆盖层。
*/
public void paint(Graphics g)
{
  // The first Graphics is kept in the static field shared with BaseScreen; run clears it when the
  // round ends.
  if (graphics == null)
    {
    graphics = g;
    }

// While an overlay is up the playfield is not drawn at all, and after gameOver nothing is drawn
// here unless an overlay is set.
if (overlayShown)
  {
  directGraphics = DirectUtils.getDirectGraphics(g);
  paintOverlays(g);
  }
else if (inited)
	{
	// 绘制游戏画面。
	if (!gameOver)
		  {
	  // Drawn back to front: background, clouds, belt blocks, cursor, fall sprite, shelves, then
	  // the bottom strip with the counters on top.
	  background.drawScrolled();

	  cloudsSprite.draw();

	  for (int i = 0; i < 9; i++)
		{
	    blocks[i].draw();
		}
	  cursor.draw();
	  shelfFill.draw();
	  
	  for (int i = 0; i < 3; i++)
		  {
	      shelves[i].draw();
		  }

      backgroundOverlay.drawOnCanvas();
      scoreCounter.draw();
	  timerCounter.draw();
      
      // Removes any translation and clip left by the drawing above, so later painting starts from
      // the full screen.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(0, 0, 176, 208);  // 重置以防止剪切。
	  }
  }
}

/**
* 根据计时器的值调整块的速度和生成间隔。
*/
private void adjustScrollSpeed()
{
  int timeLeft = timerCounter.getValue();
  // The speed stays 4 while the timer reads 80 or more; below 80 it is 8 with limit 10, below 50
  // it is 9 with limit 11, and below 30 it stays 9 with limit 10.
  if (timeLeft < 80)
    {
    movSpeed = 8;
    maxCreateInterval = 10;
    if (timeLeft < 50)
      {
      movSpeed = 9;
      maxCreateInterval = 11;
      if (timeLeft < 30)
        {
        movSpeed = 9;
        maxCreateInterval = 10;
        }
      }
    }
}

/**
* 游戏循环启动，然后检查用户输入
*/
public void run()
{
    System.gc();
    midlet.canvas.repaint();  // 显示加载画面。
midlet.canvas.serviceRepaints();
	// clearScreens sleeps 1.8 seconds with the b2 overlay visible and then removes it before
	// initGame builds the playfield.
	clearScreens();
    
    initGame();
    
    int lastTurn = 0;
    pressedKey = -255;
    cursor.visible = 1;
    System.gc();

    startTime = System.currentTimeMillis();
    timerCounter.updateClock();
    // ready is raised only now, after initGame and the cursor reset, so earlier key events are
    // ignored.
    ready = true;                       // 输入处理准备

    playSound(7);

midlet.canvas.repaint();
    midlet.canvas.serviceRepaints();
	

    while (!gameOver)
      {
	  // While the canvas is hidden no game step runs, but the quit check below still does.
	  if (midlet.canvas.visible)
		{
        if (timerCounter.getValue() != lastTurn)
          {
          lastTurn = timerCounter.getValue();
          // Sound 4 plays once each time the timer value changes while it is below 6.
          if (lastTurn < 6)  playSound(4);
  }

	    if (timerCounter.updateClock())
            {   // 时间到，游戏结束。
gameOver = true;            // 停止渲染游戏。
midlet.canvas.repaint();  // 确保游戏被绘制。
  			midlet.canvas.serviceRepaints();            
            try { Thread.sleep(500); }
            catch (Exception e) { }     // 忽略错误      
            }
          else
            {
            try 
              {
              // Input comes first, so a drop started this frame already moves in animateMove
              // before the repaint; the 40 ms sleep sets the frame pace.
              handleInput();
              updateTiles();
              animateMove();
              updateSlots();
              adjustScrollSpeed();              
              midlet.canvas.repaint();
	          midlet.canvas.serviceRepaints();
              Thread.sleep(40);         // 每帧间隔
              }
            catch (Exception e) 
              { 
              // 忽略错误。
}
            }

      // If the thread is stopped during a quit, everything is released and run returns without a
      // result screen or a call to levelFinished.
      if (!waitForQuit())
          {
          // 确保所有资源被释放
inited = false;
          background = null;
          backgroundOverlay = null;
		  cloudsSprite = null;
          
          for (int i = 0; i < 9; i++)
            {
            blocks[i] = null;
            }

          cursor = null;
          shelfFill = null;

          for (int i = 0; i < 3; i++)
            {
            shelves[i] = null;
            }

          scoreCounter = null;
          timerCounter = null;
weights = null;

          graphics = null;
          System.gc();
          return;
          }
		}
  }

    inited = false;
    background = null;
    backgroundOverlay = null;
	cloudsSprite = null;
    
    for (int i = 0; i < 9; i++)
      {
      blocks[i] = null;
      }

    cursor = null;
    shelfFill = null;

    for (int i = 0; i < 3; i++)
      {
      shelves[i] = null;
      }

    // scoreCounter is kept until after the result is shown, because both branches below read its
    // value.
    timerCounter = null;
    // 释放其余精灵。
weights = null;
    System.gc();

    // 显示结果画面。
    if (!midlet.inCampaign)
      {
      
      // Outside a campaign a positive score counts as a win, and the result stays up for the 1.8
      // second pause in clearScreens.
      showResult(scoreCounter.getValue() > 0);
      midlet.canvas.repaint();  
	  midlet.canvas.serviceRepaints();      
      clearScreens();
      }
    else
      {
      // In a campaign, showStats blocks this thread until a key press clears loopActive.
      showStats(scoreCounter.getValue(), bonusScore, scoreCounter.getValue() > 0);
      }

    graphics = null;
    scoreCounter = null;
    System.gc();
    // levelFinished is reached only after the result or stats screen has been dismissed.
    midlet.levelFinished(false);
}
}
