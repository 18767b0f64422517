/*
 * Receives progress as text, a range and a position set absolutely or by delta, bracketed by begin
 * and end; NONE ignores every call.
 */
package com.quavilor.unplugged.platform.android;

public interface IProgressHandler {
	void setText(String text);

	void setRange(int range);

	void setPos(int newPos);

	void setDeltaPos(int deltaPos);

	void begin(boolean delay);

	void end();

	public static final IProgressHandler NONE = new IProgressHandler() {
		public void setText(String text) {
		}

		public void setRange(int range) {
		}

		public void setPos(int newPos) {
		}

		public void setDeltaPos(int deltaPos) {
		}

		public void begin(boolean delay) {
		}

		public void end() {
		}
	};
}
