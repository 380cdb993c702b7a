/*
 * Stand-in for the native JellyPG tuner library behind com.bellavia.mtv.isdbt.Jelly (the ISDB-T and
 * analog TV tuner of the phone and its middleware), as a Robolectric shadow. It is a plain
 * simulated tuner: what is on air comes from a broadcast file (system property mtv.broadcast,
 * by default stubs/broadcast-sample.txt under the working directory, whose header describes the
 * format). The file is read anew at each use, so a test that rewrites it changes the air. The
 * natives answer from that data, and Jelly's callbacks are posted on the main looper after the
 * native call that asks for them has returned.
 */
package com.bellavia.mtv.isdbt;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

@Implements(Jelly.class)
public class ShadowJelly {
	public static final String BROADCAST_PROPERTY = "mtv.broadcast";
	public static final String SAMPLE_BROADCAST = "stubs/broadcast-sample.txt";

	/* Delays of the simulated air, in ms after the native call. */
	private static final int SCAN_STEP = 20;
	private static final int CHANNEL_STARTED = 300;
	private static final int TOT = 500;
	private static final int PARENTAL_RATING = 1000;
	private static final int EPG_UPDATE = 1500;
	private static final int CAPTION_FIRST = 1000;
	private static final int CAPTION_REPEAT = 4000;
	private static final int DSMCC_STEP = 300;
	private static final int FRAME = 100;

	/* Tokens of the posted callbacks, so each stop cancels its own. */
	private static final Object SCAN = new Object();
	private static final Object PLAY = new Object();
	private static final Object CAPTION = new Object();
	private static final Object DSMCC = new Object();

	/* The phone has one tuner, so its state is static. */
	private static Handler sAir;
	private static int sRegion = -1;
	private static int sVolume;
	private static int sMultiLanguage;
	private static boolean sScanned;
	private static final TreeSet<Integer> sFoundDigital = new TreeSet<Integer>();
	private static final TreeSet<Integer> sFoundAnalog = new TreeSet<Integer>();
	private static int sTunedChannel = -1;
	private static int sTunedServiceId = -1;
	private static boolean sTunedAnalog;
	private static int sCaptionLanguage = -1;

	@RealObject
	private Jelly mJelly;

	@Resetter
	public static void reset() {
		sAir = null;
		sRegion = -1;
		sVolume = 0;
		sMultiLanguage = 0;
		sScanned = false;
		sFoundDigital.clear();
		sFoundAnalog.clear();
		sCaptionLanguage = -1;
		untune();
	}

	/** Area index last given by native_setRegionAnalog, -1 before. */
	public static int getRegion() {
		return sRegion;
	}

	/** Level last given by native_setVolume. */
	public static int getVolume() {
		return sVolume;
	}

	/** Mode last given by native_setMultiLanguage. */
	public static int getMultiLanguage() {
		return sMultiLanguage;
	}

	/** Language last given by native_startCaption, -1 before. */
	public static int getCaptionLanguage() {
		return sCaptionLanguage;
	}

	/** Physical channel the tuner plays (analog without the app's +100), -1 when none. */
	public static int getTunedChannel() {
		return sTunedChannel;
	}

	/** Service ID the tuner plays, -1 when none or analog. */
	public static int getTunedServiceId() {
		return sTunedServiceId;
	}

	/*
	 * Device
	 */
	@Implementation
	protected int native_init(int region) {
		read();
		return 1;
	}

	@Implementation
	protected int native_term() {
		powerOff();
		return 1;
	}

	@Implementation
	protected int native_initializeDevice() {
		return 1;
	}

	@Implementation
	protected int native_terminateDevice() {
		powerOff();
		return 1;
	}

	@Implementation
	protected int native_newTerminateDevice() {
		powerOff();
		return 1;
	}

	@Implementation
	protected int native_terminateDeviceAnalog() {
		powerOff();
		return 1;
	}

	@Implementation
	protected int native_setRegionAnalog(int region) {
		sRegion = region;
		return 1;
	}

	@Implementation
	public int native_setVolume(int volume) {
		sVolume = volume;
		return 1;
	}

	@Implementation
	public int native_setMultiLanguage(int mode) {
		sMultiLanguage = mode;
		return 1;
	}

	/*
	 * Scan: one step per channel of the band, locked where the air has a service. The ISDB-T phase
	 * ends with code 0 (Jelly then starts the analog phase of a dual scan), the analog one with 1.
	 */
	@Implementation
	protected int native_startScan() {
		sScanned = true;
		sFoundDigital.clear();
		sFoundAnalog.clear();
		// Japan uses UHF 13-62, the other areas 14-69
		if (sRegion == RegionMap.JAPAN) {
			scan(13, 62, false, 0);
		} else {
			scan(14, 69, false, 0);
		}
		return 1;
	}

	@Implementation
	protected int native_startScanAnalog() {
		sScanned = true;
		sFoundAnalog.clear();
		scan(2, 69, true, 1);
		return 1;
	}

	@Implementation
	protected int native_stopScan() {
		air().removeCallbacksAndMessages(SCAN);
		return 1;
	}

	@Implementation
	protected int native_stopScanAnalog() {
		air().removeCallbacksAndMessages(SCAN);
		return 1;
	}

	private void scan(int first, int last, final boolean analog, final int endCode) {
		final Jelly jelly = mJelly;
		for (int ch = first; ch <= last; ch++) {
			final int channel = ch;
			post(SCAN, (ch - first + 1) * SCAN_STEP, new Runnable() {
				public void run() {
					boolean locked = false;
					for (Service s : read()) {
						locked |= s.channel == channel && s.isAnalog() == analog;
					}
					if (locked) {
						(analog ? sFoundAnalog : sFoundDigital).add(channel);
					}
					call(jelly, "scanProgressCallback", channel, locked ? 1 : 0);
				}
			});
		}
		post(SCAN, (last - first + 2) * SCAN_STEP, new Runnable() {
			public void run() {
				call(jelly, "scanProgressCallback", endCode, 0);
			}
		});
	}

	/**
	 * (0,0) gives what the last scan found, digital first, by channel, or before any scan the
	 * services of the tuned channel. Other arguments pick the services of one channel, and of one
	 * service ID when it is above 0. New objects each time, since Jelly changes them.
	 */
	@Implementation
	protected ChannelList[] native_getServiceList(int channelNumber, int serviceId) {
		boolean all = (channelNumber == 0 && serviceId == 0);
		List<Service> found = new ArrayList<Service>();
		for (Service s : read()) {
			boolean wanted;
			if (all && sScanned) {
				wanted = (s.isAnalog() ? sFoundAnalog : sFoundDigital).contains(s.channel);
			} else if (all) {
				wanted = s.channel == sTunedChannel && s.isAnalog() == sTunedAnalog;
			} else {
				wanted = s.channel == channelNumber && !s.isAnalog() && (serviceId <= 0 || s.serviceId == serviceId);
			}
			if (wanted) {
				found.add(s);
			}
		}
		// a scan that found nothing gives an empty list, anything else that finds nothing null
		if (found.isEmpty() && !(all && sScanned)) {
			return null;
		}
		found.sort(Comparator.comparing((Service s) -> s.isAnalog()).thenComparingInt(s -> s.channel));
		ChannelList[] list = new ChannelList[found.size()];
		for (int i = 0; i < list.length; i++) {
			Service s = found.get(i);
			list[i] = new ChannelList();
			list[i].channelNumber = s.channel;
			list[i].atvStandard = s.atvStandard;
			list[i].networkID = s.networkId;
			list[i].transportStreamID = s.transportStreamId;
			list[i].serviceID = s.serviceId;
			list[i].remoteControlKeyId = s.remoteControlKeyId;
			list[i].serviceName = s.name;
		}
		return list;
	}

	/*
	 * Playback
	 */
	@Implementation
	protected int native_startService(int channelNumber, int serviceId, int networkId) {
		for (Service s : read()) {
			if (!s.isAnalog() && s.channel == channelNumber && (serviceId <= 0 || s.serviceId == serviceId)
					&& (networkId <= 0 || s.networkId == networkId)) {
				play(s);
				return 1;
			}
		}
		return 0;
	}

	@Implementation
	protected int native_startServiceAnalog(int channelNumber, int atvStandard) {
		for (Service s : read()) {
			if (s.isAnalog() && s.channel == channelNumber) {
				play(s);
				return 1;
			}
		}
		return 0;
	}

	@Implementation
	protected int native_stopService() {
		stopPlaying();
		return 1;
	}

	@Implementation
	protected int native_stopServiceAnalog() {
		stopPlaying();
		return 1;
	}

	private void play(Service s) {
		stopPlaying();
		sTunedChannel = s.channel;
		sTunedAnalog = s.isAnalog();
		sTunedServiceId = s.isAnalog() ? -1 : s.serviceId;

		final Jelly jelly = mJelly;
		// 0: picture and sound (1 would be an audio-only service)
		post(PLAY, CHANNEL_STARTED, new Runnable() {
			public void run() {
				call(jelly, "channelStartedCallback", 0);
			}
		});
		if (s.isAnalog()) {
			return;
		}
		post(PLAY, TOT, new Runnable() {
			public void run() {
				Calendar now = Calendar.getInstance();
				call(jelly, "onTotReceivedCallback", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
						now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
						now.get(Calendar.SECOND));
			}
		});
		if (!s.events.isEmpty()) {
			post(PLAY, EPG_UPDATE, new Runnable() {
				public void run() {
					call(jelly, "epgUpdateCallback", 1);
				}
			});
		}
		// the rating of each rated event, when it is on air or when it begins
		long now = System.currentTimeMillis();
		for (final Event e : s.events) {
			if (e.rating > 0 && e.end() > now) {
				post(PLAY, Math.max(e.start - now, PARENTAL_RATING), new Runnable() {
					public void run() {
						call(jelly, "parentalRatingCallback", e.rating);
					}
				});
			}
		}
	}

	private static void stopPlaying() {
		air().removeCallbacksAndMessages(PLAY);
		air().removeCallbacksAndMessages(CAPTION);
		air().removeCallbacksAndMessages(DSMCC);
		untune();
	}

	private static void untune() {
		sTunedChannel = -1;
		sTunedServiceId = -1;
		sTunedAnalog = false;
	}

	private static void powerOff() {
		air().removeCallbacksAndMessages(null);
		untune();
	}

	/** Level 0 (none) to 9 and more (full) in mode 0 and as the SNR of mode 1; BER in mode 2. */
	@Implementation
	public double native_getSignalQuality(int mode) {
		Service s = tuned();
		int level = (s == null) ? 0 : s.signal;
		if (mode == 2) {
			return (level > 0) ? 0.0 : 1.0;
		}
		return level;
	}

	/** The analog meter, read while an analog channel plays: the same level. */
	@Implementation
	public double native_getSignalQualityAnalog(int mode) {
		return native_getSignalQuality(mode);
	}

	/*
	 * EPG: (255,-1) asks for the events of the tuned service.
	 */
	@Implementation
	protected ProgramList[] native_getEventList(int channelNumber, int serviceId) {
		Service s = null;
		for (Service each : read()) {
			if (channelNumber == 255 ? isTuned(each) : !each.isAnalog() && each.channel == channelNumber
					&& (serviceId <= 0 || each.serviceId == serviceId)) {
				s = each;
				break;
			}
		}
		if (s == null || s.events.isEmpty()) {
			return null;
		}
		ProgramList[] list = new ProgramList[s.events.size()];
		for (int i = 0; i < list.length; i++) {
			Event e = s.events.get(i);
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(e.start);
			list[i] = new ProgramList();
			list[i].channelNumber = s.channel;
			list[i].networkID = s.networkId;
			list[i].transportStreamID = s.transportStreamId;
			list[i].serviceID = s.serviceId;
			list[i].eventID = e.id;
			list[i].startTimeYear = start.get(Calendar.YEAR);
			list[i].startTimeMonth = start.get(Calendar.MONTH) + 1;
			list[i].startTimeDay = start.get(Calendar.DAY_OF_MONTH);
			list[i].startTimeHour = start.get(Calendar.HOUR_OF_DAY);
			list[i].startTimeMinute = start.get(Calendar.MINUTE);
			list[i].startTimeSecond = start.get(Calendar.SECOND);
			list[i].durationHour = e.minutes / 60;
			list[i].durationMinute = e.minutes % 60;
			list[i].eventName = e.name;
			list[i].eventDescription = e.description;
		}
		return list;
	}

	/*
	 * Captions: the caption lines of the tuned service in turn, as text (command 0, code points),
	 * repeated while they are on, since the app clears a caption after 5 s.
	 */
	@Implementation
	protected int native_startCaption(int language) {
		sCaptionLanguage = language;
		Service s = tuned();
		if (s == null || s.isAnalog()) {
			return 0;
		}
		air().removeCallbacksAndMessages(CAPTION);
		if (!s.captions.isEmpty()) {
			sendCaption(mJelly, s.captions, 0, CAPTION_FIRST);
		}
		return 1;
	}

	private static void sendCaption(final Jelly jelly, final List<String> lines, final int index, int delay) {
		post(CAPTION, delay, new Runnable() {
			public void run() {
				int[] text = lines.get(index % lines.size()).codePoints().toArray();
				call(jelly, "captionReceivedCallback", 0, 0, text.length, text);
				sendCaption(jelly, lines, index + 1, CAPTION_REPEAT);
			}
		});
	}

	@Implementation
	protected int native_stopCaption() {
		air().removeCallbacksAndMessages(CAPTION);
		return 1;
	}

	/*
	 * Data broadcast: the carousel of the tuned service is downloaded into destPath, one file a
	 * step: version, then progress in percent, then completion with the path of its first file
	 * (the start document).
	 */
	@Implementation
	protected int native_startDsmcc(final String destPath) {
		final Service s = tuned();
		if (s == null || s.isAnalog()) {
			return 0;
		}
		air().removeCallbacksAndMessages(DSMCC);
		final Jelly jelly = mJelly;
		final int count = s.carousel.size();
		if (count == 0) {
			return 1;
		}
		post(DSMCC, DSMCC_STEP, new Runnable() {
			public void run() {
				call(jelly, "onDsmccCallback", s.carouselVersion, null);
			}
		});
		for (int i = 0; i < count; i++) {
			final int done = i + 1;
			final String[] file = s.carousel.get(i);
			post(DSMCC, (i + 2) * DSMCC_STEP, new Runnable() {
				public void run() {
					write(new File(destPath, file[0]), file[1]);
					call(jelly, "onDsmccProgressCallback", done * 100 / count);
				}
			});
		}
		post(DSMCC, (count + 2) * DSMCC_STEP, new Runnable() {
			public void run() {
				call(jelly, "onDsmccCallback", 0, new File(destPath, s.carousel.get(0)[0]).getPath());
			}
		});
		return 1;
	}

	@Implementation
	protected int native_stopDsmcc() {
		air().removeCallbacksAndMessages(DSMCC);
		return 1;
	}

	private static void write(File target, String source) {
		try {
			target.getParentFile().mkdirs();
			if (source.startsWith("text:")) {
				Files.write(target.toPath(), source.substring(5).getBytes(StandardCharsets.UTF_8));
			} else {
				Files.copy(new File(broadcastFile().getAbsoluteFile().getParentFile(), source).toPath(),
						target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("carousel file " + target, e);
		}
	}

	/**
	 * The decoder's frame: 320 x 480 RGB_565, one plain grey, since the air file carries no
	 * picture.
	 */
	@Implementation
	protected int native_getFrameBuffer() {
		final Jelly jelly = mJelly;
		final byte[] frame = new byte[320 * 480 * 2];
		for (int i = 0; i < frame.length; i += 2) {
			frame[i] = 0x10;
			frame[i + 1] = (byte) 0x84;
		}
		post(null, FRAME, new Runnable() {
			public void run() {
				call(jelly, "onFrameBufferReceived", frame, frame.length);
			}
		});
		return 1;
	}

	/*
	 * Delivery
	 */
	private static Handler air() {
		if (sAir == null) {
			sAir = new Handler(Looper.getMainLooper());
		}
		return sAir;
	}

	private static void post(Object token, long delay, Runnable r) {
		air().postDelayed(r, token, delay);
	}

	/** Calls one of Jelly's private callbacks: int, int[], byte[] and String (or null) arguments. */
	private static void call(Jelly jelly, String method, Object... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			Class<?> type = (args[i] instanceof Integer) ? int.class : (args[i] == null) ? String.class : args[i].getClass();
			params[i] = ClassParameter.from(type, args[i]);
		}
		ReflectionHelpers.callInstanceMethod(jelly, method, params);
	}

	/*
	 * The broadcast file
	 */
	static final class Service {
		int channel;
		int atvStandard = -1;
		int networkId;
		int transportStreamId;
		int serviceId;
		int remoteControlKeyId;
		int signal;
		String name;
		final List<Event> events = new ArrayList<Event>();
		final List<String> captions = new ArrayList<String>();
		/** {file name, source} pairs; the first is the start document. */
		final List<String[]> carousel = new ArrayList<String[]>();
		int carouselVersion;

		boolean isAnalog() {
			return atvStandard >= 0;
		}
	}

	static final class Event {
		int id;
		long start;
		int minutes;
		int rating;
		String name;
		String description;

		long end() {
			return start + minutes * 60000L;
		}
	}

	private static Service tuned() {
		for (Service s : read()) {
			if (isTuned(s)) {
				return s;
			}
		}
		return null;
	}

	private static boolean isTuned(Service s) {
		return s.channel == sTunedChannel && s.isAnalog() == sTunedAnalog
				&& (sTunedAnalog || s.serviceId == sTunedServiceId);
	}

	static File broadcastFile() {
		return new File(System.getProperty(BROADCAST_PROPERTY, SAMPLE_BROADCAST));
	}

	static List<Service> read() {
		File file = broadcastFile();
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("broadcast file " + file.getAbsolutePath(), e);
		}
		// event times count from the start of the current hour
		Calendar hour = Calendar.getInstance();
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		hour.set(Calendar.MILLISECOND, 0);

		List<Service> services = new ArrayList<Service>();
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String kind = line.split("\\|", 2)[0].trim();
			String where = file + ":" + (n + 1);
			if (kind.equals("service")) {
				String[] f = fields(line, 8, where);
				Service s = new Service();
				s.channel = number(f[1], where);
				s.networkId = number(f[2], where);
				s.transportStreamId = number(f[3], where);
				s.serviceId = number(f[4], where);
				s.remoteControlKeyId = number(f[5], where);
				s.signal = number(f[6], where);
				s.name = f[7];
				services.add(s);
			} else if (kind.equals("analog")) {
				String[] f = fields(line, 5, where);
				Service s = new Service();
				s.channel = number(f[1], where);
				s.atvStandard = number(f[2], where);
				s.signal = number(f[3], where);
				s.name = f[4];
				services.add(s);
			} else if (kind.equals("event")) {
				String[] f = fields(line, 8, where);
				Event e = new Event();
				e.id = number(f[2], where);
				e.start = hour.getTimeInMillis() + number(f[3], where) * 60000L;
				e.minutes = number(f[4], where);
				e.rating = number(f[5], where);
				e.name = f[6];
				e.description = f[7];
				service(services, f[1], where).events.add(e);
			} else if (kind.equals("caption")) {
				String[] f = fields(line, 3, where);
				service(services, f[1], where).captions.add(f[2]);
			} else if (kind.equals("carousel")) {
				String[] f = fields(line, 5, where);
				Service s = service(services, f[1], where);
				if (s.carousel.isEmpty()) {
					s.carouselVersion = number(f[2], where);
				}
				s.carousel.add(new String[] { f[3], f[4] });
			} else {
				throw new IllegalArgumentException(where + ": unknown record " + kind);
			}
		}
		return services;
	}

	private static String[] fields(String line, int count, String where) {
		String[] f = line.split("\\|", count);
		if (f.length != count) {
			throw new IllegalArgumentException(where + ": " + count + " fields expected");
		}
		for (int i = 0; i < f.length; i++) {
			f[i] = f[i].trim();
		}
		return f;
	}

	private static int number(String field, String where) {
		try {
			return Integer.decode(field);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(where + ": not a number: " + field);
		}
	}

	/** The digital service with this service ID, listed above the line that names it. */
	private static Service service(List<Service> services, String serviceId, String where) {
		int id = number(serviceId, where);
		for (Service s : services) {
			if (!s.isAnalog() && s.serviceId == id) {
				return s;
			}
		}
		throw new IllegalArgumentException(where + ": no service " + serviceId + " above");
	}
}
