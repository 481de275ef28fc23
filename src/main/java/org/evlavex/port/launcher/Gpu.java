package org.evlavex.port.launcher;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The device's GPU as GLES and the package manager describe it. */
final class Gpu {
	/** GL_RENDERER and GL_VENDOR, "" when unknown. */
	final String renderer, vendor;
	/** Whether GLES answered; s3tc and astc mean nothing otherwise. */
	final boolean probed;
	/** GLES takes DXT (S3TC) and ASTC textures. */
	final boolean s3tc, astc;
	/** The Vulkan version, packed as Vulkan packs it; 0 for none. */
	final int vulkan;
	/** The Adreno model number, 0 when not Adreno. */
	final int adreno;

	private Gpu(String renderer, String vendor, String extensions, int vulkan) {
		probed = renderer != null;
		this.renderer = probed ? renderer : "";
		this.vendor = vendor != null ? vendor : "";
		s3tc = probed && extensions != null && extensions.contains("_texture_compression_s3tc");
		astc = probed && extensions != null && extensions.contains("GL_KHR_texture_compression_astc_ldr");
		this.vulkan = vulkan;
		Matcher model = Pattern.compile("Adreno\\D*(\\d+)").matcher(this.renderer);
		adreno = model.find() ? Integer.parseInt(model.group(1)) : 0;
	}

	boolean qualcomm() {
		return adreno != 0 || vendor.contains("Qualcomm");
	}

	/** Asks GLES on a 1x1 pbuffer context of this thread; call it off the main thread. */
	static Gpu get(Context context) {
		int vulkan = 0;
		FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
		if(features != null) for(FeatureInfo feature : features)
			if(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)) vulkan = feature.version;
		String renderer = null, vendor = null, extensions = null;
		try {
			// A device, or a host, whose EGL answers nothing gives a Gpu that was not probed.
			EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2], count = new int[1];
			EGLConfig[] config = new EGLConfig[1];
			if(display != EGL14.EGL_NO_DISPLAY && EGL14.eglInitialize(display, version, 0, version, 1)) {
				if(EGL14.eglChooseConfig(display, new int[] {
						EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
						EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE },
						0, config, 0, 1, count, 0) && count[0] > 0) {
					EGLContext gl = EGL14.eglCreateContext(display, config[0], EGL14.EGL_NO_CONTEXT,
						new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
					EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config[0],
						new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
					if(gl != EGL14.EGL_NO_CONTEXT && surface != EGL14.EGL_NO_SURFACE
							&& EGL14.eglMakeCurrent(display, surface, surface, gl)) {
						renderer = GLES20.glGetString(GLES20.GL_RENDERER);
						vendor = GLES20.glGetString(GLES20.GL_VENDOR);
						extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
						EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
							EGL14.EGL_NO_CONTEXT);
					}
					if(surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
					if(gl != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, gl);
				}
				// EGL counts initializations, so this leaves the UI's own use of the display alone.
				EGL14.eglTerminate(display);
			}
			EGL14.eglReleaseThread();
		} catch(RuntimeException | LinkageError none) {
			renderer = null;
		}
		return new Gpu(renderer, vendor, extensions, vulkan);
	}

	/** A packed version as major.minor.patch, a dash for 0. */
	static String version(int packed) {
		if(packed == 0) return "—";
		return (packed >>> 22) + "." + (packed >>> 12 & 0x3ff) + "." + (packed & 0xfff);
	}
}
