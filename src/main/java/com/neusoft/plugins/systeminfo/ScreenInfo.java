/*
 * Plain holder for display width, height and density filled by SystemUtil.getScreenInfo.
 */
package com.neusoft.plugins.systeminfo;

public class ScreenInfo {
	public int screenWidth;
	public int screenHeight;
	public float screenDensity;
}
