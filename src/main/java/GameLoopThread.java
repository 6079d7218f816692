/*
 * Routes phone-keypad input through a screen-based word-lookup UI. Keys are left in the shared
 * DictionaryScreen's pendingKey, and dispatchKey sends each one, by screenMode, to a handler for
 * the menu, bookmarks, history, on-screen keyboard, quit prompt, settings, phone number, multi-tap
 * typing or entry view. Handlers change the shared state directly and call its search, bookmark,
 * voice and setScreenMode methods. refreshView then commits multi-tap input that has timed out and
 * picks a repaint area. The static busy flag stops dispatchKey from running a second key while a
 * handler is still working. Most handlers ask for a game action only for keys outside the
 * soft-key, clear and 2–9 set.
 */
import com.mg.TextCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Runs the main loop: each tick it dispatches at most one pending key, refreshes the view and
 * repaints, then sleeps for whatever is left of animationDelay. state and canvas must be set before
 * start(), because run() uses them on the first tick.
 */
public class GameLoopThread extends Thread 
{
	/**
	 * busy guards dispatchKey against re-entry and is static, so every instance of this thread
	 * shares it. In this class speaking is only read, in handleEntryKey, where it holds off
	 * speakEntry.
	 */
	public static boolean speaking = false, busy = false;	
	/**
	 * Every handler reads and writes through this reference, and none of them checks it for null.
	 */
	DictionaryScreen state = null;								
	/**
	 * Used for repaints, menu selection (getSelectedId, nextItem, previousItem), row scrolling and
	 * text input. Game actions are taken from state.displayCanvas instead.
	 */
	ScrollMenuCanvas canvas = null;							
	long startTime = System.currentTimeMillis();			
	static int counter = 0; 
	/**
	 * Read by the typing handlers, which upper-case the composed symbol when it is true, and by
	 * the on-screen keyboard, which lower-cases the chosen key when it is false. Nothing in this
	 * class assigns it.
	 */
	static boolean capsLock = false; 
	public static long lastKeyTime = 0;	
	public void run() 
	{
		long beginTime, timeDiff, sleepTime,sleepTime2;			
		sleepTime = sleepTime2 = 0;											
		while (true) 
		{
			// Taken before key handling, so the frame time counts dispatch, refresh, the memory
			// check and the repaint request.
			beginTime = System.currentTimeMillis();
			try
			{			
				//-66666 表示沒有待處理的按鍵
				if (state.pendingKey != -66666)
				{
					// If dispatchKey throws, the catch below logs the exception and skips the
					// reset on the next line. pendingKey then still holds the same key, and it is
					// dispatched again on the next tick.
					dispatchKey(state.pendingKey);
					// Resetting to the sentinel after a normal return means a key is handled only
					// once, even if the loop ticks several times before another key arrives.
					state.pendingKey = -66666;
				}
				// Also inside the try, so an exception from refreshView is logged and the repaint
				// and sleep below still happen.
				refreshView();
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			//可用記憶體不足時，先完成重畫再釋放資源
			if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory()/8)
			{
				// serviceRepaints waits until pending paint requests are done, so collectGarbage
				// runs after the frame is drawn. For example, with a total heap of 800 KB this
				// path runs once free memory falls below 100 KB.
				canvas.serviceRepaints();
				state.collectGarbage();
			}
			// A full repaint is requested every tick, even after refreshView asked only for the
			// status strip.
			canvas.repaint();				

			// Lets other threads, such as the one that paints, run before the frame time is
			// measured.
			yield();			
			// 計算睡眠時間差，如果時間差為負值，代表 refreshView() 與 repaint() 所花的時間
			// 過久，已經到達或超過下次應呼叫 repaint() 的時間，所以我們直接進行下次畫面更新
			timeDiff = (System.currentTimeMillis() - beginTime);
			// Sleeps only for the rest of the frame. With animationDelay 100, a 30 ms tick sleeps 70
			// ms. A 120 ms tick gives -20, so the next tick starts at once.
			sleepTime = state.animationDelay - timeDiff;
			
			// A zero or negative value skips the sleep entirely, so a slow frame never adds extra
			// delay.
			if (sleepTime > 0) 
			{
				try 
				{
					// An interrupted sleep is ignored, and the loop just starts its next tick
					// early.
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
			// Mode 9 waits at least 2000 ms after screenTime, and for initialization to finish,
			// before it looks for the data file.
			if (System.currentTimeMillis()-state.screenTime >2000 && !state.loading)
			{
				// While flagCK is false nothing happens here, and mode 9 is checked again on every
				// later tick.
				if (state.flagCK)
				{
					// The two flags are read right after the call. Mode 0 is chosen when the file
					// was found or voice is disabled, otherwise mode 4. In dispatchKey, mode 4's
					// left soft key later goes to mode 0 and its right soft key exits.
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
		// Handlers subtract 1500 from lastDrawTime to make this commit happen on the next tick.
		// Key pressed at 10000, reset to 8500; at 10050 the difference is 1550, so the character
		// is committed.
		case 0:
			// A composed character is committed, then searched, 1500 ms after its key was pressed.
			if (state.composingText.length() > 0 && System.currentTimeMillis() - state.lastDrawTime >= 1500)
			{
				// The commit has to come before the search, because beginSearch looks up the text
				// in inputText, which now includes the composed character.
				commitInput();
				state.beginSearch(false);
			}
			break;
		}	
		
		// This is the model's own busy flag, not the static one above. While it is set, only a
		// strip 12 pixels high at y=130, across the full screen width, is redrawn.
		if (state.busy)
		{
			canvas.repaint(0,130, canvas.screenWidth,12);
		}else
		{
			canvas.repaint();
		}
	}	
	/**
	 * Appends the character being composed (composingText) to the committed text (inputText). It
	 * then resets the cycle state of all nine keys and replaces the result list with an empty
	 * 100-slot buffer. A word that starts from empty text also clears voiceId to -1.
	 */
	public void commitInput()
	{
		if ((state.inputText.length()==0)&&(state.composingText.length()>0))
		{
			state.voiceId = -1;
		}
		// Appending both strings concatenates them: inputText "ca" and composingText "t" give
		// "cat".
		state.inputText = new StringBuffer().append(state.inputText).append(state.composingText).toString(); 	
		// The selection goes back to the first row, because the search that follows builds a new
		// result list.
		state.selectedRow = 0;
		state.resultsReady = false;
		// Indexes 0 to 7 hold the cycle state of keys 2 to 9, and index 8 holds key 1, as the
		// typing handlers' switch uses them.
		for (short r=0;r<9;r++)
		{
			state.keyPressCounts[r] = 0;
			state.keyPressStates[r] = 0;
		}
		state.composingText = "";			
		state.candidateOffset = 0;
		state.resultItems = null;
		state.resultItems = new StringBuffer[100];
		state.entryViewOn = false;
	}
	/** 選單畫面的按鍵處理 */
	public void handleMenuKey(int keyCode) throws Exception
	{ 
		// -1 means no game action. Soft keys, clear and digits 2–9 never get one, so a digit
		// mapped to a direction on some phones types instead of moving. Keys 0, 1, star, pound and
		// the navigation keys still go through getGameAction. Every handler below repeats this
		// filter.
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

		if (keyCode == TextCanvas.SOFT_KEY_RIGHT)
		{
			state.setScreenMode(state.previousScreenMode);
		}
		else if (keyCode == TextCanvas.SOFT_KEY_LEFT||(gameAction == Canvas.FIRE))
		{
			// The id of the highlighted menu item selects the action. An id with no case,
			// including anything outside 1 to 19, does nothing.
			int selectedAction =  canvas.getSelectedId();
			
			switch (selectedAction)
			{
			case 1:
				Oxford_Dict.instance.exitApp();
				break;
			// Ids 2 and 3 go to the information screen (5) and to mode 4, whose keys dispatchKey
			// handles itself.
			case 2:				
				state.setScreenMode(5);
				break;
			case 3:			
				state.setScreenMode(4);
				break;			
			// Ids 4 and 5 store the current text as initialWord before opening history (mode 2) or
			// bookmarks (mode 1), so that screen can start from it.
			case 4:
				state.initialWord = state.inputText;
				state.setScreenMode(2);
				break;
			case 5:
				state.initialWord = state.inputText;
				state.setScreenMode(1);
				break;	
			case 6:			
				state.setScreenMode(0);				
				break;			
			case 7:
				// Unless the menu was opened from history (mode 2), this bookmarks what is showing
				// and returns. The record-opening code below runs only from history.
				if (state.previousScreenMode != 2)
				{
					if (state.wordIndexes[state.indexSlot] != null)
					{
						// With the current index slot loaded, the bookmark points at the selected
						// row's position and size in dataFileName. Otherwise it points at the
						// entry last opened (entryFile, entryOffset, entryLength).
						state.saveBookmark(state.dataFileName,state.wordIndexes[state.indexSlot].positions[state.selectedRow],state.wordIndexes[state.indexSlot].sizes[state.selectedRow],state.voiceId,state.bookmarkSlot);
					}else
					{
						state.saveBookmark(state.entryFile,state.entryOffset,state.entryLength,state.entryVoiceId,state.bookmarkSlot);
					}
					state.setScreenMode(state.previousScreenMode);				
					break;
				}
				if (state.selectedRow < state.records.length)
				{
					// Each record row has six columns. Column 0 becomes inputText, and columns 2,
					// 3 and 4 are parsed as ints. A non-numeric value throws
					// NumberFormatException, which the try in dispatchKey logs.
					state.inputText = state.records[state.selectedRow][0].toString();
					state.restoreBookmark(state.records[state.selectedRow][0].toString(),state.records[state.selectedRow][5].toString(),state.records[state.selectedRow][1].toString(),
							Integer.parseInt(state.records[state.selectedRow][2].toString()),Integer.parseInt(state.records[state.selectedRow][3].toString()),Integer.parseInt(state.records[state.selectedRow][4].toString()));
					// The history entry just reopened is also added as a bookmark, using the entry
					// fields that restoreBookmark set.
					state.addBookmarkEntry(state.entryFile,state.entryOffset,state.entryLength,state.entryVoiceId,state.bookmarkSlot,state.records[state.selectedRow][0].toString(),state.records[state.selectedRow][5].toString());
				}
				break;			
			case 8:
				// Ids 8 and 9 delete the highlighted row, from bookmarks and from history.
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
				// The bookmark screen opens after clearing, so the empty list is shown.
				state.clearBookmarks();
				state.setScreenMode(1);	
				break;				
			case 13:
				// Ids 13, 14 and 16 share a rule. When results are ready and the menu was opened
				// from the typing screen (0), they save a bookmark of the current entry and go
				// back. Otherwise they open bookmarks (mode 1), mode 10 or mode 11.
				if (state.resultsReady && state.previousScreenMode == 0)
				{
					if (state.wordIndexes[state.indexSlot] != null)
					{
						state.saveBookmark(state.dataFileName,state.wordIndexes[state.indexSlot].positions[state.selectedRow],state.wordIndexes[state.indexSlot].sizes[state.selectedRow],state.voiceId,state.bookmarkSlot);
					}
					else
					{
						state.saveBookmark(state.entryFile,state.entryOffset,state.entryLength,state.entryVoiceId,state.bookmarkSlot);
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
						state.saveBookmark(state.entryFile,state.entryOffset,state.entryLength,state.entryVoiceId,state.bookmarkSlot);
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
						state.saveBookmark(state.entryFile,state.entryOffset,state.entryLength,state.entryVoiceId,state.bookmarkSlot);
					}
					state.setScreenMode(state.previousScreenMode);	
					break;
				}
				state.setScreenMode(11);	
				break;
			case 17:
				// History is cleared first, so the history screen that opens next is empty.
				state.clearHistory();
				state.setScreenMode(2);	
				break;			
			case 18:
			{
				//切換畫面前先記下旗標，切換後再反轉
				boolean bookmarkViewOn = state.bookmarkEntryViewOn;
				boolean historyViewOn = state.historyEntryViewOn;
				// The flag flipped depends on screenMode after the switch, so it belongs to the
				// screen being returned to. Mode 2 flips historyEntryViewOn, mode 1 flips
				// bookmarkEntryViewOn, and anything else flips entryViewOn.
				state.setScreenMode(state.previousScreenMode);
				if (state.screenMode == 2)
				{
					state.historyEntryViewOn = !historyViewOn;
					break;
				}
				if (state.screenMode == 1)
				{
					state.bookmarkEntryViewOn = !bookmarkViewOn;
					break;
				}
				state.entryViewOn = !state.entryViewOn;
				break;
			}
			case 19:
				state.setScreenMode(12);	
				break;
			default:				
				break;
			}
		}
		// Checked after the selection branch. One key gives only one game action, so either it
		// selects or it moves the highlight, never both.
		if (gameAction == Canvas.DOWN)
		{
			canvas.nextItem();
		}
		else if (gameAction == Canvas.UP)
		{
			canvas.previousItem();
		}	
	}
	public void handleBookmarkKey(int keyCode) throws Exception
	{ 
		// Key 1 opens or closes the entry view (bookmarkEntryViewOn). While it is on, clear also
		// closes it, and so does fire. Fire can only be detected for keys outside the digit and soft-key
		// filter.
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			// Key 1 opens or closes the view in either state. Fire is only tested while the view
			// is open, so on the list fire opens a record further down.
			int gameAction = state.displayCanvas.getGameAction(keyCode);
			if (state.bookmarkEntryViewOn)
			{
				if (keyCode == Canvas.KEY_NUM1 || keyCode ==TextCanvas.CLEAR_KEY || gameAction == Canvas.FIRE)
				{
					state.bookmarkEntryViewOn = !state.bookmarkEntryViewOn;
					return;
				}
			}
			else if (keyCode == Canvas.KEY_NUM1)
			{
				state.bookmarkEntryViewOn = !state.bookmarkEntryViewOn;
				return;
			}
		}
		else
		{
			if (state.bookmarkEntryViewOn)
			{
				if (keyCode == Canvas.KEY_NUM1 || keyCode ==TextCanvas.CLEAR_KEY)
				{
					state.bookmarkEntryViewOn = !state.bookmarkEntryViewOn;
					return;
				}
			}
			else if (keyCode == Canvas.KEY_NUM1)
			{
				state.bookmarkEntryViewOn = !state.bookmarkEntryViewOn;
				return;
			}
		}
		//bookmarkEntryViewOn 開啟時，除數字鍵外的按鍵交給輸入處理
		if (state.bookmarkEntryViewOn)
		{
			// Digits 2 to 9 are swallowed here, so while the entry view is on they neither type nor
			// move the list.
			if (keyCode != Canvas.KEY_NUM2&&keyCode != Canvas.KEY_NUM3&&keyCode != Canvas.KEY_NUM4&&keyCode != Canvas.KEY_NUM5&&keyCode != Canvas.KEY_NUM6&&keyCode != Canvas.KEY_NUM7&&keyCode!=Canvas.KEY_NUM8&&keyCode!=Canvas.KEY_NUM9)
			{
				// Keys such as the soft keys, 0, star and navigation go to the entry-view typing
				// handler while the view is open.
				handleEntryKey(keyCode);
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
			// The filter is applied again because the first gameAction was local to the block
			// above.
			gameAction = state.displayCanvas.getGameAction(keyCode);
		}
		// Nothing below runs when records is null.
		if (state.records != null)
		{
			// Fire and the left soft key open the selected record. Any other key can delete the
			// row with clear or move the highlight up.
			if (gameAction != Canvas.FIRE && keyCode != TextCanvas.SOFT_KEY_LEFT)
			{
				if (keyCode == TextCanvas.CLEAR_KEY)
				{
					// Rows are removed by index, so selectedRow must be a valid row. The list
					// shown is then rebuilt by the model.
					state.deleteBookmarkItem(state.selectedRow);
				}
				else if (gameAction == Canvas.UP)
				{
					if (state.records.length > 0)
					{
						// Moving up wraps: with 5 records, row 0 goes to row 4.
						this.state.selectedRow = (this.state.selectedRow-1 < 0 ? state.records.length -1 : this.state.selectedRow-1);
					}
				}
			}
			else
			{
				// Opening an entry also turns the entry view on.
				if (state.selectedRow < state.records.length)
				{
					// Same column layout as the menu's record restore: column 0 becomes the text,
					// and columns 2 to 4 must parse as ints.
					state.inputText = state.records[state.selectedRow][0].toString();
					state.restoreBookmark(state.records[state.selectedRow][0].toString(),state.records[state.selectedRow][5].toString(),state.records[state.selectedRow][1].toString(),
							Integer.parseInt(state.records[state.selectedRow][2].toString()),Integer.parseInt(state.records[state.selectedRow][3].toString()),Integer.parseInt(state.records[state.selectedRow][4].toString()));
					state.bookmarkEntryViewOn = true;
				}
			}
			if (gameAction == Canvas.DOWN)
			{
				if (state.records.length > 0)
				{
					// Moving down wraps with modulo: with 5 records, row 4 goes to row 0.
					this.state.selectedRow  = (this.state.selectedRow + 1) % state.records.length;					
				}
			}
			else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)           
			{
			}
		}
	}
	 
	public void handleKeyboardKey(int keyCode) throws Exception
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
		// Key 0 leaves the on-screen keyboard for the typing screen, before any navigation is
		// checked.
		if (keyCode == Canvas.KEY_NUM0)
		{
			state.setScreenMode(0);	
			return;
		}
		// Neither key has a game action, so after being passed on, nothing below matches for them.
		if (keyCode == TextCanvas.CLEAR_KEY || keyCode == TextCanvas.SOFT_KEY_LEFT ) 
		{
			// Clear and left soft are passed to the typing handler that matches entryViewOn.
			if (state.entryViewOn)
			{
				handleEntryKey(keyCode);
			}
			else
			{
				handleTypingKey(keyCode);
			}
        }		
		if (gameAction == Canvas.UP)
		{
			// keyboardLayout is indexed [keyRow][keyColumn], and both indices wrap at the ends.
			state.keyRow  = (state.keyRow - 1 < 0?state.keyboardLayout.length-1:state.keyRow - 1);			
			// The column is kept within the new row's length: column 7 moving into a row of 5 keys
			// lands on column 2.
			state.keyColumn  = state.keyColumn % state.keyboardLayout[state.keyRow].length;			
		}
		else if (gameAction == Canvas.DOWN)
		{
			state.keyRow  = (state.keyRow + 1 >= state.keyboardLayout.length ? 0 : state.keyRow + 1);		
			state.keyColumn  = state.keyColumn % state.keyboardLayout[state.keyRow].length;			
		}
		else if (gameAction == Canvas.LEFT)           
		{
			// Left and right wrap inside the current row: column 0 goes to the last key, and the
			// last key goes to 0.
			state.keyColumn  = (state.keyColumn - 1 < 0? state.keyboardLayout[state.keyRow].length-1: state.keyColumn - 1);			
		}
		else if (gameAction == Canvas.RIGHT)           
		{
			state.keyColumn  =  (state.keyColumn+1 >= state.keyboardLayout[state.keyRow].length ? 0 : state.keyColumn+1);			
		}
		else if (gameAction == Canvas.FIRE)           
		{
			if (capsLock)
			{
				// Fire appends the highlighted key. Without capsLock it is lower-cased first, so
				// "Q" adds "q".
				state.inputText = new StringBuffer().append(state.inputText).append(state.keyboardLayout[state.keyRow][state.keyColumn]).toString();
			}
			else
			{
				state.inputText = new StringBuffer().append(state.inputText).append(new StringBuffer().append(state.keyboardLayout[state.keyRow][state.keyColumn]).toString().toLowerCase()).toString();
			}
			// The result buffer is replaced with an empty 100-slot array before beginSearch(false)
			// searches the longer text again from the start.
			state.resultItems = null;
			state.collectGarbage();
			state.resultItems = new StringBuffer[100];
			state.beginSearch(false);			
		}
	}
	public void handleQuitKey(int keyCode) throws Exception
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
		
		// The prompt's choice is acted on only by the left soft key or fire. Other keys change
		// quitChoice or do nothing.
		if (keyCode == TextCanvas.SOFT_KEY_LEFT   || (gameAction == Canvas.FIRE))
		{
			// quitChoice picks between two choices: 0 exits the application and 1 goes to screen
			// 0.
			if (state.quitChoice == 0)				
			{
				Oxford_Dict.instance.exitApp();
			}
			else if (state.quitChoice == 1)
			{
				state.setScreenMode(0);
			}
		}
		else if (gameAction == Canvas.LEFT)           
		{
			// With only two choices, left and right both swap 0 and 1.
			state.quitChoice  = (state.quitChoice - 1 < 0?1:state.quitChoice - 1);			
		}
		else if (gameAction == Canvas.RIGHT)           
		{
			state.quitChoice  = (state.quitChoice + 1) % 2;			
		}		
	}
	
	
	public void handleSettingsKey(int keyCode) throws Exception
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
		if (gameAction == Canvas.DOWN)
		{
			// settingsRow is the highlighted settings row, 0 to 4. It wraps after the changes
			// below, so 4 moving down becomes 0 and 0 moving up becomes 4.
			state.settingsRow++;			
		}
		else if (gameAction == Canvas.UP)
		{
			state.settingsRow--;			
		}
		else if (gameAction == Canvas.LEFT)
		{
			if (state.settingsRow == 0)
			{ 
				// For rows 0, 2, 3 and 4, left and right do the same thing: each toggles the flag.
				// Only the font row (1) moves one way per direction.
				state.soundOn = !state.soundOn;	
			}else if (state.settingsRow == 1)
			{
				// fontSizeLevel stays in 0..2. Left raises it and right lowers it.
				state.fontSizeLevel++;
				if (state.fontSizeLevel > 2) state.fontSizeLevel = 2;

			}
			else if (state.settingsRow == 2)
			{
				state.bookmarkSortByTime = !state.bookmarkSortByTime;

			}
			else if (state.settingsRow == 3)
			{
				state.historySortByTime = !state.historySortByTime;

			}
			else if (state.settingsRow == 4)
			{
				state.autoSpeak = !state.autoSpeak;
				
			}
		}
		else if (gameAction == Canvas.RIGHT)
		{
			if (state.settingsRow == 0)
			{
				state.soundOn = !state.soundOn;
				
			}else if (state.settingsRow == 1)
			{
				state.fontSizeLevel--;
				// From 0, right stays at 0. From 2, left stays at 2.
				if (state.fontSizeLevel < 0) state.fontSizeLevel = 0;
			
			}
			else if (state.settingsRow == 2)
			{
				state.bookmarkSortByTime = !state.bookmarkSortByTime;

			}
			else if (state.settingsRow == 3)
			{
				state.historySortByTime = !state.historySortByTime;

			}
			else if (state.settingsRow == 4)
			{
				state.autoSpeak = !state.autoSpeak;
				
			}
		}
		// Wraps after the change: row 4 moving down becomes 5 and is set to 0, and row 0 moving up
		// becomes -1 and is set to 4.
		if (state.settingsRow >= 5) state.settingsRow = 0;
		if (state.settingsRow < 0) state.settingsRow = 4;
		
		// Only the left soft key calls saveSettings. A menu key press goes to mode 0 in
		// dispatchKey without calling it.
		if (keyCode == TextCanvas.SOFT_KEY_LEFT   )
		{
			state.saveSettings();
			state.setScreenMode(state.previousScreenMode);				
		}
		// Painting synchronously shows the change before the handler returns, instead of waiting
		// for the loop's next repaint.
		state.displayCanvas.repaint();
		state.displayCanvas.serviceRepaints();
	}
	/**
	 * Same flow as handleBookmarkKey, but it uses historyEntryViewOn, and clear removes a history
	 * entry rather than a bookmark.
	 */
	public void handleHistoryKey(int keyCode) throws Exception
	{ 
		if (keyCode != TextCanvas.SOFT_KEY_LEFT && keyCode != TextCanvas.SOFT_KEY_RIGHT &&
				keyCode != TextCanvas.CLEAR_KEY && keyCode != Canvas.KEY_NUM2 &&
				keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM4 &&
				keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.KEY_NUM6 &&
				keyCode != Canvas.KEY_NUM7 && keyCode != Canvas.KEY_NUM8 &&
				keyCode != Canvas.KEY_NUM9)
		{
			// Key 1 opens or closes the history entry view. Fire closes it only while it is open.
			int gameAction = state.displayCanvas.getGameAction(keyCode);
			if (state.historyEntryViewOn)
			{
				if (keyCode == Canvas.KEY_NUM1 ||keyCode == TextCanvas.CLEAR_KEY || gameAction == Canvas.FIRE)
				{
					state.historyEntryViewOn = !state.historyEntryViewOn;
					return;
				}
			}
			else if (keyCode == Canvas.KEY_NUM1)
			{
				state.historyEntryViewOn = !state.historyEntryViewOn;
				return;
			}
		}
		else
		{
			if (state.historyEntryViewOn)
			{
				if (keyCode == Canvas.KEY_NUM1 ||keyCode == TextCanvas.CLEAR_KEY)
				{
					state.historyEntryViewOn = !state.historyEntryViewOn;
					return;
				}
			}
			else if (keyCode == Canvas.KEY_NUM1)
			{
				state.historyEntryViewOn = !state.historyEntryViewOn;
				return;
			}
		}
		//historyEntryViewOn 開啟時，除數字鍵外的按鍵交給輸入處理
		if (state.historyEntryViewOn)
		{
			if (keyCode != Canvas.KEY_NUM2&&keyCode != Canvas.KEY_NUM3&&keyCode != Canvas.KEY_NUM4&&keyCode != Canvas.KEY_NUM5&&keyCode != Canvas.KEY_NUM6&&keyCode != Canvas.KEY_NUM7&&keyCode!=Canvas.KEY_NUM8&&keyCode!=Canvas.KEY_NUM9)
			{
				// Digits 2 to 9 are dropped while the view is open, and all other keys go to the
				// entry-view typing handler.
				handleEntryKey(keyCode);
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
		// With records null, no key does anything past this point.
		if (state.records != null)
		{
			if (gameAction != Canvas.FIRE && keyCode != TextCanvas.SOFT_KEY_LEFT)
			{
				if (keyCode == TextCanvas.CLEAR_KEY)
				{
					// Clear removes the highlighted history row by index.
					state.deleteHistoryItem(state.selectedRow);
				}
				else if (gameAction == Canvas.UP)
				{
					if (state.records.length > 0)
					{
						// Up wraps from row 0 to the last record.
						this.state.selectedRow = (this.state.selectedRow-1 < 0 ? state.records.length -1 : this.state.selectedRow-1);
					}
				}
			}
			else
			{
				if (state.selectedRow < state.records.length)
				{
					state.inputText = state.records[state.selectedRow][0].toString();
					// Records use the same six-column layout as bookmarks, and columns 2 to 4 must
					// parse as ints.
					state.restoreBookmark(state.records[state.selectedRow][0].toString(),state.records[state.selectedRow][5].toString(),state.records[state.selectedRow][1].toString(),
							Integer.parseInt(state.records[state.selectedRow][2].toString()),Integer.parseInt(state.records[state.selectedRow][3].toString()),Integer.parseInt(state.records[state.selectedRow][4].toString()));
					// Opening an entry also turns the entry view on.
					state.historyEntryViewOn = true;
				}
			}
			if (gameAction == Canvas.DOWN)
			{
				if (state.records.length > 0)
				{
					// Down wraps with modulo, so the last row goes back to row 0.
					this.state.selectedRow  = (this.state.selectedRow + 1) % state.records.length;					
				}
			}
			else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)           
			{
			}
		}
	}
	
	public void handlePhoneNumberKey(int keyCode) throws Exception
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
		// When results are ready, up and down scroll the canvas rows. The cursor moves below still
		// run for left and right.
		if (state.resultsReady)
		{
			if (gameAction ==  Canvas.UP)
			{
				canvas.scrollRowsUp();
			}
			if (gameAction ==  Canvas.DOWN)
			{
				canvas.scrollRowsDown();
			}	
		}
		if (gameAction == Canvas.RIGHT)
		{
			// textBeforeCursor and textAfterCursor are the text to the left and right of the cursor. Moving
			// right takes the first character of textAfterCursor: "12" and "34" become "123" and "4".
			if (this.state.textAfterCursor.length() > 0)
			{
				state.textBeforeCursor = new StringBuffer().append(state.textBeforeCursor).append(this.state.textAfterCursor.substring(0, 1)).toString();
				if (this.state.textAfterCursor.length() > 0)
				{
					this.state.textAfterCursor = this.state.textAfterCursor.substring(1 ,this.state.textAfterCursor.length());
				}
				else
				{
					this.state.textAfterCursor = "";
				}
			}
		}
		else if (gameAction == Canvas.LEFT)
		{
			if (state.textBeforeCursor.length() > 0)
			{
				// Moving left takes the last character of textBeforeCursor: "12" and "34" become
				// "1" and "234".
				this.state.textAfterCursor = new StringBuffer().append(state.textBeforeCursor.substring(state.textBeforeCursor.length()-1 , state.textBeforeCursor.length())).append(this.state.textAfterCursor).toString();
				if (state.textBeforeCursor.length() > 0)
				{
					state.textBeforeCursor = state.textBeforeCursor.substring(0,state.textBeforeCursor.length()-1);
				}
				else
				{
					state.textBeforeCursor = "";
				}
			}
		}
		else if (keyCode == TextCanvas.CLEAR_KEY)
		{
			// Clear deletes the character left of the cursor, and does nothing when there is none.
			if (state.textBeforeCursor.length() > 0)
			{
				state.textBeforeCursor = state.textBeforeCursor.substring(0,state.textBeforeCursor.length()-1);
			}
		}
		else if (keyCode == TextCanvas.SOFT_KEY_RIGHT)
		{		
			// Right soft opens the canvas's text input with a title and an empty starting value.
			canvas.openTextInput("電話號碼","",3,9);			
		}
		else if ( keyCode == TextCanvas.SOFT_KEY_LEFT )
		{
			// Text is gathered only when some number has been typed and entry lines are loaded.
			// Otherwise the left soft key does nothing.
			if ((state.textBeforeCursor.length() > 0 ||  this.state.textAfterCursor.length() > 0) && state.entryLines != null)
			{
				String sendableText = "";
				String normalizedItem;
				for (int i=0;i<state.entryLines.length;i++)
				{
					normalizedItem = state.entryLines[i].toString();
					// Only lines longer than 2 characters can be skipped for starting with "**".
					// Shorter lines are always kept.
					if (normalizedItem.length() > 2)
					{
						//以 ** 開頭的行略過
						if (normalizedItem.charAt(0) == '*' && normalizedItem.charAt(1) == '*')
						{		
						}else
						{
							if (normalizedItem.length() > 0)
							{
								// One leading marker (+, =, ~ or backslash) is removed: "=word"
								// becomes "word". Only the first character is checked, so "+=x"
								// becomes "=x".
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
							// Each kept line goes through cleanText and ends with a newline, so
							// two lines "a" and "b" give "a\nb\n".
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
					// setScreenMode(0) runs between the two status texts. The 2000 ms sleep then
					// holds up this loop thread, so no key is dispatched and no repaint is
					// requested from here until it ends and the text is cleared.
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
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
		{
			// KEY_NUM0 to KEY_NUM9 are the consecutive codes 48 to 57, so KEY_NUM7 minus KEY_NUM0
			// gives 7 and typedDigit becomes "7". This runs after the branches above, so a digit
			// key is always appended at the cursor.
			state.typedDigit = new StringBuffer().append("").append(keyCode-Canvas.KEY_NUM0).toString();	
		}
		// typedDigit is emptied after every call, so a key that is not a digit adds nothing once
		// it has been through here.
		state.textBeforeCursor = new StringBuffer().append(state.textBeforeCursor).append(state.typedDigit).toString();
		state.typedDigit = "";
	}
	/**
	 * Multi-tap typing. inputText is the committed text, composingText the character being
	 * composed, trailingText the text right of the cursor, and selectedCandidate the candidate
	 * taken from the results.
	 */
	public void handleTypingKey(int keyCode) throws Exception
	{		
		int gameAction = -1;
		// In this handler, key 1 only switches entryViewOn and returns before any typing logic runs.
		if (keyCode == Canvas.KEY_NUM1)
		{
			state.entryViewOn = !state.entryViewOn;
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
		// For keys 2 to 9 this gives indexes 0 to 7. If the key has not been pressed since the
		// last reset (state 0) while a character is pending, that character is committed first.
		// Composing "a" on key 2 and then pressing 3 commits "a".
		if ((keyCode - Canvas.KEY_NUM2) >= 0)
		{
			if (state.keyPressStates[(keyCode - Canvas.KEY_NUM2)] == 0 && state.composingText.length()> 0)
        	{
        		commitInput();
        	}
		}
		else if (keyCode == Canvas.KEY_NUM1)
		{
			if (state.keyPressStates[8] == 0 && state.composingText.length() > 0)
			{
				commitInput();
			}
		}
	
		// Key 0 opens the on-screen keyboard (mode 7) and skips everything below.
		if (keyCode == Canvas.KEY_NUM0)
		{
			state.setScreenMode(7);
			return;
        }
		else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN
     			|| keyCode == TextCanvas.SOFT_KEY_LEFT || keyCode == TextCanvas.SOFT_KEY_RIGHT || keyCode == TextCanvas.CLEAR_KEY || (gameAction == Canvas.FIRE && state.composingText.length() == 0))
        {			
			// Recording this key in lastKeyCode makes the next digit count as a change of key.
			state.lastKeyCode = keyCode;	
		
			//如果可已組合的內容沒輸入完，不能用方向鍵來選擇其他內容。
	             	if (state.composingText.length() == 0)
	             	{
            		// "no results" is the placeholder candidate and is never adopted. Any real
            		// candidate becomes the query through normalizeQuery, and the entry view
            		// opens.
            		if ((gameAction ==  Canvas.FIRE || keyCode == TextCanvas.SOFT_KEY_LEFT ) && state.selectedCandidate.length() > 0 && state.selectedCandidate.equals("no results") == false)
            		{   
            			normalizeQuery();
            			state.entryViewOn = true;
            		} 
            		if (((gameAction ==  Canvas.FIRE || keyCode == TextCanvas.SOFT_KEY_LEFT) && state.selectedCandidate.length() > 0 && state.selectedCandidate.equals("no results") == false))
            		{
            			
            		}
            		else
            		{
                		// Up and down move through results only when results exist and the first
                		// entry line is not the placeholder. Otherwise they do nothing.
                		if (gameAction ==  Canvas.UP)
                		{
                			//上捲
                			if (state.resultItems.length > 0 && state.entryLines != null && state.entryLines[0] != null && state.entryLines[0].toString().equals("no results") == false)
                			{
                				// Row 0 is the lower limit, so pressing up at the top only checks
                				// whether an earlier part should load.
                				if (state.selectedRow-1 >= 0)
                				{
                					state.selectedRow--;
                				}
                				// The result list is a 100-slot window. Moving up past row 25
                				// loads an earlier part, unless the window already starts at
                				// firstLine. Moving down past row 75 loads more while
                				// progress is under 99.
                				if (state.selectedRow <  25 && state.indexLine != state.firstLine)
                				{
                					state.beginSearch(true);
                				}				
                			}
                		}
                		else if (gameAction ==  Canvas.DOWN)
                		{
                			//下捲
                			if (state.entryLines != null && state.entryLines[0] != null && state.entryLines[0].toString().equals("no results") == false && state.resultItems.length > 0)
                			{
                				// The row stops at the buffer's last slot, 99 for the usual
                				// 100-slot buffer. Each press past row 75 asks for more while
                				// progress is below 99.
                				if (state.selectedRow+1 < state.resultItems.length)
                				{
                					state.selectedRow++;
                				}								 
                				
                				if (state.selectedRow > 75 && state.progress < 99)
                				{
                					state.beginSearch(true);
                				}				
                			}
                		}       			
            		}
	            	}
           
              if (keyCode == TextCanvas.CLEAR_KEY)
            {
            	// Clear removes a pending composed character if there is one, otherwise the last
            	// committed character ("cat" becomes "ca"). Both cases reset scrolling and the
            	// selection and search again with beginSearch(true).
            	if (state.inputText.length() > 0)
            	{
					state.scrollOffset = 0;
					state.lineOffset = 0;	
	            	if (state.composingText != "")
	            	{
	            		state.composingText = "";
	            		state.selectedRow = 0;
	            		state.selectedCandidate = "";            	
	            		// Moving lastDrawTime back 1500 ms means refreshView treats any later
	            		// composition as already timed out.
	            		state.lastDrawTime -= 1500;            		
	            		state.resultItems = null;
	            		state.resultItems = new StringBuffer[100];
	            		state.beginSearch(true);		
	            	}
	            	else if (state.inputText.length() > 0)
	            	{
	            		state.selectedRow = 0;
	            		state.selectedCandidate = "";
	            		state.inputText = state.inputText.substring(0, state.inputText.length() - 1);
	            		state.lastDrawTime -= 1500;            		          		
	            		state.resultItems = null;
	            		state.resultItems = new StringBuffer[100];
	            		state.beginSearch(true);            		
	            	}
            	}
            	else
            	{
            		// Clearing empty text resets the whole query, leaving entryLines with a
            		// single empty slot.
            		state.scrollOffset = 0;
					state.lineOffset = 0;	
            		state.inputText = "";
            		state.entryLines = new StringBuffer[1];
            		state.composingText = "";
            		state.selectedRow = 0;
            		state.selectedCandidate = "";     	
            		state.resultItems = null;
            		state.resultItems = new StringBuffer[100];
            	} 
            }
        	// Every key in this group ends here, so none of the multi-tap code below runs for it.
        	canvas.repaint();
        	return;
		}
		
		//換了另一個按鍵時，先結束目前的組字
		resetTyping:
		{
			// A key different from lastKeyCode ends the current composition.
			if (state.lastKeyCode != keyCode)
			{
				// Left and right move the cursor by shifting one character between inputText and
				// trailingText. Any other new key ends the current composition.
				if (gameAction == Canvas.LEFT)
				{
					if (state.inputText.length() > 0)
					{
						// Moving left shifts the last committed character to the front of
						// trailingText, which moves the cursor one place left.
						state.trailingText = new StringBuffer().append(state.inputText.substring(state.inputText.length() - 1, state.inputText.length())).append(state.trailingText).toString();
						if (state.inputText.length() > 0)
						{
							state.inputText = state.inputText.substring(0, state.inputText.length() - 1);
						}
						else
						{
							state.inputText = "";
						}
					}
					// A new search starts once for each key whose state is above zero, and then
					// that key's state is reset. Pressing left after composing on two different
					// keys could start two searches.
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
					// The timestamp is moved back so a leftover composition is committed on the
					// next refreshView tick.
					state.lastDrawTime -= 1500;
				}
				else if (gameAction == Canvas.RIGHT && state.trailingText.length() > 0)
				{
					// Moving right pulls the first character of trailingText back into inputText.
					state.inputText = new StringBuffer().append(state.inputText).append(state.trailingText.substring(0, 1)).toString();
					if (state.trailingText.length() > 0)
					{
						state.trailingText = state.trailingText.substring(1, state.trailingText.length());
					}
					else
					{
						state.trailingText = "";
					}
					// This loop covers indexes 0 to 7, keys 2 to 9. Index 8, used by key 1, keeps
					// its state.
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
					// Right at the end of the text, with no results ready, commits the pending
					// character, searches and leaves the block without resetting the key cycles
					// again.
					if (gameAction == Canvas.RIGHT && state.trailingText.length() == 0 && !state.resultsReady)
					{
						commitInput();
						state.beginSearch(false);
						break resetTyping;
					}
					// Only when the first row is selected and no results are ready does a new key
					// reset every cycle. Fire also commits and searches first.
					if (state.selectedRow == 0 && !state.resultsReady)
					{
						if (gameAction == Canvas.FIRE)
						{
							if (state.inputText.length() == 0 && state.composingText.length() > 0)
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
						state.composingText = "";
						// lastKeyCode is only updated for keys other than left and right.
						if (gameAction != Canvas.RIGHT && gameAction != Canvas.LEFT)
						{
							state.lastKeyCode = keyCode;
						}
						state.lastDrawTime -= 1500;
					}
				}
			}
		}
		 
		//同一數字鍵重複按下時循環選字
		int keyIndex = 0;
		// Key 1 uses keySymbols[0] with counter slot 8, and keys 2 to 9 use keySymbols[1] to [8]
		// with slots 0 to 7. The counter picks the symbol and then moves on modulo the row length,
		// so a 3-symbol row gives the 1st, 2nd, 3rd and then the 1st again. keyPressStates counts
		// presses since the last reset.
		switch (keyCode)
		{
		case Canvas.KEY_NUM1:	
			state.composingText = state.keySymbols[0][state.keyPressCounts[8]];
			state.keyPressCounts[8] = (state.keyPressCounts[8] +1) % state.keySymbols[0].length;
			state.keyPressStates[8]++;
			keyIndex = 8;
			break;
		case Canvas.KEY_NUM2:
			state.composingText = state.keySymbols[1][state.keyPressCounts[0]];
			state.keyPressCounts[0] = (state.keyPressCounts[0] + 1) % state.keySymbols[1].length;
			state.keyPressStates[0]++;
			keyIndex = 0;
			break;
		case Canvas.KEY_NUM3:
			state.composingText = state.keySymbols[2][state.keyPressCounts[1]];
			state.keyPressCounts[1] = (state.keyPressCounts[1] + 1) % state.keySymbols[2].length;
			state.keyPressStates[1]++;
			keyIndex = 1;
			break;
		case Canvas.KEY_NUM4:
			state.composingText = state.keySymbols[3][state.keyPressCounts[2]];
			state.keyPressCounts[2] = (state.keyPressCounts[2] + 1) % state.keySymbols[3].length;
			state.keyPressStates[2]++;
			keyIndex = 2;
			break;
		case Canvas.KEY_NUM5:
			state.composingText = state.keySymbols[4][state.keyPressCounts[3]];
			state.keyPressCounts[3] = (state.keyPressCounts[3] + 1) % state.keySymbols[4].length;
			state.keyPressStates[3]++;
			keyIndex = 3;
			break;
		case Canvas.KEY_NUM6:
			state.composingText = state.keySymbols[5][state.keyPressCounts[4]];
			state.keyPressCounts[4] = (state.keyPressCounts[4] + 1) % state.keySymbols[5].length;
			state.keyPressStates[4]++;
			keyIndex = 4;
			break;
		case Canvas.KEY_NUM7:
			state.composingText = state.keySymbols[6][state.keyPressCounts[5]];
			state.keyPressCounts[5] = (state.keyPressCounts[5] + 1) % state.keySymbols[6].length;
			state.keyPressStates[5]++;
			keyIndex = 5;
			break;
		case Canvas.KEY_NUM8:
			state.composingText = state.keySymbols[7][state.keyPressCounts[6]];
			state.keyPressCounts[6] = (state.keyPressCounts[6] + 1) % state.keySymbols[7].length;
			state.keyPressStates[6]++;
			keyIndex = 6;
			break;
		case Canvas.KEY_NUM9:
			state.composingText = state.keySymbols[8][state.keyPressCounts[7]];
			state.keyPressCounts[7] = (state.keyPressCounts[7] + 1) % state.keySymbols[8].length;
			state.keyPressStates[7]++;
			keyIndex = 7;
			break;
		}
		if (capsLock)
		{
			// The whole composed symbol is upper-cased, which matters for symbols longer than one
			// character.
			state.composingText = state.composingText.toUpperCase();
		}
		
		if (keyCode  >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 )	
		{	
			// This timestamp starts the 1500 ms wait after which refreshView commits the symbol if
			// the same key is not pressed again.
			state.lastDrawTime = System.currentTimeMillis();
		}
    	// With text to the right of the cursor, the symbol goes straight into inputText. The
    	// first press appends it, each further press of the same key replaces that last character,
    	// and nothing is left pending.
    	if (state.trailingText.length() > 0 && keyCode  >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 )
    	{		
    		if (state.keyPressStates[keyIndex] > 1)
    		{
    			state.inputText = new StringBuffer().append(state.inputText.substring(0,state.inputText.length()-1)).append(state.composingText).toString();
    		}
    		else
    		{
    			state.inputText = new StringBuffer().append(state.inputText).append(state.composingText).toString();
    		}
    		state.composingText = "";		
    	}
		// Without trailing text the symbol stays in composingText until a different key, the
		// timeout or a commit takes it.
		return;
	}
	
	/**
	 * Typing handler used while entryViewOn is set. It differs from handleTypingKey in how it leaves
	 * the mode, adopts a candidate and handles left soft.
	 */
	public void handleEntryKey(int keyCode) throws Exception
	{		
		int gameAction = -1;
		// Key 0 toggles soundOn and then still opens screen 7 below.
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
		// Key 1, clear and fire leave this mode. entryViewOn flips, and historyEntryViewOn always
		// ends as its inverse.
		if (keyCode == Canvas.KEY_NUM1 ||keyCode == TextCanvas.CLEAR_KEY || gameAction == Canvas.FIRE)
		{
			state.entryViewOn = !state.entryViewOn;
			state.historyEntryViewOn = !state.entryViewOn;
			return;
		}
		// Same commit rule as in handleTypingKey: pressing a different digit commits a pending
		// character first.
		if ((keyCode - Canvas.KEY_NUM2) >= 0)
		{
			if (state.keyPressStates[(keyCode - Canvas.KEY_NUM2)] == 0 && state.composingText.length()> 0)
        	{
        		commitInput();
        	}
		}
		else if (keyCode == Canvas.KEY_NUM1)
		{
			if (state.keyPressStates[8] == 0 && state.composingText.length() > 0)
			{
				commitInput();
			}
		}
	
		// soundOn has already been toggled above by the time this opens the keyboard screen.
		if (keyCode == Canvas.KEY_NUM0)
		{
			state.setScreenMode(7);
			return;
        }
		else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN
     			|| keyCode == TextCanvas.SOFT_KEY_LEFT || keyCode == TextCanvas.SOFT_KEY_RIGHT || keyCode == TextCanvas.CLEAR_KEY || (gameAction == Canvas.FIRE && state.composingText.length() == 0))
        {			
			state.lastKeyCode = keyCode;	
		
			//如果可已組合的內容沒輸入完，不能用方向鍵來選擇其他內容。
	             	if (state.composingText.length() == 0)
	             	{
            		// The same candidate adoption as normalizeQuery, without the trim, and only
            		// while resultsReady is false.
            		if ((keyCode == TextCanvas.SOFT_KEY_LEFT || gameAction ==  Canvas.FIRE) && state.selectedCandidate.length() > 0 && !state.resultsReady && state.selectedCandidate.equals("no results") == false)
            		{   
            			if ((state.selectedCandidate.charAt(0) >= 'A' && state.selectedCandidate.charAt(0) <= 'Z') || (state.selectedCandidate.charAt(0) >= 'a' && state.selectedCandidate.charAt(0) <= 'z'))
            			{
            				
            			}
            			else
            			{
            				// If indexKey's second character is 'a', only its first character is
            				// put before the candidate: indexKey "ba" with candidate "-x" gives
            				// "b-x", and "bc" gives "bc-x". indexKey must have at least 2
            				// characters.
            				if (state.indexKey.charAt(1) == 'a')
    						{
    							state.selectedCandidate = new StringBuffer().append(state.indexKey.charAt(0)).append(state.selectedCandidate).toString();
    						}
    						else
    						{
    							state.selectedCandidate = new StringBuffer().append(state.indexKey).append(state.selectedCandidate).toString();
    						}      				
            			}
            			state.inputText = state.selectedCandidate.toLowerCase();
            			state.selectedCandidate = "";
            			state.trailingText = "";
            			state.composingText = "";
            			state.openSelectedEntry();
            		} 
            		 // When results are ready, up and down scroll the text rows instead of moving
            		 // a selection.
            		 if (state.resultsReady)
  		           	{
		           		if (gameAction ==  Canvas.UP)
		           		{
		           			canvas.scrollRowsUp();
		           		}
		           		if (gameAction ==  Canvas.DOWN)
		           		{
		           			canvas.scrollRowsDown();
		           		}	
  		           	}
	            	}
           
              if (keyCode == TextCanvas.CLEAR_KEY)
            {
            	// Clear here follows the same rules as in handleTypingKey, though fire and clear
            	// have already left the method above.
            	if (state.inputText.length() > 0)
            	{
					state.scrollOffset = 0;
					state.lineOffset = 0;	
	            	if (state.composingText != "")
	            	{
	            		state.composingText = "";
	            		state.selectedRow = 0;
	            		state.selectedCandidate = "";            	
	            		state.lastDrawTime -= 1500;            		
	            		state.resultItems = null;
	            		state.resultItems = new StringBuffer[100];
	            		state.beginSearch(true);		
	            	}
	            	else if (state.inputText.length() > 0)
	            	{
	            		state.selectedRow = 0;
	            		state.selectedCandidate = "";
	            		state.inputText = state.inputText.substring(0, state.inputText.length() - 1);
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
            		state.inputText = "";
            		state.entryLines = new StringBuffer[1];
            		state.composingText = "";
            		state.selectedRow = 0;
            		state.selectedCandidate = "";     	
            		state.resultItems = null;
            		state.resultItems = new StringBuffer[100];
            	} 
            }          
        	else if (keyCode == TextCanvas.SOFT_KEY_LEFT && state.resultsReady && state.voiceAvailable)
        	{
       			// Speaking only starts when speaking is false.
       			if (speaking == false)
       			{
       				state.statusMessage = "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<print 1";
       				// speakEntry runs on this loop thread, so loading the voice block delays the
       				// tick.
       				speakEntry();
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
			// Cursor moves, key-change commits and cycle resets follow the same rules as the
			// labelled block in handleTypingKey.
			if (state.lastKeyCode != keyCode)
			{
				if (gameAction == Canvas.LEFT)
				{
					if (state.inputText.length() > 0)
					{
						state.trailingText = new StringBuffer().append(state.inputText.substring(state.inputText.length() - 1, state.inputText.length())).append(state.trailingText).toString();
						if (state.inputText.length() > 0)
						{
							state.inputText = state.inputText.substring(0, state.inputText.length() - 1);
						}
						else
						{
							state.inputText = "";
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
				else if (gameAction == Canvas.RIGHT && state.trailingText.length() > 0)
				{
					state.inputText = new StringBuffer().append(state.inputText).append(state.trailingText.substring(0, 1)).toString();
					if (state.trailingText.length() > 0)
					{
						state.trailingText = state.trailingText.substring(1, state.trailingText.length());
					}
					else
					{
						state.trailingText = "";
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
					if (gameAction == Canvas.RIGHT && state.trailingText.length() == 0 && !state.resultsReady)
					{
						commitInput();
						state.beginSearch(false);
						break resetTyping;
					}
					if (state.selectedRow == 0 && !state.resultsReady)
					{
						if (gameAction == Canvas.FIRE)
						{
							if (state.inputText.length() == 0 && state.composingText.length() > 0)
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
						state.composingText = "";
						if (gameAction != Canvas.RIGHT && gameAction != Canvas.LEFT)
						{
							state.lastKeyCode = keyCode;
						}
						state.lastDrawTime -= 1500;
					}
				}
			}
		}
		 
		//同一數字鍵重複按下時循環選字
		int keyIndex = 0;
		// Same key-to-symbol mapping and cycling as handleTypingKey. Key 1 can reach it here if
		// the view is closed.
		switch (keyCode)
		{
		case Canvas.KEY_NUM1:	
			state.composingText = state.keySymbols[0][state.keyPressCounts[8]];
			state.keyPressCounts[8] = (state.keyPressCounts[8] +1) % state.keySymbols[0].length;
			state.keyPressStates[8]++;
			keyIndex = 8;
			break;
		case Canvas.KEY_NUM2:
			state.composingText = state.keySymbols[1][state.keyPressCounts[0]];
			state.keyPressCounts[0] = (state.keyPressCounts[0] + 1) % state.keySymbols[1].length;
			state.keyPressStates[0]++;
			keyIndex = 0;
			break;
		case Canvas.KEY_NUM3:
			state.composingText = state.keySymbols[2][state.keyPressCounts[1]];
			state.keyPressCounts[1] = (state.keyPressCounts[1] + 1) % state.keySymbols[2].length;
			state.keyPressStates[1]++;
			keyIndex = 1;
			break;
		case Canvas.KEY_NUM4:
			state.composingText = state.keySymbols[3][state.keyPressCounts[2]];
			state.keyPressCounts[2] = (state.keyPressCounts[2] + 1) % state.keySymbols[3].length;
			state.keyPressStates[2]++;
			keyIndex = 2;
			break;
		case Canvas.KEY_NUM5:
			state.composingText = state.keySymbols[4][state.keyPressCounts[3]];
			state.keyPressCounts[3] = (state.keyPressCounts[3] + 1) % state.keySymbols[4].length;
			state.keyPressStates[3]++;
			keyIndex = 3;
			break;
		case Canvas.KEY_NUM6:
			state.composingText = state.keySymbols[5][state.keyPressCounts[4]];
			state.keyPressCounts[4] = (state.keyPressCounts[4] + 1) % state.keySymbols[5].length;
			state.keyPressStates[4]++;
			keyIndex = 4;
			break;
		case Canvas.KEY_NUM7:
			state.composingText = state.keySymbols[6][state.keyPressCounts[5]];
			state.keyPressCounts[5] = (state.keyPressCounts[5] + 1) % state.keySymbols[6].length;
			state.keyPressStates[5]++;
			keyIndex = 5;
			break;
		case Canvas.KEY_NUM8:
			state.composingText = state.keySymbols[7][state.keyPressCounts[6]];
			state.keyPressCounts[6] = (state.keyPressCounts[6] + 1) % state.keySymbols[7].length;
			state.keyPressStates[6]++;
			keyIndex = 6;
			break;
		case Canvas.KEY_NUM9:
			state.composingText = state.keySymbols[8][state.keyPressCounts[7]];
			state.keyPressCounts[7] = (state.keyPressCounts[7] + 1) % state.keySymbols[8].length;
			state.keyPressStates[7]++;
			keyIndex = 7;
			break;
		}
		if (capsLock)
		{
			state.composingText = state.composingText.toUpperCase();
		}
		
		if (keyCode  >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 )	
		{	
			state.lastDrawTime = System.currentTimeMillis();
		}
    	// As in handleTypingKey, with text right of the cursor the symbol is written straight into
    	// inputText. A repeated press replaces the last character.
    	if (state.trailingText.length() > 0 && keyCode  >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9 )
    	{		
    		if (state.keyPressStates[keyIndex] > 1)
    		{
    			state.inputText = new StringBuffer().append(state.inputText.substring(0,state.inputText.length()-1)).append(state.composingText).toString();
    		}
    		else
    		{
    			state.inputText = new StringBuffer().append(state.inputText).append(state.composingText).toString();
    		}
    		state.composingText = "";		
    	}
		return;
	}
	/**
	 * Needs a non-empty selectedCandidate and an indexKey of at least 2 characters. The result is
	 * lowercased and trimmed before the word is loaded.
	 */
	public void normalizeQuery()
	{
		//非英文字母開頭時補上索引字首
		if ((state.selectedCandidate.charAt(0) >= 'A' && state.selectedCandidate.charAt(0) <= 'Z') || (state.selectedCandidate.charAt(0) >= 'a' && state.selectedCandidate.charAt(0) <= 'z'))
		{
			
		}
		else
		{
			// A candidate that starts with a non-letter gets the index prefix: "'s" with indexKey
			// "ca" gives "c's", and with "cd" gives "cd's".
			if (state.indexKey.charAt(1) == 'a')
			{
				state.selectedCandidate = new StringBuffer().append(state.indexKey.charAt(0)).append(state.selectedCandidate).toString();
			}
			else
			{
				state.selectedCandidate = new StringBuffer().append(state.indexKey).append(state.selectedCandidate).toString();
			}      				
		}
		// Lower-casing and then trimming turns "  Cat " into "cat" before the entry is opened.
		state.inputText = state.selectedCandidate.toLowerCase();
		state.inputText = state.inputText.trim();
		state.selectedCandidate = "";
		state.trailingText = "";
		state.composingText = "";
		// openSelectedEntry runs after inputText, trailingText and composingText are set, so it
		// works with the adopted word and no pending input.
		state.openSelectedEntry();
	}

	public void dispatchKey(int key)
	{
		// Mode 99 is handled before the busy guard, and its left soft key moves on to mode 9,
		// where refreshView looks for the data file.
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
			
			if (gameAction == Canvas.DOWN)
			{
				this.state.displayCanvas.scrollListDown();
			}
			else if (gameAction == Canvas.UP)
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
					// The path is "/oxford/images/" + sizeFolder + "/oxford.png", so suffix
					// "s" gives "/oxford/images/s/oxford.png". If the image fails to load, the
					// error is ignored and mode 9 is still entered.
					state.backgroundImage = Image.createImage(new StringBuffer().append("/oxford/images/").append(state.sizeFolder).append("/").append("oxford.png").toString());
				} catch (Exception ex)
				{
					
				}
				// Mode 9 is entered even if loading backgroundImage failed.
				this.state.setScreenMode(9);					
			}
			return;
		}
		// A key that arrives while busy is set is dropped, and run() still clears pendingKey
		// afterwards.
		if (busy) return;
		busy = true;
		
		// The right soft key is handled before any screen handler. It exits from mode 4, closes
		// the menu (6) back to the previous screen, and opens the menu from anywhere else.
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
		
		// The menu key opens the quit prompt (8) from the typing screen, returns to typing from
		// list, info, keyboard and settings screens, and closes the menu. Other modes ignore it.
		if (key == TextCanvas.MENU_KEY)
		{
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
		
		// Pound on the typing screen with the entry view closed makes a space the pending
		// character. refreshView commits it 1500 ms after the last key time.
		if (key == Canvas.KEY_POUND)
		{
			busy = false;
			if (state.screenMode == 0)
			{
				if (!state.entryViewOn)
				{
					state.composingText = " ";
				}
			}
			return;
		}		
		try
		{
			// Modes 9 and 99 have no handler here, and any other unlisted mode ignores the key.
			// Bookmarks share a handler with mode 10, and history with mode 11.
			switch (state.screenMode)
			{
				case 0:
				{
					if (state.entryViewOn)
					{
						handleEntryKey(key);					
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
					handleBookmarkKey(key);	
					break;	
				}
				case 2:
				case 11:
				{
					handleHistoryKey(key);
					break;	
				}
				case 3:
				{
					handlePhoneNumberKey(key);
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
					// In mode 4 the left soft key goes to typing, and up or down scroll the list.
					if (key == TextCanvas.SOFT_KEY_LEFT)
					{
						this.state.setScreenMode(0);						
					}
					else if (gameAction == Canvas.DOWN)
					{
						this.state.displayCanvas.scrollListDown();
					}
					else if (gameAction == Canvas.UP)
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
					// On the information screen the left soft key returns to the screen that
					// opened it.
					if (key == TextCanvas.SOFT_KEY_LEFT)
					{
						this.state.setScreenMode(this.state.previousScreenMode);						
					}
					else if (gameAction == Canvas.DOWN)
					{
						this.state.displayCanvas.scrollListDown();
					}
					else if (gameAction == Canvas.UP)
					{
						this.state.displayCanvas.scrollListUp();
					}					
					else if (gameAction == Canvas.LEFT)
					{
						// infoPage toggles between 0 and 1 in either direction.
						this.state.infoPage--;
						if (this.state.infoPage <0) this.state.infoPage = 1;
					}
					else if (gameAction == Canvas.RIGHT)
					{
						this.state.infoPage++;
						if (this.state.infoPage > 1) this.state.infoPage = 0;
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
					handleKeyboardKey(key);
					break;	
				}
				case 8:
				{
					handleQuitKey(key);
					break;
				}
				case 12:
				{
					handleSettingsKey(key);
					break;
				}
			}
		}
		catch (Exception ex)
		{
			// Handler exceptions are logged here, so the line below always clears busy for keys
			// that reach the switch.
			ex.printStackTrace();
		}
		busy = false;
	}

	public void speakEntry()
	{		
		// Does nothing until the data file has been found. A load failure puts its message in
		// statusMessage and plays nothing.
		if (!state.voiceFileFound) return;
		try
		{	
			// The voice block is loaded from lastVoiceId and lastWord but tagged with voiceId.
			// playVoice then uses voiceId, so the two must refer to the same entry.
			state.audioPlayer.load(state.loadVoiceBlock(state.lastVoiceId,state.lastWord), state.voiceId);
		}
		catch(Exception ex)
		{
			state.statusMessage = ex.getMessage();
			return;
		}
		state.statusMessage = "print 2";
		// Runs only after a successful load, because the catch above returns.
		state.playVoice(state.voiceId,1);
		state.statusMessage = "print 3";
	}
}
