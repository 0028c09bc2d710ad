/*
 * Two-pane selection dialog used to choose a timezone ID; its caller supplies the IDs and label
 * providers.
 */
package cbg.clock;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.TwoPaneElementSelector;

public class TimezoneDialog extends TwoPaneElementSelector {

	public TimezoneDialog(Shell parent, ILabelProvider elementRenderer, ILabelProvider qualifierRenderer) {
		super(parent, elementRenderer, qualifierRenderer);
	}
	
}
