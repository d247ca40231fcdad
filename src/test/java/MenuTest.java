/*
 * Checks the main menu's entries, the sound setting, the help texts, the Games menus, and the
 * stored settings. One MIDlet serves the whole class, and test order is not fixed, so each test
 * leaves the main menu showing. The two settings tests first end the MIDlet with Phone.exit, write
 * a three-byte record into the "MHPS" store, and start a new MIDlet with Phone.launch. That way
 * the new MIDlet reads exactly the record written.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1-7: the start, the main menu's entries and the stored settings. */
public class MenuTest
{
    @BeforeClass
    public static void start()
    {
        Phone.start();
    }

    @Test
    public void startShowsTheMainMenu()
    {
        List menu = (List) Phone.current();
        // Other tests select by these positions: 1 Games, 2 Scores, 3 Help, 4 About, 5 Sound, 6
        // Exit.
        String[] entries = { "Campaign", "Games", "Scores", "Help", "About", "Sound", "Exit" };
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }

    @Test
    public void soundOffSilencesTheGames()
    {
        Phone.select(5);
        List sound = (List) Phone.current();
        assertEquals("Sound", sound.getTitle());
        assertEquals("Sound on", sound.getString(0));
        assertTrue(sound.isSelected(0));
        // The unchecked box only takes effect on Back; after that, playSound(3) must leave
        // currentSound at 0.
        sound.setSelectedIndex(0, false);
        Phone.back();
        assertTrue(Phone.isMainMenu(Phone.current()));
        // A new BaseScreen starts with currentSound 0, so any change can only come from playSound.
        BaseScreen screen = new BaseScreen();
        screen.playSound(3);
        assertEquals("no sound played", 0, screen.currentSound);

        Phone.select(5);
        assertFalse(((List) Phone.current()).isSelected(0));
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.back();
        screen.playSound(3);
        assertEquals(3, screen.currentSound);
    }

    @Test
    public void infoAndAboutShowTheirTexts()
    {
        Phone.select(3);
        Form info = (Form) Phone.current();
        assertEquals("Help", info.getTitle());
        assertTrue(Phone.text(info).startsWith("Campaign: choose a difficulty"));
        Phone.back();
        Phone.select(4);
        Form about = (Form) Phone.current();
        assertEquals("About", about.getTitle());
        assertTrue(Phone.text(about).contains("five mini-games"));
        Phone.back();
        assertTrue(Phone.isMainMenu(Phone.current()));
    }

    @Test
    public void gameHelpAndBackThroughTheGameMenus()
    {
        Phone.select(1);
        List games = (List) Phone.current();
        assertEquals("Games", games.getTitle());
        // The standalone game menu has two entries, Start and Help, while the in-game menu in
        // GamesTest has four.
        assertEquals(5, games.size());
        Phone.select(3);
        List gameMenu = (List) Phone.current();
        assertEquals("Sorter", gameMenu.getTitle());
        assertEquals("Start", gameMenu.getString(0));
        Phone.select(1);
        assertTrue(Phone.text((Form) Phone.current()).startsWith("Blocks ride the belt."));
        Phone.back();
        assertEquals("Sorter", Phone.current().getTitle());
        assertEquals(2, ((List) Phone.current()).size());
        Phone.back();
        assertEquals("Games", Phone.current().getTitle());
        Phone.back();
        assertTrue(Phone.isMainMenu(Phone.current()));
    }

    @Test
    public void scoresResetClearsTheHighScore() throws Exception
    {
        Phone.exit();
        storeSettings(true, 300);
        Phone.launch();
        Phone.select(2);
        Form scores = (Form) Phone.current();
        assertEquals("Scores", scores.getTitle());
        assertEquals("High score: 300", Phone.text(scores));
        Phone.command((Command) Phone.field(Phone.midlet, "resetCommand"));
        // After reset, the open form shows the score padded to five places; when the form is
        // opened again it shows a plain 0.
        assertEquals("High score:     0", Phone.text(scores));
        Phone.back();
        Phone.select(2);
        assertEquals("High score: 0", Phone.text((Form) Phone.current()));
        // The MIDlet only offers the reset command when the high score is not 0.
        assertNull("no reset for a score of 0", Phone.field(Phone.midlet, "resetCommand"));
        Phone.back();
    }

    @Test
    public void exitStoresTheSettingsForTheNextStart() throws Exception
    {
        Phone.exit();
        storeSettings(true, 1234);
        Phone.launch();
        Phone.select(5);
        ((List) Phone.current()).setSelectedIndex(0, false);
        Phone.back();
        MHPS first = Phone.midlet;
        // Exit is chosen by a direct commandAction, because Phone.select would wait for a new
        // screen.
        first.commandAction(List.SELECT_COMMAND, selectIn((List) Phone.current(), 6));
        byte[] record = newestSettings();
        assertEquals("sound off", 0, record[0]);
        // Byte 0 is the music flag; bytes 1 and 2 are the score, low byte first. For 1234
        // (0x04D2), record[1] is (byte) 0xD2, which masks to 210, and record[2] is 4, which shifts
        // to 1024, giving 1234.
        assertEquals(1234, (record[1] & 0xFF) | record[2] << 8);

        MHPS next = Phone.launch();
        assertFalse(next.musicOn);
        Phone.select(2);
        assertEquals("High score: 1234", Phone.text((Form) Phone.current()));
        Phone.back();
        // Turns music back on for later tests in the same run.
        next.musicOn = true;
    }

    private static List selectIn(List list, int index)
    {
        list.setSelectedIndex(index, true);
        return list;
    }

    private static byte[] newestSettings() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("MHPS", false);
        // Reads the record whose ID equals the number of records in the store.
        byte[] record = store.getRecord(store.getNumRecords());
        store.closeRecordStore();
        return record;
    }

    /** Leaves one settings record as the MIDlet writes it: music flag, then the score low byte first. */
    private static void storeSettings(boolean musicOn, int highScore) throws Exception
    {
        // For example, 300 is stored as { 1, 44, 1 } with music on: (byte) 300 is 44, and 300 >> 8
        // is 1.
        byte[] record = { (byte) (musicOn ? 1 : 0), (byte) highScore, (byte) (highScore >> 8) };
        RecordStore store = RecordStore.openRecordStore("MHPS", true);
        while (store.getNumRecords() > 1) {
            store.deleteRecord(store.getNextRecordID() - 1);
        }
        // If one record is left it is overwritten at ID 1; otherwise the empty store gets its
        // first record.
        if (store.getNumRecords() == 1) {
            store.setRecord(1, record, 0, 3);
        } else {
            store.addRecord(record, 0, 3);
        }
        store.closeRecordStore();
    }
}
