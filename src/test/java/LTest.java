/*
 * Runs JUnit tests that put the applet in a real frame, feed it mouse events through handleEvent
 * and judge the outcome only by reading screen pixels with a Robot. Each test starts in open,
 * which waits until cell (3, 3) shows dark grey, and ends in close, which makes the stub report
 * inactive and disposes of the frame. All coordinates are relative to the applet's top-left
 * corner, and origin shifts them to screen positions. Painting lags behind events, so most checks
 * poll through waitFor rather than reading a pixel once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Plays the applet host's part (a frame and an applet stub) and drives the game with the mouse
 * events it reads, checking what it draws on the screen. Needs a display: run under xvfb-run.
 */
public class LTest {

	/**
	 * PANEL is the background that empty cells and the text areas show, and shows paints it as the
	 * expected backdrop.
	 */
	private static final Color PANEL = new Color(230, 230, 230), COPY = new Color(154, 255, 141),
			PASS = new Color(196, 255, 196), FAIL = new Color(255, 196, 196);

	/**
	 * Button positions in applet coordinates; the previous and next buttons share one row.
	 */
	private static final int START_BUTTON_X = 590, START_BUTTON_Y = 85, PREVIOUS_X = 570, NEXT_X = 615, LEVEL_BUTTON_Y = 135;

	/**
	 * Volatile so that the false written in close is seen by whichever thread calls the stub's
	 * isActive.
	 */
	private volatile boolean active = true;
	private Frame frame;
	private L game;
	private Robot robot;
	private Point origin;

	@Before
	public void open() throws Exception {
		game = new L();
		// Apart from isActive, the stub answers null or does nothing, so the applet gets no
		// document base, code base or parameters.
		game.setStub(new AppletStub() {
			public boolean isActive() { return active; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// Matches the 640 by 600 image in shows, so the applet's coordinates index that image
		// directly.
		game.setPreferredSize(new Dimension(640, 600));
		frame = new Frame();
		frame.add(game);
		frame.pack();
		frame.setVisible(true);
		robot = new Robot();
		// Read only after setVisible, because getLocationOnScreen throws while the component is
		// not showing.
		origin = game.getLocationOnScreen();
		game.start();
		waitFor("the first level", () -> tile(3, 3).equals(Color.DARK_GRAY));
	}

	@After
	public void close() {
		active = false;
		frame.dispose();
	}

	@Test
	public void startShowsTheFirstLevel() {
		assertEquals(COPY, palette(0));
		assertEquals(Color.RED, palette(1));
		assertEquals(Color.WHITE, palette(2));
		// Green 15 px above the start tile's centre means its arrow points up.
		assertEquals(Color.GREEN, color(at(3), at(3) - 15));
		assertTrue(label("Start"));
	}

	@Test
	public void paletteTileIsPlacedOnlyOnAnEmptyCell() {
		// Slot 0 sits at (25, 85); the second drop targets the start tile's cell, which must stay
		// dark grey.
		drag(COPY, 25, 85, at(3), at(2));
		assertEquals(COPY, tile(2, 3));
		drag(COPY, 25, 85, at(3), at(3));
		assertEquals(Color.DARK_GRAY, tile(3, 3));
	}

	@Test
	public void gridTileMovesAndIsDeletedOutsideButStartTileStays() {
		drag(COPY, 25, 85, at(3), at(2));
		drag(COPY, at(3), at(2), at(1), at(2));
		assertEquals(COPY, tile(2, 1));
		assertEquals(PANEL, tile(2, 3));
		drag(COPY, at(1), at(2), 590, 400);
		assertEquals(PANEL, tile(2, 1));
		drag(Color.DARK_GRAY, at(3), at(3), 590, 400);
		assertEquals(Color.DARK_GRAY, tile(3, 3));
	}

	@Test
	public void arrowClickTurnsItClockwise() {
		// Directions in clockwise order: up, right, down, left. For d = 0 the click lands at (340,
		// 320) and the wait looks for green at (355, 340).
		int[] dx = {0, 1, 0, -1}, dy = {-1, 0, 1, 0};
		for (int d = 0; d < 4; d++) {
			int next = (d + 1) % 4;
			click(at(3) + 20 * dx[d], at(3) + 20 * dy[d]);
			waitFor("the arrow turned to " + next, () -> color(at(3) + 15 * dx[next], at(3) + 15 * dy[next]).equals(Color.GREEN));
		}
	}

	@Test
	public void helpLineFollowsTheMouse() {
		move(25, 135);
		waitFor("the Delete help", () -> help("Delete: Deletes the first letter"));
		move(at(3), at(3));
		waitFor("the start tile's help", () -> help("Start: String starts here"));
		move(at(0), at(0));
		waitFor("no help over an empty cell", () -> help(""));
	}

	@Test
	public void runShowsTheResultAndSolvedLevelLoadsTheNext() {
		drag(COPY, 25, 85, at(3), at(2));
		click(START_BUTTON_X, START_BUTTON_Y);
		waitFor("the run", () -> label("Stop"));
		// A drag and release during the run; the delayed check below asserts that this input
		// leaves the red box in place.
		send(Event.MOUSE_DRAG, at(0), at(0));
		send(Event.MOUSE_UP, at(0), at(0));
		waitFor("the red result box", () -> color(195, 195).equals(FAIL));
		robot.delay(500);
		assertEquals("the result box after a click during the run", FAIL, color(195, 195));
		click(300, 250);
		waitFor("editing again", () -> label("Start") && color(195, 195).equals(PANEL));
		move(590, 400);
		waitFor("no help beside the grid", () -> help(""));
		assertEquals("the tile under the click that closed the result box", COPY, tile(2, 3));

		// Slot 1 at y 135 holds the red tile, placed in cell (1, 3).
		drag(Color.RED, 25, 135, at(3), at(1));
		runAllStrings();
		waitFor("level 2", () -> palette(2).equals(Color.CYAN));
	}

	@Test
	public void compareTakesTheSecondExitWhenTheFirstLettersDiffer() {
		click(NEXT_X, LEVEL_BUTTON_Y);
		waitFor("level 2", () -> palette(2).equals(Color.CYAN));
		click(NEXT_X, LEVEL_BUTTON_Y);
		waitFor("level 3", () -> palette(2).equals(Color.PINK));
		// Slot 2 at y 185 holds the pink tile on level 3.
		drag(Color.PINK, 25, 185, at(3), at(2));
		click(at(3), at(2) + 20);
		waitFor("the red arrow turned left", () -> color(at(3) - 15, at(2)).equals(Color.RED));
		drag(Color.RED, 25, 85, at(3), at(1));
		drag(Color.RED, 25, 85, at(2), at(2));
		click(at(2), at(2) - 20);
		waitFor("the arrow turned right", () -> color(at(2) + 15, at(2)).equals(Color.GREEN));
		click(at(2) + 20, at(2));
		waitFor("the arrow turned down", () -> color(at(2), at(2) + 15).equals(Color.GREEN));
		runAllStrings();
		waitFor("level 4", () -> palette(3).equals(Color.YELLOW));
	}

	@Test
	public void stopEndsTheRun() {
		click(START_BUTTON_X, START_BUTTON_Y);
		waitFor("the run", () -> label("Stop"));
		click(START_BUTTON_X, START_BUTTON_Y);
		waitFor("the run stopped", () -> label("Start"));
		assertNotEquals(FAIL, color(195, 195));
	}

	@Test
	public void levelButtonsStepAndWrapAround() {
		click(NEXT_X, LEVEL_BUTTON_Y);
		waitFor("level 2", () -> palette(2).equals(Color.CYAN));
		click(PREVIOUS_X, LEVEL_BUTTON_Y);
		waitFor("level 1", () -> palette(2).equals(Color.WHITE));
		click(PREVIOUS_X, LEVEL_BUTTON_Y);
		// Previous from level 1 wraps to level 9, which is recognised by yellow in slot 6.
		waitFor("level 9", () -> palette(6).equals(Color.YELLOW));
		click(NEXT_X, LEVEL_BUTTON_Y);
		waitFor("level 1 after level 9", () -> palette(2).equals(Color.WHITE) && palette(0).equals(COPY));
	}

	/** Starts the run and clicks through each string's green result box. */
	private void runAllStrings() {
		click(START_BUTTON_X, START_BUTTON_Y);
		for (int i = 0; i < 3; i++) {
			waitFor("string " + i + " solved", () -> color(195, 195).equals(PASS));
			click(300, 250);
			waitFor("the result box closed", () -> !color(195, 195).equals(PASS));
		}
	}

	/** The centre of grid row or column i. */
	private static int at(int i) {
		// Cells are 80 px apart, so at(3) = 3 * 80 + 100 = 340.
		return i * 80 + 100;
	}

	private Color tile(int row, int column) {
		// Samples 28 px up and left of the centre, away from the points 15 px from the centre
		// where the tests look for arrows.
		return color(at(column) - 28, at(row) - 28);
	}

	private Color palette(int slot) {
		// Slots are 50 px apart down x 12; slot 2 is read at (12, 172).
		return color(12, 72 + slot * 50);
	}

	private Color color(int x, int y) {
		return robot.getPixelColor(origin.x + x, origin.y + y);
	}

	private void send(int id, int x, int y) {
		// Calls handleEvent on the test thread, not through the AWT event queue; the arguments are
		// target, time 0, id, x, y, key 0 and modifiers 0.
		game.handleEvent(new Event(game, 0, id, x, y, 0, 0));
	}

	private void move(int x, int y) {
		send(Event.MOUSE_MOVE, x, y);
	}

	private void click(int x, int y) {
		move(x, y);
		// A click is a move then a release; no MOUSE_DOWN is sent.
		send(Event.MOUSE_UP, x, y);
	}

	/**
	 * Drags the tile of colour c at (x, y) to (toX, toY). Each step lands 20 px right and below the
	 * given point and waits until the dragged tile, drawn centred on the mouse, shows 25 px beyond it.
	 */
	private void drag(Color c, int x, int y, int toX, int toY) {
		send(Event.MOUSE_DRAG, x + 20, y + 20);
		waitFor("the tile taken up", () -> color(x + 45, y + 45).equals(c));
		send(Event.MOUSE_DRAG, toX + 20, toY + 20);
		waitFor("the tile dragged", () -> color(toX + 45, toY + 45).equals(c));
		send(Event.MOUSE_UP, toX + 20, toY + 20);
		// The drop counts as done once the spot 25 px beyond the target no longer shows c.
		waitFor("the tile dropped", () -> !color(toX + 45, toY + 45).equals(c));
	}

	private boolean label(String s) {
		// Centres the expected text on x 590 using the width measured by width, with its baseline
		// at y 90.
		return shows(new Rectangle(551, 61, 84, 49), s, 590 - width(s) / 2, 90);
	}

	private boolean help(String s) {
		// The help text starts at x 10 with its baseline at y 50, and help("") expects the bare
		// panel colour.
		return shows(new Rectangle(1, 30, 634, 25), s, 10, 50);
	}

	/** Whether the panel area r shows s and nothing else, drawn at (x, y) as the game draws it. */
	private boolean shows(Rectangle r, String s, int x, int y) {
		BufferedImage want = new BufferedImage(640, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = want.createGraphics();
		g.setColor(PANEL);
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(Color.BLACK);
		g.drawString(s, x, y);
		BufferedImage seen = robot.createScreenCapture(new Rectangle(origin.x + r.x, origin.y + r.y, r.width, r.height));
		for (int i = 0; i < r.width; i++) {
			for (int j = 0; j < r.height; j++) {
				// Alpha is masked off, so only RGB values are compared.
				if ((want.getRGB(r.x + i, r.y + j) & 0xffffff) != (seen.getRGB(i, j) & 0xffffff)) {
					return false;
				}
			}
		}
		return true;
	}

	private static int width(String s) {
		// Measures with the default font of an offscreen Graphics2D, the same default that shows
		// draws with.
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics().stringWidth(s);
	}

	/** Polls the screen until done holds; the game moves in real time, so this allows a slow machine. */
	private void waitFor(String what, BooleanSupplier done) {
		// Allows 30 seconds in all before the test fails.
		long end = System.nanoTime() + 30_000_000_000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) {
				// fail throws an AssertionError, so the loop ends here.
				fail("timed out waiting for " + what);
			}
			// Waits 20 ms between polls.
			robot.delay(20);
		}
	}
}
