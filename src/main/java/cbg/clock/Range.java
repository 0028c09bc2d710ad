/*
 * An hour interval [from, to) on a 24-hour day, with a color; when from > to it wraps midnight, so
 * 23..7 contains 23 and 0–6.
 */
package cbg.clock;

import org.eclipse.swt.graphics.Color;

public class Range {

	private int from;
	private int to;
	private Color color;
	private boolean useExclusion;

	/**
	 * to stays -1 and the wrap flag false, so the range contains no hour until setTo is called.
	 */
	public Range(int from){
		this.from=from;
		this.to=-1;
	}
	public Range(int from,int to){
		this.from=from;
		this.to=to;
		if (from > to){
			useExclusion=true;
		}
	}
	public boolean equals(Object obj){
		Range that=(Range) obj;
		if (this.from == that.from && this.to == that.to){
			return true;
		}
		return false;
	}
	public int hashCode(){
		return from ^ to;
	}
	public Color getColor() {
		if (color == null) {
			System.out.println("color should never be null");
		}
		return color;
	}
	public Range setColor(Color color) {
		this.color=color;
		return this;
	}

	public boolean contains(int hour) {
		return useExclusion?(hour < to || hour >= from):hour>=from && hour<to;
	}
	public String toString() {
		return new StringBuffer("[").append(from).append(" - ").append(to).append(")").toString();
	}
	public int getFrom() {
		return from;
	}
	/**
	 * Sets the wrap flag only when from > to and never clears it.
	 */
	public void setTo(int to) {
		this.to = to;
		if (from > to){
			useExclusion=true;
		}
	}
}
