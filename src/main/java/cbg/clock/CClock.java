/*
 * Draws one horizontal strip per row, split into 24 hour cells colored by which named part of the
 * day (morning, lunch, afternoon, evening, sleep) contains the hour, with a red mark at the
 * current time in that row's timezone. Rows live in two parallel lists indexed by row, ranges and
 * calendars, which must grow and shrink together. Each paint records the bottom of every row; the
 * context menu's actions use those bottoms and the last mouse-down point to choose the row they
 * change. Colors are created on first paint and disposed with the widget, and a background thread
 * repaints once a minute.
 */
package cbg.clock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class CClock extends Canvas {
	
	/**
	 * Shows each element as its own text; the cast means every element must be a String.
	 */
	private static final class QualifierLabelProvider extends LabelProvider {

		public String getText(Object element) {
			return (String) element;
		}

	}
	
	/**
	 * Same as the qualifier provider; the dialog's elements are timezone ID strings.
	 */
	private static final class TimezoneLabelProvider extends LabelProvider {

		public String getText(Object element) {
			return (String) element;
		}
	}


	/**
	 * Keys of each row's range map; doChangeHours reads and writes them in this order: morning,
	 * lunch, afternoon, evening, sleep.
	 */
	public static final String SLEEP="sleep";
	public static final String EVENING="evening";
	public static final String AFTERNOON="afternoon";
	public static final String LUNCH="lunch";
	public static final String MORNING="morning";
	
	/**
	 * Four colors shared by all rows, built by getColors and released in doDispose.
	 */
	private Color[] colors;
	/**
	 * Number of hour cells per row; each cell is the client width divided by this, rounded down.
	 */
	private static int BUCKETS=24;//TODO Non 24 hour system?
	/**
	 * One Map per row from the five range names to Range; the index matches calendars.
	 */
	private List ranges=new ArrayList();
	/**
	 * One Calendar per row; its timezone sets where the red mark falls.
	 */
	private List calendars=new ArrayList();
	private IAction changeZoneAction;
	/**
	 * Y coordinate of each row's bottom edge, rebuilt on every paint.
	 */
	private List bottomOfRows=new ArrayList();
	private int padY=2;
	/**
	 * Last mouse-down location on the canvas, read by rowOfMouseDown to pick the row a menu action
	 * applies to.
	 */
	protected org.eclipse.swt.graphics.Point point;
	private IAction changeHours;

	public CClock(Composite parent, int style) {
		this(parent,TimeZone.getDefault().getID(),style);
	}
	
	/**
	 * Creates row 0 with the default ranges and a calendar for the given timezone, then starts
	 * painting and the minute ticker.
	 */
	public CClock(Composite parent, String timezone, int style) {
		super(parent,style);
		addRanges(new HashMap());
		makeActions();
		hookContextMenu();
		setupCalendar(null,timezone);
		addListeners();
	}

	private void makeActions() {
		changeZoneAction=new Action(){
			public void run() {
				doChangeZone();
			}
		};
		changeZoneAction.setText("&Change Timezone");
		changeZoneAction.setToolTipText("Change Timezone");
		changeZoneAction.setImageDescriptor(
			PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
				ISharedImages.IMG_OBJS_INFO_TSK));
		
		changeHours=new Action(){
			public void run() {
				doChangeHours();
			}
		};
		changeHours.setText("&Change Hours");
		changeHours.setToolTipText("Change Hours");
	}

	/**
	 * Returns null when the row's map has no entry for name; row must be below ranges.size().
	 */
	public Range getRange(int row, String name) {
		Map map=(Map) ranges.get(row);
		return (Range) map.get(name);
	}
	
	/**
	 * Prefills the dialog with the row's current start hours, "7, 12, 13, 17, 23" for a new row,
	 * then rebuilds all five ranges from the accepted text.
	 */
	protected void doChangeHours() {
		int row=rowOfMouseDown();
		String currentRange=getRange(row,MORNING).getFrom()+", "
							+getRange(row,LUNCH).getFrom()+", "
							+getRange(row,AFTERNOON).getFrom()+", "
							+getRange(row,EVENING).getFrom()+", "
							+getRange(row,SLEEP).getFrom();
		InputDialog inputDialog = new InputDialog(
				getShell(),
				"Change Hours",
				"Enter start times for: Morning, Lunch, Afternoon, Evening, Sleep (in 24 hour format)",
				currentRange,
				new IInputValidator() {
					public String isValid(String newText) {
						String errorMessage = 
							"Must enter five integers separated by commas";
						List newRanges = rangesFrom(newText);
						if (newRanges == null || newRanges.size() != 5) {
							return errorMessage;
						}
						// Hours outside 0..23 or out of order still leave each hour in some range,
						// but five equal hours leave every range empty.
						return Collections.frequency(newRanges, newRanges.get(0)) == 5
							? "Must enter at least two different hours" : null;
					}
				});
			inputDialog.setBlockOnOpen(true);
			inputDialog.open();
			// Null means the dialog was cancelled.
			String value = inputDialog.getValue();
			if (value == null) {
				return;
			}
			List newRanges = rangesFrom(value);
			if (newRanges == null){
				return;
			}

			// Chains the ranges so each ends where the next starts and the last wraps to the
			// first; input 8,12,13,18,22 gives [8,12), [12,13), [13,18), [18,22) and sleep [22,8),
			// which wraps midnight.
			Range[] rangeArray=(Range[]) newRanges.toArray(new Range[newRanges.size()]);
			for (int i = 1; i < rangeArray.length; i++) {
				rangeArray[i-1].setTo(rangeArray[i].getFrom());
			}
			rangeArray[rangeArray.length-1].setTo(rangeArray[0].getFrom());
			// The new Range objects replace the old ones and carry no color yet, so
			// updateRangeColors has to run before the repaint.
			Map rangeRow=(Map) ranges.get(row);
			rangeRow.put(MORNING,rangeArray[0]);
			rangeRow.put(LUNCH,rangeArray[1]);
			rangeRow.put(AFTERNOON,rangeArray[2]);
			rangeRow.put(EVENING,rangeArray[3]);
			rangeRow.put(SLEEP,rangeArray[4]);
			updateRangeColors(row);
			updateClock();
	}

	/**
	 * Splits on commas and spaces alike, so "7,12 13" gives three ranges; any non-integer token
	 * makes the whole result null, and empty text gives an empty list.
	 */
	protected List rangesFrom(String newText) {
		List theRanges=new ArrayList();
		StringTokenizer tokenizer=new StringTokenizer(newText,", ");
		while (tokenizer.hasMoreElements()){
			String token=tokenizer.nextToken();
			try {
				theRanges.add(new Range(Integer.parseInt(token)));
			} catch (NumberFormatException e) {
				return null;
			}
			
		}
		return theRanges;
	}

	protected void doChangeZone() {
		
		TimezoneDialog dialog=new TimezoneDialog(
			getShell(),
			new TimezoneLabelProvider(),
			new QualifierLabelProvider()
		);
		// All timezone IDs known to the JVM, as strings to match the label providers.
		dialog.setElements(TimeZone.getAvailableIDs());
		dialog.setTitle("Select Timezone");
		dialog.setUpperListLabel("Timezone");
		dialog.setLowerListLabel("Matching timezones:");
		dialog.setBlockOnOpen(true);
		// The row comes from the mouse-down that opened the context menu.
		int row=rowOfMouseDown();
			dialog.open();
			String choosen=(String) dialog.getFirstResult();
			if (choosen == null){
				return;
			}
		setupCalendar(row, choosen);
		updateClock();
	}

	private int rowOfMouseDown() {
		// With one row the click position is never read.
		if (calendars.size()==1){
			return 0;
		}
		for (int i=0; i < bottomOfRows.size(); i++) {
			int bottomOfRow=((Integer)bottomOfRows.get(i)).intValue();
			// The first row whose bottom is at or below the click, so a click in the padY gap picks
			// the row below it; clicks below the last row, where the integer division leaves pixels
			// over, pick the last row.
			if (point.y <= bottomOfRow){
				return i;
			}
		}
		return bottomOfRows.size()-1;
	}

	/**
	 * Replaces the calendar of row in place so the row keeps pairing with its ranges; null inserts a
	 * new calendar at the front.
	 */
	private void setupCalendar(Integer row, String timezoneId) {
		int index=0;
		if (row != null) {
			index=row;
			calendars.remove(index);
		}
		// TimeZone.getTimeZone falls back to GMT for an unknown ID.
		calendars.add(index,Calendar.getInstance(TimeZone.getTimeZone(timezoneId)));
	}

	/**
	 * Default day: morning 7–12, lunch 12–13, afternoon 13–17, evening 17–23, sleep 23–7 across
	 * midnight, so hours 0–23 each fall in exactly one range.
	 */
	private void addRanges(Map rangeRow) {

		rangeRow.put(MORNING,new Range(7,12));
		rangeRow.put(LUNCH,new Range(12,13));
		rangeRow.put(AFTERNOON,new Range(13,17));
		rangeRow.put(EVENING,new Range(17,23));
		rangeRow.put(SLEEP,new Range(23,7));
		ranges.add(rangeRow);
		
	}

	/**
	 * Only row 0 is colored here; rows added later are colored in addNewTimezone or doChangeHours.
	 */
	public Color[] getColors() {
		if (colors == null) {
			int numberOfColors=4;
			colors=new Color[numberOfColors];
			colors[0]=new Color(getDisplay(),108,108,217);
			colors[1]=new Color(getDisplay(),198,198,255);
			colors[2]=new Color(getDisplay(),64,64,128);
			colors[3]=new Color(getDisplay(),0,0,0);
			updateRangeColors(0);
		}

		return colors;
	}

	/**
	 * Morning and afternoon share a color so lunch stands out between them; reads colors, which
	 * getColors fills.
	 */
	private void updateRangeColors(int row) {
		getRange(row,MORNING).setColor(colors[0]);
		getRange(row,LUNCH).setColor(colors[1]);
		getRange(row,AFTERNOON).setColor(colors[0]);
		getRange(row,EVENING).setColor(colors[2]);
		getRange(row,SLEEP).setColor(colors[3]);
	}

	/**
	 * Depends on some range of the row containing the hour, which the default and chained ranges
	 * provide.
	 */
	public Color lookupColorForHour(int row,int hour) {
		return rangeContaining(row,hour).getColor();
	}

	/**
	 * Goes through the HashMap in unspecified order, so where ranges overlap the one returned is
	 * not fixed.
	 */
	private Range rangeContaining(int row, int hour) {
		Map rangeRow=(Map) ranges.get(row);
		Iterator iter=rangeRow.values().iterator();
		while (iter.hasNext()){
			Range range=(Range) iter.next();
			if (range.contains(hour)){
				return range;
			}
		}
		return null;
	}

	private void addListeners() {
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				doDispose();
			}
		});
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				doPaint(e);
			}
		});
		createUpdateThread();
	}

	/**
	 * Ticks once a minute, matching the minute resolution of the time mark, until the canvas is
	 * disposed; getDisplay is called from this thread.
	 */
	private void createUpdateThread() {
		new Thread(new Runnable() {

			public void run() {
				while (true) {
					try {
						Thread.sleep(60000);
					}
					catch (InterruptedException e) {
						// An interrupt is printed and the loop goes on, so only disposal ends the
						// thread.
						e.printStackTrace();
					}
					if (isDisposed()) {
						return;
					}
					// SWT widgets may be touched only on the UI thread, so the repaint is queued
					// there.
					getDisplay().asyncExec(new Runnable() {
						public void run() {
							redraw();
							update();
						}
					});
				}
			}
		})

		.start();
	}
	/**
	 * The mouse-down point stored here is what the menu actions use to find their row.
	 */
	private void hookContextMenu() {
		addMouseListener(new MouseAdapter(){
			public void mouseDown(MouseEvent e) {
				point=new org.eclipse.swt.graphics.Point(e.x,e.y);
				System.out.println(point);
			}
		});
		MenuManager menuMgr = new MenuManager();
		// The menu is emptied before each showing and refilled by fillContextMenu, so the actions
		// are not added twice.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(this);
		setMenu(menu);
	}
	
	protected void fillContextMenu(IMenuManager manager) {
		manager.add(changeZoneAction);
		manager.add(changeHours);
	}

	/**
	 * Example: client area 500 by 100 with two rows gives stepX 20, leftOver (500-480)/2 = 10 to
	 * center the cells, rowHeight (100-2)/2 = 49, and row bottoms 49 and 100.
	 */
	protected void doPaint(PaintEvent e) {
		// Creates the colors on first paint before any cell looks one up.
		getColors();
		Rectangle area=getClientArea();
		int stepX=(area.width/BUCKETS);
		int rowHeight=((area.height-(calendars.size()-1)*padY)/calendars.size());
		int leftOver=(area.width-BUCKETS*stepX)/2;
		if (leftOver < 0) {
			leftOver=0;
		}
		// Cleared so clicks are matched against the current layout only.
		bottomOfRows.clear();
		int topOfRow=0;
		for (int row=0; row < ranges.size(); row++) {
			for (int hour=0; hour < BUCKETS; hour++) {
				e.gc.setBackground(getColorForHour(row,hour));
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
				e.gc.fillRectangle(leftOver+stepX*hour,topOfRow,stepX,rowHeight);
				e.gc.drawLine(leftOver+stepX*hour,topOfRow,leftOver+stepX*hour,topOfRow+rowHeight-1);
			}
			// Closes the right edge of the last cell.
			e.gc.drawLine(leftOver+stepX*BUCKETS,topOfRow,leftOver+stepX*BUCKETS,topOfRow+rowHeight-1);
			Calendar calendar=(Calendar) calendars.get(row);
			// Reset to now on every paint; HOUR_OF_DAY and MINUTE are then read in the row's own
			// timezone.
			calendar.setTimeInMillis(System.currentTimeMillis());
			int hour=calendar.get(Calendar.HOUR_OF_DAY);
			int minute=calendar.get(Calendar.MINUTE);
			// Minutes move the mark within the hour cell: 14:30 with stepX 20 and leftOver 10
			// gives 10 + 280 + 10 = 300.
			int xMark=leftOver+stepX*hour+(stepX*minute/60);

			e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			e.gc.drawLine(xMark,topOfRow,xMark,topOfRow+rowHeight-1);
			topOfRow+=rowHeight+padY;
			// Records the bottom without the gap, 49 for the first row in the example above.
			bottomOfRows.add(new Integer(topOfRow-padY));
		}
	}

	protected void doDispose() {
		// Colors are still null if the canvas was never painted.
		if (colors == null) {
			return;
		}
		for (int i=0; i < colors.length; i++) {
			colors[i].dispose();
		}
		// Cleared so a second dispose does nothing.
		colors=null;
	}

	public Color getColorForHour(int row,int hour) {
		return lookupColorForHour(row,hour);
	}

	public TimeZone timeZoneNamed(String name) {
		return TimeZone.getTimeZone(name);
	}

	/**
	 * Appends a row whose calendar uses the default timezone, growing both lists together so row
	 * indexes stay paired.
	 */
	public void addNewTimezone() {
		calendars.add(Calendar.getInstance());
		addRanges(new HashMap());
		updateRangeColors(ranges.size()-1);
		updateClock();
	}

	/**
	 * redraw marks the canvas dirty and update paints it now rather than waiting.
	 */
	private void updateClock() {
		redraw();
		update();
	}


}
