/*
 * Stand-in for the native GingaPlayer library (the Ginga NCL/Lua player) behind
 * com.bellavia.mtv.ginga.GingaNcl, as a Robolectric shadow. It is a plain NCL player, not an
 * engine: NclInit reads the application's start document; after Start it draws the media that the
 * body's ports name, each in the box of its descriptor's region (left/top/width/height in % or px
 * of the parent region, zIndex), through GingaNcl's callbacks in the order GingaUiBase expects
 * (startDrawing, drawTextForNCL, endDrawing), on the main looper. A media is, by its src:
 *   a file beside the document: its text, with the descriptorParams or properties background,
 *       fontColor, fontFamily, fontStyle, fontSize, fontVariant, fontWeight and textAlign;
 *   http://...: a page, opened with CreateHtmlBrowser and PlayHtmlBrowser in its region;
 *   tcp://host:port: a button showing its property "value"; selected, it sends that value as a
 *       line to host:port through tcpConnect/tcpData/tcpDisconnect and shows the reply line;
 *   sms:number: a button showing its property "value"; selected, it asks sendSMS to send it.
 * A touch released in a button's region selects that button; the OK key selects them all; the
 * EXIT key ends the application through nclPlayerTerminateCallback. TCP steps run on a thread of
 * the player's own, a moment after each answer, since GingaTCPClient takes one request a poll.
 */
package com.bellavia.mtv.ginga;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

@Implements(GingaNcl.class)
public class ShadowGingaNcl {
	private static final int ACTION_UP = 1;
	private static final int KEY_ENTER = 50;
	private static final int KEY_EXIT = 56;
	private static final String TCP_TIMEOUT = "5";

	@RealObject
	private GingaNcl mPlayer;

	private final Handler mScreen = new Handler(Looper.getMainLooper());
	private ScheduledExecutorService mWorker;
	private Element mDocument;
	private File mFolder;
	private int mWidth, mHeight;
	private final List<Media> mMedia = new ArrayList<Media>();
	private volatile Media mExchange;

	/** A media the ports start, in its box on the screen. */
	private static final class Media {
		String src;
		String text;
		int x, y, w, h, z;
		final Map<String, String> params = new HashMap<String, String>();

		boolean isButton() {
			return src.startsWith("tcp://") || src.startsWith("sms:");
		}
	}

	@Implementation
	protected int NclInit(String filePath) {
		try {
			mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath))
					.getDocumentElement();
			mFolder = new File(filePath).getParentFile();
			return 0;
		} catch (Exception e) {
			mDocument = null;
			return -1;
		}
	}

	@Implementation
	protected int Start(int w, int h, int orientation) {
		if (mDocument == null) {
			return -1;
		}
		mWidth = w;
		mHeight = h;
		mWorker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "GingaPlayer");
				thread.setDaemon(true);
				return thread;
			}
		});
		mScreen.post(new Runnable() {
			public void run() {
				present();
			}
		});
		return 0;
	}

	@Implementation
	protected void NclTerminate() {
		mScreen.removeCallbacksAndMessages(null);
		if (mWorker != null) {
			mWorker.shutdownNow();
		}
		mMedia.clear();
	}

	@Implementation
	protected void keyEvent(int action, int keycode) {
		if (action != ACTION_UP) {
			return;
		}
		if (keycode == KEY_EXIT) {
			call("nclPlayerTerminateCallback", 0);
		} else if (keycode == KEY_ENTER) {
			for (Media m : new ArrayList<Media>(mMedia)) {
				if (m.isButton()) {
					select(m);
				}
			}
		}
	}

	@Implementation
	protected void mouseEvent(int action, int x, int y) {
		if (action != ACTION_UP) {
			return;
		}
		for (Media m : new ArrayList<Media>(mMedia)) {
			if (m.isButton() && x >= m.x && x < m.x + m.w && y >= m.y && y < m.y + m.h) {
				select(m);
			}
		}
	}

	/** Answers of GingaTCPClient: connected, then the reply, each taking the exchange a step on. */
	@Implementation
	protected void tcpEventRsp(final String type, String host, String port, final String connection,
			final String value, String error, String timeout) {
		final Media m = mExchange;
		if (m == null || mWorker.isShutdown()) {
			return;
		}
		if (error != null) {
			mExchange = null;
			return;
		}
		mWorker.schedule(new Runnable() {
			public void run() {
				if (type.equals("connect")) {
					call("tcpData", "data", connection, m.params.get("value"), TCP_TIMEOUT);
				} else if (type.equals("data")) {
					mExchange = null;
					m.text = value;
					mScreen.post(new Runnable() {
						public void run() {
							draw();
						}
					});
					call("tcpDisconnect", "disconnect", connection);
				}
			}
		}, 50, TimeUnit.MILLISECONDS);
	}

	/*
	 * Presentation
	 */
	private void present() {
		NodeList ports = mDocument.getElementsByTagName("port");
		for (int i = 0; i < ports.getLength(); i++) {
			Element media = byId("media", ((Element) ports.item(i)).getAttribute("component"));
			if (media != null) {
				mMedia.add(read(media));
			}
		}
		draw();
		for (Media m : mMedia) {
			if (m.src.startsWith("http://")) {
				Object browser = call("CreateHtmlBrowser", m.src);
				ReflectionHelpers.callInstanceMethod(mPlayer, "PlayHtmlBrowser", ClassParameter.from(Object.class, browser),
						ClassParameter.from(int.class, m.x), ClassParameter.from(int.class, m.y),
						ClassParameter.from(int.class, m.w), ClassParameter.from(int.class, m.h));
			}
		}
	}

	private void draw() {
		call("startDrawing");
		for (Media m : mMedia) {
			if (m.text != null) {
				Map<String, String> p = m.params;
				call("drawTextForNCL", m.x, m.y, m.w, m.h, m.text, p.get("textAlign"), p.get("background"),
						p.get("fontColor"), p.get("fontFamily"), p.get("fontStyle"), p.get("fontSize"),
						p.get("fontVariant"), p.get("fontWeight"), m.z);
			}
		}
		call("endDrawing");
	}

	private void select(Media m) {
		if (m.src.startsWith("sms:")) {
			call("sendSMS", m.src.substring(4), m.params.get("value"));
		} else if (mExchange == null) {
			mExchange = m;
			final String[] address = m.src.substring(6).split(":", 2);
			mWorker.execute(new Runnable() {
				public void run() {
					if ((Integer) call("tcpConnect", "connect", address[0], address[1], TCP_TIMEOUT) != 1) {
						mExchange = null;
					}
				}
			});
		}
	}

	private Media read(Element media) {
		Media m = new Media();
		m.src = media.getAttribute("src");
		Element descriptor = byId("descriptor", media.getAttribute("descriptor"));
		int[] box = box(descriptor == null ? null : byId("region", descriptor.getAttribute("region")));
		m.x = box[0];
		m.y = box[1];
		m.w = box[2];
		m.h = box[3];
		m.z = box[4];
		if (descriptor != null) {
			params(descriptor.getElementsByTagName("descriptorParam"), m.params);
		}
		params(media.getElementsByTagName("property"), m.params);
		if (m.isButton()) {
			m.text = m.params.get("value");
		} else if (!m.src.startsWith("http://")) {
			try {
				m.text = new String(Files.readAllBytes(new File(mFolder, m.src).toPath()), StandardCharsets.UTF_8).trim();
			} catch (Exception e) {
				m.text = null;
			}
		}
		return m;
	}

	/** {x, y, width, height, zIndex} of a region, nested regions counting from their parent. */
	private int[] box(Element region) {
		// Only left, top, width and height place a region in this stub, unlike NCL, whose regions
		// can also be placed by right and bottom; those attributes are ignored here, so such a
		// region sits at its parent's left or top edge.
		if (region == null) {
			return new int[] { 0, 0, mWidth, mHeight, 0 };
		}
		int[] parent = box(region.getParentNode() instanceof Element
				&& ((Element) region.getParentNode()).getTagName().equals("region") ? (Element) region.getParentNode() : null);
		String z = region.getAttribute("zIndex");
		return new int[] { parent[0] + size(region.getAttribute("left"), parent[2], 0),
				parent[1] + size(region.getAttribute("top"), parent[3], 0),
				size(region.getAttribute("width"), parent[2], parent[2]),
				size(region.getAttribute("height"), parent[3], parent[3]), z.isEmpty() ? parent[4] : Integer.parseInt(z) };
	}

	private static int size(String value, int whole, int none) {
		if (value.isEmpty()) {
			return none;
		}
		if (value.endsWith("%")) {
			return (int) (Double.parseDouble(value.substring(0, value.length() - 1)) * whole / 100);
		}
		return Integer.parseInt(value.replace("px", "").trim());
	}

	private static void params(NodeList list, Map<String, String> into) {
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			into.put(e.getAttribute("name"), e.getAttribute("value"));
		}
	}

	private Element byId(String tag, String id) {
		NodeList list = mDocument.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			if (((Element) list.item(i)).getAttribute("id").equals(id)) {
				return (Element) list.item(i);
			}
		}
		return null;
	}

	/** Calls one of GingaNcl's private callbacks: int and String (or null) arguments. */
	private Object call(String method, Object... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			params[i] = ClassParameter.from(args[i] instanceof Integer ? int.class : String.class, args[i]);
		}
		return ReflectionHelpers.callInstanceMethod(mPlayer, method, params);
	}
}
