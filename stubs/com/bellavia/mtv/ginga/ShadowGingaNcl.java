/*
 * Stand-in for the native GingaPlayer library (the Ginga NCL/Lua player) behind
 * com.bellavia.mtv.ginga.GingaNcl, as a Robolectric shadow. For now it only lets the class load:
 * its natives are left unshadowed and answer 0 or nothing.
 */
package com.bellavia.mtv.ginga;

import org.robolectric.annotation.Implements;

@Implements(GingaNcl.class)
public class ShadowGingaNcl {
}
