package trial.utils;

import javax.microedition.rms.RecordStore;

/*
 * the settings kept on the phone: the sound, the highest level reached and the level to start with
 */
public class DeviceProbe
{
	private static final int SOUND = 0;
	private static final int MAX_LEVEL = 1;
	private static final int SELECTED_LEVEL = 2;
	// the levels come after the tutorial's pieces
	private static final int FIRST_LEVEL_INDEX = 3;
	private static final int LEVEL_COUNT = 16;
	
	private RecordStore store;
	/**
	 * These are the defaults, in the order of the indexes above: sound on, highest level 1, start
	 * level 1.
	 */
	private byte[] settings = new byte[] { 1, 1, 1 };
	
	public DeviceProbe()
	{
		try {
			store = RecordStore.openRecordStore("trial", true);
			// A new store gets the defaults as record 1, the first ID a record store gives. Reads
			// and saves here use only that record.
			if (store.getNumRecords() == 0)
				store.addRecord(settings, 0, settings.length);
			else
				settings = store.getRecord(1);
		} catch (Exception ex) {
			System.out.println("settings "+ex.toString());
		}
	}
	
	public boolean readSoundEnabled()
	{
		return settings[SOUND] != 0;
	}
	
	public byte readMaxLevel()
	{
		return settings[MAX_LEVEL];
	}
	
	public byte readSelectedLevel()
	{
		return settings[SELECTED_LEVEL];
	}
	
	public void writeSoundEnabled(boolean enabled)
	{
		settings[SOUND] = (byte)(enabled ? 1 : 0);
		save();
	}
	
	/*
	 * keeps the level a run reached, to start with and, when it is the highest yet, as the last one to choose
	 */
	public void recordLevel(byte levelIndex)
	{
		if (levelIndex < FIRST_LEVEL_INDEX)
			return;
		// Index 6 gives level 4. Index 19 would give 17, so it is capped at 16.
		byte level = (byte)Math.min(levelIndex - FIRST_LEVEL_INDEX + 1, LEVEL_COUNT);
		settings[SELECTED_LEVEL] = level;
		if (level > settings[MAX_LEVEL])
			settings[MAX_LEVEL] = level;
		save();
	}
	
	private void save()
	{
		try {
			store.setRecord(1, settings, 0, settings.length);
		} catch (Exception ex) {
			System.out.println("settings "+ex.toString());
		}
	}
	
	public void close()
	{
		try {
			store.closeRecordStore();
		} catch (Exception ex) { }
		store = null;
	}
}
