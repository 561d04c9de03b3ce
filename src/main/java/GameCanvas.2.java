import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public final void handleInput()
    {
        if(nextScreen == 10)
        {
            updateGame();
            return;
        }
        if(nextScreen == 9)
        {
            updateByState();
            return;
        }
        if(nextScreen == 21)
        {
            handleNavigationKey();
            return;
        }
        if(nextScreen == 22)
        {
            handleResumeKey();
            return;
        }
        if(nextScreen == 8)
        {
            moveSelection();
            return;
        }
        if(nextScreen == 18)
        {
            handleNameKeys();
            return;
        }
        if(nextScreen == 15)
        {
            handleScrollKeys();
            return;
        }
        if(nextScreen == 26)
        {
            handleOptionKeys();
            return;
        }
        if(nextScreen == 28)
        {
            handleOkKey();
            return;
        }
        if(nextScreen == 23)
        {
            handleLeftRight();
            return;
        }
        if(nextScreen == 24)
        {
            handlePageScroll();
            return;
        }
        if(nextScreen == 25)
        {
            handleBackKey2();
            return;
        }
        if(nextScreen == 12)
        {
            handleMenuKeys();
            return;
        }
        if(nextScreen == 14)
        {
            keyAction = 0;
            switch(keyCode)
            {
            // Several hardware key codes map to the same action, from 1 to 6. Unlisted codes leave
            // keyAction at 0.
            case 3: // '\003'
            case 13: // '\r'
                keyAction = 1;
                break;

            case 5: // '\005'
            case 15: // '\017'
                keyAction = 3;
                break;

            case 6: // '\006'
            case 17: // '\021'
            case 18: // '\022'
                keyAction = 5;
                break;

            case 7: // '\007'
            case 16: // '\020'
                keyAction = 4;
                break;

            case 9: // '\t'
            case 14: // '\016'
                keyAction = 2;
                break;

            case 19: // '\023'
                keyAction = 6;
                break;

            default:
                break;
            }
            return;
        }
        if(nextScreen == 7)
        {
            // Any key on screen 7 releases the image and moves to screen 8 with the first row
            // selected. keyCode is cleared so that key is not reused.
            backBuffer2 = null;
            changeState(8);
            cursorRow = 0;
            keyCode = -1;
            return;
        }
        if(nextScreen == 6)
        {
            // Key 18 sets flagAB and key 19 clears it; any other key leaves this screen unchanged.
            // The two colours are reset whichever key arrives.
            if(keyCode == 18)
            {
                flagAB = true;
                changeState(7);
            } else
            if(keyCode == 19)
            {
                flagAB = false;
                changeState(7);
            }
            colorA = -65536;
            colorB = -30929;
            return;
        }
        if(nextScreen == 16)
            handleResultKeys();
    }

    public final void checkTimers()
    {
        if(nextScreen == 10)
        {
            updateScreen();
            return;
        }
        if(nextScreen == 18)
        {
            commitPendingChar();
            return;
        }
        if(nextScreen == 3)
        {
            // The next image is loaded before switching, so the following screen has it ready.
            if(frameCounter++ > 50)
            {
                backBuffer2 = loadImage("/rai.png");
                changeState(4);
                return;
            }
        } else
        if(nextScreen == 4)
        {
            if(frameCounter++ > 50)
            {
                backBuffer2 = loadImage("/logo.png");
                changeState(2);
                return;
            }
        } else
        if(nextScreen == 5)
        {
            // Screens 2 and 5 each last 5 seconds of wall-clock time. The start time is reset for
            // the screen that follows.
            if(System.currentTimeMillis() - gameStartMillis > 5000L)
            {
                messageLines = null;
                changeState(6);
                gameStartMillis = System.currentTimeMillis();
                return;
            }
        } else
        if(nextScreen == 2)
        {
            if(System.currentTimeMillis() - gameStartMillis > 5000L)
            {
                messageLines = null;
                changeState(5);
                gameStartMillis = System.currentTimeMillis();
                return;
            }
        } else
        if(nextScreen == 0 && System.currentTimeMillis() - gameStartMillis > 3000L)
            changeState(1);
    }

    private void drawGameScreen(Graphics graphics)
    {
        switch(gameState2)
        {
        case 0: // '\0'
            drawTitle2(graphics);
            break;

        case 1: // '\001'
            drawPlayIntro(graphics);
            break;

        case 2: // '\002'
            drawBoard(graphics);
            break;

        case 3: // '\003'
            drawTimerScreen(graphics);
            break;

        case 4: // '\004'
            drawPickScreen(graphics);
            break;

        case 5: // '\005'
            drawNavigationScreen(graphics);
            break;

        case 6: // '\006'
            drawResumeScreen(graphics);
            break;

        case 7: // '\007'
            drawSpecialScreen(graphics);
            break;

        case 9: // '\t'
            drawDialogScreen(graphics);
            break;

        default:
            break;
        }
        // The note box is painted only after a frame that needed no full redraw, so it lands on
        // top of a finished screen. The pending flag is cleared even when there are no lines.
        if(drawPending && !dirty)
        {
            if(messageLines != null)
                drawNoteBox(graphics, bannerX, bannerY, animStep, animTimer);
            drawPending = false;
        }
    }

    private void setScreen(int screen)
    {
        // Screen 5 is not recorded in lastFrameCounter, so that value keeps the screen to return
        // to from navigation. frameCounter2 keeps the previous state.
        if(screen != 5)
            lastFrameCounter = screen;
        if(screen == 0)
            idleTicks = 0;
        setInputDelay(3);
        animPhaseD = 0;
        dirty = true;
        needsRedraw = true;
        // Clearing keyCode stops the key that caused the switch from also acting on the new
        // screen.
        keyCode = -1;
        frameCounter2 = gameState2;
        gameState2 = screen;
        if(flagAB && gameState2 == 5)
            stopTrack();
        if(gameState2 == 2)
        {
            activeLayer = null;
            mediumFont = null;
        }
    }

    private void onSoftKeyLeft()
    {
        cursorRow = 15;
        needsRedraw = true;
        setScreen(5);
    }

    private void updateScreen()
    {
        if(gameState2 == 4)
        {
            updateState();
            return;
        }
        if(gameState2 == 3)
        {
            updateTimer();
            return;
        }
        if(gameState2 == 0)
        {
            waitThenAdvance();
            return;
        }
        if(gameState2 == 7)
            tickTimeout();
    }

    private void updateGame()
    {
        if(gameState2 == 2)
        {
            handleKeyAction();
            return;
        }
        if(gameState2 == 4)
        {
            handleKeyPress();
            return;
        }
        if(gameState2 == 3)
        {
            onSelectKey();
            return;
        }
        if(gameState2 == 5)
        {
            handleNavigationKey();
            return;
        }
        if(gameState2 == 6)
        {
            handleResumeKey();
            return;
        }
        if(gameState2 == 9)
        {
            if(!finished)
            {
                checkDialogState();
                return;
            }
        } else
        {
            if(gameState2 == 0)
            {
                updateTransition();
                return;
            }
            if(gameState2 == 7)
                handleTimeout();
        }
    }

    private void drawTitle2(Graphics graphics)
    {
        if(dirty)
        {
            drawBackground2(graphics);
            // The last leftSet frame is shown during dialogs 64..66, or at dialog 63 once
            // cachedFlagA reaches twice the difficulty.
            if(dialogOpen == 63 && cachedFlagA >= 2 * difficulty || dialogOpen > 63 && dialogOpen < 67)
                digitSprites.drawFrame(graphics, leftSet[leftSet.length - 1], 64, 70, 0, 0, 0);
            else
                digitSprites.drawFrame(graphics, 0, 64, 70, 0, 0, 0);
            drawBitmapAt(graphics, 38, 37);
            dirty = false;
        }
        paintEffects(graphics);
        drawBlink(graphics);
        // setScreen(0) resets idleTicks, so track 1 starts once, on the second frame after
        // entering the title.
        if(currentTrack != 1 && idleTicks++ == 1)
            playTrack(1);
    }

    private void drawFrame(Graphics graphics)
    {
        if(gameState2 == 0)
        {
            drawBackground2(graphics);
            return;
        }
        drawMainScreen(graphics);
    }

    private void drawBackground2(Graphics graphics)
    {
        clearScreen(graphics);
        backgroundSprite.drawFrame(graphics, 0, 64, 68, 0, 0, 0);
        backSprite.drawFrame(graphics, 0, 64, 64, 0, 0, 0);
    }

    private void drawBlink(Graphics graphics)
    {
        // The cycle lasts 52 calls: sub-frame 0 is drawn on two consecutive calls and sub-frame 1
        // on the next, after which the counter resets. needsRedraw is forced so the cycle keeps
        // running.
        if(blinkCounter++ > 50)
        {
            blinkCounter = 0;
            digitSprites.drawSubFrame(graphics, 12, 1, 64, 70, 0, 0, 0);
        } else
        if(blinkCounter >= 50)
            digitSprites.drawSubFrame(graphics, 12, 0, 64, 70, 0, 0, 0);
        needsRedraw = true;
    }

    private void advanceText()
    {
        frameCounter = 0;
        if(dialogOpen < 66)
        {
            dialogOpen++;
            messageLines = null;
            // Dialog 65 shows a random one of messages 66..69 and dialog 66 shows message 65.
            // Every other step shows the message numbered by dialogOpen.
            if(dialogOpen == 65)
                setMessage(66 + Math.abs(random.nextInt()) % 4, "", 110, -1);
            else
            if(dialogOpen == 66)
                setMessage(65, "", 110, -1);
            else
                setMessage(dialogOpen, "", 110, -1);
        } else
        {
            // Past dialog 66 the intro ends. cursorY takes the pixel width of the name, which
            // drawPlayIntro uses to choose a font.
            cursorY = letterFont.stringWidth(defaultName);
            dialogOpen = 67;
            flagL = false;
            setScreen(1);
            frameCounter = 0;
        }
        needsRedraw = true;
    }

    private void resetGame3()
    {
        idleTicks = 0;
        byteFlagB = 1;
        displayCoins = 0;
        alternateTrack = false;
        bonusIndex = 1;
        // bonusIndex starts at 1 because entry 0 is loaded into bonusCount2 here.
        bonusCount2 = bonusSchedule[0];
        randRow = 0;
        randCol = 0;
        frameCounter = 0;
        extraCount = 0;
        hintX = 0;
        hintY = 0;
        delayCounter = 0;
        comboB = -1;
        setScreen(2);
        pickRandomSlot();
        difficulty = 2;
        drawTick = 0;
        messageLines = null;
        messageLines = bodyFont.wrapText(strings[74], 110);
        backSprite = null;
        boardPhase = 1;
        if(gameState2 == 2)
            playTrack(2);
        keyCode = -1;
        needsRedraw = true;
    }

    private void waitThenAdvance()
    {
        if(dialogOpen < 67)
        {
            if(frameCounter++ > 10)
            {
                advanceText();
                frameCounter = 0;
            }
        } else
        if(frameCounter++ > 10)
        {
            frameCounter = 0;
            resetGame3();
        }
    }

    private void updateTransition()
    {
        if(dialogOpen < 67)
        {
            // While the dialog runs, key 18 opens navigation, keys 17 and 6 advance, and key 19
            // skips to the end. Afterwards, 19, 17 or 6 start the game.
            if(keyCode == 18)
            {
                onSoftKeyLeft();
                return;
            }
            if(keyCode == 17 || keyCode == 6)
            {
                advanceText();
                return;
            }
            if(keyCode == 19)
            {
                dialogOpen = 67;
                cursorY = letterFont.stringWidth(defaultName);
                setScreen(1);
            }
            return;
        }
        if(keyCode == 19 || keyCode == 17 || keyCode == 6)
        {
            resetGame3();
            return;
        }
        if(keyCode == 18)
            onSoftKeyLeft();
    }

    private void drawPlayIntro(Graphics graphics)
    {
        clearScreen(graphics);
        try
        {
            drawFade(graphics);
            // Six random messages are shown for about two frames each. After that the name is
            // shown for about 15 frames.
            if(pickNext && cursorX < 6)
            {
                messageIndex = Math.abs(random.nextInt() % messages.length);
                pickNext = false;
                frameCounter = 0;
            }
            if(cursorX < 6)
            {
                letterFont.drawTextInBox(graphics, messages[messageIndex], 0, 0, 128, 128, 5, 3);
                if(frameCounter++ > 1)
                {
                    cursorX++;
                    pickNext = true;
                }
            } else
            {
                // Names narrower than 72 pixels use letterFont; wider names fall back to font.
                if(cursorY < 72)
                    letterFont.drawTextInBox(graphics, defaultName, 0, 0, 128, 128, 5, 3);
                else
                    font.drawTextInBox(graphics, defaultName, 0, 0, 128, 128, 5, 3);
                if(frameCounter++ > 14)
                {
                    cursorX = 0;
                    pickNext = true;
                    setMessage(-1, joinStrings(strings[73], "%S", defaultName), 110, -1);
                    backBuffer2 = null;
                    navFont = null;
                    BitmapFont.dialogOpen = false;
                    System.gc();
                    setScreen(0);
                    frameCounter = 0;
                }
            }
        }
        catch(Exception exception)
        {
            // On failure the same cleanup and switch to screen 0 happens, so the intro cannot
            // stall.
            cursorX = 0;
            pickNext = true;
            backBuffer2 = null;
            navFont = null;
            System.gc();
            setScreen(0);
        }
        needsRedraw = true;
    }

    private void drawFade(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        navFont.drawFrame(graphics, 0, 64, 64, 0, 0, 0);
    }

    // Replaces every occurrence of s1 in s with s2.
    public static final String joinStrings(String s, String s1, String s2)
    {
        int l = s1.length();
        int k1 = s2.length();
        int i2 = 0;
        int j2;
        // Search resumes just past the inserted text, so a replacement that itself contains s1 is
        // not replaced again. For example, joinStrings("a%Sb", "%S", "XYZ") gives "aXYZb".
        for(; (j2 = s.indexOf(s1, i2)) >= 0; i2 = j2 + k1)
            s = new StringBuffer().append(s.substring(0, j2)).append(s2).append(s.substring(j2 + l)).toString();

        return s;
    }

    private void initBoard()
    {
        bestLevel = maxRowLength();
        // Width in pixels of the widest row. moveCursorRow uses it as the starting "closest
        // distance", so any real cell in the board beats it.
        maxSpan = bestLevel * 24;
        shufflePositions();
        layoutCells();
    }

    public static final int maxRowLength()
    {
        int i = 0;
        for(int j = rowCount - 1; j >= 0; j--)
            if(cellLayout[j].length > i)
                i = cellLayout[j].length;

        return i;
    }

    // Fills bonusValues with a random permutation of 0..19.
    private void shufflePositions()
    {
        avatarIndex = -1;
        int i = 0;
        // The remainder lies in -19..19, so Math.abs gives a value in 0..19. Values are redrawn
        // until unused, so the loop ends only after all 20 slots hold distinct values.
        int j = Math.abs(random.nextInt() % 20);
        bonusValues[0] = j;
        cellDone[0] = false;
        cellMarked[0] = false;
        i++;
        boolean flag = false;
        while(!flag)
        {
            boolean flag1 = true;
            int k = Math.abs(random.nextInt() % 20);
            for(int l = 0; l < i; l++)
                if(bonusValues[l] == k)
                {
                    flag1 = false;
                    break;
                }

            if(flag1)
            {
                bonusValues[i] = k;
                cellDone[i] = false;
                cellMarked[i] = false;
                // cellDone and cellMarked are reset for indices 0..19 here. cellMarked is later
                // indexed by bonus value rather than cell position, but both ranges are 0..19, so
                // every entry is cleared.
                if(++i > 19)
                    flag = true;
            }
        }
    }

    private void layoutCells()
    {
        for(int l = rowCount - 1; l >= 0; l--)
        {
            int i1;
            if(difficultyTable[l] == 0)
                i1 = 0;
            else
            if(difficultyTable[l] % 2 == 0)
                i1 = (difficultyTable[l] >> 1) * 24;
            else
                i1 = difficultyTable[l] * 11;
            for(int j = cellLayout[l].length - 1; j >= 0; j--)
            {
                // cellLayout holds 1-based cell numbers, so 1 is subtracted to index the pixel
                // arrays. Cells are 24 pixels apart horizontally and rows are 19 pixels apart. For
                // example, row 2, column 1 with no indent lands at x=30, y=42.
                cellPixelX[cellLayout[l][j] - 1] = 6 + i1 + j * 24;
                cellPixelY[cellLayout[l][j] - 1] = 4 + l * 19;
            }

        }

    }

    private void loadBoardSprites()
    {
        loadResource("/sb");
        bgSprite = createFont(0, 0, null);
        clearTable();
    }

    private void drawBoard(Graphics graphics)
    {
        // Board sprites are loaded lazily on the first board frame.
        if(bgSprite == null)
            loadBoardSprites();
        // Phase 1 draws the full board. It moves to phase 2 only once flagAF is clear.
        if(boardPhase == 1)
        {
            drawPending = false;
            if(!flagAF)
            {
                drawBitmapAt(graphics, 38, 39);
                boardPhase = 2;
            }
            setInputDelay(3);
            drawSelect(graphics);
            needsRedraw = true;
            return;
        }
        if(boardPhase == 3)
        {
            if(dirty)
            {
                drawSelect(graphics);
                dirty = false;
            } else
            {
                drawPriceBox(graphics);
            }
            needsRedraw = true;
            return;
        }
        if(dirty)
        {
            drawSelect(graphics);
            dirty = false;
        }
        drawCursor(graphics);
        if(boardPhase != 3)
            drawPointer(graphics);
        else
            drawPriceBox(graphics);
        if(currentTrack != 2 && dirtyAll)
        {
            dirtyAll = false;
            playTrack(2);
        }
        // When codeAEntered is set, the point value behind the pointed cell is shown in a black
        // box at the top-left.
        if(codeAEntered)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 50, 10);
            graphics.setColor(0xffffff);
            graphics.drawString((new StringBuffer()).append("").append(cellPoints[bonusValues[cellLayout[randRow][randCol] - 1]]).toString(), 0, 0, 0);
        }
        needsRedraw = true;
    }

    private void drawCursor(Graphics graphics)
    {
        // The first clip is 25x20 and is used for clearing. The second is one pixel larger and is
        // used for redrawing, with both starting 2 pixels above and left of the cell. The full
        // 128x128 clip is restored afterwards.
        graphics.setClip((0 + cellPixelX[cellLayout[cursorRow2][cursorCol] - 1]) - 2, (0 + cellPixelY[cellLayout[cursorRow2][cursorCol] - 1]) - 2, 25, 20);
        clearScreen(graphics);
        graphics.setClip((0 + cellPixelX[cellLayout[cursorRow2][cursorCol] - 1]) - 2, (0 + cellPixelY[cellLayout[cursorRow2][cursorCol] - 1]) - 2, 26, 21);
        drawHud(graphics);
        if(!exiting && !cellDone[cellLayout[cursorRow2][cursorCol] - 1])
            bigButtonFont.drawFrame(graphics, 8 + cellLayout[cursorRow2][cursorCol] - 1, cellPixelX[cellLayout[cursorRow2][cursorCol] - 1], cellPixelY[cellLayout[cursorRow2][cursorCol] - 1], 0, 0, 0);
        graphics.setClip(0, 0, 128, 128);
    }

    private void drawSelect(Graphics graphics)
    {
        if(dirty)
        {
            clearScreen(graphics);
            drawHud(graphics);
            for(int i = 0; i < 20; i++)
                if(!cellDone[i] && i != cellLayout[randRow][randCol] - 1)
                    bigButtonFont.drawFrame(graphics, 8 + i, cellPixelX[i], cellPixelY[i], 0, 0, 0);

            if(!flagAF)
                drawBitmapAt(graphics, 38, 39);
            dirty = false;
        } else
        {
            // On a partial redraw only the HUD strip starting at y=104 is cleared and repainted.
            graphics.setClip(0, 104, 128, 14);
            clearScreen(graphics);
            graphics.setClip(0, 104, 128, 15);
            drawHud(graphics);
            graphics.setClip(0, 0, 128, 128);
        }
        if(!flagAF)
            if(comboB != -1)
            {
                // Subtraction binds tighter than the shift, so this is (128 - width) / 2, which
                // centres the text on the 128-pixel screen. For example, width 40 gives x=44.
                font.drawString(graphics, resultText, 128 - hpB >> 1, 105);
                font.drawString(graphics, loadKeyName, 128 - hpD >> 1, 112);
            } else
            {
                // The box grows upward from a fixed bottom edge. With 2 lines, y = 128 - 16 - 14 =
                // 98 and height = 22, so it ends at y=120.
                drawFramedText(graphics, messageLines, 9, 128 - messageLines.length * 8 - 6 - 5 - 2 - 1, 110, messageLines.length * 8 + 6);
            }
        if(flagAF)
        {
            animateTitle(graphics);
            bigButtonFont.drawFrame(graphics, 8 + (cellLayout[randRow][randCol] - 1), cellPixelX[cellLayout[randRow][randCol] - 1], cellPixelY[cellLayout[randRow][randCol] - 1], 0, 0, 0);
            return;
        }
        if(!exiting)
        {
            drawPointer(graphics);
            return;
        }
        drawPriceBox(graphics);
    }

    private void animateTitle(Graphics graphics)
    {
        font.drawString(graphics, resultText, centerOffset, 105);
        font.drawString(graphics, loadKeyName, hpC, 112);
        // resultText slides right and loadKeyName slides left, 8 pixels per frame, until both are
        // centred. Any overshoot is clamped below. Finishing sets dirtyAll, which lets drawBoard
        // start track 2.
        if(centerOffset < 128 - hpB >> 1)
        {
            centerOffset += 8;
            hpC -= 8;
        } else
        {
            flagAF = false;
            dirtyAll = true;
        }
        if(centerOffset > 128 - hpB >> 1 || !flagAF)
        {
            centerOffset = 128 - hpB >> 1;
            hpC = 128 - hpD >> 1;
            flagAF = false;
            dirtyAll = true;
        }
    }

    private void drawPointer(Graphics graphics)
    {
        bigButtonFont.drawFrame(graphics, 8 + (cellLayout[randRow][randCol] - 1), cellPixelX[cellLayout[randRow][randCol] - 1], cellPixelY[cellLayout[randRow][randCol] - 1], 0, 0, 0);
        bigButtonFont.drawFrame(graphics, 2 + blinkFrame, cellPixelX[cellLayout[randRow][randCol] - 1], cellPixelY[cellLayout[randRow][randCol] - 1], 0, 0, 0);
        // blinkFrame steps through frames 2..6, advancing every second call. After that it holds
        // for 12 calls before restarting. frameCounter is shared with other screens, which reset
        // it when they change.
        if(2 + blinkFrame < 7 && flagAG)
        {
            if(frameCounter++ >= 1)
            {
                frameCounter = 0;
                blinkFrame++;
            }
        } else
        {
            flagAG = false;
            blinkFrame = 0;
            if(frameCounter++ > 10)
            {
                frameCounter = 0;
                flagAG = true;
            }
        }
    }

    private void selectCell()
    {
        frameCounter = 0;
        bestScore = 0;
        cellDone[cellLayout[randRow][randCol] - 1] = true;
        // cellDone is indexed by board position (cell number - 1), while cellMarked is indexed by
        // the shuffled bonus value at that position.
        cellMarked[bonusValues[cellLayout[randRow][randCol] - 1]] = true;
        // First pick of a round: comboB records the bonus value and avatarIndex records the
        // 1-based cell number. "%N" in the message is replaced by that cell number.
        if(comboB == -1)
        {
            setScreen(4);
            comboB = bonusValues[cellLayout[randRow][randCol] - 1];
            avatarIndex = cellLayout[randRow][randCol];
            messageLines = null;
            int i = 0;
            lastRow = Math.abs(random.nextInt() % 6);
            setMessage(-1, joinStrings((new StringBuffer()).append(strings[81]).append(" ").append(strings[82]).append("^").append(strings[83 + lastRow]).toString(), "%N", (new StringBuffer()).append(cellLayout[randRow][randCol]).append("").toString()), 120, 2);
            frameCounter = 0;
            resetRound();
            return;
        }
        difficulty = 2;
        cachedFlagA = 0;
        drawTick = 0;
        if(bonusIndex < bonusSchedule.length)
        {
            // bonusCount2 counts down picks in the current schedule stage. When it drops below 1,
            // it reloads from the next bonusSchedule entry and marks finalRound. Once bonusIndex
            // reaches the end of the schedule, picks only mark cells.
            bonusCount2--;
            int j = bonusValues[cellLayout[randRow][randCol] - 1];
            if(bonusCount2 < 1)
            {
                bonusCount2 = bonusSchedule[bonusIndex];
                bonusIndex++;
                finalRound = true;
            } else
            {
                finalRound = false;
                // strings[78] is chosen when one or no picks remain, strings[77] otherwise.
                loadKeyName = (new StringBuffer()).append(strings[76]).append(" ").append(bonusCount2).append(" ").append(strings[bonusCount2 <= 1 ? 78 : 77]).toString();
                hpD = font.stringWidth(loadKeyName);
            }
            if(j == 0 || j == 1 || j == 18 || j == 19)
            {
                if(activeMenu == null)
                {
                    loadResource("/s");
                    activeMenu = createFont(0, 0, null);
                    clearTable();
                }
                BitmapFont.dialogOpen = false;
                int k = 0;
                setScreen(7);
                if(j == 19)
                    activeMenu.setFrameAt(0, 64, 95);
                // Message ids: values 18 and 19 pick from 177..180, value 0 from 181..183, and
                // value 1 from 184..186.
                if(j >= 18)
                    k = 177 + Math.abs(random.nextInt() % 4);
                else
                if(j == 0)
                    k = 181 + Math.abs(random.nextInt() % 3);
                else
                if(j == 1)
                    k = 184 + Math.abs(random.nextInt() % 3);
                setMessage(k, "", 120, -1);
                return;
            }
            setScreen(3);
        }
    }

    private void resetAnim()
    {
        blinkFrame = 0;
        flagAG = true;
        frameCounter = 0;
        needsRedraw = true;
    }

    private void moveCursorCol(int i)
    {
        resetAnim();
        if(randCol + i > cellLayout[randRow].length - 1)
            randCol = 0;
        else
        if(randCol + i < 0)
            randCol = cellLayout[randRow].length - 1;
        else
            randCol += i;
        // Done cells are skipped by recursing with the same step, wrapping at both ends of the
        // row.
        if(cellDone[cellLayout[randRow][randCol] - 1])
        {
            moveCursorCol(i);
            return;
        }
        // The pointer may not rest on the cell at cursorRow2/cursorCol, so it moves on to another
        // row instead.
        if(cursorRow2 == randRow && cursorCol == randCol)
            moveCursorRow(i);
    }

    private void moveCursorRow(int i)
    {
        resetAnim();
        // The horizontal reference is the cell at cursorRow2/cursorCol, not the row being left.
        int j = cellPixelX[cellLayout[cursorRow2][cursorCol] - 1];
        if(randRow + i > rowCount - 1)
            randRow = 0;
        else
        if(randRow + i < 0)
            randRow = rowCount - 1;
        else
            randRow += i;
        // Rows whose cells are all done are skipped by recursing in the same direction. This
        // relies on at least one free cell existing somewhere on the board.
        if(!rowHasFree())
        {
            randCol = cellLayout[randRow].length - 1;
            if(cursorCol < randCol)
                randCol = cursorCol;
            moveCursorRow(i);
            return;
        }
        int k = maxSpan;
        boolean flag = false;
        // Pick the free cell in the new row closest horizontally to the previous cursor.
        for(int l = cellLayout[randRow].length - 1; l >= 0; l--)
        {
            if(Math.abs(j - cellPixelX[cellLayout[randRow][l] - 1]) < k && !cellDone[cellLayout[randRow][l] - 1])
            {
                k = Math.abs(j - cellPixelX[cellLayout[randRow][l] - 1]);
                randCol = l;
            }
        }

    }

    private boolean rowHasFree()
    {
        for(int i = 0; i < cellLayout[randRow].length; i++)
            if(!cellDone[cellLayout[randRow][i] - 1])
                return true;

        return false;
    }

    public boolean active = true;
    public static boolean needsRedraw = true;
    public static boolean debugMode = false;
    public static int keyCode = -1;
    public static int keyAction = 0;
    public static final int leftSet[] = {
        0, 10, 11
    };
    public static final int rightSet[] = {
        4
    };
    /**
     * arrowFrames and arrowFrameDelays are parallel arrays and must stay the same length.
     */
    public static final int arrowFrames[] = {
        3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 
        9
    };
    public static final int arrowFrameDelays[] = {
        4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 
        2
    };
    public static final int bonusValues2[];
    public static final int cellOffset[];
    public static int frameCounter2;
    public static int lastFrameCounter;
    public static int dialogOpen;
    private static int cachedFlagA;
    private int blinkCounter = 0;
    private static boolean drawPending;
    public static final String messages[];
    public boolean pickNext = true;
    public int messageIndex = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    public boolean dirty = true;
    public boolean dirtyAll = true;
    private static final int blinkFrames[];
    private int delayCounter = 1;
    public static final int colorTable[];
    public static int answerOrder[];
    public static final int palette[];
    private static int animMask;
    private static int animIndex;
    private static int animPhaseD;
    private int idleTicks = 0;
    public static final int rankColors[];
    public boolean finished = false;
    public int delayTicks = 0;
    private static int bannerX;
    private static int bannerY;
    private static int animStep;
    private static int animTimer;
    private BitmapFont activeMenu = null;
    private static int colorA;
    private static int colorB;
    public static final int levelIds[];
    private static int bonusTimer;
    public int cursorX2 = 0;
    public int cursorY2 = 0;
    public int answerPositions[];
    public int firstVisible = 0;
    public int displayValue = 0;
    public int misses = 0;
    public boolean flagL = false;
    public int cursorZ = 0;
    public int currentQuestion = -1;
    private RecordStore recordStore = null;
    private boolean alternateTrack = false;
    private int slotValues[] = new int[20];
    private String defaultName = "XXX";
    public static final int angleBuffer[];
    public static final int diagValues[];
    public int boardLevel = 0;
    public static int completedRows;
    public static int currentRow;
    public boolean codeAEntered = false;
    public int combo = 0;
    public static String strings[];
    public int currentTrack = -1;
    public static long gameStartMillis;
    public static int nextScreen;
    public static int gameState2;
    public static boolean flagAB;
    public static String messageLines[];
    public static int frameCounter;
    public int cursorRow = 0;
    public static Random random;
    public static int difficulty;
    public static int drawTick;
    public static BitmapFont font;
    private BitmapFont bgSprite = null;
    private Image backBuffer2 = null;
    private BitmapFont navFont = null;
    private BitmapFont letterFont = null;
    private BitmapFont bodyFont = null;
    private BitmapFont mediumFont = null;
    private BitmapFont digitSprites = null;
    private BitmapFont backSprite = null;
    private BitmapFont backgroundSprite = null;
    private BitmapFont activeLayer = null;
    private static BitmapFont bigButtonFont;
    private int boardPhase = 1;
    private static boolean flagAF;
    private static boolean flagAG;
    private static boolean exiting;
    private static boolean finalRound;
    private static int blinkFrame;
    private static int comboB;
    private static int avatarIndex;
    private static int bonusIndex;
    private static final int bonusSchedule[];
    private static int bonusCount2;
    private static String resultText;
    private static String loadKeyName;
    private int centerOffset = 0;
    private int hpB = 0;
    private int hpC = 0;
    private int hpD = 0;
    public static final boolean cellDone[];
    public static final boolean cellMarked[];
    public static final int bonusValues[];
    public static final int cellPixelX[];
    public static final int cellPixelY[];
    public static final int difficultyTable[];
    public static final int cellLayout[][];
    public static final int cellPoints[];
    public static final int rowCount;
    public static int bestLevel;
    private static int maxSpan;
    private static int randRow;
    private static int randCol;
    private static int cursorRow2;
    private static int cursorCol;
    public static int bestScore;
    private static int hintX;
    private static int hintY;
    private static byte byteFlagB;
    public static int lastRow;
    public static int coins;
    public static int displayCoins;
    public int extraCount = 0;
}
