/*
 * Builds one level screen in the game's class loader and, through reflection, checks its map
 * loading, ground and slope, the truck's drawing, and the levels DeviceProbe keeps.
 */
package trial;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trial.Phone.*;

/*
 * the rules the jobs rest on: where each piece's data is, the ground the truck rides on, the drawing of the truck,
 * and the progress kept
 */
public class RulesTest
{
	/**
	 * Built for piece 0; the map tests replace its map, either by loading or by setting fields.
	 */
	private static Object level;

	@BeforeClass
	public static void startTheGame() throws Exception
	{
		start();
		menu();
		level = gameClass("trial.screens.LevelScreen").getConstructor(byte.class).newInstance((byte)0);
	}

	@Test
	public void eachPieceIsFoundInItsMapAndLoadsARidableTrack() throws Exception
	{
		Object assets = assets();
		// Pieces 0 and 2 lie in map0 at offsets 0 and 2, pieces 3 and 6 in map1 at 0 and 3, piece
		// 7 in map2 at 0, and piece 18 in map4 at 3.
		String[] paths = { "/map0.dat", "/map0.dat", "/map1.dat", "/map1.dat", "/map2.dat", "/map4.dat" };
		int[] pieces = { 0, 2, 3, 6, 7, 18 };
		int[] offsets = { 0, 2, 0, 3, 0, 3 };
		for (int i = 0; i < pieces.length; i++) {
			assertEquals(paths[i], call(assets, "getMapPath", (byte)pieces[i]));
			assertEquals(offsets[i], ((Byte)call(assets, "getMapOffset", (byte)pieces[i])).intValue());
		}
		for (int piece = 0; piece <= 18; piece++) {
			set(level, "mapWidth", 0);
			call(level, "loadLevel", (byte)piece);
			assertTrue("piece " + piece, getInt(level, "mapWidth") > 7 && getInt(level, "mapHeight") >= 6);
			byte[][] tiles = (byte[][])get(level, "tileMap");
			for (int column = 0; column < tiles[0].length; column++)
				assertEquals("piece " + piece + " row 0", 0, tiles[0][column]);
			// Tutorial pieces 0 to 2 have no checkpoint, and each level has one.
			assertEquals("piece " + piece, piece < 3 ? 0 : 1, getInt(level, "checkpointCount"));
		}
	}

	@Test
	public void theGroundFollowsTheTopmostTileOfEachColumn() throws Exception
	{
		// a flat tile in row 5, a ramp in row 4, an empty column, a hump in row 5
		byte[][] tiles = new byte[7][4];
		tiles[5][0] = 1;
		tiles[6][0] = 12;
		tiles[4][1] = 5;
		tiles[5][1] = 12;
		tiles[5][3] = 4;
		set(level, "tileMap", tiles);
		set(level, "mapWidth", 4);
		set(level, "mapHeight", 7);
		// Column 0, x 0 to 31, has its topmost tile in row 5: 5 * 32 + 16 = 176.
		assertEquals(5 * 32 + 16, call(level, "groundHeight", 5));
		// The ramp in column 1 reads 144 at x 32 and 128 at x 63.
		assertEquals(4 * 32 + 16, call(level, "groundHeight", 32));
		assertEquals(4 * 32, call(level, "groundHeight", 63));
		// An empty column reads as 20 rows below the 7-row map.
		assertEquals((7 + 20) * 32, call(level, "groundHeight", 70));
		// 15 pixels into column 3 the hump reads 160, which is 16 less than the flat tile.
		assertEquals(5 * 32, call(level, "groundHeight", 96 + 15));
		// past the right end the last column goes on
		assertEquals(5 * 32 + 6, call(level, "groundHeight", 192 + 8));

		// Slopes: 0 on the flat tile and in the empty column, -2 on the ramp, and -3 then 3 across
		// the hump.
		assertEquals(0, call(level, "getSlopeAt", 5));
		assertEquals(-2, call(level, "getSlopeAt", 40));
		assertEquals(0, call(level, "getSlopeAt", 70));
		assertEquals(-3, call(level, "getSlopeAt", 96 + 3));
		assertEquals(3, call(level, "getSlopeAt", 96 + 20));
	}

	@Test
	public void drawingTheTruckLeavesTheClipToWhatIsDrawnNext() throws Exception
	{
		// A new 176 by 208 image has a clip that covers all of it.
		Graphics g = Image.createImage(176, 208).getGraphics();
		call(get(level, "truck"), "draw", g, 40, 100, 100, false);
		assertEquals(0, g.getClipX());
		assertEquals(0, g.getClipY());
		assertEquals(176, g.getClipWidth());
		assertEquals(208, g.getClipHeight());
	}

	@Test
	public void aRunKeepsTheLevelItReachedAndTheHighestYet() throws Exception
	{
		Class<?> settings = gameClass("trial.utils.DeviceProbe");
		// 2 is below index 3, so nothing is written; 6 - 3 + 1 = 4; 4 gives 2 while the highest
		// stays 4; 19 gives 17, capped at 16.
		int[][] runs = {
			// level index reached, then the level to start with and the highest
			{ 2, 1, 1 },
			{ 6, 4, 4 },
			{ 4, 2, 4 },
			{ 19, 16, 16 },
		};
		for (int[] run : runs) {
			Object store = settings.newInstance();
			call(store, "recordLevel", (byte)run[0]);
			call(store, "close");
			// A fresh instance reads the record back, so what is checked is what was kept.
			store = settings.newInstance();
			assertEquals("index " + run[0], run[1], ((Byte)call(store, "readSelectedLevel")).intValue());
			assertEquals("index " + run[0], run[2], ((Byte)call(store, "readMaxLevel")).intValue());
			call(store, "close");
		}
	}
}
