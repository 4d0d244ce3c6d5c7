/*
 * Static helpers shared by the game. init must run first to set the resource class and random
 * source. loadResources then reads the image pack, fixes a 30 px cell size and reads the menu and
 * game text tables that other classes index into. Each record-store helper opens, uses and closes
 * a store per call and ignores errors: readRecord returns null and countRecords returns 0 on
 * failure. The class also holds clipping, progress-bar and vibration helpers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import calravik.CalraVikMIDlet;

public class GameUtils {

	private GameUtils() {
	}
	/**
	 * Expected byte count for load progress; loadImages replaces it with the value from the image
	 * pack header.
	 */
	public static int bytesTotal = 13;
	public static int screenWidth, screenHeight;
	public static int cellWidth, cellHeight, halfCellHeight, halfCellWidth;
	public static Image[] images;
	public static int[][] imageSizes;
	public static String[] menuTexts;
	public static String[] gameTexts;
	/**
	 * Incremented once per byte read by loadImages and readResource.
	 */
	public static int bytesLoaded = 0;
	public static boolean ready = false;
	private static Random random;
	private static Class resourceClass;
	public static boolean vibrationEnabled = false;
	// maps single-byte codes read from text resources to Unicode characters
	public static int[][] charMap = {
		{0xc1, 0xc1},
		{0xc8, 0x10c},
		{0xcf, 0x10e},
		{0xc9, 0xc9},
		{0xcc, 0x11a},
		{0xcd, 0xcd},
		{0xd2, 0x147},
		{0xd3, 0xd3},
		{0xd8, 0x158},
		{0x8a, 0x160},
		{0x9d, 0x165},
		{0xda, 0xda},
		{0xd9, 0x16e},
		{0xdd, 0xdd},
		{0x8e, 0x17d},
		{0xe1, 0xe1},
		{0xe8, 0x10d},
		{0xef, 0x10f},
		{0xe9, 0xe9},
		{0xec, 0x11b},
		{0xed, 0xed},
		{0xf2, 0x148},
		{0xf3, 0xf3},
		{0xf8, 0x159},
		{0x9a, 0x161},
		{0x9d, 0x165},
		{0xfa, 0xfa},
		{0xf9, 0x16f},
		{0xfd, 0xfd},
		{0x9e, 0x17e}};

	/**
	 * Searches charMap linearly and returns the first match. Any other code comes back as the same
	 * value cast to char, so -1 becomes 0xffff, which readTextLines checks for.
	 */
	public static char toChar(int i) {
		for (int k = 0; k < charMap.length; k++) {
			if (charMap[k][0] == i) {
				return (char) charMap[k][1];
			}
		}
		return (char) i;
	}

	/**
	 * Drops images 0 and 2 so the collector can reclaim them; those entries are null afterwards.
	 */
	public static void releaseImages() {
		images[0] = null;
		images[2] = null;
		System.gc();
	}

	public static void drawBar(Graphics g, int x, int y, int width, int color, 
			int total, int progress) {
		g.setColor(0);
		g.fillRect(x, y, width + 1, 3);
		// Scales progress to width-2 pixels. For example, width 52 with progress 3 of 10 gives
		// 50*3/10 = 15 px. The result is capped at width-2 and raised to 1 px for any positive
		// progress.
		int progressBar = (int) ((long) ((width - 2) * progress) / total);
		if (progressBar > width - 2) {
			progressBar = width - 2;
		}
		if (progress > 0 && progressBar == 0) {
			progressBar = 1;
		}
		if (progressBar > 0) {
			g.setColor(color);
			g.drawLine(x + 1, y + 1, x + 1 + progressBar, y + 1);
		}
	}

	/**
	 * goodData is the record ID. The store is not created if it is absent, and any failure returns
	 * null.
	 */
	public static byte[] readRecord(String recordName, int goodData) {
		RecordStore rs = null;
		byte b[] = null;
		try {
			rs = RecordStore.openRecordStore(recordName, false);
			if (rs != null) {
				b = rs.getRecord(goodData);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e2) {
			}
		}
		rs = null;
		return b;
	}

	public static int countRecords(String name) {
		RecordStore rs = null;
		int result = 0;
		try {
			// Opening with create set to true means counting a missing store creates it empty and
			// returns 0.
			rs = RecordStore.openRecordStore(name, true);
			if (rs != null) {
				result = rs.getNumRecords();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e2) {
			}
		}
		return result;
	}

	public static int randomInt(int range) {
		return Math.abs(random.nextInt()) % range;
	}

	/**
	 * Keeps the sign of nextInt, so results lie in -(range-1)..range-1.
	 */
	public static int randomModulo(int range) {
		return random.nextInt() % range;
	}

	/**
	 * Must run after the MIDlet constructor sets CalraVikMIDlet.instance. Vibration stays on
	 * unless the Disable-Vibration property equals YES, ignoring case.
	 */
	public static void init(Class resourceOwner) {
		resourceClass = resourceOwner;
		random = new Random();
		vibrationEnabled = true;
		try {
			String value = ((MIDlet)CalraVikMIDlet.instance).getAppProperty("Disable-Vibration");
			if (value != null && value.toUpperCase().equals("YES")) {
				vibrationEnabled = false;
			}
		} catch (Exception ex) {
		}
	}

	public static void loadResources() {
		loadImages("png.res");
		// Cells are fixed at 30x30 whatever the image sizes are, so halfCellWidth becomes 15.
		GameUtils.cellWidth = 30;
		GameUtils.cellHeight = 30;
		GameUtils.halfCellWidth = GameUtils.cellWidth / 2;
		GameUtils.halfCellHeight = GameUtils.cellHeight / 2;

		// load menu and game texts
		GameUtils.menuTexts = readTextLines("menu.txt");
		GameUtils.gameTexts = readTextLines("game.txt");
	}

	/**
	 * accuracy is only an initial buffer size. A missing resource prints a message and yields the
	 * bytes read so far, which is an empty array if nothing could be read.
	 */
	public static byte[] readResource(String fileName, int accuracy) {
		ByteArrayOutputStream data;
		if (accuracy > 0) {
			data = new ByteArrayOutputStream(accuracy);
		} else {
			data = new ByteArrayOutputStream();
		}
		try {
			InputStream in = resourceClass.getResourceAsStream(fileName);
			int i;
			while ((i = in.read()) != -1) {
				data.write(i);
				bytesLoaded++;
			}
			in.close();
			in = null;
		} catch (Exception ex) {
			System.out.println("Resource \"" + fileName + "\" not found!");
		}
		byte[] buffer = data.toByteArray();
		try {
			data.close();
		} catch (Exception ex) {
		}
		data = null;
		System.gc();
		return buffer;
	}

	/**
	 * Format: two big-endian bytes into bytesTotal, a count byte, then per image a two-byte length
	 * and its bytes. Bytes 0x01 0x2C mean 300. Any error stops loading and leaves later entries
	 * null.
	 */
	private static void loadImages(String imageFileName) {
		try {
			InputStream in = resourceClass.getResourceAsStream(imageFileName);
			GameUtils.bytesTotal = (in.read() << 8) + in.read();
			int count = in.read();
			images = new Image[count];
			imageSizes = new int[count][2];
			// Counts the three header bytes already read, so progress continues from there.
			bytesLoaded = 3;
			for (int i = 0; i < images.length; i++) {
				int imageSize = (in.read() << 8) + in.read();
				byte[] data = new byte[imageSize];
				bytesLoaded += 2;
				for (int k = 0; k < data.length; k++) {
					data[k] = (byte) in.read();
					bytesLoaded++;
				}
				// Each image is decoded and its raw bytes are dropped before the next one is read.
				// Widths and heights are cached in imageSizes.
				images[i] = Image.createImage(data, 0, data.length);
				data = null;
				System.gc();
				imageSizes[i][0] = images[i].getWidth();
				imageSizes[i][1] = images[i].getHeight();
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Splits a resource into lines, mapping each char through toChar. A line is emitted once two
	 * break characters have been seen since the last emitted line, so CRLF ends a line but a lone
	 * LF does not. Returns null if the resource is missing.
	 */
	public static String[] readTextLines(String resource) {
		InputStream in = resourceClass.getResourceAsStream(resource);
		InputStreamReader r = new InputStreamReader(in);
		Vector result = new Vector();
		StringBuffer buffer = new StringBuffer(20);
		boolean retry = true;
		int line_count = 0;
		int recv;

		if (in == null) {
			System.out.println("Resource \"" + resource + "\" not found!");
			return null;
		}

		try {
			while (retry) {
				recv = -1;
				try {
					recv = toChar(r.read());
				} catch (Exception e) {
					retry = false;
				}
				if (recv == '\r' || recv == '\n') {
					line_count++;
				}
				if (recv == -1 || recv == 0xffff) {
					retry = false;
					// Forcing the count to 2 flushes the pending buffer, so a file ending in CRLF
					// adds a final empty string.
					line_count = 2;
				}
				if (line_count > 1) {
					line_count = 0;
					result.addElement(buffer.toString());
					buffer.delete(0, buffer.length());
				}

				if (line_count < 2 && recv != '\r' && recv != '\n') {
					buffer.append((char) recv);
				}
			}
		} catch (Exception ex) {
		}

		try {
			in.close();
			r.close();
		} catch (Exception ex) {
		}
		buffer = null;
		String[] arr = new String[result.size()];
		for (int i = result.size() - 1; i >= 0; i--) {
			arr[i] = (String) result.elementAt(i);
		}
		result.removeAllElements();
		result = null;
		System.gc();
		return arr;
	}

	/**
	 * Prefixes five zeros and keeps the last padding characters. For example, 42 with padding 5
	 * gives 00042, while 123456 gives 23456.
	 */
	public static String padNumber(int number, int padding) {
		String s = "00000" + number;
		return s.substring(s.length() - padding);
	}

	public static boolean resourceExists(String resource) {
		boolean result = false;
		try {
			InputStream in = resourceClass.getResourceAsStream(resource);
			if (in != null) {
				result = true;
				in.close();
				in = null;
			}
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	/**
	 * Clamps both corners to the screen before setting the clip. For example, x -10 with w 30 on a
	 * 176 px screen clips to 0..20. setScreenSize must run first.
	 */
	public static void clipTo(Graphics g, int x, int y, int w, int h) {
		int x1 = (x < 0) ? 0 : (x > screenWidth) ? screenWidth : x;
		int y1 = (y < 0) ? 0 : (y > screenHeight) ? screenHeight : y;
		int x2 = (x + w < 0) ? 0 : (x + w > screenWidth) ? screenWidth : x + w;
		int y2 = (y + h < 0) ? 0 : (y + h > screenHeight) ? screenHeight : y + h;
		g.setClip(x1, y1, x2 - x1, y2 - y1);
	}

	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * goodData is a record ID. When it is -1 or exceeds the record count, the data is added as a
	 * new record instead of overwriting. Errors are ignored.
	 */
	public static void writeRecord(String recordName, int goodData, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			if (rs != null) {
				if (goodData != -1 && rs.getNumRecords() >= goodData) {
					rs.setRecord(goodData, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e2) {
			}
		}
		rs = null;
	}

	public static void setLight(int level) {
	}

	/**
	 * Uses CalraVikMIDlet.display, which is set in startApp.
	 */
	public static void vibrate(int millis) {
		CalraVikMIDlet.display.vibrate(millis);
	}
}
