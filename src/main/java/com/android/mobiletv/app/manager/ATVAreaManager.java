/*
 * Maps nation constants to area indices, and maps the nation saved in MTVPreferences to the
 * largest analog and digital channel counts for its area. Both count methods read
 * MTVPreferences.getATVArea() and pass it through getAreaIndexForJelly and convertAreaForJelly.
 * They then switch on the resulting index, so the stored value must be one of the nation constants
 * below. A lazily created singleton holds public area, nation and cursor fields that callers read
 * and write directly.
 */
package com.android.mobiletv.app.manager;

import com.android.mobiletv.app.common.Trace;
import com.android.mobiletv.app.preferences.MTVPreferences;

/**
 * This class manages ATV Country list and ATV Area information.
 */
public class ATVAreaManager {
	/**
	 * Static values for defining the ATV Area or Nation
	 * */
	public static final int AMERICA = 0;
	/**
	 * Nation codes run without gaps from 0 to 40. They are switch keys, not the area indices the
	 * switches return.
	 */
	public static final int ARGENTINA = 1;
	public static final int AUSTRIA = 2;
	public static final int BOLIVIA = 3;
	public static final int BRAZIL = 4;
	public static final int CHILE = 5;
	public static final int CHINA = 6;
	public static final int COLOMBIA = 7;
	public static final int COSTARICA = 8;
	public static final int CUBA = 9;
	public static final int DENMARK = 10;
	public static final int DOMINICA = 11;
	public static final int ECUADOR = 12;
	public static final int ELSALVADOR = 13;
	public static final int FINLAND = 14;
	public static final int GERMANY = 15;
	public static final int GUATEMALA = 16;
	public static final int HONDURAS = 17;
	public static final int IRELAND = 18;
	public static final int ITALY = 19;
	public static final int JAMAICA = 20;
	public static final int JAPAN = 21;
	public static final int KOREA = 22;
	public static final int MEXICO = 23;
	public static final int NETHERLAND = 24;
	public static final int NICARAGUA = 25;
	public static final int NORWAY = 26;
	public static final int PANAMA= 27;
	public static final int PARAGUAY = 28;
	public static final int PERU = 29;
	public static final int POLAND = 30;
	public static final int PORTUGAL = 31;
	public static final int PUERTO_RICO = 32;
	public static final int SOUTH_AFRICA = 33;
	public static final int SPAIN = 34;
	public static final int SWEDEN = 35;
	public static final int SWITZERLAND = 36;
	public static final int TRINIDAD = 37;
	public static final int UK = 38;
	public static final int URUGUAY = 39;
	public static final int VENEZUELA = 40;

	/**
	 * Shared by getInstance and destroy. After destroy, the next getInstance builds a new object,
	 * so mArea, mNation and mCursor start again at 0, 0 and -1.
	 */
	private static ATVAreaManager sInstance = null;

	/** ATV area information. */
	public int mArea = 0;
	/** ATV nation information. */
	public int mNation = 0;
	/** ATV country list cursor */
	public int mCursor = -1;

	/**
	 * Gets the instance of ATVAreaManager
	 *
	 * @return The instance of ATVAreaManager
	 */
	public static ATVAreaManager getInstance() {
		if (sInstance == null) {
			Trace.d("getInstance");
			sInstance = new ATVAreaManager();
		}
		return sInstance;
	}

	/**
	 * Get ATV Area list index for the given nation.
	 */
	public static int getAreaIndexForJelly(int nation) {
		// Only delegates, so both names give the same index for every input.
		return convertAreaForJelly(nation);
	}

	/**
	 * Converts a nation constant to its area index; unknown nations give 0.
	 */
	public static int convertAreaForJelly(int nation) {
		// No nation constant maps to 0, so a returned 0 means the input matched no case.
		int areaIndex = 0;

		switch (nation) {
		case AMERICA:
			areaIndex = 102;
			break;
		case ARGENTINA:
			areaIndex = 60;
			break;
		case AUSTRIA:
			areaIndex = 78;
			break;
		case BOLIVIA:
			areaIndex = 68;
			break;
		case BRAZIL:
			areaIndex = 61;
			break;
		case CHILE:
			areaIndex = 62;
			break;
		case CHINA:
			areaIndex = 23;
			break;
		case COLOMBIA:
			areaIndex = 63;
			break;
		case COSTARICA:
			areaIndex = 105;
			break;
		case CUBA:
			areaIndex = 106;
			break;
		case DENMARK:
			areaIndex = 82;
			break;
		case DOMINICA:
			areaIndex = 107;
			break;
		case ECUADOR:
			areaIndex = 71;
			break;
		case ELSALVADOR:
			areaIndex = 108;
			break;
		case FINLAND:
			areaIndex = 83;
			break;
		case GERMANY:
			areaIndex = 85;
			break;
		case GUATEMALA:
			areaIndex = 109;
			break;
		case IRELAND:
			areaIndex = 73;
			break;
		case ITALY:
			areaIndex = 90;
			break;
		case JAMAICA:
			areaIndex = 111;
			break;
		case JAPAN:
			areaIndex = 121;
			break;
		case KOREA:
			areaIndex = 122;
			break;
		case MEXICO:
			areaIndex = 103;
			break;
		case NICARAGUA:
			areaIndex = 114;
			break;
		case NORWAY:
			areaIndex = 94;
			break;
		case PANAMA:
			areaIndex = 115;
			break;
		case PARAGUAY:
			areaIndex = 65;
			break;
		case PERU:
			areaIndex = 67;
			break;
		case POLAND:
			areaIndex = 95;
			break;
		case PORTUGAL:
			areaIndex = 97;
			break;
		case PUERTO_RICO:
			areaIndex = 112;
			break;
		case SOUTH_AFRICA:
			areaIndex = 45;
			break;
		case SPAIN:
			areaIndex = 99;
			break;
		case SWEDEN:
			areaIndex = 101;
			break;
		case SWITZERLAND:
			areaIndex = 100;
			break;
		case UK:
			areaIndex = 75;
			break;
		case URUGUAY:
			areaIndex = 66;
			break;
		case VENEZUELA:
			areaIndex = 64;
			break;
		// HONDURAS, NETHERLAND and TRINIDAD have no case in this switch, so they get 0 just like
		// out-of-range values.
		default:
			break;
		}

		return areaIndex;
	}

	/**
	 * Releases the ATVAreaManager instance.
	 */
	public void destroy() {
		Trace.d("destroy()");
		if (sInstance != null) {
			// Only the static reference is cleared; callers that kept this object can still use
			// it.
			sInstance = null;
		}
	}

	/**
	 * Get maximum analog channel count.
	 *
	 * @return The maximum analog channel count.
	 */
	public static int getMaxAnalogChannels() {
		int retVal = 0;

		// Example: a saved BRAZIL (4) converts to 61, which falls in the shared group below and
		// yields 68. JAPAN (21) converts to 121 and yields 62. An unmatched nation gives index 0,
		// which reaches default and yields 0.
		switch (ATVAreaManager.getAreaIndexForJelly(MTVPreferences
				.getInstance().getATVArea())) {

		case 23:
			retVal = 57;
			break;

		case 45:
			retVal = 58;
			break;

		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 71:
		case 103:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 111:
		case 112:
		case 114:
		case 115:
		case 122:

			// Twenty-one indices share 68, among them KOREA's 122, which sits apart from the 60 to
			// 115 range of the others.
			retVal = 68;
			break;

		case 73:
			retVal = 58;
			break;

		case 75:
			retVal = 58;
			break;

		case 78:
			retVal = 60;
			break;

		case 82:
			retVal = 60;
			break;

		case 83:
			retVal = 60;
			break;

		case 85:
			retVal = 60;
			break;

		// AMERICA converts to 102, so it gets 17, the smallest non-zero analog count in this
		// switch.
		case 102:
			retVal = 17;
			break;

		case 90:
			retVal = 60;
			break;

		case 94:
			retVal = 60;
			break;

		case 95:
			retVal = 61;
			break;

		case 97:
			retVal = 60;
			break;

		case 99:
			retVal = 60;
			break;

		case 100:
			retVal = 60;
			break;

		case 101:
			retVal = 60;
			break;

		case 121:
			retVal = 62;
			break;

		default:
			break;
		}

		return retVal;
	}

	/**
	 * Get maximum digital channel count.
	 *
	 * @return The maximum digital channel count.
	 */
	public static int getMaxDigitalChannels() {
		int retVal = 0;

		// Uses the same conversion as getMaxAnalogChannels. Indices without a case here, such as
		// AMERICA's 102, KOREA's 122 or any index from 73 to 101, return 0 digital channels.
		switch (ATVAreaManager.getAreaIndexForJelly(MTVPreferences
				.getInstance().getATVArea())) {

		case 14:
		case 45:
		case 60:
		case 61:
		case 62:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 71:
		case 105:
		case 108:
		case 109:
		case 114:
		case 115:

			// Example: CHILE (5) converts to 62 and gets 56 here. MEXICO (23) converts to 103, has
			// no case in this switch, and gets 0.
			retVal = 56;
			break;

		case 121:
			retVal = 50;
			break;

		default:
			break;
		}

		return retVal;
	}
}
