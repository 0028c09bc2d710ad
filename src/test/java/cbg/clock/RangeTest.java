/*
 * Checks that Range contains its start hour but not its end hour, and that a range ending at or
 * before its start wraps past midnight, also when setTo moves the end.
 */
package cbg.clock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class RangeTest {

	@Test
	public void containsIsHalfOpenAndWrapsPastMidnight() {
		Range morning = new Range(7, 12);
		assertTrue(morning.contains(7));
		assertFalse(morning.contains(12));
		assertFalse(morning.contains(6));
		Range sleep = new Range(23, 7);
		assertTrue(sleep.contains(23));
		assertTrue(sleep.contains(3));
		assertFalse(sleep.contains(7));
		assertFalse(sleep.contains(22));
	}

	@Test
	public void setToBeforeTheStartMakesTheRangeWrap() {
		Range range = new Range(22);
		// From 22 to 6 wraps: hour 2 is in, 12 is out.
		range.setTo(6);
		assertTrue(range.contains(2));
		assertFalse(range.contains(12));
	}
}
