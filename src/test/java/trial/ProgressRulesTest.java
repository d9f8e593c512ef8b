/*
 * Uses the saver directly to check its defaults, that a saved index becomes the menu level two
 * lower, held between 1 and 16, that a lower index keeps the highest, and that both settings
 * outlast reopening.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import trial.utils.ProgressSaver;

//a rule the game rests on, through Trial in MicroEmulator
public class ProgressRulesTest
{
	@Test
	public void progressIsSavedForLevelsNeverPastTheLastAndTheSoundSetting() throws Exception
	{
		Phone.startToMenu("memory");
		ProgressSaver progress = new ProgressSaver();
		assertTrue(progress.readSound());
		assertEquals(1, progress.readLevel());
		assertEquals(1, progress.readMaxLevel());
		progress.saveProgress((byte)2);
		// Index 2 is a tutorial part: 2 - 2 would be 0, so the level stays at 1.
		assertEquals(1, progress.readLevel());
		progress.saveProgress((byte)6);
		progress.saveSound(false);
		progress.close();
		progress = new ProgressSaver();
		assertFalse(progress.readSound());
		assertEquals(4, progress.readLevel());
		assertEquals(4, progress.readMaxLevel());
		progress.saveProgress((byte)4);
		assertEquals(2, progress.readLevel());
		assertEquals(4, progress.readMaxLevel());
		// Nineteen is one past the last index, 18: 19 - 2 = 17 is held to 16.
		progress.saveProgress((byte)(3 + 16));
		assertEquals(16, progress.readLevel());
		assertEquals(16, progress.readMaxLevel());
		progress.close();
	}
}
