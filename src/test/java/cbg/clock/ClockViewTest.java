/*
 * Tests drive a real Clock view in the running workbench: each test opens the view, waits for its
 * first paint, then calls the CClock control's actions and checks its rows, ranges and colours.
 * Modal dialogs are answered through answer(), which must be called before the action, because the
 * queued runnable only runs once the dialog's own event loop spins. The private fields calendars
 * and bottomOfRows are read by reflection, and spinUntil pumps the event loop until paints or
 * dialog filtering catch up.
 */
package cbg.clock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cbg.clock.views.ClockView;

/**
 * Drives the Clock view in the running workbench as a user does; a modal dialog is answered from
 * an asyncExec queued before the action that opens it.
 */
public class ClockViewTest {

	/**
	 * The five range names in order, so two rows can be compared range by range.
	 */
	private static final String[] NAMES = { CClock.MORNING, CClock.LUNCH, CClock.AFTERNOON, CClock.EVENING, CClock.SLEEP };

	private IWorkbenchPage page;
	private ClockView view;
	private CClock clock;

	@BeforeEach
	public void showView() throws Exception {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The view id passed here must match the id the view is registered under, or the cast
		// fails.
		view = (ClockView) page.showView("cbg.clock.views.ClockView");
		clock = view.getControl();
		// Tests read getColors straight away, and the colours only exist after the first paint.
		waitForPaint(1);
	}

	@AfterEach
	public void hideView() {
		// Hiding the view after each test makes the next showView start from a single default row.
		page.hideView(view);
	}

	@Test
	public void showsOneDefaultRowColouredByRange() throws Exception {
		Color[] colors = clock.getColors();
		// Exactly one calendar, in the JVM default zone.
		assertEquals(List.of(TimeZone.getDefault()), calendars().stream().map(Calendar::getTimeZone).toList());
		// The default boundaries are 7, 12, 13, 17 and 23, so hour 3 lies in the wrapped sleep
		// range 23..7, 8 in morning, 12 in lunch, 14 in afternoon (which shares colors[0]) and 20
		// in evening.
		assertSame(colors[3], clock.getColorForHour(0, 3));
		assertSame(colors[0], clock.getColorForHour(0, 8));
		assertSame(colors[1], clock.getColorForHour(0, 12));
		assertSame(colors[0], clock.getColorForHour(0, 14));
		assertSame(colors[2], clock.getColorForHour(0, 20));
	}

	@Test
	public void addTimezoneAddsAColouredDefaultRow() throws Exception {
		((ActionContributionItem) view.getViewSite().getActionBars().getMenuManager().getItems()[0]).getAction().run();
		assertEquals(2, calendars().size());
		for (String name : NAMES) {
			assertEquals(clock.getRange(0, name), clock.getRange(1, name));
		}
		for (int hour = 0; hour < 24; hour++) {
			assertSame(clock.getColorForHour(0, hour), clock.getColorForHour(1, hour));
		}
	}

	@Test
	public void changeHoursRecoloursTheRowAndRefusesAnythingButFiveIntegers() {
		Color[] colors = clock.getColors();
		Text[] prefilled = new Text[1];
		answer(shell -> {
			prefilled[0] = find(shell, Text.class, "7, 12, 13, 17, 23");
			// Each range is then 6..11, 11..12, 12..18, 18..22 and 22..6.
			prefilled[0].setText("6, 11, 12, 18, 22");
			press(shell, "OK");
		});
		clock.doChangeHours();
		assertNotNull(prefilled[0]);
		// With the new bounds, hour 22 is sleep, 6 is morning and 11 is lunch.
		assertSame(colors[3], clock.getColorForHour(0, 22));
		assertSame(colors[0], clock.getColorForHour(0, 6));
		assertSame(colors[1], clock.getColorForHour(0, 11));

		// The checks run inside the dialog's loop, so results are stored here and asserted after
		// doChangeHours returns.
		Object[] refused = new Object[3];
		answer(shell -> {
			Text text = find(shell, Text.class, "6, 11, 12, 18, 22");
			// Two numbers are refused: the error message appears and OK is disabled.
			text.setText("7, 12");
			refused[0] = find(shell, Text.class, "Must enter five integers separated by commas");
			refused[1] = find(shell, Button.class, "OK").isEnabled();
			// Five equal numbers are refused too.
			text.setText("7, 7, 7, 7, 7");
			refused[2] = find(shell, Button.class, "OK").isEnabled();
			press(shell, "Cancel");
		});
		clock.doChangeHours();
		assertNotNull(refused[0]);
		assertEquals(false, refused[1]);
		assertEquals(false, refused[2]);
		// Cancel leaves hour 11 in lunch.
		assertSame(colors[1], clock.getColorForHour(0, 11));
	}

	@Test
	public void changeHoursOnTheTopEdgeOrBelowTheLastRowActsOnTheNearestRow() throws Exception {
		clock.addNewTimezone();
		clock.addNewTimezone();
		// Three rows of 32 pixels and two gaps of 2 fill 100 of 102 pixels, leaving pixel 101 below the last row.
		clock.setSize(clock.getSize().x, 102);
		// This is the live list, so the condition below sees each later paint's update.
		List<?> bottomOfRows = (List<?>) field("bottomOfRows");
		// Row bottoms are 32, 32 + 2 + 32 = 66 and 66 + 2 + 32 = 100.
		spinUntil(() -> bottomOfRows.equals(List.of(32, 66, 100)));
		// Each pair is a click y and the row it must change: y 0 is on the top edge of row 0, and
		// y 101 is below the last row, so it maps to row 2.
		for (int[] yAndRow : new int[][] { { 0, 0 }, { 101, 2 } }) {
			// point stands for the last click, which the change actions read to pick the row.
			clock.point = new Point(1, yAndRow[0]);
			answer(shell -> {
				find(shell, Text.class, "7, 12, 13, 17, 23").setText("6, 11, 12, 18, 22");
				press(shell, "OK");
			});
			clock.doChangeHours();
			assertEquals(6, clock.getRange(yAndRow[1], CClock.MORNING).getFrom());
		}
		// The middle row keeps its default start.
		assertEquals(7, clock.getRange(1, CClock.MORNING).getFrom());
	}

	@Test
	public void changeTimezoneTakesTheChosenZoneAndCancelKeepsIt() throws Exception {
		answer(shell -> chooseZone(shell, "Asia/Tokyo"));
		clock.doChangeZone();
		assertEquals("Asia/Tokyo", calendars().get(0).getTimeZone().getID());

		// Cancel must leave the zone chosen before.
		answer(shell -> press(shell, "Cancel"));
		clock.doChangeZone();
		assertEquals("Asia/Tokyo", calendars().get(0).getTimeZone().getID());
	}

	@Test
	public void changeTimezoneReplacesTheClickedRowWhenTwoShowTheSameZone() throws Exception {
		clock.addNewTimezone();
		waitForPaint(2);
		// Both rows show the same zone, so only the click position can select the second row.
		clock.point = new Point(1, clock.getClientArea().height - 1);
		answer(shell -> chooseZone(shell, "Asia/Tokyo"));
		clock.doChangeZone();
		assertEquals("Asia/Tokyo", calendars().get(1).getTimeZone().getID());
		assertNotEquals("Asia/Tokyo", calendars().get(0).getTimeZone().getID());
	}

	@Test
	public void closingTheViewDisposesTheColours() {
		Color[] colors = clock.getColors();
		page.hideView(view);
		for (Color color : colors) {
			assertTrue(color.isDisposed());
		}
	}

	@Test
	public void rangesFromSplitsOnCommasAndSpacesAndRefusesWords() {
		// Commas and spaces both separate, and each number becomes a one-hour Range.
		assertEquals(List.of(new Range(7), new Range(12), new Range(13)), clock.rangesFrom("7,12 13"));
		assertNull(clock.rangesFrom("7, noon"));
		assertEquals(List.of(), clock.rangesFrom(""));
	}

	/** Runs the event loop until a paint has laid out that many rows; the first paint makes the colours. */
	private void waitForPaint(int rows) throws Exception {
		List<?> bottomOfRows = (List<?>) field("bottomOfRows");
		spinUntil(() -> bottomOfRows.size() == rows);
	}

	@SuppressWarnings("unchecked")
	private List<Calendar> calendars() throws Exception {
		return (List<Calendar>) field("calendars");
	}

	private Object field(String name) throws Exception {
		Field field = CClock.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(clock);
	}

	private static void spinUntil(BooleanSupplier condition) {
		// On timeout the loop just returns, leaving the caller's assertion to report the failure.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Dispatches one pending event per check, without sleeping.
			Display.getCurrent().readAndDispatch();
		}
	}

	/** Filters the zones as one types, then presses OK once the match is chosen. */
	private static void chooseZone(Shell shell, String zone) {
		// The empty Text is taken as the zone filter, so this must run before anything else types
		// in the dialog.
		find(shell, Text.class, "").setText(zone);
		Button ok = find(shell, Button.class, "OK");
		// OK only enables once the filter has narrowed to a chosen match.
		spinUntil(ok::isEnabled);
		press(shell, "OK");
	}

	/** Queues the answer to the dialog that the next call opens; a dialog left open is closed. */
	private static void answer(Consumer<Shell> answer) {
		Display.getCurrent().asyncExec(() -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				// Only shells whose data is a JFace Dialog are answered, so the workbench window
				// is skipped.
				if (shell.getData() instanceof Dialog) {
					try {
						answer.accept(shell);
					} finally {
						shell.close();
					}
				}
			}
		});
	}

	private static void press(Shell shell, String label) {
		// Sends a Selection event as a click would, with no real mouse input.
		find(shell, Button.class, label).notifyListeners(SWT.Selection, null);
	}

	/** The first control of that type under parent with that text. */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			// Any control that is not a Text is cast to Button, so type must be Text or Button.
			if (type.isInstance(child) && text.equals(child instanceof Text t ? t.getText() : ((Button) child).getText())) {
				return type.cast(child);
			}
			// Depth-first: a nested match is returned before later siblings are checked.
			T found = child instanceof Composite composite ? find(composite, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		// Null when nothing under parent matches.
		return null;
	}
}
