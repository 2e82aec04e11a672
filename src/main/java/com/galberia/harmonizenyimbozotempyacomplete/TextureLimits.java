/*
 * The largest bitmap size a hardware canvas accepts, as MaxTextureSizeLinearLayout last read it.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

public final class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;

	private TextureLimits() {
	}
}
