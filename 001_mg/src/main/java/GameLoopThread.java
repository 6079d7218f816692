import com.mg.TextCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Runs the main loop: each tick it dispatches at most one pending key, refreshes the view and
 * repaints, then sleeps for whatever is left of repaintDelay. state and canvas must be set before
 * start(), because run() uses them on the first tick.
 */
public class GameLoopThread extends Thread 
{
	public static boolean printing = false, busy = false;	
	DictionaryScreen state = null;								
	ScrollMenuCanvas canvas = null;							
	long startTime = System.currentTimeMillis();			
	static int counter = 0; 
	static boolean capsLock = false; 
	public static long lastKeyTime = 0;	
	public void run() 
	{
		long beginTime, timeDiff, sleepTime,sleepTime2;			
		sleepTime = sleepTime2 = 0;											
		while (true) 
		{
			beginTime = System.currentTimeMillis();
			try
			{			
				//-66666 表示沒有待處理的按鍵
				if (state.unsetMarker != -66666)
				{
					// Only one pending key is handled per tick. If dispatchKey throws, the reset
					// below is skipped and the same key is dispatched again on the next tick.
					dispatchKey(state.unsetMarker);
					state.unsetMarker = -66666;
				}
				refreshView();
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			//可用記憶體不足時，先完成重畫再釋放資源
			if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory()/8)
			{
				// Pending paints finish before collectGarbage, so a paint in progress does not
				// meet released resources. This runs when under an eighth of the heap is free,
				// e.g. less than 256 KB free out of 2 MB.
				canvas.serviceRepaints();
				state.collectGarbage();
			}
			canvas.repaint();				

			// Gives other threads, such as the one posting keys, a turn before the timing below.
			yield();			
			// 計算睡眠時間差，如果時間差為負值，代表 refreshView() 與 repaint() 所花的時間
			// 過久，已經到達或超過下次應呼叫 repaint() 的時間，所以我們直接進行下次畫面更新
			timeDiff = (System.currentTimeMillis() - beginTime);
			// Sleeps only for the rest of the frame. With repaintDelay 100, a 30 ms tick sleeps 70
			// ms. A 120 ms tick gives -20, so the next tick starts at once.
			sleepTime = state.animationDelay - timeDiff;
			
			if (sleepTime > 0) 
			{
				try 
				{
					// An interrupted sleep is ignored and the loop simply carries on.
					sleep(sleepTime);
				} catch (Exception ex) 
				{					
				}
			}
		}
	}

	/** 重新整理遊戲畫面需顯示的所有資訊**/
	public void refreshView() 
	{
		//檔案查尋模式，要等程式有足夠的初始化時間
		switch (state.screenMode)
		{
		case 9:			
			// Mode 9 waits at least 2000 ms after drawStartTime, and for initialization to finish,
			// before it looks for the data file.
			if (System.currentTimeMillis()-state.screenTime >2000 && !state.loading)
			{
				if (state.flagCK)
				{
					state.locateDataFile();
					if (state.voiceFileFound)
					{						
						state.setScreenMode(0);
					}else if (state.voiceDisabled)
					{
						state.setScreenMode(0);
					}
					else
					{
						state.setScreenMode(4);
					}
				}
			}			
			break;
		case 0:
			// A composed character is committed, then searched, 1500 ms after its key was pressed.
			if (state.inputPart3.length() > 0 && System.currentTimeMillis() - state.lastDrawTime >= 1500)
			{
				commitInput();
				state.beginSearch(false);
			}
			break;
		}	
		
		if (state.busy)
		{
			// While loading, only a 12-pixel strip at y 130 across the full width is repainted.
			canvas.repaint(0,130, canvas.screenWidth,12);
		}else
		{
			canvas.repaint();
		}
	}	
	/**
	 * Appends the character being composed (inputPart3) to the committed text (inputPart1). It
	 * then resets the cycle state of all nine keys and replaces the result list with an empty
	 * 100-slot buffer. A word that starts from empty text also clears selectedIndex to -1.
	 */
	public void commitInput()
	{
		if ((state.inputPart1.length()==0)&&(state.inputPart3.length()>0))
		{
			state.voiceId = -1;
		}
		state.inputPart1 = new StringBuffer().append(state.inputPart1).append(state.inputPart3).toString(); 	
		state.selectedRow = 0;
		state.resultsReady = false;
		for (short r=0;r<9;r++)
		{
			state.keyPressCounts[r] = 0;
			state.keyPressStates[r] = 0;
		}
		state.inputPart3 = "";			
		state.candidateOffset = 0;
		state.resultItems = null;
		state.resultItems = new StringBuffer[100];
		state.flagCa = false;
	}
	/** 選單畫面的按鍵處理 */
	public void handleMenuKey(int keyCode) throws Exception
	{ 
		int gameAction = -1;
		// Digits 2 to 9, the soft keys and clear never go through getGameAction, so gameAction
		// stays -1 for them. On handsets that map 2, 4, 5, 6 and 8 to directions and fire, this
		// keeps a digit press from also moving the selection. Keys 0 and 1 are still translated.
		// The same filter recurs in every handler below.
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			gameAction = state.displayCanvas.getGameAction(keyCode);
		}

		if (keyCode == TextCanvas.SOFT_KEY_RIGHT)
		{
			state.setScreenMode(state.previousScreenMode);
		}
		else if (keyCode == TextCanvas.SOFT_KEY_LEFT||(gameAction == TextCanvas.GAME_FIRE))
		{
			// Left soft and fire both run the highlighted menu action. Up and down are handled
			// after the switch.
			int selectedAction =  canvas.getSelectedId();
			
			switch (selectedAction)
			{
			case 1:
				Oxford_Dict.instance.exitApp();
				break;
			case 2:				
				state.setScreenMode(5);
				break;
			case 3:			
				state.setScreenMode(4);
				break;			
			case 4:
				state.initialWord = state.inputPart1;
				state.setScreenMode(2);
				break;
			case 5:
				state.initialWord = state.inputPart1;
				state.setScreenMode(1);
				break;	
			case 6:			
				state.setScreenMode(0);				
				break;			
			case 7:
				// Case 7 has two roles. From any screen other than 2, it saves a bookmark for the
				// current selection and goes back. From screen 2, it opens the highlighted
				// bookmark and records it again.
				if (state.previousScreenMode != 2)
				{
					if (state.wordIndexes[state.indexSlot] != null)
					{
						// Uses the offset and length stored at selectedRow in the current index
						// bucket, so selectedRow must lie inside that bucket's arrays. Without a
						// bucket, the last search values are saved instead.
						state.saveBookmark(state.dataFileName,state.wordIndexes[state.indexSlot].positions[state.selectedRow],state.wordIndexes[state.indexSlot].sizes[state.selectedRow],state.voiceId,state.bookmarkSlot);
					}else
					{
						state.saveBookmark(state.lastSearchRaw,state.lastOffset,state.lastLength,state.lastIndex,state.bookmarkSlot);
					}
					state.setScreenMode(state.previousScreenMode);				
					break;
				}
				// Guards against an empty or shrunken bookmark list. Entry columns 0 to 5 are
				// passed in the order restoreBookmark expects, and columns 2 to 4 must parse as
				// integers.
				if (state.selectedRow < state.records.length)
				{
					state.inputPart1 = state.records[state.selectedRow][0].toString();
					state.restoreBookmark(state.records[state.selectedRow][0].toString(),state.records[state.selectedRow][5].toString(),state.records[state.selectedRow][1].toString(),
							Integer.parseInt(state.records[state.selectedRow][2].toString()),Integer.parseInt(state.records[state.selectedRow][3].toString()),Integer.parseInt(state.records[state.selectedRow][4].toString()));
					state.addBookmarkEntry(state.lastSearchRaw,state.lastOffset,state.lastLength,state.lastIndex,state.bookmarkSlot,state.records[state.selectedRow][0].toString(),state.records[state.selectedRow][5].toString());
				}
				break;			
			case 8:
				state.deleteBookmarkItem(state.selectedRow);
				break;
			case 9:
				state.deleteHistoryItem(state.selectedRow);
				break;
			case 10:
				state.setScreenMode(7);
				break;
			case 11:			
				state.setScreenMode(0);	
				break;
			case 12:
				state.clearBookmarks();
				state.setScreenMode(1);	
				break;				
			case 13:
				// Cases 13, 14 and 16 share a rule: with results ready and coming from screen 0,
				// they save a bookmark and go back instead of switching screens.
				if (state.resultsReady && state.previousScreenMode == 0)
				{
					if (state.wordIndexes[state.indexSlot] != null)
					{
						state.saveBookmark(state.dataFileName,state.wordIndexes[state.indexSlot].positions[state.selectedRow],state.wordIndexes[state.indexSlot].sizes[state.selectedRow],state.voiceId,state.bookmarkSlot);
					}
					else
					{
						state.saveBookmark(state.lastSearchRaw,state.lastOffset,state.lastLength,state.lastIndex,state.bookmarkSlot);
					}
					state.setScreenMode(state.previousScreenMode);	
					break;
				}
				state.setScreenMode(1);	
				break;
			case 14:
				if (state.resultsReady && state.previousScreenMode == 0)
				{
					if (state.wordIndexes[state.indexSlot] != null)
					{
						state.saveBookmark(state.dataFileName,state.wordIndexes[state.indexSlot].positions[state.selectedRow],state.wordIndexes[state.indexSlot].sizes[state.selectedRow],state.voiceId,state.bookmarkSlot);
					}
					else
					{
						state.saveBookmark(state.lastSearchRaw,state.lastOffset,state.lastLength,state.lastIndex,state.bookmarkSlot);
					}
					state.setScreenMode(state.previousScreenMode);	
					break;
				}
				state.setScreenMode(10);	
				break;
			case 15:
				state.setScreenMode(2);	
				break;
			case 16:
				if (state.resultsReady && state.previousScreenMode == 0)
				{
					if (state.wordIndexes[state.indexSlot] != null)
					{
						state.saveBookmark(state.dataFileName,state.wordIndexes[state.indexSlot].positions[state.selectedRow],state.wordIndexes[state.indexSlot].sizes[state.selectedRow],state.voiceId,state.bookmarkSlot);
					}
					else
					{
						state.saveBookmark(state.lastSearchRaw,state.lastOffset,state.lastLength,state.lastIndex,state.bookmarkSlot);
					}
					state.setScreenMode(state.previousScreenMode);	
					break;
				}
				state.setScreenMode(11);	
				break;
			case 17:
				state.clearHistory();
				state.setScreenMode(2);	
				break;			
			case 18:
			{
				//切換畫面前先記下旗標，切換後再反轉
				boolean listFlag = state.flagBx;
				boolean resultFlag = state.flagBN;
				state.setScreenMode(state.previousScreenMode);
				if (state.screenMode == 2)
				{
					state.flagBN = !resultFlag;
					break;
				}
				if (state.screenMode == 1)
				{
					state.flagBx = !listFlag;
					break;
				}
				state.flagCa = !state.flagCa;
				break;
			}
			case 19:
				state.setScreenMode(12);	
				break;
			default:				
				break;
			}
		}
		if (gameAction == TextCanvas.GAME_DOWN)
		{
			canvas.nextItem();
		}
		else if (gameAction == TextCanvas.GAME_UP)
		{
			canvas.previousItem();
		}	
	}
	public void handleListKey(int keyCode) throws Exception
	{ 
		// Key 1 opens or closes the input overlay (flagBx). While it is open, clear also closes
		// it, and so does fire. Fire can only be detected for keys outside the digit and soft-key
		// filter.
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			int gameAction = state.displayCanvas.getGameAction(keyCode);
			if (state.flagBx)
			{
				if (keyCode == Canvas.KEY_NUM1 || keyCode ==TextCanvas.CLEAR_KEY || gameAction == TextCanvas.GAME_FIRE)
				{
					state.flagBx = !state.flagBx;
					return;
				}
			}
			else if (keyCode == Canvas.KEY_NUM1)
			{
				state.flagBx = !state.flagBx;
				return;
			}
		}
		else
		{
			if (state.flagBx)
			{
				if (keyCode == Canvas.KEY_NUM1 || keyCode ==TextCanvas.CLEAR_KEY)
				{
					state.flagBx = !state.flagBx;
					return;
				}
			}
			else if (keyCode == Canvas.KEY_NUM1)
			{
				state.flagBx = !state.flagBx;
				return;
			}
		}
		//flagBx 開啟時，除數字鍵外的按鍵交給輸入處理
		if (state.flagBx)
		{
			// Digits 2 to 9 are swallowed here, so while the overlay is open they neither type nor
			// move the list.
			if (keyCode != Canvas.KEY_NUM2&&keyCode != Canvas.KEY_NUM3&&keyCode != Canvas.KEY_NUM4&&keyCode != Canvas.KEY_NUM5&&keyCode != Canvas.KEY_NUM6&&keyCode != Canvas.KEY_NUM7&&keyCode!=Canvas.KEY_NUM8&&keyCode!=Canvas.KEY_NUM9)
			{
				handleTypingKeyAlt(keyCode);
			}
			return;
		}
		
		int gameAction = -1;
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			gameAction = state.displayCanvas.getGameAction(keyCode);
		}
		// Nothing below runs when bookmarkItems is null.
		if (state.records != null)
		{
			if (gameAction != TextCanvas.GAME_FIRE && keyCode != TextCanvas.SOFT_KEY_LEFT)
			{
				if (keyCode == TextCanvas.CLEAR_KEY)
				{
					state.deleteBookmarkItem(state.selectedRow);
				}
				else if (gameAction == TextCanvas.GAME_UP)
				{
					if (state.records.length > 0)
					{
						// Moving up wraps: in a list of 5, row 0 goes to row 4.
						this.state.selectedRow = (this.state.selectedRow-1 < 0 ? state.records.length -1 : this.state.selectedRow-1);
					}
				}
			}
			else
			{
				// Opening an entry also turns the input overlay on.
				if (state.selectedRow < state.records.length)
				{
					state.inputPart1 = state.records[state.selectedRow][0].toString();
					state.restoreBookmark(state.records[state.selectedRow][0].toString(),state.records[state.selectedRow][5].toString(),state.records[state.selectedRow][1].toString(),
							Integer.parseInt(state.records[state.selectedRow][2].toString()),Integer.parseInt(state.records[state.selectedRow][3].toString()),Integer.parseInt(state.records[state.selectedRow][4].toString()));
					state.flagBx = true;
				}
			}
			if (gameAction == TextCanvas.GAME_DOWN)
			{
				if (state.records.length > 0)
				{
					// Moving down wraps: in a list of 5, row 4 goes to row 0.
					this.state.selectedRow  = (this.state.selectedRow + 1) % state.records.length;					
				}
			}
			else if (gameAction == TextCanvas.GAME_LEFT || gameAction == TextCanvas.GAME_RIGHT)           
			{
			}
		}
	}
	 
	public void handleGridKey(int keyCode) throws Exception
	{
		int gameAction = -1;
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9){
			
			gameAction = state.displayCanvas.getGameAction(keyCode);
		}
		// Key 0 leaves the keyboard grid for screen 0 before any other handling.
		if (keyCode == Canvas.KEY_NUM0)
		{
			state.setScreenMode(0);	
			return;
		}
		if (keyCode == TextCanvas.CLEAR_KEY || keyCode == TextCanvas.SOFT_KEY_LEFT ) 
		{
			// Clear and left soft are passed to the typing handler that matches flagCa.
			if (state.flagCa)
			{
				handleTypingKeyAlt(keyCode);
			}
			else
			{
				handleTypingKey(keyCode);
			}
        }		
		if (gameAction == TextCanvas.GAME_UP)
		{
			// keyLayoutA is indexed [cursorCol][cursorRow], and both indices wrap at the ends.
			state.cursorCol  = (state.cursorCol - 1 < 0?state.keyLayoutA.length-1:state.cursorCol - 1);			
			// Keeps the position inside a shorter row by wrapping it: position 8 moved into a row
			// of 7 becomes 1.
			state.cursorRow  = state.cursorRow % state.keyLayoutA[state.cursorCol].length;			
		}
		else if (gameAction == TextCanvas.GAME_DOWN)
		{
			state.cursorCol  = (state.cursorCol + 1 >= state.keyLayoutA.length ? 0 : state.cursorCol + 1);		
			state.cursorRow  = state.cursorRow % state.keyLayoutA[state.cursorCol].length;			
		}
		else if (gameAction == TextCanvas.GAME_LEFT)           
		{
			state.cursorRow  = (state.cursorRow - 1 < 0? state.keyLayoutA[state.cursorCol].length-1: state.cursorRow - 1);			
		}
		else if (gameAction == TextCanvas.GAME_RIGHT)           
		{
			state.cursorRow  =  (state.cursorRow+1 >= state.keyLayoutA[state.cursorCol].length ? 0 : state.cursorRow+1);			
		}
		else if (gameAction == TextCanvas.GAME_FIRE)           
		{
			if (capsLock)
			{
				// Appends the key as stored when capsLock is on, and lowercased otherwise.
				state.inputPart1 = new StringBuffer().append(state.inputPart1).append(state.keyLayoutA[state.cursorCol][state.cursorRow]).toString();
			}
			else
			{
				state.inputPart1 = new StringBuffer().append(state.inputPart1).append(new StringBuffer().append(state.keyLayoutA[state.cursorCol][state.cursorRow]).toString().toLowerCase()).toString();
			}
			// The old array is dropped before collectGarbage so it can be reclaimed before the new
			// 100 slots are allocated. The search then restarts for the longer text.
			state.resultItems = null;
			state.collectGarbage();
			state.resultItems = new StringBuffer[100];
			state.beginSearch(false);			
		}
	}
	public void handleTabKey(int keyCode) throws Exception
	{
		int gameAction = -1;
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			gameAction = state.displayCanvas.getGameAction(keyCode);
		}	
		
		if (keyCode == TextCanvas.SOFT_KEY_LEFT   || (gameAction == TextCanvas.GAME_FIRE))
		{
			// pendingCount picks between two choices: 0 exits the application and 1 goes to screen
			// 0.
			if (state.pendingCount == 0)				
			{
				Oxford_Dict.instance.exitApp();
			}
			else if (state.pendingCount == 1)
			{
				state.setScreenMode(0);
			}
		}
		else if (gameAction == TextCanvas.GAME_LEFT)           
		{
			// Both directions toggle between 0 and 1: left from 0 gives 1, and right from 1 gives
			// 0.
			state.pendingCount  = (state.pendingCount - 1 < 0?1:state.pendingCount - 1);			
		}
		else if (gameAction == TextCanvas.GAME_RIGHT)           
		{
			state.pendingCount  = (state.pendingCount + 1) % 2;			
		}		
	}
	
	
	public void handleNavKey(int keyCode) throws Exception
	{ 
		int gameAction = -1;
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			gameAction = state.displayCanvas.getGameAction(keyCode);
		}	
		if (gameAction == TextCanvas.GAME_DOWN)
		{
			// keyRepeatCount is the highlighted settings row, 0 to 4. It wraps after the changes
			// below, so 4 moving down becomes 0 and 0 moving up becomes 4.
			state.keyRepeatCount++;			
		}
		else if (gameAction == TextCanvas.GAME_UP)
		{
			state.keyRepeatCount--;			
		}
		else if (gameAction == TextCanvas.GAME_LEFT)
		{
			if (state.keyRepeatCount == 0)
			{ 
				state.soundOn = !state.soundOn;	
			}else if (state.keyRepeatCount == 1)
			{
				// settingFlagB stays in 0..2. Left raises it and right lowers it.
				state.fontSizeLevel++;
				if (state.fontSizeLevel > 2) state.fontSizeLevel = 2;

			}
			else if (state.keyRepeatCount == 2)
			{
				state.bookmarkSortByTime = !state.bookmarkSortByTime;

			}
			else if (state.keyRepeatCount == 3)
			{
				state.historySortByTime = !state.historySortByTime;

			}
			else if (state.keyRepeatCount == 4)
			{
				state.autoSpeak = !state.autoSpeak;
				
			}
		}
		else if (gameAction == TextCanvas.GAME_RIGHT)
		{
			if (state.keyRepeatCount == 0)
			{
				state.soundOn = !state.soundOn;
				
			}else if (state.keyRepeatCount == 1)
			{
				state.fontSizeLevel--;
				if (state.fontSizeLevel < 0) state.fontSizeLevel = 0;
			
			}
			else if (state.keyRepeatCount == 2)
			{
				state.bookmarkSortByTime = !state.bookmarkSortByTime;

			}
			else if (state.keyRepeatCount == 3)
			{
				state.historySortByTime = !state.historySortByTime;

			}
			else if (state.keyRepeatCount == 4)
			{
				state.autoSpeak = !state.autoSpeak;
				
			}
		}
		if (state.keyRepeatCount >= 5) state.keyRepeatCount = 0;
		if (state.keyRepeatCount < 0) state.keyRepeatCount = 4;
		
		if (keyCode == TextCanvas.SOFT_KEY_LEFT   )
		{
			// Left soft saves the settings before going back, so the changes survive.
			state.saveSettings();
			state.setScreenMode(state.previousScreenMode);				
		}
		// Paints at once, before returning to the loop, so the changed setting shows immediately.
		state.displayCanvas.repaint();
		state.displayCanvas.serviceRepaints();
	}
	/**
	 * Same flow as handleListKey, but it uses flagBN, and clear removes a history entry rather
	 * than a bookmark.
	 */
	public void handleResultKey(int keyCode) throws Exception
	{ 
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			int gameAction = state.displayCanvas.getGameAction(keyCode);
			if (state.flagBN)
			{
				if (keyCode == Canvas.KEY_NUM1 ||keyCode == TextCanvas.CLEAR_KEY || gameAction == TextCanvas.GAME_FIRE)
				{
					state.flagBN = !state.flagBN;
					return;
				}
			}
			else if (keyCode == Canvas.KEY_NUM1)
			{
				state.flagBN = !state.flagBN;
				return;
			}
		}
		else
		{
			if (state.flagBN)
			{
				if (keyCode == Canvas.KEY_NUM1 ||keyCode == TextCanvas.CLEAR_KEY)
				{
					state.flagBN = !state.flagBN;
					return;
				}
			}
			else if (keyCode == Canvas.KEY_NUM1)
			{
				state.flagBN = !state.flagBN;
				return;
			}
		}
		//flagBN 開啟時，除數字鍵外的按鍵交給輸入處理
		if (state.flagBN)
		{
			if (keyCode != Canvas.KEY_NUM2&&keyCode != Canvas.KEY_NUM3&&keyCode != Canvas.KEY_NUM4&&keyCode != Canvas.KEY_NUM5&&keyCode != Canvas.KEY_NUM6&&keyCode != Canvas.KEY_NUM7&&keyCode!=Canvas.KEY_NUM8&&keyCode!=Canvas.KEY_NUM9)
			{
				handleTypingKeyAlt(keyCode);
			}
			return;
		}
		
		int gameAction = -1;
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			gameAction = state.displayCanvas.getGameAction(keyCode);
		}
		if (state.records != null)
		{
			if (gameAction != TextCanvas.GAME_FIRE && keyCode != TextCanvas.SOFT_KEY_LEFT)
			{
				if (keyCode == TextCanvas.CLEAR_KEY)
				{
					state.deleteHistoryItem(state.selectedRow);
				}
				else if (gameAction == TextCanvas.GAME_UP)
				{
					if (state.records.length > 0)
					{
						this.state.selectedRow = (this.state.selectedRow-1 < 0 ? state.records.length -1 : this.state.selectedRow-1);
					}
				}
			}
			else
			{
				if (state.selectedRow < state.records.length)
				{
					state.inputPart1 = state.records[state.selectedRow][0].toString();
					state.restoreBookmark(state.records[state.selectedRow][0].toString(),state.records[state.selectedRow][5].toString(),state.records[state.selectedRow][1].toString(),
							Integer.parseInt(state.records[state.selectedRow][2].toString()),Integer.parseInt(state.records[state.selectedRow][3].toString()),Integer.parseInt(state.records[state.selectedRow][4].toString()));
					// Opening an entry also turns the input overlay on.
					state.flagBN = true;
				}
			}
			if (gameAction == TextCanvas.GAME_DOWN)
			{
				if (state.records.length > 0)
				{
					this.state.selectedRow  = (this.state.selectedRow + 1) % state.records.length;					
				}
			}
			else if (gameAction == TextCanvas.GAME_LEFT || gameAction == TextCanvas.GAME_RIGHT)           
			{
			}
		}
	}
	
	public void handleInputKey(int keyCode) throws Exception
	{ 	
		int gameAction = -1;

		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			gameAction = state.displayCanvas.getGameAction(keyCode);
		}
		if (state.resultsReady)
		{
			if (gameAction ==  TextCanvas.GAME_UP)
			{
				canvas.scrollRowsUp();
			}
			if (gameAction ==  TextCanvas.GAME_DOWN)
			{
				canvas.scrollRowsDown();
			}	
		}
		if (gameAction == TextCanvas.GAME_RIGHT)
		{
			// prefixText and lineBuffer are the text to the left and right of the cursor. Moving
			// right takes the first character of lineBuffer: "12" and "34" become "123" and "4".
			if (this.state.lineBuffer.length() > 0)
			{
				state.prefixText = new StringBuffer().append(state.prefixText).append(this.state.lineBuffer.substring(0, 1)).toString();
				if (this.state.lineBuffer.length() > 0)
				{
					this.state.lineBuffer = this.state.lineBuffer.substring(1 ,this.state.lineBuffer.length());
				}
				else
				{
					this.state.lineBuffer = "";
				}
			}
		}
		else if (gameAction == TextCanvas.GAME_LEFT)
		{
			if (state.prefixText.length() > 0)
			{
				// Moving left does the reverse: "12" and "34" become "1" and "234".
				this.state.lineBuffer = new StringBuffer().append(state.prefixText.substring(state.prefixText.length()-1 , state.prefixText.length())).append(this.state.lineBuffer).toString();
				if (state.prefixText.length() > 0)
				{
					state.prefixText = state.prefixText.substring(0,state.prefixText.length()-1);
				}
				else
				{
					state.prefixText = "";
				}
			}
		}
		else if (keyCode == TextCanvas.CLEAR_KEY)
		{
			if (state.prefixText.length() > 0)
			{
				// Clear deletes the character before the cursor.
				state.prefixText = state.prefixText.substring(0,state.prefixText.length()-1);
			}
		}
		else if (keyCode == TextCanvas.SOFT_KEY_RIGHT)
		{		
			canvas.openTextInput("電話號碼","",3,9);			
		}
		else if ( keyCode == TextCanvas.SOFT_KEY_LEFT )
		{
			if ((state.prefixText.length() > 0 ||  this.state.lineBuffer.length() > 0) && state.entryLines != null)
			{
				String sendableText = "";
				String normalizedItem;
				for (int i=0;i<state.entryLines.length;i++)
				{
					normalizedItem = state.entryLines[i].toString();
					// A line longer than 2 characters is skipped if it starts with "**". Shorter
					// lines are always kept.
					if (normalizedItem.length() > 2)
					{
						//以 ** 開頭的行略過
						if (normalizedItem.charAt(0) == '*' && normalizedItem.charAt(1) == '*')
						{		
						}else
						{
							if (normalizedItem.length() > 0)
							{
								// One leading +, =, ~ or backslash is stripped before the line is
								// filtered. Each kept line ends with a newline.
								switch (normalizedItem.charAt(0))
								{
								case '+':
									normalizedItem = normalizedItem.substring(1);
									break;
								case '=':
									normalizedItem = normalizedItem.substring(1);
									break;
								case '~':
									normalizedItem = normalizedItem.substring(1);
									break;
								case '\\':
									normalizedItem = normalizedItem.substring(1);
									break;
								}
							}
							sendableText = new StringBuffer().append(sendableText).append(state.cleanText(normalizedItem)).append("\n").toString();
						}
					}
					else
					{
						if (normalizedItem.length() > 0)
						{
							switch (normalizedItem.charAt(0))
							{
							case '+':
								normalizedItem = normalizedItem.substring(1);
								break;
							case '=':
								normalizedItem = normalizedItem.substring(1);
								break;
							case '~':
								normalizedItem = normalizedItem.substring(1);
								break;
							case '\\':
								normalizedItem = normalizedItem.substring(1);
								break;
							}
						}
						sendableText = new StringBuffer().append(sendableText).append(state.cleanText(normalizedItem)).append("\n").toString();					
					}
				}
				try
				{
					// This runs on the loop thread with busy still set. During the 2000 ms sleep
					// below, nothing is repainted by the loop and keys are dropped.
					state.lastResultText =  "傳送中...";
					state.setScreenMode(0);
					state.lastResultText =  "傳送成功";

					try
					{
						sleep(2000);	
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						state.lastResultText = "";
					}
					state.lastResultText = "";
				}catch(Exception ex)
				{
					this.state.lastResultText =  "傳送失敗";
					try
					{
						sleep(2000);	
					}
					catch(Exception ex2)
					{
						ex2.printStackTrace();
						state.lastResultText = "";
					}
					state.lastResultText = "";
				}			
			}
		}
		if (keyCode >= TextCanvas.KEY_NUM0 && keyCode <= TextCanvas.KEY_NUM9)
		{
			// The digit is keyCode minus KEY_NUM0, which relies on KEY_NUM0 to KEY_NUM9 being
			// consecutive codes.
			state.suffixText = new StringBuffer().append("").append(keyCode-TextCanvas.KEY_NUM0).toString();	
		}
		// suffixText is emptied after every call, so a key that is not a digit adds nothing once
		// it has been through here.
		state.prefixText = new StringBuffer().append(state.prefixText).append(state.suffixText).toString();
		state.suffixText = "";
	}
	/**
	 * Multi-tap typing. inputPart1 is the committed text, inputPart3 the character being composed,
	 * inputPart2 the text right of the cursor, and inputPart4 the candidate taken from the
	 * results.
	 */
	public void handleTypingKey(int keyCode) throws Exception
	{		
		int gameAction = -1;
		// In this handler, key 1 only switches flagCa and returns before any typing logic runs.
		if (keyCode == Canvas.KEY_NUM1)
		{
			state.flagCa = !state.flagCa;
			return;
		}
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			gameAction = state.displayCanvas.getGameAction(keyCode);
		}
		// Canvas digit codes run consecutively from 48, so keyCode - KEY_NUM2 maps keys 2 to 9 to
		// slots 0 to 7. A pending character is committed first when a different key with no
		// presses yet is pressed.
		if ((keyCode - Canvas.KEY_NUM2) >= 0)
		{
			if (state.keyPressStates[(keyCode - Canvas.KEY_NUM2)] == 0 && state.inputPart3.length()> 0)
        	{
        		commitInput();
        	}
		}
		else if (keyCode == Canvas.KEY_NUM1)
		{
			if (state.keyPressStates[8] == 0 && state.inputPart3.length() > 0)
			{
				commitInput();
			}
		}
	
		if (keyCode == Canvas.KEY_NUM0)
		{
			state.setScreenMode(7);
			return;
        }
		else if (gameAction == TextCanvas.GAME_UP || gameAction == TextCanvas.GAME_DOWN
     			|| keyCode == TextCanvas.SOFT_KEY_LEFT || keyCode == TextCanvas.SOFT_KEY_RIGHT || keyCode == TextCanvas.CLEAR_KEY || (gameAction == TextCanvas.GAME_FIRE && state.inputPart3.length() == 0))
        {			
			// Recording this key in keyStep makes the next digit count as a change of key.
			state.keyStep = keyCode;	
		
			//如果可已組合的內容沒輸入完，不能用方向鍵來選擇其他內容。
	             	if (state.inputPart3.length() == 0)
	             	{
            		// Fire or left soft adopts the candidate unless it is empty or the "no
            		// results" placeholder. Scrolling is then skipped, by the same test below.
            		if ((gameAction ==  TextCanvas.GAME_FIRE || keyCode == TextCanvas.SOFT_KEY_LEFT ) && state.inputPart4.length() > 0 && state.inputPart4.equals("no results") == false)
            		{   
            			normalizeQuery();
            			state.flagCa = true;
            		} 
            		if (((gameAction ==  TextCanvas.GAME_FIRE || keyCode == TextCanvas.SOFT_KEY_LEFT) && state.inputPart4.length() > 0 && state.inputPart4.equals("no results") == false))
            		{
            			
            		}
            		else
            		{
                		if (gameAction ==  TextCanvas.GAME_UP)
                		{
                			//上捲
                			if (state.resultItems.length > 0 && state.entryLines != null && state.entryLines[0] != null && state.entryLines[0].toString().equals("no results") == false)
                			{
                				if (state.selectedRow-1 >= 0)
                				{
                					state.selectedRow--;
                				}
                				// The result list is a 100-slot window. Moving up past row 25
                				// loads an earlier part, unless the window already starts at
                				// queryStartIndex. Moving down past row 75 loads more while
                				// loadProgress is under 99.
                				if (state.selectedRow <  (100 * 1)/4 && state.indexLine != state.firstLine)
                				{
                					state.beginSearch(true);
                				}				
                			}
                		}
                		else if (gameAction ==  TextCanvas.GAME_DOWN)
                		{
                			//下捲
                			if (state.entryLines != null && state.entryLines[0] != null && state.entryLines[0].toString().equals("no results") == false && state.resultItems.length > 0)
                			{
                				if (state.selectedRow+1 < state.resultItems.length)
                				{
                					state.selectedRow++;
                				}								 
                				
                				if (state.selectedRow > (100 * 3)/4 && state.progress < 99)
                				{
                					state.beginSearch(true);
                				}				
                			}
                		}       			
            		}
	            	}
           
              // Clear first drops a character still being composed. Otherwise it deletes the last
              // committed character. Either way the search restarts with a fresh 100-slot buffer.
              if (keyCode == TextCanvas.CLEAR_KEY)
            {
            	if (state.inputPart1.length() > 0)
            	{
					state.scrollOffset = 0;
					state.lineOffset = 0;	
	            	if (state.inputPart3 != "")
	            	{
	            		state.inputPart3 = "";
	            		state.selectedRow = 0;
	            		state.inputPart4 = "";            	
	            		// Digit presses stamp lastDrawTime with the current time. Ending or
	            		// clearing a composition backdates it by 1500 ms instead.
	            		state.lastDrawTime -= 1500;            		
	            		state.resultItems = null;
	            		state.resultItems = new StringBuffer[100];
	            		state.beginSearch(true);		
	            	}
	            	else if (state.inputPart1.length() > 0)
	            	{
	            		state.selectedRow = 0;
	            		state.inputPart4 = "";
	            		state.inputPart1 = state.inputPart1.substring(0, state.inputPart1.length() - 1);
	            		state.lastDrawTime -= 1500;            		          		
	            		state.resultItems = null;
	            		state.resultItems = new StringBuffer[100];
	            		state.beginSearch(true);            		
	            	}
            	}
            	else
            	{
            		// Clearing empty text resets the whole query, leaving searchResults with a
            		// single empty slot.
            		state.scrollOffset = 0;
					state.lineOffset = 0;	
            		state.inputPart1 = "";
            		state.entryLines = new StringBuffer[1];
            		state.inputPart3 = "";
            		state.selectedRow = 0;
            		state.inputPart4 = "";     	
            		state.resultItems = null;
            		state.resultItems = new StringBuffer[100];
            	} 
            }
        	canvas.repaint();
        	return;
		}
		
		//換了另一個按鍵時，先結束目前的組字
		resetTyping:
		{
			// A key different from keyStep ends the current composition.
			if (state.keyStep != keyCode)
			{
				if (gameAction == TextCanvas.GAME_LEFT)
				{
					if (state.inputPart1.length() > 0)
					{
						// Moving left shifts the last committed character to the front of
						// inputPart2, which moves the cursor one place left.
						state.inputPart2 = new StringBuffer().append(state.inputPart1.substring(state.inputPart1.length() - 1, state.inputPart1.length())).append(state.inputPart2).toString();
						if (state.inputPart1.length() > 0)
						{
							state.inputPart1 = state.inputPart1.substring(0, state.inputPart1.length() - 1);
						}
						else
						{
							state.inputPart1 = "";
						}
					}
					for (short s = 0; s < 9; s++)
					{
						if (state.keyPressStates[s] > 0)
						{
							state.resultItems = null;
							state.collectGarbage();
							state.resultItems = new StringBuffer[100];
							state.beginSearch(false);
						}
						state.keyPressStates[s] = 0;
					}
					state.lastDrawTime -= 1500;
				}
				else if (gameAction == TextCanvas.GAME_RIGHT && state.inputPart2.length() > 0)
				{
					// Moving right pulls the first character of inputPart2 back into inputPart1.
					state.inputPart1 = new StringBuffer().append(state.inputPart1).append(state.inputPart2.substring(0, 1)).toString();
					if (state.inputPart2.length() > 0)
					{
						state.inputPart2 = state.inputPart2.substring(1, state.inputPart2.length());
					}
					else
					{
						state.inputPart2 = "";
					}
					for (short s = 0; s < 8; s++)
					{
						if (state.keyPressStates[s] > 0)
						{
							state.resultItems = null;
							state.collectGarbage();
							state.resultItems = new StringBuffer[100];
							state.beginSearch(false);
						}
						state.keyPressStates[s] = 0;
					}
					state.lastDrawTime -= 1500;
				}
				else
				{
					// Moving right with nothing to the right of the cursor and no results commits
					// the pending character and searches.
					if (gameAction == TextCanvas.GAME_RIGHT && state.inputPart2.length() == 0 && !state.resultsReady)
					{
						commitInput();
						state.beginSearch(false);
						break resetTyping;
					}
					if (state.selectedRow == 0 && !state.resultsReady)
					{
						if (gameAction == TextCanvas.GAME_FIRE)
						{
							if (state.inputPart1.length() == 0 && state.inputPart3.length() > 0)
							{
								state.voiceId = -1;
							}
							commitInput();
							state.beginSearch(false);
						}
						state.selectedRow = 0;
						state.resultsReady = false;
						for (short s = 0; s < 9; s++)
						{
							state.keyPressCounts[s] = 0;
							state.keyPressStates[s] = 0;
						}
						state.inputPart3 = "";
						// keyStep is only updated for keys other than left and right.
						if (gameAction != TextCanvas.GAME_RIGHT && gameAction != TextCanvas.GAME_LEFT)
						{
							state.keyStep = keyCode;
						}
						state.lastDrawTime -= 1500;
					}
				}
			}
		}
		 
		//同一數字鍵重複按下時循環選字
		int keyIndex = 0;
		switch (keyCode)
		{
		case Canvas.KEY_NUM1:	
			// Key 1 reads keySymbols[0] but keeps its counters in slot 8. Keys 2 to 9 read
			// keySymbols[1..8] and use slots 0 to 7. keyPressCounts holds the position in the
			// symbol cycle, and keyPressStates the presses since the last reset.
			state.inputPart3 = state.keySymbols[0][state.keyPressCounts[8]];
			// The cycle wraps: with 4 symbols, the position goes 0, 1, 2, 3, 0.
			state.keyPressCounts[8] = (state.keyPressCounts[8] +1) % state.keySymbols[0].length;
			state.keyPressStates[8]++;
			keyIndex = 8;
			break;
		case Canvas.KEY_NUM2:
			state.inputPart3 = state.keySymbols[1][state.keyPressCounts[0]];
			state.keyPressCounts[0] = (state.keyPressCounts[0] + 1) % state.keySymbols[1].length;
			state.keyPressStates[0]++;
			keyIndex = 0;
			break;
		case Canvas.KEY_NUM3:
			state.inputPart3 = state.keySymbols[2][state.keyPressCounts[1]];
			state.keyPressCounts[1] = (state.keyPressCounts[1] + 1) % state.keySymbols[2].length;
			state.keyPressStates[1]++;
			keyIndex = 1;
			break;
		case Canvas.KEY_NUM4:
			state.inputPart3 = state.keySymbols[3][state.keyPressCounts[2]];
			state.keyPressCounts[2] = (state.keyPressCounts[2] + 1) % state.keySymbols[3].length;
			state.keyPressStates[2]++;
			keyIndex = 2;
			break;
		case Canvas.KEY_NUM5:
			state.inputPart3 = state.keySymbols[4][state.keyPressCounts[3]];
			state.keyPressCounts[3] = (state.keyPressCounts[3] + 1) % state.keySymbols[4].length;
			state.keyPressStates[3]++;
			keyIndex = 3;
			break;
		case Canvas.KEY_NUM6:
			state.inputPart3 = state.keySymbols[5][state.keyPressCounts[4]];
			state.keyPressCounts[4] = (state.keyPressCounts[4] + 1) % state.keySymbols[5].length;
			state.keyPressStates[4]++;
			keyIndex = 4;
			break;
		case Canvas.KEY_NUM7:
			state.inputPart3 = state.keySymbols[6][state.keyPressCounts[5]];
			state.keyPressCounts[5] = (state.keyPressCounts[5] + 1) % state.keySymbols[6].length;
			state.keyPressStates[5]++;
			keyIndex = 5;
			break;
		case Canvas.KEY_NUM8:
			state.inputPart3 = state.keySymbols[7][state.keyPressCounts[6]];
			state.keyPressCounts[6] = (state.keyPressCounts[6] + 1) % state.keySymbols[7].length;
			state.keyPressStates[6]++;
			keyIndex = 6;
			break;
		case Canvas.KEY_NUM9:
			state.inputPart3 = state.keySymbols[8][state.keyPressCounts[7]];
			state.keyPressCounts[7] = (state.keyPressCounts[7] + 1) % state.keySymbols[8].length;
			state.keyPressStates[7]++;
			keyIndex = 7;
			break;
		}
		if (capsLock)
		{
			state.inputPart3 = state.inputPart3.toUpperCase();
		}
		
		if (keyCode  >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 )	
		{	
			state.lastDrawTime = System.currentTimeMillis();
		}
    	// With text to the right of the cursor, the symbol goes straight into inputPart1. The
    	// first press appends it, each further press of the same key replaces that last character,
    	// and nothing is left pending.
    	if (state.inputPart2.length() > 0 && keyCode  >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 )
    	{		
    		if (state.keyPressStates[keyIndex] > 1)
    		{
    			state.inputPart1 = new StringBuffer().append(state.inputPart1.substring(0,state.inputPart1.length()-1)).append(state.inputPart3).toString();
    		}
    		else
    		{
    			state.inputPart1 = new StringBuffer().append(state.inputPart1).append(state.inputPart3).toString();
    		}
    		state.inputPart3 = "";		
    	}
		return;
	}
	
	/**
	 * Typing handler used while flagCa is set. It differs from handleTypingKey in how it leaves
	 * the mode, adopts a candidate and handles left soft.
	 */
	public void handleTypingKeyAlt(int keyCode) throws Exception
	{		
		int gameAction = -1;
		// Key 0 toggles displayMode and then still opens screen 7 below.
		if (keyCode == Canvas.KEY_NUM0)
		{
			state.soundOn = !state.soundOn;
		}
		
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			gameAction = state.displayCanvas.getGameAction(keyCode);
		}
		// Key 1, clear and fire leave this mode. flagCa flips, and flagBN always ends as its
		// inverse.
		if (keyCode == Canvas.KEY_NUM1 ||keyCode == TextCanvas.CLEAR_KEY || gameAction == TextCanvas.GAME_FIRE)
		{
			state.flagCa = !state.flagCa;
			state.flagBN = !state.flagCa;
			return;
		}
		if ((keyCode - Canvas.KEY_NUM2) >= 0)
		{
			if (state.keyPressStates[(keyCode - Canvas.KEY_NUM2)] == 0 && state.inputPart3.length()> 0)
        	{
        		commitInput();
        	}
		}
		else if (keyCode == Canvas.KEY_NUM1)
		{
			if (state.keyPressStates[8] == 0 && state.inputPart3.length() > 0)
			{
				commitInput();
			}
		}
	
		if (keyCode == Canvas.KEY_NUM0)
		{
			state.setScreenMode(7);
			return;
        }
		else if (gameAction == TextCanvas.GAME_UP || gameAction == TextCanvas.GAME_DOWN
     			|| keyCode == TextCanvas.SOFT_KEY_LEFT || keyCode == TextCanvas.SOFT_KEY_RIGHT || keyCode == TextCanvas.CLEAR_KEY || (gameAction == TextCanvas.GAME_FIRE && state.inputPart3.length() == 0))
        {			
			state.keyStep = keyCode;	
		
			//如果可已組合的內容沒輸入完，不能用方向鍵來選擇其他內容。
	             	if (state.inputPart3.length() == 0)
	             	{
            		// A candidate is adopted only while no results are shown, and the text is not
            		// trimmed here.
            		if ((keyCode == TextCanvas.SOFT_KEY_LEFT || gameAction ==  TextCanvas.GAME_FIRE) && state.inputPart4.length() > 0 && !state.resultsReady && state.inputPart4.equals("no results") == false)
            		{   
            			if ((state.inputPart4.charAt(0) >= 'A' && state.inputPart4.charAt(0) <= 'Z') || (state.inputPart4.charAt(0) >= 'a' && state.inputPart4.charAt(0) <= 'z'))
            			{
            				
            			}
            			else
            			{
            				// A candidate that does not start with a letter gets the index key in
            				// front. With indexKey "ka", "1st" becomes "k1st"; with "kb", it
            				// becomes "kb1st". indexKey needs at least 2 characters.
            				if (state.indexKey.charAt(1) == 'a')
    						{
    							state.inputPart4 = new StringBuffer().append(state.indexKey.charAt(0)).append(state.inputPart4).toString();
    						}
    						else
    						{
    							state.inputPart4 = new StringBuffer().append(state.indexKey).append(state.inputPart4).toString();
    						}      				
            			}
            			state.inputPart1 = state.inputPart4.toLowerCase();
            			state.inputPart4 = "";
            			state.inputPart2 = "";
            			state.inputPart3 = "";
            			state.openSelectedEntry();
            		} 
            		 if (state.resultsReady)
  		           	{
		           		if (gameAction ==  TextCanvas.GAME_UP)
		           		{
		           			canvas.scrollRowsUp();
		           		}
		           		if (gameAction ==  TextCanvas.GAME_DOWN)
		           		{
		           			canvas.scrollRowsDown();
		           		}	
  		           	}
	            	}
           
              if (keyCode == TextCanvas.CLEAR_KEY)
            {
            	if (state.inputPart1.length() > 0)
            	{
					state.scrollOffset = 0;
					state.lineOffset = 0;	
	            	if (state.inputPart3 != "")
	            	{
	            		state.inputPart3 = "";
	            		state.selectedRow = 0;
	            		state.inputPart4 = "";            	
	            		state.lastDrawTime -= 1500;            		
	            		state.resultItems = null;
	            		state.resultItems = new StringBuffer[100];
	            		state.beginSearch(true);		
	            	}
	            	else if (state.inputPart1.length() > 0)
	            	{
	            		state.selectedRow = 0;
	            		state.inputPart4 = "";
	            		state.inputPart1 = state.inputPart1.substring(0, state.inputPart1.length() - 1);
	            		state.lastDrawTime -= 1500;            		          		
	            		state.resultItems = null;
	            		state.resultItems = new StringBuffer[100];
	            		state.beginSearch(true);            		
	            	}
            	}
            	else
            	{
            		state.scrollOffset = 0;
					state.lineOffset = 0;	
            		state.inputPart1 = "";
            		state.entryLines = new StringBuffer[1];
            		state.inputPart3 = "";
            		state.selectedRow = 0;
            		state.inputPart4 = "";     	
            		state.resultItems = null;
            		state.resultItems = new StringBuffer[100];
            	} 
            }          
        	else if (keyCode == TextCanvas.SOFT_KEY_LEFT && state.resultsReady && state.voiceAvailable)
        	{
       			// Printing is only started when printing is false.
       			if (printing == false)
       			{
       				state.statusMessage = "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<print 1";
       				sendPrintData();
       			}
       			canvas.repaint();
       			return;
        	}
        	else if (keyCode == TextCanvas.SOFT_KEY_RIGHT)
        	{
        	}
        	canvas.repaint();
        	return;
		}
		
		//換了另一個按鍵時，先結束目前的組字
		resetTyping:
		{
			if (state.keyStep != keyCode)
			{
				if (gameAction == TextCanvas.GAME_LEFT)
				{
					if (state.inputPart1.length() > 0)
					{
						state.inputPart2 = new StringBuffer().append(state.inputPart1.substring(state.inputPart1.length() - 1, state.inputPart1.length())).append(state.inputPart2).toString();
						if (state.inputPart1.length() > 0)
						{
							state.inputPart1 = state.inputPart1.substring(0, state.inputPart1.length() - 1);
						}
						else
						{
							state.inputPart1 = "";
						}
					}
					for (short s = 0; s < 9; s++)
					{
						if (state.keyPressStates[s] > 0)
						{
							state.resultItems = null;
							state.collectGarbage();
							state.resultItems = new StringBuffer[100];
							state.beginSearch(false);
						}
						state.keyPressStates[s] = 0;
					}
					state.lastDrawTime -= 1500;
				}
				else if (gameAction == TextCanvas.GAME_RIGHT && state.inputPart2.length() > 0)
				{
					state.inputPart1 = new StringBuffer().append(state.inputPart1).append(state.inputPart2.substring(0, 1)).toString();
					if (state.inputPart2.length() > 0)
					{
						state.inputPart2 = state.inputPart2.substring(1, state.inputPart2.length());
					}
					else
					{
						state.inputPart2 = "";
					}
					for (short s = 0; s < 8; s++)
					{
						if (state.keyPressStates[s] > 0)
						{
							state.resultItems = null;
							state.collectGarbage();
							state.resultItems = new StringBuffer[100];
							state.beginSearch(false);
						}
						state.keyPressStates[s] = 0;
					}
					state.lastDrawTime -= 1500;
				}
				else
				{
					if (gameAction == TextCanvas.GAME_RIGHT && state.inputPart2.length() == 0 && !state.resultsReady)
					{
						commitInput();
						state.beginSearch(false);
						break resetTyping;
					}
					if (state.selectedRow == 0 && !state.resultsReady)
					{
						if (gameAction == TextCanvas.GAME_FIRE)
						{
							if (state.inputPart1.length() == 0 && state.inputPart3.length() > 0)
							{
								state.voiceId = -1;
							}
							commitInput();
							state.beginSearch(false);
						}
						state.selectedRow = 0;
						state.resultsReady = false;
						for (short s = 0; s < 9; s++)
						{
							state.keyPressCounts[s] = 0;
							state.keyPressStates[s] = 0;
						}
						state.inputPart3 = "";
						if (gameAction != TextCanvas.GAME_RIGHT && gameAction != TextCanvas.GAME_LEFT)
						{
							state.keyStep = keyCode;
						}
						state.lastDrawTime -= 1500;
					}
				}
			}
		}
		 
		//同一數字鍵重複按下時循環選字
		int keyIndex = 0;
		switch (keyCode)
		{
		case Canvas.KEY_NUM1:	
			state.inputPart3 = state.keySymbols[0][state.keyPressCounts[8]];
			state.keyPressCounts[8] = (state.keyPressCounts[8] +1) % state.keySymbols[0].length;
			state.keyPressStates[8]++;
			keyIndex = 8;
			break;
		case Canvas.KEY_NUM2:
			state.inputPart3 = state.keySymbols[1][state.keyPressCounts[0]];
			state.keyPressCounts[0] = (state.keyPressCounts[0] + 1) % state.keySymbols[1].length;
			state.keyPressStates[0]++;
			keyIndex = 0;
			break;
		case Canvas.KEY_NUM3:
			state.inputPart3 = state.keySymbols[2][state.keyPressCounts[1]];
			state.keyPressCounts[1] = (state.keyPressCounts[1] + 1) % state.keySymbols[2].length;
			state.keyPressStates[1]++;
			keyIndex = 1;
			break;
		case Canvas.KEY_NUM4:
			state.inputPart3 = state.keySymbols[3][state.keyPressCounts[2]];
			state.keyPressCounts[2] = (state.keyPressCounts[2] + 1) % state.keySymbols[3].length;
			state.keyPressStates[2]++;
			keyIndex = 2;
			break;
		case Canvas.KEY_NUM5:
			state.inputPart3 = state.keySymbols[4][state.keyPressCounts[3]];
			state.keyPressCounts[3] = (state.keyPressCounts[3] + 1) % state.keySymbols[4].length;
			state.keyPressStates[3]++;
			keyIndex = 3;
			break;
		case Canvas.KEY_NUM6:
			state.inputPart3 = state.keySymbols[5][state.keyPressCounts[4]];
			state.keyPressCounts[4] = (state.keyPressCounts[4] + 1) % state.keySymbols[5].length;
			state.keyPressStates[4]++;
			keyIndex = 4;
			break;
		case Canvas.KEY_NUM7:
			state.inputPart3 = state.keySymbols[6][state.keyPressCounts[5]];
			state.keyPressCounts[5] = (state.keyPressCounts[5] + 1) % state.keySymbols[6].length;
			state.keyPressStates[5]++;
			keyIndex = 5;
			break;
		case Canvas.KEY_NUM8:
			state.inputPart3 = state.keySymbols[7][state.keyPressCounts[6]];
			state.keyPressCounts[6] = (state.keyPressCounts[6] + 1) % state.keySymbols[7].length;
			state.keyPressStates[6]++;
			keyIndex = 6;
			break;
		case Canvas.KEY_NUM9:
			state.inputPart3 = state.keySymbols[8][state.keyPressCounts[7]];
			state.keyPressCounts[7] = (state.keyPressCounts[7] + 1) % state.keySymbols[8].length;
			state.keyPressStates[7]++;
			keyIndex = 7;
			break;
		}
		if (capsLock)
		{
			state.inputPart3 = state.inputPart3.toUpperCase();
		}
		
		if (keyCode  >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 )	
		{	
			state.lastDrawTime = System.currentTimeMillis();
		}
    	if (state.inputPart2.length() > 0 && keyCode  >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 )
    	{		
    		if (state.keyPressStates[keyIndex] > 1)
    		{
    			state.inputPart1 = new StringBuffer().append(state.inputPart1.substring(0,state.inputPart1.length()-1)).append(state.inputPart3).toString();
    		}
    		else
    		{
    			state.inputPart1 = new StringBuffer().append(state.inputPart1).append(state.inputPart3).toString();
    		}
    		state.inputPart3 = "";		
    	}
		return;
	}
	/**
	 * Needs a non-empty inputPart4 and an indexKey of at least 2 characters. The result is
	 * lowercased and trimmed before the word is loaded.
	 */
	public void normalizeQuery()
	{
		//非英文字母開頭時補上索引字首
		if ((state.inputPart4.charAt(0) >= 'A' && state.inputPart4.charAt(0) <= 'Z') || (state.inputPart4.charAt(0) >= 'a' && state.inputPart4.charAt(0) <= 'z'))
		{
			
		}
		else
		{
			if (state.indexKey.charAt(1) == 'a')
			{
				state.inputPart4 = new StringBuffer().append(state.indexKey.charAt(0)).append(state.inputPart4).toString();
			}
			else
			{
				state.inputPart4 = new StringBuffer().append(state.indexKey).append(state.inputPart4).toString();
			}      				
		}
		state.inputPart1 = state.inputPart4.toLowerCase();
		state.inputPart1 = state.inputPart1.trim();
		state.inputPart4 = "";
		state.inputPart2 = "";
		state.inputPart3 = "";
		state.openSelectedEntry();
	}

	/**
	 * Handles one key for the current screenMode.
	 */
	public void dispatchKey(int key)
	{
		// Mode 99 is handled before the busy guard and never sets it.
		if (state.screenMode == 99)
		{
			int gameAction = -1;
			if (key != TextCanvas.SOFT_KEY_LEFT && key != TextCanvas.SOFT_KEY_RIGHT &&
					key != TextCanvas.CLEAR_KEY && key != Canvas.KEY_NUM2 &&
					key != Canvas.KEY_NUM3 && key != Canvas.KEY_NUM4 &&
					key != Canvas.KEY_NUM5 && key != Canvas.KEY_NUM6 &&
					key != Canvas.KEY_NUM7 && key != Canvas.KEY_NUM8 &&
					key != Canvas.KEY_NUM9)
			{
				gameAction = state.displayCanvas.getGameAction(key);
			}
			
			if (gameAction == TextCanvas.GAME_DOWN)
			{
				this.state.displayCanvas.scrollListDown();
			}
			else if (gameAction == TextCanvas.GAME_UP)
			{
				this.state.displayCanvas.scrollListUp();
			}
			else if (key == TextCanvas.SOFT_KEY_RIGHT)            
			{
				Oxford_Dict.instance.exitApp();
			}
			else if (key == TextCanvas.SOFT_KEY_LEFT)
			{
				try
				{
					// The path is "/oxford/images/" + screenSizeSuffix + "/oxford.png", so suffix
					// "s" gives "/oxford/images/s/oxford.png". If the image fails to load, the
					// error is ignored and mode 9 is still entered.
					state.backgroundImage = Image.createImage(new StringBuffer().append("/oxford/images/").append(state.sizeFolder).append("/").append("oxford.png").toString());
				} catch (Exception ex)
				{
					
				}
				this.state.setScreenMode(9);					
			}
			return;
		}
		// Keys that arrive while a dispatch is still running are dropped, not queued. Each return
		// path below clears busy, and exceptions from the handlers are caught so busy is cleared
		// at the end.
		if (busy) return;
		busy = true;
		
		// Right soft exits from screen 4, leaves the menu (screen 6) for the previous screen, and
		// opens the menu from anywhere else.
		if (key == TextCanvas.SOFT_KEY_RIGHT)
		{
			if (state.screenMode == 4)
			{
				Oxford_Dict.instance.exitApp();
			}
			else if (state.screenMode == 6)
			{
				this.state.setScreenMode(state.previousScreenMode);		
			}
			else
			{
				this.state.setScreenMode(6);						
			}
			busy = false;
			return;
		}
		
		if (key == TextCanvas.MENU_KEY)
		{
			// The menu key goes to screen 8 from screen 0, returns from the menu, and sends the
			// listed screens to 0. Any other screen ignores it.
			switch (state.screenMode)
			{
				case 0:
				{
					this.state.setScreenMode(8);							
					break;	
				}
				case 1:
				case 2:
				case 3:
				case 5:
				case 7:
				case 8:
				case 10:
				case 11:
				case 12:
				{
					this.state.setScreenMode(0);							
					break;	
				}
				case 6:
				{
					this.state.setScreenMode(state.previousScreenMode);							
					break;	
				}
			}
			busy = false;	
			return;		
		}
		
		if (key == TextCanvas.KEY_POUND)
		{
			busy = false;
			if (state.screenMode == 0)
			{
				if (!state.flagCa)
				{
					// The space only becomes pending and is added at the next commit.
					state.inputPart3 = " ";
				}
			}
			return;
		}		
		try
		{
			switch (state.screenMode)
			{
				case 0:
				{
					if (state.flagCa)
					{
						handleTypingKeyAlt(key);					
					}
					else
					{
						handleTypingKey(key);					
					}
					break;	
				}
				case 1:
				case 10:
				{
					handleListKey(key);	
					break;	
				}
				case 2:
				case 11:
				{
					handleResultKey(key);
					break;	
				}
				case 3:
				{
					handleInputKey(key);
					break;
				}
				case 4:
				{						
					int gameAction = -1;
					if (key != TextCanvas.SOFT_KEY_LEFT && key != TextCanvas.SOFT_KEY_RIGHT &&
							key != TextCanvas.CLEAR_KEY && key != Canvas.KEY_NUM2 &&
							key != Canvas.KEY_NUM3 && key != Canvas.KEY_NUM4 &&
							key != Canvas.KEY_NUM5 && key != Canvas.KEY_NUM6 &&
							key != Canvas.KEY_NUM7 && key != Canvas.KEY_NUM8 &&
							key != Canvas.KEY_NUM9)
					{
						gameAction = state.displayCanvas.getGameAction(key);
					}
					if (key == TextCanvas.SOFT_KEY_LEFT)
					{
						this.state.setScreenMode(0);						
					}
					else if (gameAction == TextCanvas.GAME_DOWN)
					{
						this.state.displayCanvas.scrollListDown();
					}
					else if (gameAction == TextCanvas.GAME_UP)
					{
						this.state.displayCanvas.scrollListUp();
					}					
					break;	
				}
				case 5:
				{						
					int gameAction = -1;
					if (key != TextCanvas.SOFT_KEY_LEFT && key != TextCanvas.SOFT_KEY_RIGHT &&
							key != TextCanvas.CLEAR_KEY && key != Canvas.KEY_NUM2 &&
							key != Canvas.KEY_NUM3 && key != Canvas.KEY_NUM4 &&
							key != Canvas.KEY_NUM5 && key != Canvas.KEY_NUM6 &&
							key != Canvas.KEY_NUM7 && key != Canvas.KEY_NUM8 &&
							key != Canvas.KEY_NUM9)
					{
						gameAction = state.displayCanvas.getGameAction(key);
					}
					if (key == TextCanvas.SOFT_KEY_LEFT)
					{
						this.state.setScreenMode(this.state.previousScreenMode);						
					}
					else if (gameAction == TextCanvas.GAME_DOWN)
					{
						this.state.displayCanvas.scrollListDown();
					}
					else if (gameAction == TextCanvas.GAME_UP)
					{
						this.state.displayCanvas.scrollListUp();
					}					
					else if (gameAction == TextCanvas.GAME_LEFT)
					{
						// historyCount toggles between 0 and 1 in either direction.
						this.state.historyCount--;
						if (this.state.historyCount <0) this.state.historyCount = 1;
					}
					else if (gameAction == TextCanvas.GAME_RIGHT)
					{
						this.state.historyCount++;
						if (this.state.historyCount > 1) this.state.historyCount = 0;
					}
					break;	
				}
				case 6:
				{
					handleMenuKey(key);
					break;	
				}
				case 7:
				{
					handleGridKey(key);
					break;	
				}
				case 8:
				{
					handleTabKey(key);
					break;
				}
				case 12:
				{
					handleNavKey(key);
					break;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		busy = false;
	}

	public void sendPrintData()
	{		
		// Does nothing until the data file has been found. A load failure puts its message in
		// statusMessage and plays nothing.
		if (!state.voiceFileFound) return;
		try
		{	
			state.audioPlayer.load(state.loadVoiceBlock(state.lastVoiceId,state.lastWord), state.voiceId);
		}
		catch(Exception ex)
		{
			state.statusMessage = ex.getMessage();
			return;
		}
		state.statusMessage = "print 2";
		state.playVoice(state.voiceId,1);
		state.statusMessage = "print 3";
	}
}
