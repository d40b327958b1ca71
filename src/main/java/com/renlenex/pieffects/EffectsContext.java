/*
 * Sets up and owns the shared state effects need: it loads the native libraries, keeps global
 * name-to-provider and name-to-factory registries, and, per instance, a context, an optional blur
 * holder, a cache, a single-thread executor and a detected device tier. The constructor probes the
 * libc architecture, memory and screen size to choose a DeviceType. Effects are built by
 * createEffect, which looks up a config provider and a factory, falling back to the "*" entries.
 * Most getters throw once the object is disposed, and canDispose tears the resources down.
 */
package com.renlenex.pieffects;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.renderscript.RenderScript;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.renlenex.picore.memory.MemoryTracker;
import com.renlenex.picore.memory.ObjectCache;
import com.renlenex.picore.memory.RCObject;
import com.renlenex.picore.temp.Logger;
import com.renlenex.pieffects.effect.Effect;
import com.renlenex.pieffects.effect.creation.EffectConfigCache;
import com.renlenex.pieffects.effect.creation.EffectFactory;
import com.renlenex.pieffects.effect.creation.EffectFactory2;
import com.renlenex.pieffects.effect.creation.EffectConfigSource;
import com.renlenex.pieffects.renderer.RenderTarget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garteto.util.GlExecutor;
import garteto.initializer.EffectsInitializer;

/**
 * Holds the application context, the effect registries and the shared executor used by effects.
 */
public final class EffectsContext extends RCObject {
	static {
		// Both native libraries are loaded once, when the class is first initialized, before any
		// instance or registry exists.
		System.loadLibrary("picore");
		System.loadLibrary("pieffects");
	}

	/**
	 * Listener interface for handling errors.
	 */
	public interface ErrorListener {
		public void onError(Exception error);
	}

	/**
	 * A coarse capability tier chosen by detectDeviceType from the memory, screen and API-level
	 * factors.
	 */
	public enum DeviceType {
		LOW("low"),
		MEDIUM("medium"),
		HIGH("high");

		private String value;

		DeviceType(String val) {
			value = val;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private Context context;
	private boolean initializing;
	private BlurRenderer renderScriptHolder;
	private boolean ready;
	private RenderTarget renderer;
	private ExecutorService executor;
	private ObjectCache memoryMonitor;
	private ErrorListener errorListener;
	private DeviceType deviceType;
	private GlExecutor resourcePool;
	/**
	 * Static registries shared by every instance, keyed by effect name, with "*" as the fallback
	 * key used by createEffect.
	 */
	private static Map<String, EffectConfigSource> paramProviders;
	private static Map<String, EffectFactory2> effectFactories;
	/**
	 * Entries are matched against the uppercase "MANUFACTURER MODEL" string that isDeviceSupported
	 * builds.
	 */
	private List<String> unsupportedDevices = new ArrayList<String>() {
		{
			add("SAMSUNG GT-I9060");
			add("SAMSUNG SM-T231");
		}
	};

	private boolean compatibilityFlag = false;

	static {
		// Static initializers run in textual order, so the maps must be created here before the
		// registrations below write to them.
		paramProviders = new HashMap<String, EffectConfigSource>();
		effectFactories = new HashMap<String, EffectFactory2>();

		registerParamProvider("*", new EffectConfigCache());
		registerEffectFactory("*", new EffectFactory());
	}

	/**
	 * Checks whether the device is in the list of unsupported devices.
	 *
	 * @return {@code true} if device is supported, {@code false} if not.
	 */
	public boolean isDeviceSupported() {
		// The lookup is an exact, case-normalized match of manufacturer and model joined by one
		// space; any device not listed counts as supported.
		boolean supported = !unsupportedDevices.contains(Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL.toUpperCase());
		return supported;
	}


	/**
	 * Creates a new pieffects context.
	 *
	 * @param context The application context.
	 */
	public EffectsContext(Context context, BlurRenderer scriptHolder) {
		this.context = context;
		this.initializing = true;


		// a given holder is kept unless the system libc is x86
		if (scriptHolder != null && !isX86Libc()) {
			renderScriptHolder = scriptHolder;
		}

		ready = false;
		initializing = false;
		memoryMonitor = new ObjectCache();
		errorListener = new ErrorListener() {
			@Override
			public void onError(Exception error) {
				Log.e("EffectView", "!!!!! ERROR !!!!!");
				error.printStackTrace();
			}
		};

		// Must run after the context field is set, since detection reads system services through
		// getContext.
		deviceType = detectDeviceType();

		// Registers the cache with the global memory tracker.
		MemoryTracker.getInstance().addObserver(memoryMonitor);

		// A single worker thread, so tasks submitted through getExecutor run one at a time in
		// submission order.
		executor = Executors.newSingleThreadExecutor();

		EffectsInitializer.initialize(context);

		resourcePool = new GlExecutor();
	}



    private boolean isX86Libc() {
        // The 64-bit library is preferred and the 32-bit path is used only when it is absent.
        File libc = new File(Environment.getRootDirectory(), "lib64/libc.so");
        if (!libc.exists()) {
            libc = new File(Environment.getRootDirectory(), "lib/libc.so");
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(libc, "r");
            // Offset 0x12 of an ELF header holds the two-byte e_machine field, read here in
            // little-endian order.
            raf.seek(0x12L);
            byte[] bElfMach = new byte[2];
            raf.readFully(bElfMach);
            int elfMach = bElfMach[0] & 0xff | (bElfMach[1] & 0xff) << 8;
            boolean isx86 = elfMach == 0x03 || elfMach == 0x3e; // EM_386 or EM_X86_64
            return isx86;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    Logger.logDebug("cannot close Random Access file");
                }
            }
        }
        // Any failure to read the header falls through to false, so a supplied holder is then
        // kept.
        return false;
    }

    private long readTotalMemory() {
        RandomAccessFile reader = null;
        String load = null;
        long totRam = 0;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line of /proc/meminfo is read; the last run of digits in it is taken
            // as the value in kilobytes.
            load = reader.readLine();

            // Get the last number in the line
            Pattern p = Pattern.compile("(\\d+)");

            Matcher m = p.matcher(load);
            String value = "";
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            totRam = Long.parseLong(value);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Converts kilobytes to bytes; if reading failed, totRam stays 0 and the result is 0.
        return totRam * 1024;
    }

    private double computeMemoryFactor(int oneKiloByte, long availMemory, long totalMemory, long threshold) {
        // Total memory divided by the unit, minus (available memory less this process's used heap
        // less the low-memory threshold) divided by the unit, rounded. Example with a 512 MB unit:
        // total 4096 MB gives 8; available 2048 MB, heap 64 MB, threshold 256 MB give 1728/512 =
        // 3.375; 8 - 3.375 rounds to 5.
        double memFactor = Math.round((double) totalMemory / oneKiloByte - ((double) availMemory - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) - threshold) / oneKiloByte);
        return memFactor;
    }

    private float getScreenSizeFactor() {
        Display d = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int realWidth = 0, realHeight = 0;
        // From API 17 the real metrics include the area taken by system bars, unlike getSize.
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            d.getRealMetrics(realMetrics);
            realWidth = realMetrics.widthPixels;
            realHeight = realMetrics.heightPixels;

        } else if (Build.VERSION.SDK_INT >= 14) {
            // the raw size getters are looked up by reflection
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                realWidth = (Integer) mGetRawW.invoke(d);
                realHeight = (Integer) mGetRawH.invoke(d);

            } catch (Exception e) {
                Point size = new Point();
                d.getSize(size);
                realWidth = size.x;
                realHeight = size.y;
                Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }

        } else {
            Point size = new Point();
            d.getSize(size);
            realWidth = size.x;
            realHeight = size.y;
        }

        // The factor is the pixel count relative to 1920x1080, so a 1080x1920 screen gives 1.0 and
        // 1280x720 gives about 0.44.
        float miPixel = (1920 * 1080);
        return realWidth * realHeight / miPixel;
    }

    private float hasRenderScriptSupport() {
        return Build.VERSION.SDK_INT >= 21 ? 1 : 0;
    }

    private DeviceType detectDeviceType() {

        ActivityManager actManager = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE));
        // The large memory class in megabytes is turned into bytes and used as the unit for the
        // memory factor.
        int nFixedMem = actManager.getLargeMemoryClass() * 1024 * 1024;
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // ActivityManager.MemoryInfo.totalMem exists only from API 16, so older devices parse
        // /proc/meminfo instead.
        long totalMemory = Build.VERSION.SDK_INT < 16 ? readTotalMemory() : memInfo.totalMem;

        double memoryFactor = computeMemoryFactor(nFixedMem, memInfo.availMem, totalMemory, memInfo.threshold);

        float screenFactor = getScreenSizeFactor();

        float renderModeFactor = hasRenderScriptSupport();

        // HIGH needs API 21 or later, a memory factor of at least 3 and a full-HD pixel count;
        // MEDIUM needs a factor of at least 2.5 and about 43% of that pixel count, which a
        // 1280x720 screen passes.
        if (renderModeFactor >= 1 && memoryFactor >= 3 && screenFactor >= 1) return DeviceType.HIGH;
        else if ((memoryFactor >= 2.5) && screenFactor >= 0.43) return DeviceType.MEDIUM;
        else return DeviceType.LOW;
    }

    /**
	 * Returns the device type detected at creation time.
	 *
	 * @return The device type detected.
	 */
	public DeviceType getDeviceType() {
		if (isDisposed()) throw new RuntimeException("context is disposed");
		return deviceType;
	}

	/**
	 * Gets the context passed at creation time.
	 *
	 * @return Context passed in creation time.
	 */
	public Context getContext() {
		if (isDisposed()) throw new RuntimeException("context is disposed");
		return context;
	}

	public BlurRenderer getScriptHolder() {
		if (isDisposed()) throw new RuntimeException("context is disposed");
		return renderScriptHolder;
	}

	/**
	 * Returns the single-threaded executor of this context.
	 */
	public Executor getExecutor() {
		if (isDisposed()) throw new RuntimeException("context is disposed");
		return executor;
	}

	public final Bitmap loadBitmap(String assetName, int width, int height) {
		if (isDisposed()) throw new RuntimeException("context is disposed");
		AssetManager assetMngr = getContext().getAssets();
		InputStream istr = null;
		Bitmap bitmap;
		try {
			istr = assetMngr.open(assetName);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(istr, null, opt);
			// The first decode reads only the bounds; the scale is the smaller of the two ratios,
			// so the image fits both the requested width and height.
			float scale = Math.min((float) width / opt.outWidth, (float) height / opt.outHeight);
			opt.inJustDecodeBounds = false;
			// The sample size is the truncated inverse scale. Example: a 1024x768 asset asked at
			// 256x256 gives scale 0.25 and sample size 4.
			opt.inSampleSize = (int) (1.0f / scale);
			// Rewinds the stream so the second, full decode starts again from the first byte.
			istr.reset();
			bitmap = BitmapFactory.decodeStream(istr, null, opt);
			// Sampling only reaches powers of the source size, so the result is then stretched to
			// the exact requested size without keeping the aspect ratio, and the intermediate
			// bitmap is recycled.
			if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
				Bitmap newbmp = Bitmap.createScaledBitmap(bitmap, width, height, true);
				bitmap.recycle();
				bitmap = newbmp;
			}
		} catch (IOException e) {
			// An asset that cannot be opened or read yields null instead of an exception.
			bitmap = null;
		} finally {
			if (istr != null) {
				try {
					istr.close();
				} catch (IOException e) {
					Logger.logDebug("cannot close asset stream");
				}
			}
		}
		return bitmap;
	}

	public ObjectCache getMemoryMonitor() {
		if (isDisposed()) throw new RuntimeException("context is disposed");
		return memoryMonitor;
	}

	/**
	 * Creates effect by given name. To add a new effect user must register necessary classes using EffectsContext.registerParamProvider
	 * and EffectsContext.registerEffectFactory methods.
	 *
	 * @param name name of the effect to be created.
	 * @return created effect.
	 */
	public Effect createEffect(String name) {
		if (isDisposed()) throw new RuntimeException("context is disposed");
		// Passes null caller parameters, so only the provider's configuration reaches the factory.
		return createEffect(name, null);
	}
    
	public Effect createEffect(String name, Map<String, Object> params) {
		if (isDisposed()) throw new RuntimeException("context is disposed");
		// Names without their own registration use the "*" provider and factory registered in the
		// static block.
		String pp = paramProviders.containsKey(name) ? name : "*";
		String ff = effectFactories.containsKey(name) ? name : "*";
		// The provider's configuration is passed to the factory alongside the caller's map, both
		// keyed by the same effect name.
		Map<String, Object> extraParams = paramProviders.get(pp).loadConfig(name, getContext());
		return effectFactories.get(ff).createEffect(name, this, extraParams, params);
	}

	public RenderTarget getRenderer() {
		if (isDisposed()) throw new RuntimeException("context is disposed");
		return renderer;
	}

	public void setRenderer(RenderTarget renderer) {
		if (isDisposed()) throw new RuntimeException("context is disposed");
		if (renderer == null) Logger.logDebug("Null pointer passed for renderer");
		this.renderer = renderer;
	}

	public void reportError(Exception error) {
		// Unlike most other methods, this one does not check disposal; by default the listener
		// logs and prints the stack trace.
		errorListener.onError(error);
	}

	@Override
	protected synchronized boolean canDispose() {
		// Drops the renderer, releases the script holder, clears the cache and shuts down the
		// resource pool and the executor. It always returns true.
		renderer = null;
		// Release and teardown run only when a holder was kept and it still has a RenderScript;
		// the holder is released before the script is finished and destroyed.
		if (this.renderScriptHolder != null) {
			RenderScript rs = this.renderScriptHolder.getRenderScript();
			if (rs != null) {
				this.renderScriptHolder.release();
				rs.finish();
				rs.destroy();

			}
		}
		memoryMonitor.clear();
		context = null;
		resourcePool.shutdown();
		executor.shutdown();
		return true;
	}

	public boolean isReady() {
		return ready;
	}

	public static void registerParamProvider(String effectName, EffectConfigSource provider) {
		// Passing null for a registered name unregisters it; any other call adds the entry or
		// replaces the existing one.
		if (provider == null && paramProviders.containsKey(effectName)) paramProviders.remove(effectName);
		else paramProviders.put(effectName, provider);
	}

	public static void registerEffectFactory(String effectName, EffectFactory2 factory) {
		// Works like registerParamProvider, but for the factory registry.
		if (factory == null && effectFactories.containsKey(effectName)) effectFactories.remove(effectName);
		else effectFactories.put(effectName, factory);
	}
}
