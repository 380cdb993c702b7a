/*
 * Contract for drawable Ginga views: a z-index ordering them on screen and one of the VIEW_TYPE
 * kinds below.
 */
package com.bellavia.mtv.ginga;

//Interface for Graphics view
interface GingaView {
	final public static int VIEW_TYPE_NONE = 0;
	final public static int VIEW_TYPE_NCL_CANVAS = 1;
	final public static int VIEW_TYPE_LUA_CANVAS = 2;
	final public static int VIEW_TYPE_WEB_VIEW = 3;
	
	public void setZIndex(int num);
	public void setViewType(int num);
	public int getZIndex();
	public int getViewType();
}
