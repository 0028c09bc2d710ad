package cbg.clock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import cbg.clock.views.ClockView;

public class ClockViewTest {

	@Test
	public void showsOneDefaultRow() throws Exception {
		ClockView view = (ClockView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("cbg.clock.views.ClockView");
		assertEquals(7, view.getControl().getRange(0, CClock.MORNING).getFrom());
	}
}
