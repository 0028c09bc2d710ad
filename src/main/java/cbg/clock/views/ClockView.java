/*
 * Shows a CClock control in a workbench view and puts an "Add Timezone" entry in the view's
 * pull-down menu that asks the clock to add a timezone.
 */
package cbg.clock.views;

import cbg.clock.CClock;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ClockView extends ViewPart {

	private CClock clock;
	private IAction addAction;

	public void createPartControl(Composite parent) {
		clock = new CClock(parent, SWT.NONE);
		// makeActions must run before contributeToActionBars, or the menu would be given a null
		// action.
		makeActions();
		contributeToActionBars();
	}

	/**
	 * Returns null until createPartControl has run.
	 */
	public CClock getControl() {
		return clock;
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(addAction);
	}

	private void makeActions() {
		addAction = new Action() {
			public void run() {
				doAdd();
			}
		};
		addAction.setText("&Add Timezone");
		addAction.setToolTipText("Add Timezone");
		addAction.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages().getImageDescriptor(
						ISharedImages.IMG_TOOL_NEW_WIZARD));
	}

	/**
	 * The menu action routes through this overridable method rather than calling the clock
	 * directly.
	 */
	protected void doAdd() {
		clock.addNewTimezone();
	}

	/**
	 * Passing the focus request to the clock control.
	 */
	public void setFocus() {
		clock.setFocus();
	}
}
