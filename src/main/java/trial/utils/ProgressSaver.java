/*
 * keeps sound and level progress in a record store: the constructor loads record 1 if the store
 * has any, and each setter changes the in-memory bytes then writes all three back. All three bytes
 * start at 1 when nothing is stored
 */
package trial.utils;

import javax.microedition.rms.RecordStore;

//saved settings and progress: one record of {sound, level, highest level}
public class ProgressSaver
{
	private static final byte LEVELS = 16;
	private RecordStore store;
	private byte[] data = {1,1,1};
	
	public ProgressSaver()
	{
		try
		{
			store = RecordStore.openRecordStore("progress",true);
			if (store.getNumRecords() > 0)
				data = store.getRecord(1);
		}
		catch (Exception e)
		{
			System.out.println("error reading progress "+e.toString());
		}
	}
	
	public boolean readSound()
	{
		return(data[0] != 0);
	}
	
	public byte readLevel()
	{
		return(data[1]);
	}
	
	public byte readMaxLevel()
	{
		return(data[2]);
	}
	
	public void saveSound(boolean on)
	{
		data[0] = (byte)(on ? 1 : 0);
		save();
	}
	
	//level index 0-2 is the tutorial, from 3 on menu level index-2
	public void saveProgress(byte level)
	{
		// tutorial levels are not saved; e.g. index 5 stores menu level 3, capped at 16, and
		// raises the highest level when larger
		if (level < 3) return;
		data[1] = (byte)Math.min(level - 2,LEVELS);
		if (data[1] > data[2])
			data[2] = data[1];
		save();
	}
	
	private void save()
	{
		try
		{
			// the first save adds the record, which takes id 1 in a new store, so later saves
			// overwrite that id
			if (store.getNumRecords() == 0)
				store.addRecord(data,0,data.length);
			else
				store.setRecord(1,data,0,data.length);
		}
		catch (Exception e)
		{
			System.out.println("error saving progress "+e.toString());
		}
	}
	
	public void close()
	{
		try
		{
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
