/*
 * Plays quizzes and flashcards through Phone and calls KanjiGame.createQuestion, setFlags and
 * findActiveLevel directly. A question is the screen's PageGroup, holding its level-1 entry index,
 * the flag under test, the choices and the answer's position. Results are checked on screen (state
 * 6 question, 7 result, 4 details) and in the saved "res" store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.sound.sampled.Clip;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuizTest
{
    static PageGroup question(Phone phone) throws Exception
    {
        return (PageGroup)phone.get("question");
    }

    /** The question's flag for its kanji of level 1, as saved in the "res" store */
    static boolean savedFlag(Phone phone, PageGroup q) throws Exception
    {
        phone.screen.saveAll();
        // Flags pack one byte per entry after six ints, and level 1 starts at position 0. The
        // entry index alone therefore picks int (index >> 2) + 6 and byte index & 3. Index 13, for
        // example, reads byte 1 of int 9, shifted right by 8.
        return (Phone.stored("res", (q.entryIndex >> 2) + 6) >> ((q.entryIndex & 3) << 3) & q.flag) != 0;
    }

    @Test
    public void choiceQuizAnswersByKeyOrFireShowsDetailsAndMovesOn() throws Exception
    {
        Phone phone = Phone.menu(0);
        PageGroup q = question(phone);
        assertEquals(6, phone.state());
        assertEquals(4, q.choices.length);
        assertTrue(q.entryIndex < 40);
        assertEquals(KanjiGame.getCode(1, q.entryIndex), q.choices[q.answer].getKanjiCode());
        phone.paint();
        // KEY1 + answer presses the digit of the right choice.
        phone.keys(Phone.KEY1 + q.answer).paint();
        assertEquals(7, phone.state());
        assertTrue(savedFlag(phone, q));

        // RIGHT on the result opens the answered kanji's details, and backCommand returns to the
        // result.
        phone.keys(Phone.RIGHT).paint();
        assertEquals(4, phone.state());
        assertEquals(q.choices[q.answer].getKanjiCode(), ((KanjiEntry)phone.get("currentKanji")).getKanjiCode());
        phone.command("backCommand");
        assertEquals(7, phone.state());

        phone.keys(Phone.FIRE).paint();
        PageGroup next = question(phone);
        assertEquals(6, phone.state());
        assertNotEquals(q.entryIndex, next.entryIndex);
        // The flag is set beforehand so that its clearing shows. Moving DOWN (answer + 1) % 4
        // times from the first choice selects a wrong one, and FIRE answers with it.
        phone.game.setFlags(1, next.entryIndex, next.flag, true);
        for(int i = 0; i < (next.answer + 1) % 4; ++i) phone.keys(Phone.DOWN);
        phone.keys(Phone.FIRE);
        assertEquals(7, phone.state());
        assertFalse(savedFlag(phone, next));
    }

    @Test
    public void flashcardRevealsThenFilesKnownOrUnknownAndNextSlidesIn() throws Exception
    {
        // In Options, DOWN and FIRE change the second option. After backCommand, three UPs from
        // Options reach Start. The card has one choice: UP leaves it unanswered and DOWN reveals
        // it.
        Phone phone = Phone.menu(3).keys(Phone.DOWN, Phone.FIRE);
        phone.command("backCommand").keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE).paint();
        PageGroup card = question(phone);
        assertEquals(1, card.choices.length);
        phone.keys(Phone.UP);
        assertEquals(6, phone.state());
        phone.keys(Phone.DOWN).paint();
        assertEquals(7, phone.state());
        // RIGHT files the card as known and slides the next card in from transition 20. The wait
        // polls for up to about two seconds until the slide's timer ends at transition 0.
        phone.keys(Phone.RIGHT);
        assertTrue(savedFlag(phone, card));
        assertEquals(6, phone.state());
        assertEquals(20, phone.number("transition"));
        for(int i = 0; i < 100 && phone.get("timer") != null; ++i) Thread.sleep(20);
        assertNull(phone.get("timer"));
        assertEquals(0, phone.number("transition"));

        card = question(phone);
        phone.game.setFlags(1, card.entryIndex, card.flag, true);
        // FIRE reveals the card and LEFT files it as unknown, which clears the flag set just
        // before.
        phone.keys(Phone.FIRE, Phone.LEFT);
        // Leaving the display stops the slide's timer.
        PeriodicTask slide = (PeriodicTask)phone.get("timer");
        phone.screen.hideNotify();
        assertNull(Phone.field(slide, "timer"));
        assertFalse(savedFlag(phone, card));
        // The same timer starts again after a stop, or while running.
        slide.start(1000L);
        slide.start(1000L);
        slide.stop();
    }

    @Test
    public void answersPlayTheirSoundOnlyWithSoundsOn() throws Exception
    {
        Phone phone = Phone.menu(0);
        List players = (List)Phone.field(new MIDletBridge(), "players");
        int[] frames = {1920, 3200};
        for(int wrong = 0; wrong < 2; ++wrong)
        {
            // players is read by reflection on MIDletBridge, and each answer adds one player. The
            // right answer's clip has 1920 frames and a wrong answer's clip 3200.
            int before = players.size();
            phone.keys(Phone.KEY1 + (question(phone).answer + wrong) % 4);
            assertEquals(before + 1, players.size());
            Clip clip = (Clip)Phone.field(players.get(before), "clip");
            assertEquals(frames[wrong], clip.getFrameLength());
            phone.keys(Phone.FIRE);
        }
        // With setting 1 at 0, an answer still reaches the result screen but adds no player.
        phone.game.setStore.setValue(1, 0);
        int before = players.size();
        phone.keys(Phone.KEY1 + question(phone).answer);
        assertEquals(7, phone.state());
        assertEquals(before, players.size());
    }

    @Test
    public void createQuestionNeverRepeatsAndBuildsDistinctChoices() throws Exception
    {
        KanjiGame game = Phone.start().game;
        // Eight questions are chained, each passing the previous entry index. Among the four
        // choices, no two share a code, a reading that compares equal, or a meaning.
        for(int n = 0, previous = -1; n < 8; ++n)
        {
            PageGroup q = game.createQuestion(previous);
            assertNotEquals(previous, q.entryIndex);
            assertTrue(q.entryIndex < 40);
            assertEquals(KanjiGame.getCode(1, q.entryIndex), q.choices[q.answer].getKanjiCode());
            for(int i = 0; i < 4; ++i)
                for(int j = 0; j < i; ++j)
                {
                    KanjiEntry a = q.choices[i], b = q.choices[j];
                    assertNotEquals(a.getKanjiCode(), b.getKanjiCode());
                    for(int r = 0; r < a.getReadings().length; ++r)
                        for(int s = 0; s < b.getReadings().length; ++s)
                            assertNotEquals(0, a.getReadings()[r].compare(b.getReadings()[s]));
                    for(int r = 0; r < a.getMeanings().length; ++r)
                        for(int s = 0; s < b.getMeanings().length; ++s)
                            assertNotEquals(a.getMeanings()[r], b.getMeanings()[s]);
                }
            previous = q.entryIndex;
        }
    }

    @Test
    public void createQuestionPrefersTheFlagsNotYetSet() throws Exception
    {
        KanjiGame game = Phone.start().game;
        // Setting 5 at 1 gives one-choice cards. Every flag of the 40 entries is set except flag 8
        // of entry 7, so at least 20 of 60 questions must ask it. Passing 7 as the previous index
        // still keeps entry 7 out.
        game.setStore.setValue(5, 1);
        for(int i = 0; i < 40; ++i) game.setFlags(1, i, 63, true);
        game.setFlags(1, 7, 8, false);
        int hits = 0;
        for(int n = 0; n < 60; ++n)
        {
            PageGroup q = game.createQuestion(-1);
            assertEquals(1, q.choices.length);
            hits += q.entryIndex == 7 && q.flag == 8 ? 1 : 0;
            assertNotEquals(7, game.createQuestion(7).entryIndex);
        }
        assertTrue(hits >= 20);
    }

    @Test
    public void flagsPackFourEntriesAnIntAfterSixLeadingInts() throws Exception
    {
        KanjiGame game = Phone.start().game;
        // Level 2, index 5 is position 85: int 85 / 4 + 6 = 27, byte 1.
        game.setFlags(2, 5, 4, true);
        // Index 4 is position 84, byte 0 of the same int 27. Both flags therefore share one int,
        // and clearing flag 4 leaves 63.
        game.setFlags(2, 4, 63, true);
        assertEquals(4 << 8 | 63, game.resStore.getValue(27));
        assertEquals(4, game.getFlags(2, 5) & 63);
        game.setFlags(2, 5, 4, false);
        assertEquals(63, game.resStore.getValue(27));
        assertEquals(0, game.getFlags(1, 0) & 63);
        // The last kanji, position 1005, is byte 1 of int 257.
        game.setFlags(6, KanjiGame.LEVELS[5].length - 1, 32, true);
        assertEquals(32 << 8, game.resStore.getValue(257));
        for(int i = 0; i < 6; ++i) assertEquals(0, game.resStore.getValue(i));
    }

    @Test
    public void completingALevelMovesUpAGradeWithItsMessage() throws Exception
    {
        Phone phone = Phone.menu(0);
        KanjiGame game = phone.game;
        assertEquals(1, game.findActiveLevel());
        PageGroup q = question(phone);
        // With every level-1 flag set except the question's, the active level stays 1 until the
        // right answer sets the last one. The game then moves to level 2 and shows the message.
        // Filling all six levels gives 7.
        for(int i = 0; i < KanjiGame.LEVELS[0].length; ++i) game.setFlags(1, i, 63, true);
        game.setFlags(1, q.entryIndex, q.flag, false);
        assertEquals(1, game.findActiveLevel());
        phone.keys(Phone.KEY1 + q.answer);
        assertEquals(2, game.findActiveLevel());
        assertEquals(2, game.level);
        assertEquals("Congratulations! You advanced to grade 2.", phone.get("message"));

        for(int level = 1; level <= 6; ++level)
            for(int i = 0; i < KanjiGame.LEVELS[level - 1].length; ++i) game.setFlags(level, i, 63, true);
        assertEquals(7, game.findActiveLevel());
    }
}
