/*
 * Stand-in for the GameCanvas of Alcatel OneTouch phones (JavaMagic), which those phones
 * supply and no registry serves. It is a plain MIDP GameCanvas with the one constructor
 * that EmulatorCanvas calls, so that MGB builds and runs on any MIDP 2.0 host.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class JavaMagicGameCanvas extends GameCanvas {
	protected JavaMagicGameCanvas(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}
}
