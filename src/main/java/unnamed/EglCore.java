/*
 * Sets up an offscreen OpenGL ES 2.0 rendering context through EGL14. The constructor gets and
 * initializes the default display, picks an 8-bit RGBA config and creates a context, storing
 * display, config and context in public fields that the other methods share. createPbufferSurface
 * then makes a 512x512 pbuffer from that display and config, and makeCurrent binds a surface
 * together with the context on the calling thread. destroySurface and release undo those steps.
 * Surfaces therefore have to be created after construction and before release, because release
 * resets the shared fields.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public final class EglCore {
    public EGLDisplay display = null;
    public EGLContext context = null;
    public EGLConfig config = null;

    public EglCore() {
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;

        // This local shadows the display field, so the field is assigned on the next line to keep
        // both in step for the later EGL calls.
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        this.display = display;
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("failed to get EGL14 display");
        } else {
            int[] version = new int[2];
            // eglInitialize writes the major version into version[0] and the minor version into
            // version[1]. A false return means the display could not be initialized.
            if (EGL14.eglInitialize(display, version, 0, version, 1)) {
                // Here context still names the field, which was set to EGL_NO_CONTEXT a few lines
                // up, so this branch is always taken.
                if (context == EGL14.EGL_NO_CONTEXT) {
                    EGLConfig config = chooseConfig();
                    if (config == null) {
                        throw new RuntimeException("failed to find a suitable EGLConfig");
                    }

                    int[] contextAttr = new int[] {
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL14.EGL_NONE
                    };
                    // The attribute list asks for client version 2, which matches the ES2
                    // renderable bit requested in chooseConfig.
                    EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttr, 0);
                    checkEglError("eglCreateContext");

                    this.config = config;
                    this.context = context;
                }
            } else {
                this.display = null;
                throw new RuntimeException("failed to initialize EGL14");
            }
        }
    }

    /**
     * eglGetError reports the last error on the calling thread, so this must run right after the
     * EGL call it checks. On failure it throws a message such as "eglCreateContext: EGL error: 0x"
     * followed by the code in hex.
     */
    public static void checkEglError(String msg) {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    public final EGLSurface createPbufferSurface() {
        int[] surfaceAttr = new int[] {
                EGL14.EGL_WIDTH, 512,
                EGL14.EGL_HEIGHT, 512,
                EGL14.EGL_NONE
        };
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttr, 0);
        checkEglError("eglCreatePbufferSurface()");

        if (surface == null) {
            throw new RuntimeException("surface was null");
        } else {
            return surface;
        }
    }

    public final void destroySurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    /**
     * EGL reads the attribute list only up to the first EGL_NONE, so the pair after it has no
     * effect. At most one config is requested and the match count in numberConfig is not read. A
     * call that succeeds with zero matches can leave config[0] null, which the constructor turns
     * into an exception.
     */
    public final EGLConfig chooseConfig() {
        int[] attr = new int[] {
                EGL14.EGL_RED_SIZE,        8,
                EGL14.EGL_GREEN_SIZE,      8,
                EGL14.EGL_BLUE_SIZE,       8,
                EGL14.EGL_ALPHA_SIZE,      8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE,            0,
                EGL14.EGL_NONE
        };
        EGLConfig[] config = new EGLConfig[1];
        int[] numberConfig = new int[1];

        return EGL14.eglChooseConfig(display, attr, 0, config, 0, 1, numberConfig, 0) ? config[0] : null;
    }

    public final void makeCurrent(EGLSurface surface) {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("failed to eglMakeCurrent()");
        }
    }

    /**
     * Unbinds the context before destroying it, then releases the thread and terminates the
     * display. Resetting the fields afterwards makes a second call skip every EGL call.
     */
    public final void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }

        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }
}
