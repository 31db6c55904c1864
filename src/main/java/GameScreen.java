/*
 * Drives a kanji trainer's whole user interface on one GameCanvas. An integer screenState selects
 * the screen: 1 title, 2 menu, 3 kanji chart, 4 kanji detail, 5 statistics, 6 question, 7 answer,
 * 8 options, 9 help and 10 register. Keys and the Select command flow through handleAction, which
 * updates the KanjiGame state, the settings in state.setStore and the screen through setScreen.
 * paint redraws the current screen, then draws the confirm dialog, the demo badge and any message
 * over it. Slides are animated by a PeriodicTask started in startTransition, with tick shrinking
 * transition toward zero.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Listens for its own commands, forwarding unknown ones to the midlet, and for player events so
 * that finished sounds release their players.
 */
public final class GameScreen extends GameCanvas
    implements CommandListener, PlayerListener
{

    /**
     * Builds the game state before anything that reads it; updateOptionCount at the end needs
     * state.setStore. The canvas opens on the title screen.
     */
    public GameScreen(KanjiTrainer midlet)
    {
        // Passing false to GameCanvas keeps normal key events flowing to keyPressed, keyRepeated
        // and keyReleased.
        super(false);
        state = new KanjiGame();
        // Creates the five bitmap fonts; paint reads their sizes, so they must exist before the
        // first paint.
        sizeChanged(getWidth(), getHeight());
        this.midlet = midlet;
        screenState = 1;
        currentKanji = new KanjiEntry();
        // Back is only attached later, by setScreen.
        backCommand = new Command("Back", Command.BACK, 8);
        addCommand(selectCommand = new Command("Select", Command.SCREEN, 1));
        addCommand(exitCommand = new Command("Exit", Command.EXIT, 10));
        // If either image fails to load, it stays null: paint then fills the background with a
        // flat colour and places the title text without the image.
        try
        {
            background = Image.createImage("/gfx/bg.png");
            titleImage = Image.createImage("/gfx/title.png");
        }
        catch(Exception ex)
        {
            System.out.println("Failed to load bitmaps");
        }
        setCommandListener(this);
        // Sets optionCount so that the options screen hides Register when the full-version flag is
        // already stored.
        updateOptionCount();
    }

    public final KanjiTrainer getMidlet()
    {
        return midlet;
    }

    /**
     * updateStats runs first so that statStore holds current figures before the three stores are
     * written out.
     */
    public final void saveAll()
    {
        state.updateStats();
        state.setStore.save();
        state.resStore.save();
        state.statStore.save();
    }

    public final String getKey()
    {
        return key;
    }

    /**
     * Stops the slide timer and clears transition, so the canvas reappears with scrollOffset 0 and
     * no leftover animation.
     */
    protected final void hideNotify()
    {
        if(timer != null)
            timer.stop();
        timer = null;
        transition = 0;
    }

    protected final void showNotify()
    {
    }

    /**
     * Rounds the scaled size down to a multiple of 4 and clamps it to 8..24, except that 32 or
     * more gives 32. For example, 19 gives 16, 5 gives 8, 30 gives 24 (28 clamped) and 43 gives
     * 32.
     */
    private static byte computeFontSize(int scale)
    {
        return (byte)(scale >= 32 ? 32 : Math.min(Math.max(8, scale & 0xfc), 24));
    }

    /**
     * Back peels off one layer per press: the open message first, then the confirm dialog, and
     * only then the screen. Leaving a screen records the menu (2) as its previous screen.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == selectCommand)
        {
            handleAction(0, FIRE);
            return;
        }
        if(command == backCommand)
        {
            if(message != null)
                message = null;
            else
            if(confirmIndex != 0)
                confirmIndex = 0;
            else
                setScreen(prevScreenState, 2);
            repaint();
            return;
        }
        if(command == exitCommand)
        {
            // Exit tears down the midlet directly, without going through the screen state.
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
            return;
        } else
        {
            midlet.commandAction(command, displayable);
            return;
        }
    }

    protected final void keyPressed(int keyCode)
    {
        handleAction(keyCode, getGameAction(keyCode));
    }

    /**
     * Actions are GameCanvas game actions. An open message
     * takes every key first, then the confirm dialog, and only then the current screen. The Select
     * command arrives here as FIRE with key code 0.
     */
    private void handleAction(int keyCode, int action)
    {
        // While a message is shown, only FIRE does anything: it closes the message. Every other
        // key is swallowed.
        if(message != null)
        {
            if(action == FIRE)
                message = null;
        } else
        if(confirmIndex != 0)
        {
            // confirmIndex 1 is Yes and 2 is No, matching the left and right buttons that paint
            // draws. Any FIRE closes the dialog, and only Yes clears the data.
            if(action == RIGHT)
                confirmIndex = 2;
            else
            if(action == LEFT)
                confirmIndex = 1;
            if(action == FIRE)
            {
                if(confirmIndex == 1)
                {
                    // Zeroes every result and statistic value in memory; they reach storage only
                    // when saveAll runs.
                    for(int idx = 0; idx < state.resStore.size(); idx++)
                        state.resStore.setValue(idx, 0);

                    for(int idx = 0; idx < state.statStore.size(); idx++)
                        state.statStore.setValue(idx, 0);

                }
                confirmIndex = 0;
            }
        } else
        if(screenState == 1)
        {
            // Any key leaves the title. Dropping titleImage releases the image, which only the
            // title screen draws.
            screenState = 2;
            titleImage = null;
        } else
        if(screenState == 2)
        {
            // menuIndex is clamped to 0..4, the five entries that paint lists.
            if(action == UP)
                menuIndex = Math.max(menuIndex - 1, 0);
            else
            if(action == DOWN)
                menuIndex = Math.min(menuIndex + 1, 4);
            else
            if(action == FIRE)
                if(menuIndex == 0)
                {
                    // Start moves to the grade that findActiveLevel reports, then shows its first
                    // question with the menu as Back target.
                    state.setLevel(state.findActiveLevel());
                    question = pickQuestion();
                    setScreen(6, 2);
                } else
                if(menuIndex == 1)
                {
                    // The chart opens with the header cursor on the current grade.
                    gradeSelect = state.level;
                    setScreen(3, 2);
                } else
                if(menuIndex == 2)
                {
                    state.updateStats();
                    setScreen(5, 2);
                } else
                if(menuIndex == 3)
                    setScreen(8, 2);
                else
                if(menuIndex == 4)
                {
                    // Help always reopens at its top. Each arrow moves it one fifth of the screen
                    // height, so 320 pixels gives 64-pixel steps, capped by the helpMaxScroll that
                    // the last paint measured.
                    helpScroll = 0;
                    setScreen(9, 2);
                } else
                if(menuIndex == 5)
                {
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                }
        } else
        if(screenState == 9)
        {
            if(action == DOWN)
                helpScroll = Math.min(helpMaxScroll, helpScroll + screenHeight / 5);
            else
            if(action == UP)
                helpScroll = Math.max(0, helpScroll - screenHeight / 5);
            System.gc();
        } else
        if(screenState == 5)
        {
            // LEFT shows the daily graph (0) and RIGHT the weekly one (1). Only a real change
            // starts the slide, and paint mirrors the offset for mode 1 so each graph comes in
            // from its own side.
            if(action == LEFT && statsMode != 0)
            {
                statsMode = 0;
                startTransition(-20);
            } else
            if(action == RIGHT && statsMode != 1)
            {
                statsMode = 1;
                startTransition(-20);
            }
        } else
        if(screenState == 10)
        {
            // Row 0 is the key field and row 1 is the Register label. Only row 0 reacts to FIRE,
            // by opening the key entry form.
            if(action == UP)
                registerIndex = 0;
            else
            if(action == DOWN)
                registerIndex = 1;
            else
            if(action == FIRE && registerIndex == 0)
            {
                Display.getDisplay(midlet).setCurrent(new RegistrationForm(this));
            }
        } else
        if(screenState == 6)
        {
            // Setting 5 is the question mode (option row "Question:"): 0 is multiple choice and
            // anything else is flashcard.
            if(state.setStore.getValue(5) == 0)
            {
                // The phone keys 1 to 4. Pressing one picks that choice and answers
                // at once. Only the first choices.length entries are tried, so a question must carry
                // at most four choices.
                int digitKeys[] = {
                    KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4
                };
                for(int idx = 0; idx < question.choices.length; idx++)
                    if(keyCode == digitKeys[idx])
                    {
                        choiceIndex = idx;
                        action = FIRE;
                        break;
                    }

                // UP and DOWN move the choice cursor within 0..choices.length-1.
                if(action == UP)
                    choiceIndex = Math.max(choiceIndex - 1, 0);
                else
                if(action == DOWN)
                    choiceIndex = Math.min(choiceIndex + 1, question.choices.length - 1);
                if(action == FIRE)
                {
                    // The answer counts as right only when the chosen row is the one at
                    // question.answer. In flashcard mode, DOWN or FIRE just reveals the card.
                    judgeAnswer(choiceIndex == question.answer);
                    // Changes screenState directly rather than through setScreen, so the commands
                    // and the Back target stay those of the question screen. checkGradeUp runs
                    // after judging because the new flags can complete a grade.
                    screenState = 7;
                    checkGradeUp();
                }
            } else
            if(action == DOWN || action == FIRE)
                screenState = 7;
        } else
        if(screenState == 7)
        {
            // On a flashcard answer, RIGHT files the card as known and LEFT as unknown. Either one
            // judges it, loads the next question and slides it in.
            if(state.setStore.getValue(5) != 0)
            {
                if(action == RIGHT || action == LEFT)
                {
                    judgeAnswer(action == RIGHT);
                    updateFonts(false, false);
                    question = pickQuestion();
                    screenState = 6;
                    startTransition(20);
                    checkGradeUp();
                }
            } else
            if(action == UP)
                choiceIndex = Math.max(0, choiceIndex - 1);
            else
            if(action == DOWN)
                choiceIndex = Math.min(question.choices.length - 1, choiceIndex + 1);
            else
            if(action == RIGHT)
                selectKanji(question.choices[choiceIndex].getKanjiCode());
            else
            {
                updateFonts(false, false);
                choiceIndex = 0;
                question = pickQuestion();
                screenState = 6;
                startTransition(20);
            }
        } else
        if(screenState == 3)
        {
            // A negative selectedIndex means the grade header has focus. There LEFT and RIGHT
            // change gradeSelect within 1..LEVELS.length, and in the grid they move one cell.
            if(action == LEFT)
            {
                if(selectedIndex >= 0)
                    selectedIndex = Math.max(0, selectedIndex - 1);
                else
                    gradeSelect = Math.max(1, gradeSelect - 1);
            } else
            if(action == RIGHT)
            {
                if(selectedIndex >= 0)
                    selectedIndex = Math.min(state.getLevelSize() - 1, selectedIndex + 1);
                else
                if(state.setStore.getValue(3) == 0)
                {
                    message = "Demo version is limited to 40 first kanjis.\n\nPlease obtain full version in http://www.vendor.example";
                } else
                {
                    gradeSelect = Math.min(KanjiGame.LEVELS.length, gradeSelect + 1);
                }
            } else
            if(action == UP)
            {
                // UP from the top grid row makes selectedIndex negative, which hands focus to the
                // header. DOWN adds columns back: with 10 columns, index 4 goes UP to -6 and DOWN
                // returns to 4. Note that columns is computed in paint.
                if(selectedIndex >= 0)
                    selectedIndex -= columns;
            } else
            if(action == DOWN)
                selectedIndex = Math.min(state.getLevelSize() - 1, selectedIndex + columns);
            else
            if(action == FIRE)
            {
                // FIRE on a cell opens its detail screen. FIRE on the header makes gradeSelect the
                // current level, but only when it differs.
                updateFonts(true, false);
                if(selectedIndex >= 0)
                {
                    selectKanji(KanjiGame.getCode(state.level, selectedIndex));
                } else
                {
                    if(state.level != gradeSelect)
                        state.setLevel(gradeSelect);
                }
            }
        } else
        if(screenState == 4)
        {
            // LEFT and RIGHT step one kanji, and UP and DOWN step five. The index is clamped to
            // the level, and the entry is reloaded on every key, including keys that tick replays
            // while held.
            if(action == LEFT)
                selectedIndex--;
            else
            if(action == RIGHT)
                selectedIndex++;
            else
            if(action == UP)
                selectedIndex -= 5;
            else
            if(action == DOWN)
                selectedIndex += 5;
            selectedIndex = Math.min(Math.max(selectedIndex, 0), state.getLevelSize() - 1);
            // Since the screen is already 4, setScreen inside selectKanji does nothing here, so
            // the Back target chosen on entry is kept.
            selectKanji(KanjiGame.getCode(state.level, selectedIndex));
        } else
        if(screenState == 8)
        {
            // last is the number of value labels: 2 for the on/off-style rows, 8 for Volume and 0
            // for the action rows. It is read before optionIndex moves.
            int last = optionLabels[optionIndex].length - 1;
            int delta = 0;
            // DOWN stops at optionCount-1, so the Register row cannot be reached once it is
            // hidden.
            if(action == UP)
                optionIndex = Math.max(optionIndex - 1, 0);
            else
            if(action == DOWN)
                optionIndex = Math.min(optionIndex + 1, optionCount - 1);
            else
            if(action == LEFT)
                delta = -1;
            else
            if(action == RIGHT)
                delta = 1;
            else
            if(action == FIRE)
                if(optionIndex == 4)
                    confirmIndex = 2;
                else
                if(optionIndex == 5)
                    setScreen(10, screenState);
                else
                if(last == 2)
                    delta = 1;
            // Rows with more than two values clamp to 0..last-1, so Volume at 7 plus 1 stays 7.
            // Two-value rows wrap: 1 + 1 + 2 = 4, and 4 % 2 = 0. The last > 0 guard keeps the -1
            // settings of the action rows from ever being written.
            if(delta != 0 && last > 0)
                if(last > 2)
                    state.setStore.setValue(optionSettingIndex[optionIndex], Math.min(last - 1, Math.max(0, state.setStore.getValue(optionSettingIndex[optionIndex]) + delta)));
                else
                    state.setStore.setValue(optionSettingIndex[optionIndex], (state.setStore.getValue(optionSettingIndex[optionIndex]) + delta + last) % last);
        }
        // Every key repaints, even keys that changed nothing.
        repaint();
    }

    private void judgeAnswer(boolean correct)
    {
        // Both branches pass the same level, entry and flag to setFlags; they differ only in the
        // outcome and the sound.
        if(correct)
        {
            state.setFlags(state.level, question.entryIndex, question.flag, true);
            playSound("/audio/right.wav");
        } else
        {
            state.setFlags(state.level, question.entryIndex, question.flag, false);
            playSound("/audio/wrong.wav");
        }
    }

    /**
     * A level above the current one means the player has advanced. A value past LEVELS.length
     * means every grade is done; bit 0 of the last result value records that this message was
     * already shown, so it appears once.
     */
    private void checkGradeUp()
    {
        int newLevel;
        if((newLevel = state.findActiveLevel()) > state.level)
        {
            if(newLevel > KanjiGame.LEVELS.length)
            {
                int value;
                if(((value = state.resStore.getValue(state.resStore.size() - 1)) & 1) == 0)
                {
                    message = "Congratulations! You passed all grades!";
                    state.resStore.setValue(state.resStore.size() - 1, value | 1);
                }
            } else
            {
                message = "Congratulations! You advanced to grade " + newLevel + ".";
            }
            // The level is raised in both cases, after the message is chosen.
            state.setLevel(newLevel);
        }
    }

    private PageGroup pickQuestion()
    {
        // The previous question's entry index is passed on, or -1 before the first question. A
        // pendingQuestion, when present, is served once and then cleared.
        int previous = question != null ? question.entryIndex : -1;
        PageGroup picked;
        if(pendingQuestion == null)
            picked = state.createQuestion(previous);
        else
        {
            picked = pendingQuestion;
            pendingQuestion = null;
        }
        return picked;
    }

    /**
     * Setting 1 is the Sounds option; when it is 0, no player is created.
     */
    private void playSound(String path)
    {
        if(state.setStore.getValue(1) != 0)
            try
            {
                Player player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/x-wav");
                player.realize();
                VolumeControl control;
                // Setting 2 is the volume, 0..7, which maps to (v + 1) * 100 / 8. For example, 3
                // gives 400 >> 3 = 50, and 7 gives 100.
                if((control = (VolumeControl)player.getControl("VolumeControl")) != null)
                    control.setLevel((state.setStore.getValue(2) + 1) * 100 >> 3);
                // playerUpdate closes this player at END_OF_MEDIA. A player that fails to realize
                // or start is dropped silently by the catches below.
                player.addPlayerListener(this);
                player.start();
            }
            catch(MediaException ex)
            {
                return;
            }
            catch(IOException ex)
            {
                return;
            }
    }

    public final void playerUpdate(Player player, String event, Object data)
    {
        // A sound that has played to its end releases its player.
        if(event.equals(PlayerListener.END_OF_MEDIA))
            player.close();
    }

    /**
     * Keeps the raw input in key, where the register screen shows it, whether or not it is valid.
     */
    public final void validateKey(String input)
    {
        key = input;
        int valid;
        // The last four characters must match a checksum derived from the first four
        if(input.length() == 8)
        {
            // The first four characters, uppercased, are read from last to first as digits in the
            // alphabet of the string literal below; characters not in it are skipped. The result
            // is mixed with fixed constants and made non-negative, then written back in the same
            // alphabet, least significant digit first.
            String upper = input.toUpperCase();
            String head = upper.substring(0, 4);
            long acc = 0L;
            for(int idx = head.length() - 1; idx >= 0; idx--)
            {
                int pos;
                if((pos = "KRT5BE2FL4X6ACZGHN8JDMP3QSU9VWY".indexOf(head.charAt(idx))) >= 0)
                    acc = acc * "KRT5BE2FL4X6ACZGHN8JDMP3QSU9VWY".length() + pos;
            }

            long base = 11212155927382L;
            long mixed = base * acc + (base ^ 0x234523432354L) * 827389549L + 3423454233L;
            StringBuffer buffer = new StringBuffer();
            if(mixed < 0L)
                mixed = -mixed;
            long radix = "KRT5BE2FL4X6ACZGHN8JDMP3QSU9VWY".length();
            for(; mixed != 0L; mixed /= radix)
                buffer.append("KRT5BE2FL4X6ACZGHN8JDMP3QSU9VWY".charAt((int)(mixed % radix)));

            // Valid only if the first four characters of that encoding equal characters five to
            // eight of the input.
            if(buffer.toString().substring(0, 4).compareTo(upper.substring(4, 8)) == 0)
                valid = 1;
            else
                valid = 0;
        } else
        {
            valid = 0;
        }
        // A valid key sets setting 3, the full-version flag that also hides the demo badge, and
        // returns to the previous screen. Either way a message is shown.
        if(valid != 0)
        {
            message = "Key is correct! Thank you for buying Pocket Sensei!";
            state.setStore.setValue(3, 1);
            setScreen(prevScreenState, 2);
        } else
        {
            message = "Key is incorrect! Please check the key and try again.";
        }
        // Recounts options so that Register disappears as soon as the flag is set.
        updateOptionCount();
    }

    protected final void keyRepeated(int keyCode)
    {
        // Repeat events only record the key and start tick, which replays it while held, on the
        // detail and help screens only.
        heldKey = keyCode;
        if(timer == null)
            startTransition(0);
    }

    /**
     * Clearing heldKey ends the replay in tick and lets the timer stop once any slide has
     * finished.
     */
    protected final void keyReleased(int keyCode)
    {
        heldKey = 0;
    }

    /**
     * Any running task is stopped and replaced. lastTime 0 makes the first tick only record a
     * baseline, so a slide never jumps at its start.
     */
    private void startTransition(int value)
    {
        transition = value;
        if(timer != null)
            timer.stop();
        timer = new PeriodicTask(this);
        lastTime = 0L;
        timer.start(100L);
    }

    /**
     * Passes !skipSweep to sweepCache on the large, medium and red fonts, and on the small and
     * tiny fonts when includeSmall is set. Each font is null-checked, so this is also called
     * before the fonts exist.
     */
    private void updateFonts(boolean includeSmall, boolean skipSweep)
    {
        boolean sweep = !skipSweep;
        if(largeFont != null)
            largeFont.sweepCache(sweep);
        if(mediumFont != null)
            mediumFont.sweepCache(sweep);
        if(redFont != null)
            redFont.sweepCache(sweep);
        if(includeSmall)
        {
            if(smallFont != null)
                smallFont.sweepCache(sweep);
            if(tinyFont != null)
                tinyFont.sweepCache(sweep);
        }
        System.gc();
    }

    /**
     * Does nothing when the screen is unchanged, which keeps its current Back target. For example,
     * chart to detail sets prev 3; Back goes to the chart with prev 2; Back again goes to the menu
     * with prev 2, and because screen equals prev, the Back command is removed.
     */
    private void setScreen(int screen, int prev)
    {
        if(screen != screenState)
        {
            screenState = screen;
            prevScreenState = prev;
            if(screen == prev)
                removeCommand(backCommand);
            else
                addCommand(backCommand);
            updateFonts(true, false);
            // The detail, help and statistics screens act only on arrows, so Select is hidden
            // there.
            if(screenState == 4 || screenState == 9 || screenState == 5)
                removeCommand(selectCommand);
            else
                addCommand(selectCommand);
            repaint();
        }
    }

    /**
     * Loads the entry first. If loadKanji throws IOException, nothing changes and the screen stays
     * where it was.
     */
    private void selectKanji(short code)
    {
        try
        {
            currentKanji = state.loadKanji(code);
            int row = 0;
            int found;
            // Scans LEVELS row by row. found becomes the column of the first match in the first
            // row that holds the code, or -1 when no row does.
            outer:
            while(true)
            {
                if(row >= KanjiGame.LEVELS.length)
                {
                    found = -1;
                    break;
                }
                int col = 0;
                while(true)
                {
                    if(col >= KanjiGame.LEVELS[row].length)
                    {
                        row++;
                        continue outer;
                    }
                    if(KanjiGame.LEVELS[row][col] == code)
                    {
                        found = col;
                        break;
                    }
                    col++;
                }
                break;
            }
            selectedIndex = found;
            // The current screen becomes the detail screen's Back target: the chart (3) or the
            // answer screen (7).
            setScreen(4, screenState);
            return;
        }
        catch(IOException ex)
        {
            return;
        }
    }

    /**
     * Old fonts are passed to updateFonts before being replaced.
     */
    public final void sizeChanged(int width, int height)
    {
        updateFonts(true, true);
        // fontScale is the shorter side relative to 200 pixels, in 1/256 units. At 240x320 it is
        // min(307, 409) = 307, which gives large 32, medium 24, small 16 and tiny 12 through
        // computeFontSize.
        fontScale = Math.min((width << 8) / 200, (height << 8) / 200);
        largeFont = new BitmapFont(computeFontSize(36 * fontScale >> 8), 0xff000000, -112);
        mediumFont = new BitmapFont(computeFontSize(24 * fontScale >> 8), 0xff000000, 0xffaaaaaa);
        smallFont = new BitmapFont(computeFontSize(16 * fontScale >> 8), 0xff000000, 0xffaaaaaa);
        tinyFont = new BitmapFont(computeFontSize(12 * fontScale >> 8), 0xff000000, 0xffaaaaaa);
        redFont = new BitmapFont(computeFontSize(16 * fontScale >> 8), 0xffff5500, 0);
    }

    public final void tick()
    {
        // While a key is held on the detail or help screen, each tick replays it as a fresh press.
        if(heldKey != 0 && (screenState == 4 || screenState == 9))
            keyPressed(heldKey);
        long now = System.currentTimeMillis();
        if(lastTime == 0L)
            lastTime = now;
        // Elapsed time is counted in 10 ms units and moves transition toward 0. With the timer at
        // 100 ms, a slide of 20 ends after about two ticks past the baseline tick.
        int elapsed = Math.max(0, (int)(now - lastTime)) / 10;
        if(transition > 0)
        {
            transition = Math.max(0, transition - elapsed);
            repaint();
        } else
        if(transition < 0)
        {
            transition = Math.min(0, transition + elapsed);
            repaint();
        } else
        if(heldKey == 0)
        {
            // The tick after the slide reaches 0, with no key held, stops the timer and drops it.
            timer.stop();
            timer = null;
        }
        lastTime = now;
    }

    // Cell colour darkens for every one of the six answer flags not yet set
    private int gradeColor(int grade, int index)
    {
        int count = 0;
        int flags;
        // Counts how many of the six flag bits, 1, 2, 4, 8, 0x10 and 0x20, are set.
        if(((flags = state.getFlags(grade, index)) & 1) != 0)
            count++;
        if((flags & 2) != 0)
            count++;
        if((flags & 8) != 0)
            count++;
        if((flags & 4) != 0)
            count++;
        if((flags & 0x10) != 0)
            count++;
        if((flags & 0x20) != 0)
            count++;
        // Each unset flag subtracts 196640 (0x030020). Six set flags give white, and none set
        // gives 0xEDFF3F.
        return 0xffffff - 196640 * (6 - count);
    }

    /**
     * Returns the height used, one lineStep per output line. It returns 0 when graphics, text or
     * font is null. Bit 1 of align centres on x, bit 8 right-aligns, and anything else draws from
     * x.
     */
    private static int drawWrappedText(Graphics graphics, int x, int y, int maxWidth, String text, BitmapFont font, int align, boolean wrap)
    {
        if(graphics != null && text != null && font != null)
        {
            int lineY = 0;
            // Line spacing is 5/4 of the font size, so a 16-pixel font steps 20 pixels.
            int lineStep = font.getSize() * 5 >> 2;
            int newline;
            // Splits on '\n'. A text ending in '\n' adds no empty line after it, because the loop
            // stops once start reaches the length.
            for(int start = 0; start < text.length(); start = newline + 1)
            {
                if((newline = text.indexOf('\n', start)) < 0)
                    newline = text.length();
                String line = text.substring(start, newline);
                if(wrap)
                {
                    int wordStart = 0;
                    int lineWidth = 0;
                    while(wordStart < line.length())
                    {
                        int wordEnd = line.length();
                        // A word ends just after the first space or '.' past wordStart, plus any
                        // run of following spaces, but the run never extends to the line's last
                        // character. "Hi there." yields "Hi " and then "there.".
                        for(int p = 0; p < " .".length(); p++)
                        {
                            int found;
                            if((found = line.indexOf(" .".charAt(p), wordStart)) >= 0 && found < wordEnd)
                            {
                                for(wordEnd = found + 1; wordEnd < line.length() - 1 && line.charAt(wordEnd) == ' '; wordEnd++);
                            }
                        }

                        TextBlock block = new TextBlock(line.substring(wordStart, Math.min(line.length(), wordEnd)));
                        TextLine textLine;
                        int width = (textLine = new TextLine(block.renderImages(font))).getTotalWidth();
                        // A word that would pass maxWidth starts a new line at x. A word wider
                        // than maxWidth is still drawn whole and overflows.
                        if(lineWidth + width > maxWidth)
                        {
                            lineY += lineStep;
                            lineWidth = 0;
                        }
                        // In wrap mode, alignment is applied to each word by that word's own
                        // width.
                        textLine.draw(graphics, x + lineWidth - ((align & 1) == 1 ? textLine.getTotalWidth() >> 1 : (align & 8) == 8 ? textLine.getTotalWidth() : 0), y + lineY);
                        wordStart = wordEnd;
                        lineWidth += width;
                    }
                } else
                {
                    TextBlock block = new TextBlock(line);
                    TextLine textLine;
                    (textLine = new TextLine(block.renderImages(font))).draw(graphics, x - ((align & 1) == 1 ? textLine.getTotalWidth() >> 1 : (align & 8) == 8 ? textLine.getTotalWidth() : 0), y + lineY);
                }
                lineY += lineStep;
            }

            return lineY;
        } else
        {
            return 0;
        }
    }

    // The "Register" entry is hidden once the full version is unlocked
    private void updateOptionCount()
    {
        // With the flag set, the last label row (Register) is not counted. The modulo pulls a
        // cursor left on that row back into range, for example 5 % 5 = 0.
        optionCount = optionLabels.length - (state.setStore.getValue(3) != 0 ? 1 : 0);
        optionIndex %= optionCount;
    }

    /**
     * hideMask bits 1, 2 and 4 hide the glyph, readings and meanings. mode 1, 2 or 4 frames that
     * same part, and style is passed to the frame, with 0 adding a "?". The glyph moves with
     * -scrollOffset while readings and meanings move with +scrollOffset.
     */
    private void drawKanjiCard(Graphics graphics, KanjiEntry kanji, int hideMask, int mode, int style)
    {
        int bottom = screenHeight - cellHeight;
        if(mode == 1)
            drawSelectBox(graphics, cellWidth * 3 >> 2, cellHeight * 3 >> 2, (cellWidth * 5 >> 1) + largeFontHeight, (cellHeight * 5 >> 1) + largeFontHeight, cornerRadius, style);
        if((hideMask & 1) == 0)
        {
            graphics.setColor(0xffffff);
            graphics.fillRoundRect(-scrollOffset + cellWidth, cellHeight, (cellWidth << 1) + largeFontHeight, (cellHeight << 1) + largeFontHeight, cellHeight, cellHeight);
            graphics.drawImage(largeFont.getGlyph(kanji.getKanjiCode()), -scrollOffset + (cellWidth << 1), cellHeight << 1, Graphics.TOP | Graphics.LEFT);
        }
        int readingX = (cellWidth << 2) + largeFontHeight;
        int readingY = cellHeight * 3 >> 1;
        if(mode == 2)
            drawSelectBox(graphics, readingX - (cellWidth >> 2), readingY - (cellHeight >> 2), screenWidth - readingX - (cellWidth >> 1), cellHeight * 9 >> 1, cornerRadius, style);
        if((hideMask & 2) == 0)
        {
            // Readings and meanings are clipped to the card interior above the bottom margin.
            graphics.setClip(scrollOffset + cellWidth, cellHeight, screenWidth - (cellWidth << 1), bottom - (cellHeight << 1) - 2);
            Reading readings[] = kanji.getReadings();
            for(int idx = 0; idx < readings.length; idx++)
            {
                // A break moves readings to a second row only while readingY is still in the first
                // row. It starts at 1.5 cells and jumps by 2, so at most one extra row is used.
                if(readings[idx].isBreak() && readingY < cellHeight * 3)
                {
                    readingX = (cellWidth << 2) + largeFontHeight;
                    readingY += cellHeight << 1;
                }
                TextLine textLine;
                (textLine = new TextLine(readings[idx].getText(state.setStore.getValue(0) != 0).renderImages(smallFont))).draw(graphics, scrollOffset + readingX, readingY);
                readingX += textLine.getTotalWidth() + smallFontHeight;
            }

        }
        // The clip is reset before the meaning frame so that the frame is not cut off.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int meaningY = (cellHeight << 2) + largeFontHeight;
        if(mode == 4)
            drawSelectBox(graphics, cellWidth * 3 >> 2, meaningY - (cellHeight >> 2), screenWidth - (cellWidth * 3 >> 1), screenHeight - meaningY - (cellHeight >> 1), cornerRadius, style);
        if((hideMask & 4) == 0)
        {
            graphics.setClip(scrollOffset + cellWidth, cellHeight, screenWidth - (cellWidth << 1), bottom - (cellHeight << 1) - 2);
            String meanings[] = kanji.getMeanings();
            for(int idx = 0; idx < meanings.length; idx++)
            {
                drawWrappedText(graphics, cellWidth, meaningY + scrollOffset, screenWidth, meanings[idx], smallFont, 4, false);
                meaningY += smallFontHeight * 5 >> 2;
            }

        }
    }

    /**
     * Style 0 marks a hidden part: a red "?" is centred in the box before the frame is drawn.
     */
    private void drawSelectBox(Graphics graphics, int left, int top, int boxWidth, int boxHeight, int radius, int style)
    {
        if(style == 0)
            drawWrappedText(graphics, left + (boxWidth >> 1), top + (boxHeight - smallFontHeight >> 1), boxWidth, "?", redFont, 1, false);
        drawFrame(graphics, left, top, boxWidth, boxHeight, radius, style);
    }

    /**
     * Bit 1 of style adds a triangle pointing left off the left edge, and bit 2 one pointing right
     * off the right edge, each half the corner radius in size.
     */
    private static void drawFrame(Graphics graphics, int left, int top, int boxWidth, int boxHeight, int radius, int style)
    {
        graphics.setColor(0xffff5500);
        graphics.drawRoundRect(left, top, boxWidth, boxHeight, radius, radius);
        int midY = top + (boxHeight >> 1);
        int half = radius >> 1;
        if((style & 1) != 0)
            graphics.fillTriangle(left, midY + half, left - half, midY, left, midY - half);
        if((style & 2) != 0)
            graphics.fillTriangle(left + boxWidth + half, midY, left + boxWidth, midY + half, left + boxWidth, midY - half);
    }

    /**
     * Layout is recomputed from the live canvas size on every paint, in units of a twentieth of
     * each side. At 240x320, cellWidth is 12 and cellHeight is 16. A transition of 20 gives a
     * scrollOffset of 240, one full screen width.
     */
    public final void paint(Graphics graphics)
    {
        int level = state.level;
        screenWidth = getWidth();
        screenHeight = getHeight();
        cellWidth = screenWidth / 20;
        cellHeight = screenHeight / 20;
        largeFontHeight = largeFont.getSize();
        mediumFontHeight = mediumFont.getSize();
        smallFontHeight = smallFont.getSize();
        tinyFontHeight = tinyFont.getSize();
        cornerRadius = Math.min(cellWidth, cellHeight);
        scrollOffset = transition * screenWidth / 20;
        if(background != null)
        {
            // Tiles the background image from the top left to cover the canvas.
            for(int y = 0; y < screenHeight; y += background.getHeight())
            {
                for(int x = 0; x < screenWidth; x += background.getWidth())
                    graphics.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);

            }

        } else
        {
            graphics.setColor(0xff81caf5);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if(screenState == 1)
        {
            graphics.setColor(0xffffff);
            graphics.fillRoundRect(cellWidth, cellHeight, screenWidth - (cellWidth << 1), screenHeight - (cellHeight << 1), cornerRadius, cornerRadius);
            int titleY = cellHeight << 2;
            if(titleImage != null)
            {
                graphics.drawImage(titleImage, screenWidth >> 1, cellHeight << 1, Graphics.TOP | Graphics.HCENTER);
                titleY = cellHeight * 3 + titleImage.getHeight();
            }
            drawWrappedText(graphics, screenWidth >> 1, titleY, screenWidth - (cellWidth << 2), "Welcome " + (state.startHour >= 0 ? "back " : "") + "to\nPocket Sensei!", smallFont, 1, false);
            String greeting;
            // A negative startHour selects the first-use greeting. The other cases compare
            // startHour with the thresholds and a difference of two statistic values.
            if(state.startHour < 0)
                greeting = "Thank you for trying kanji trainer!";
            else
            if(state.startHour > 168)
                greeting = "Long time no see you!";
            else
            if(state.startHour > 24)
            {
                int diff = state.getStatValue(true, 19) - state.getStatValue(true, 18);
                greeting = "Good to see you again! " + (diff > 10 ? "Keep up the good work from yesterday!" : "Daily practise is good for progress!");
            } else
            {
                int diff = state.getStatValue(true, 20) - state.getStatValue(true, 19);
                greeting = "Good to see you again! " + (diff > 20 ? "You've been busy today!" : diff > 6 ? "Keep it up!" : "Gambatte!");
            }
            // Without the full-version flag, a demo note is appended to the greeting.
            if(state.setStore.getValue(3) == 0)
                greeting = greeting + "\n\nDemo version is limited to 40 kanjis. See options for more.";
            drawWrappedText(graphics, cellWidth << 1, (screenHeight >> 1) + cellHeight, screenWidth - (cellWidth << 2), greeting, tinyFont, 4, true);
        } else
        if(screenState == 2)
        {
            String menuItems[] = {
                "Start", "Kanji Chart", "Statistics", "Options", "Help"
            };
            int y = cellHeight * 3;
            for(int idx = 0; idx < menuItems.length; idx++)
            {
                // Alternate menu rows slide in from opposite sides.
                int offsetX = (idx & 1) == 0 ? scrollOffset : -scrollOffset;
                int boxX = offsetX + cellWidth;
                int boxWidth = screenWidth - (cellWidth << 1);
                int boxHeight = cellHeight << 1;
                graphics.setColor(0xffffff);
                graphics.fillRoundRect(boxX, y, boxWidth, boxHeight, cornerRadius, cornerRadius);
                if(idx == menuIndex)
                {
                    drawFrame(graphics, boxX - 2, y - 2, boxWidth + 4, boxHeight + 4, cornerRadius, 0);
                }
                drawWrappedText(graphics, offsetX + (screenWidth >> 1), y + cellHeight - (smallFontHeight >> 1), screenWidth, menuItems[idx], smallFont, 1, false);
                y += cellHeight * 3;
            }

        } else
        if(screenState == 5)
        {
            int plotWidth = screenWidth - (cellWidth << 2);
            int baseY = screenHeight << 1 >> 2;
            int plotHeight = screenHeight >> 2;
            int extraTop = 0;
            int extraBottom = 0;
            // The weekly graph mirrors the offset so that it slides from the other side.
            if(statsMode > 0)
                scrollOffset = -scrollOffset;
            // Each kanji has six flags, so the full scale is six times the size of every grade
            // below the active one.
            int totalKanji = 0;
            int activeLevel = state.findActiveLevel();
            for(int gi = 0; gi < activeLevel; gi++)
                totalKanji += KanjiGame.LEVELS[gi].length * 6;

            // A dotted band at the bottom is reserved while grades remain above the active one.
            if(activeLevel < KanjiGame.LEVELS.length)
            {
                extraBottom = screenHeight / 40;
                plotHeight -= extraBottom;
            }
            int startKanji = 0;
            int startGrade = 0;
            int minValue = 0;
            // Daily mode plots statStore values 1..21, and weekly mode plots 22..51.
            int firstIndex = statsMode != 0 ? 22 : 1;
            int sampleCount = statsMode != 0 ? 30 : 21;
            for(int i = 0; i < sampleCount; i++)
            {
                int value = state.statStore.getValue(firstIndex + i);
                if(i == 0 || minValue > value)
                    minValue = value;
            }

            // Skips whole grades lying below the smallest sample, so the plot zooms in. When
            // grades are skipped, a dotted band is reserved at the top as well.
            for(; startGrade < KanjiGame.LEVELS.length - 2 && startKanji + KanjiGame.LEVELS[startGrade].length * 6 < minValue; startGrade++)
                startKanji += KanjiGame.LEVELS[startGrade].length * 6;

            if(startGrade > 0)
            {
                extraTop = screenHeight / 40;
                plotHeight -= extraTop;
            }
            graphics.setColor(0xffffff);
            graphics.fillRoundRect(scrollOffset + cellWidth, baseY - plotHeight - extraBottom - extraTop - cellHeight, plotWidth + (cellWidth << 1), plotHeight + extraTop + extraBottom + (cellHeight << 1), cornerRadius, cornerRadius);
            graphics.setColor(0);
            graphics.drawLine(scrollOffset + (cellWidth << 1), baseY, scrollOffset + plotWidth + (cellWidth << 1), baseY);
            graphics.drawLine(scrollOffset + (cellWidth << 1), baseY - plotHeight - extraTop, scrollOffset + (cellWidth << 1), baseY - extraTop);
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.drawLine(scrollOffset + (cellWidth << 1), baseY - extraTop, scrollOffset + (cellWidth << 1), baseY);
            graphics.drawLine(scrollOffset + (cellWidth << 1), (baseY - extraTop) - plotHeight, scrollOffset + (cellWidth << 1), (baseY - extraTop - plotHeight) - extraBottom);
            graphics.setColor(0x808080);
            graphics.setStrokeStyle(Graphics.DOTTED);
            // The loop starts a grade below startGrade, so the count begins past the grades before.
            int cumulative = startGrade > 1 ? startKanji / 6 - KanjiGame.LEVELS[startGrade - 1].length : 0;
            for(int grade = Math.max(0, startGrade - 1); grade < activeLevel; grade++)
            {
                cumulative += KanjiGame.LEVELS[grade].length;
                // Values map linearly from startKanji..totalKanji onto plotHeight. With startKanji
                // 0, totalKanji 480 and plotHeight 80, a value of 240 sits 40 pixels above the
                // base.
                int yPos = (baseY - extraTop) - ((cumulative * 6 - startKanji) * plotHeight) / (totalKanji - startKanji);
                graphics.drawLine(scrollOffset + (cellWidth << 1), yPos, scrollOffset + plotWidth + (cellWidth << 1), yPos);
                drawWrappedText(graphics, scrollOffset + cellWidth + (tinyFontHeight >> 1), yPos - (tinyFontHeight >> 1), 0, String.valueOf(grade + 1), tinyFont, 1, false);
            }

            drawCenteredText(graphics, cellWidth, cellHeight >> 1, "Statistics");
            drawWrappedText(graphics, cellWidth, cellHeight * 5 >> 1, 0, "Learnt by grade/" + (statsMode != 0 ? "week" : "day"), tinyFont, 4, false);
            graphics.setStrokeStyle(Graphics.SOLID);
            int prevX = 0;
            int prevY = 0;
            for(int i = 0; i < sampleCount; i++)
            {
                int lastX = prevX;
                int lastY = prevY;
                prevX = scrollOffset + (cellWidth << 1) + (plotWidth * i) / (sampleCount - 1);
                prevY = (baseY - extraTop) - ((state.statStore.getValue(i + firstIndex) - startKanji) * plotHeight) / (totalKanji - startKanji);
                if(i > 0)
                {
                    // In daily mode, one vertical line in seven is drawn darker, phased by
                    // state.hours / 24.
                    graphics.setColor(statsMode == 0 && (state.hours / 24 + i + 5) % 7 == 0 ? 0x999999 : 0xbbbbbb);
                    graphics.drawLine(prevX, baseY - 1, prevX, (baseY - plotHeight - extraTop) - extraBottom);
                    graphics.setColor(0xffff5500);
                    graphics.drawLine(lastX, lastY, prevX, prevY);
                }
            }

            for(int gi = 0; gi < KanjiGame.LEVELS.length; gi++)
            {
                int labelX = ((gi & 1) == 0 ? cellWidth : screenWidth >> 1) + cellWidth;
                int labelY = (screenHeight >> 1) + ((gi >> 1) * cellHeight << 1) + (cellHeight << 1);
                drawWrappedText(graphics, labelX, labelY, screenWidth, String.valueOf(gi + 1), tinyFont, 1, false);
                // Percentage learned per grade is learned flags over six times the grade size: 240
                // flags in an 80-kanji grade give 50%.
                drawWrappedText(graphics, labelX + (cellWidth << 1), labelY, screenWidth, state.countLearned(gi + 1) * 100 / KanjiGame.LEVELS[gi].length / 6 + "%", tinyFont, 4, false);
            }

            // Daily mode shows a right arrow and weekly mode a left arrow, pointing to the other
            // graph.
            drawFrame(graphics, scrollOffset + cellWidth, ((baseY - plotHeight) - extraTop) - extraBottom - cellHeight, (screenWidth - (cellWidth << 1)), plotHeight + extraBottom + extraTop + (cellHeight << 1), cornerRadius, statsMode != 0 ? 1 : 2);
        } else
        if(screenState == 8)
        {
            drawCenteredText(graphics, cellWidth, cellHeight >> 1, "Options");
            int y = cellHeight * 3;
            for(int idx = 0; idx < optionCount; idx++)
            {
                graphics.setColor(0xffffff);
                graphics.fillRoundRect(scrollOffset + cellWidth, y, screenWidth - (cellWidth << 1), cellHeight << 1, cornerRadius, cornerRadius);
                // Rows with values show the setting's label at index value + 1, so Volume 0 shows
                // "1/8".
                if(optionLabels[idx].length > 1)
                {
                    graphics.setColor(0xff81caf5);
                    graphics.fillRoundRect(scrollOffset + (screenWidth >> 1), y + (cellHeight >> 2), (screenWidth >> 1) - ((cellWidth * 3) >> 1), (cellHeight << 1) - (cellHeight >> 1), cornerRadius, cornerRadius);
                    drawWrappedText(graphics, scrollOffset + ((cellWidth * 3) >> 1), y + cellHeight - (smallFontHeight >> 1), screenWidth, optionLabels[idx][0], smallFont, 4, false);
                    drawWrappedText(graphics, scrollOffset + (screenWidth >> 1) + (((screenWidth >> 1) - ((cellWidth * 3) >> 1)) >> 1), y + cellHeight - (smallFontHeight >> 1), screenWidth, optionLabels[idx][state.setStore.getValue(optionSettingIndex[idx]) + 1], smallFont, 1, false);
                } else
                {
                    drawWrappedText(graphics, scrollOffset + (screenWidth >> 1), y + cellHeight - (smallFontHeight >> 1), screenWidth, optionLabels[idx][0], smallFont, 1, false);
                }
                if(idx == optionIndex)
                {
                    graphics.setColor(0xffff5500);
                    // Side arrows appear only on rows with more than two values, where LEFT and
                    // RIGHT step rather than toggle.
                    drawFrame(graphics, scrollOffset + cellWidth - 2, y - 2, (screenWidth - (cellWidth << 1)) + 4, (cellHeight << 1) + 4, cornerRadius, optionLabels[idx].length <= 3 ? 0 : 3);
                }
                y += cellHeight * 3;
            }

        } else
        if(screenState == 10)
        {
            drawCenteredText(graphics, cellWidth, cellHeight >> 1, "Register");
            for(int idx = 0; idx < 2; idx++)
            {
                int rowY = (idx * 3 + 4) * cellHeight;
                graphics.setColor(0xffffff);
                graphics.fillRoundRect(cellWidth, rowY, screenWidth - (cellWidth << 1), cellHeight << 1, cornerRadius, cornerRadius);
                if(idx == registerIndex)
                {
                    graphics.setColor(0xffff5500);
                    graphics.drawRoundRect(cellWidth - 2, rowY - 2, (screenWidth - (cellWidth << 1)) + 4, (cellHeight << 1) + 4, cornerRadius, cornerRadius);
                }
                int textY = rowY + (cellHeight - (smallFontHeight >> 1));
                if(idx == 0)
                {
                    graphics.setColor(0xff81caf5);
                    graphics.fillRoundRect((screenWidth >> 1) - 1 - ((cellWidth * 3) >> 1), textY - 1, (screenWidth >> 1) + 2, smallFontHeight + 2, cornerRadius, cornerRadius);
                    drawWrappedText(graphics, (cellWidth * 3) >> 1, textY, screenWidth, "Key:", smallFont, 4, false);
                    // key is null until validateKey runs, and drawWrappedText then draws nothing.
                    drawWrappedText(graphics, ((screenWidth * 3) >> 2) - ((cellWidth * 3) >> 1), textY, screenWidth, key, smallFont, 1, false);
                } else
                {
                    drawWrappedText(graphics, screenWidth >> 1, textY, screenWidth, "Register", smallFont, 1, false);
                }
            }

            drawWrappedText(graphics, cellWidth, screenHeight - (cellHeight * 5), screenWidth - (cellWidth << 1), "You can order the key in http://www.vendor.example.", tinyFont, 4, true);
        } else
        if(screenState == 3)
        {
            BitmapFont font = smallFont;
            int cellSize = font.getSize() + 3;
            // columns is stored here and read by handleAction, so chart navigation uses the width
            // from the last paint.
            columns = (screenWidth - (cellWidth << 1)) / cellSize;
            int startX = (screenWidth - columns * cellSize) >> 1;
            // Scrolls only once the selected row would pass three quarters of the screen height.
            int scrollY = Math.max(0, ((selectedIndex / columns) * cellSize + (cellSize >> 1)) - ((screenHeight * 3) >> 2));
            int gridX = startX;
            int gridY = (startX - scrollY) + ((cellHeight * 3) >> 1);
            int curX = gridX;
            int curY = gridY;
            graphics.setColor(0xffffff);
            int headerY = cellHeight >> 1;
            graphics.fillRoundRect((-scrollOffset + curX) - (cellWidth >> 1), headerY, cellWidth * 14, smallFontHeight + 2, cornerRadius, cornerRadius);
            drawWrappedText(graphics, -scrollOffset + curX, headerY + 1, screenWidth, "Grade:", smallFont, 4, false);
            graphics.setColor(0xffff5500);
            // The highlight for level L starts at L + 5.5 cells and is one cell wide, so it
            // centres on that grade's number, drawn at L + 6 cells.
            graphics.fillRoundRect((-scrollOffset + curX) + cellWidth * (level + 5) + (cellWidth >> 1), headerY + 1, cellWidth, smallFontHeight, cornerRadius >> 1, cornerRadius >> 1);
            for(int idx = 0; idx < KanjiGame.LEVELS.length; idx++)
                drawWrappedText(graphics, (-scrollOffset + curX) + cellWidth * (idx + 7), headerY + 1, 0, String.valueOf(idx + 1), smallFont, 1, false);

            if(selectedIndex < 0)
                graphics.drawRoundRect(((-scrollOffset + curX) + cellWidth * (gradeSelect + 5) + (cellWidth >> 1)) - 2, headerY - 1, cellWidth + 4, smallFontHeight + 4, cornerRadius >> 1, cornerRadius >> 1);
            graphics.setColor(0xffffff);
            // Clips at the grid's top edge so that scrolled rows never overdraw the header.
            graphics.setClip(scrollOffset, (curY - (cellWidth >> 1)) + scrollY, screenWidth, screenHeight);
            graphics.fillRoundRect(scrollOffset + curX - (cellWidth >> 1), curY - (cellWidth >> 1), columns * cellSize + cellWidth, ((KanjiGame.LEVELS[level - 1].length + columns) - 1) / columns * cellSize + cellWidth, cornerRadius, cornerRadius);
            for(int idx = 0; idx < KanjiGame.LEVELS[level - 1].length; idx++)
            {
                // Rows outside the screen are skipped, but the cursor still advances.
                if(curY < screenHeight && curY + cellSize > 0)
                {
                    graphics.setColor(gradeColor(level, idx));
                    graphics.fillRect(scrollOffset + curX, curY, cellSize, cellSize);
                    graphics.drawImage(font.getGlyph(KanjiGame.getCode(level, idx)), scrollOffset + curX + 1, curY + 1, Graphics.TOP | Graphics.LEFT);
                }
                curX += cellSize;
                if((idx + 1) % columns == 0)
                {
                    curX = startX;
                    curY += cellSize;
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            if(selectedIndex >= 0)
            {
                int glyphSize = mediumFont.getSize() + 1;
                // Draws the selected kanji in the larger font, centred over its grid cell.
                int selX = (gridX + (selectedIndex % columns) * cellSize) - ((glyphSize - cellSize) >> 1);
                int selY = (gridY + (selectedIndex / columns) * cellSize) - ((glyphSize - cellSize) >> 1);
                Image image = mediumFont.getGlyph(KanjiGame.getCode(level, selectedIndex));
                graphics.setColor(gradeColor(level, selectedIndex));
                graphics.fillRoundRect(scrollOffset + selX - 1, selY - 1, glyphSize + 2, glyphSize + 2, glyphSize >> 1, glyphSize >> 1);
                graphics.drawImage(image, scrollOffset + selX + 1, selY + 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xffff5500);
                graphics.drawRoundRect(scrollOffset + selX - 1, selY - 1, glyphSize + 2, glyphSize + 2, glyphSize >> 1, glyphSize >> 1);
            }
        } else
        if(screenState == 4)
        {
            int infoY = (screenHeight - mediumFontHeight - 2) - (cellHeight >> 1);
            drawKanjiCard(graphics, currentKanji, 0, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, ((scrollOffset + infoY) - (cellHeight >> 1)) - 1, screenWidth, mediumFontHeight + cellHeight + 1);
            for(int idx = 0; idx < state.getLevelSize(); idx++)
            {
                int cellX;
                // The strip places the selected kanji at the screen centre, one glyph width plus 1
                // per step, and draws only cells that overlap the screen.
                if(((cellX = ((idx - selectedIndex) * (mediumFontHeight + 1) + (screenWidth >> 1)) - (mediumFontHeight >> 1)) + mediumFontHeight >= 0 && cellX < screenWidth))
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(cellX, (scrollOffset + infoY) - 1, mediumFontHeight + 2, mediumFontHeight + 2);
                    graphics.drawImage(mediumFont.getGlyph(KanjiGame.getCode(level, idx)), cellX + 1, scrollOffset + infoY, Graphics.TOP | Graphics.LEFT);
                    if(idx == selectedIndex)
                    {
                        graphics.setColor(0xffff5500);
                        graphics.drawRoundRect(cellX, (scrollOffset + infoY) - 1, mediumFontHeight, mediumFontHeight + 2, mediumFontHeight >> 2, mediumFontHeight >> 2);
                    }
                }
            }

        } else
        if(screenState == 6 || screenState == 7)
        {
            // Bits of question.flag pick the prompt part (promptMode) and the answer part
            // (answerMode), each 1 glyph, 2 reading or 4 meaning.
            int promptMode = (question.flag & 3) != 0 ? 1 : (question.flag & 0xc) != 0 ? 2 : 4;
            int answerMode = (question.flag & 0x18) != 0 ? 1 : (question.flag & 0x21) != 0 ? 2 : 4;
            // In choice mode, the prompt comes from the correct choice, and the numbered rows show
            // each choice in answerMode.
            if(state.setStore.getValue(5) != 0)
            {
                // On the question screen ~promptMode hides every part but the prompt. The answer
                // screen shows all parts with both arrows.
                drawKanjiCard(graphics, question.choices[0], screenState != 7 ? ~promptMode : 0, answerMode, screenState != 7 ? 0 : 3);
            } else
            {
                graphics.setColor(0xffffff);
                graphics.fillRoundRect(-scrollOffset + cellWidth, cellHeight, screenWidth - (cellWidth << 1), cellHeight << 2, cornerRadius, cornerRadius);
                graphics.setClip(-scrollOffset + cellWidth, cellHeight, screenWidth - ((cellWidth * 5) >> 1), screenHeight - (cellHeight << 1));
                drawKanjiInfo(graphics, -scrollOffset + (cellWidth << 1), cellHeight * 3, screenWidth, question.choices[question.answer], promptMode);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Rows are 3.75 cells apart, starting 7 cells down. On the answer screen, the row
                // at question.answer is shaded, and the cursor frame gains a right arrow.
                int rowH = (cellHeight * 15) >> 2;
                int rowY = cellHeight * 7;
                if(screenState == 7)
                {
                    graphics.setColor(0xffdd66);
                    graphics.fillRoundRect(scrollOffset + cellWidth, (rowY - cellHeight) + question.answer * rowH - (cellHeight >> 2), screenWidth - cellWidth - cellWidth, (cellHeight << 1) + (cellHeight >> 1), cornerRadius, cornerRadius);
                }
                graphics.setColor(0xffff5500);
                int selY = (rowY - cellHeight) + choiceIndex * rowH;
                int style = screenState == 7 ? 2 : 0;
                drawFrame(graphics, scrollOffset + cellWidth - 2, (selY - 2) - (cellHeight >> 2), (screenWidth - cellWidth - cellWidth) + 4, (cellHeight << 1) + 4 + (cellHeight >> 1), cornerRadius, style);
                graphics.setClip(scrollOffset + cellWidth, cellHeight, screenWidth - ((cellWidth * 5) >> 1), screenHeight);
                for(int idx = 0; idx < question.choices.length; idx++)
                {
                    drawWrappedText(graphics, scrollOffset + (cellWidth << 1), rowY - (smallFontHeight >> 1), screenWidth, String.valueOf(idx + 1), smallFont, 1, false);
                    drawKanjiInfo(graphics, scrollOffset + (cellWidth << 2), rowY, screenWidth, question.choices[idx], answerMode);
                    rowY += rowH;
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            // Shown only while currentTest is 0 or more. A grade of n kanji shows n/40+1 tests.
            if(state.currentTest >= 0)
                drawWrappedText(graphics, screenWidth >> 1, tinyFontHeight >> 1, screenWidth, "Test: Grade: " + level + ", Test " + (state.currentTest + 1) + "/" + (KanjiGame.LEVELS[level - 1].length / 40 + 1), tinyFont, 1, false);
        } else
        if(screenState == 9)
        {
            drawCenteredText(graphics, cellWidth, cellHeight >> 1, "Help");
            graphics.setColor(0xffffff);
            graphics.fillRoundRect(scrollOffset + (cellWidth >> 1), cellHeight * 5 >> 1, screenWidth - cellWidth, screenHeight - cellHeight * 3, cornerRadius, cornerRadius);
            int clipH = screenHeight - (cellHeight << 2);
            graphics.setClip(scrollOffset + cellWidth, cellHeight * 3, screenWidth - cellWidth, clipH);
            // helpMaxScroll is the drawn text height minus the visible height, and never negative;
            // handleAction caps scrolling with it.
            helpMaxScroll = Math.max(0, drawWrappedText(graphics, scrollOffset + cellWidth, cellHeight * 3 - helpScroll, screenWidth - (cellWidth << 1), "Pocket Sensei v1.3.\n\nPocket Sensei has all 1006 kanjis taught in japanese school grades 1 to 6.\n\nStart button asks different kanji, reading and meaning combinations. In choice mode you need to pick up correct answer. In flashcard mode you put the card to unknown stack (left) or known stack (right).\n\nWhen you complete a grade, program goes to next grade.\n\nKanji Chart shows character table. By clicking a kanji you can see detailed information.\n\nStatistics has the progression graph and percentage how many kanjis are learnt.\n\nOptions allows to choose romaji or furigana reading, change question mode between multiple choice and flashcard, adjust sound volume and register the trainer.\n\nKanji information is from KANJIDIC (http://www.csse.monash.edu.au/~jwb/kanjidic.html) database, owned by Monash University, Australia.\n\nWeb page: http://www.vendor.example. Please check it for updates.", tinyFont, 4, true) - clipH);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // The dialog is drawn over whatever screen is shown. Yes sits two cells left of centre and
        // No two cells right, from ((idx << 1) - 1) * cellWidth << 1.
        if(confirmIndex != 0)
        {
            int boxY = screenHeight >> 1;
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRoundRect(cellWidth << 1, boxY - (cellHeight << 2), screenWidth - (cellWidth << 2), cellHeight * 10, cornerRadius, cornerRadius);
            drawWrappedText(graphics, screenWidth >> 1, (screenHeight >> 1) - cellHeight, screenWidth, "Are you sure?", smallFont, 1, false);
            graphics.setColor(0xffff5500);
            String choices[] = {
                "Yes", "No"
            };
            for(int idx = 0; idx < choices.length; idx++)
            {
                int choiceX = (screenWidth >> 1) + (((idx << 1) - 1) * cellWidth << 1);
                drawWrappedText(graphics, choiceX, boxY + ((smallFontHeight * 3) >> 1), screenWidth, choices[idx], smallFont, 1, false);
                if(confirmIndex == idx + 1)
                    graphics.drawRoundRect(choiceX - ((smallFontHeight * 3) >> 1), boxY + smallFontHeight, smallFontHeight * 3, smallFontHeight << 1, cornerRadius, cornerRadius);
            }

        }
        // The demo badge is drawn at the top right while the full-version flag is 0.
        if(state.setStore.getValue(3) == 0)
        {
            graphics.setColor(0xff0000);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRoundRect((screenWidth << 1) / 3, -cornerRadius, screenWidth, (tinyFontHeight * 5 >> 2) + cornerRadius, cornerRadius, cornerRadius);
            drawWrappedText(graphics, (screenWidth * 5) / 6, tinyFontHeight >> 3, 0, "Demo", tinyFont, 1, false);
        }
        // The message is drawn last so that it covers everything else.
        if(message != null)
        {
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, cellHeight * 5, screenWidth, screenHeight - cellHeight * 10);
            drawWrappedText(graphics, cellWidth, (screenHeight >> 1) - tinyFontHeight * 3, screenWidth - (cellWidth << 1), message, tinyFont, 4, true);
        }
    }

    private void drawCenteredText(Graphics graphics, int x, int y, String text)
    {
        graphics.setColor(0xffffff);
        // Title text in smallFont, drawn from x with alignment flag 4.
        drawWrappedText(graphics, x, y, 0, text, smallFont, 4, false);
    }

    /**
     * Mode 1 draws the glyph in the large font, mode 2 the readings, and any other mode the
     * meanings. Each is placed so that its text centres around y.
     */
    private void drawKanjiInfo(Graphics graphics, int x, int y, int maxWidth, KanjiEntry kanji, int mode)
    {
        if(graphics != null && kanji != null)
        {
            BitmapFont font;
            byte size = (font = mode != 1 ? smallFont : largeFont).getSize();
            int top = y - (size >> 1);
            if(mode == 1)
            {
                graphics.drawImage(font.getGlyph(kanji.getKanjiCode()), x, top, 0);
                return;
            }
            if(mode == 2)
            {
                int lineX = x;
                int lineY = top - (size >> 1);
                Reading readings[] = kanji.getReadings();
                for(int idx = 0; idx < readings.length; idx++)
                {
                    // As in drawKanjiCard, a break moves readings down only once, from the upper
                    // row to the lower.
                    if(readings[idx].isBreak() && lineY < top)
                    {
                        lineX = x;
                        lineY += size + 1;
                    }
                    TextLine textLine;
                    (textLine = new TextLine(readings[idx].getText(state.setStore.getValue(0) != 0).renderImages(font))).draw(graphics, lineX, lineY);
                    lineX += textLine.getTotalWidth() + size;
                }

                return;
            }
            String meanings[] = kanji.getMeanings();
            StringBuffer line1 = new StringBuffer();
            StringBuffer line2 = null;
            int lineWidth = 0;
            for(int idx = 0; idx < meanings.length; idx++)
            {
                // Widths are estimated as (characters + 1) * size, not counting the first meaning.
                // After the first overflow, everything else goes to a second line, and top moves
                // up half a size to keep both lines centred.
                if(idx > 0 && (lineWidth += (meanings[idx].length() + 1) * size) > maxWidth && line2 == null)
                {
                    line2 = new StringBuffer();
                    top -= size >> 1;
                }
                String s = meanings[idx] + (idx != meanings.length - 1 ? ", " : "");
                if(line2 != null)
                    line2.append(s);
                else
                    line1.append(s);
            }

            drawWrappedText(graphics, x, top, maxWidth, line1.toString(), font, 4, false);
            if(line2 != null)
                drawWrappedText(graphics, x, top + size + 1, maxWidth, line2.toString(), font, 4, false);
            return;
        }
    }

    private KanjiTrainer midlet;
    private Command exitCommand;
    private Command backCommand;
    private Command selectCommand;
    private int cellWidth;
    private int cellHeight;
    private int screenWidth;
    private int screenHeight;
    private int largeFontHeight;
    private int mediumFontHeight;
    private int smallFontHeight;
    private int tinyFontHeight;
    private int cornerRadius;
    /**
     * Horizontal slide offset for the current paint, transition * screenWidth / 20.
     */
    private int scrollOffset;
    /**
     * Current screen, 1..10, as listed at the top of the file.
     */
    private int screenState;
    /**
     * Screen that Back returns to. When it equals screenState, Back is not shown.
     */
    private int prevScreenState;
    private Image background;
    private Image titleImage;
    private BitmapFont largeFont;
    private BitmapFont mediumFont;
    private BitmapFont smallFont;
    private BitmapFont tinyFont;
    private BitmapFont redFont;
    private KanjiEntry currentKanji;
    private PageGroup question;
    private PageGroup pendingQuestion;
    /**
     * Chart or detail index within the level. Negative means the chart's grade header has focus.
     */
    private int selectedIndex;
    private int gradeSelect;
    private int choiceIndex;
    private int menuIndex;
    private int optionIndex;
    private int statsMode;
    private int registerIndex;
    /**
     * 0 means no dialog, 1 Yes selected and 2 No selected.
     */
    private int confirmIndex;
    /**
     * Key code held with repeats, or 0 when none is held.
     */
    private int heldKey;
    private PeriodicTask timer;
    /**
     * Slide progress that tick moves toward 0; positive and negative values slide from opposite
     * sides.
     */
    private int transition;
    private int fontScale;
    private long lastTime;
    /**
     * Chart grid columns, set by paint.
     */
    private int columns;
    private int optionCount;
    private int helpScroll;
    private int helpMaxScroll;
    private String message;
    private String key;
    private KanjiGame state;
    /**
     * Each row is a label followed by its value labels. A stored setting v shows element v + 1.
     */
    private String optionLabels[][] = {
        {
            "Reading:", "Furigana", "Romaji"
        }, {
            "Question:", "Choice", "Flashcard"
        }, {
            "Sounds:", "Off", "On"
        }, {
            "Volume:", "1/8", "2/8", "3/8", "4/8", "5/8", "6/8", "7/8", 
            "8/8"
        }, {
            "Clear Results"
        }, {
            "Register"
        }
    };
    /**
     * setStore index for each option row. Rows with -1 have no values and are never written or
     * read, because of the length checks.
     */
    private static final int optionSettingIndex[] = {
        0, 5, 1, 2, -1, -1
    };

}
