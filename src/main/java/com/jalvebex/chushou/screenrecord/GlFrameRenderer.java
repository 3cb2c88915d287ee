package com.jalvebex.chushou.screenrecord;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Build;
import android.view.Surface;

import com.jalvebex.chushou.util.Logger;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the screen texture (a SurfaceTexture fed by the virtual display) into the encoder's input
 * Surface through EGL, with the watermark on top, or the privacy image instead of the screen.
 * init, drawFrame, setOverlay and release run on the recorder thread that owns the EGL context;
 * clearOverlay and drawText only set fields, so they may be called from any thread.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GlFrameRenderer {
    private static final String TAG = "GlFrameRenderer";
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    // x, y, s, t of a quad covering the viewport
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f};

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int width = 0;
    private int height = 0;
    private int oesProgram = 0;
    private int bitmapProgram = 0;
    private int textureId = 0;
    private int watermarkTexture = 0;
    private int watermarkWidth = 0;
    private int watermarkHeight = 0;
    private int overlayTexture = 0;
    private volatile boolean overlayShown = false;
    private volatile String capturePath = null;
    private FloatBuffer quad = null;
    /**
     * Bitmaps are uploaded top row first, so their texture coordinates are flipped vertically.
     */
    private final float[] bitmapMatrix = new float[16];

    public GlFrameRenderer() {
    }

    /**
     * Sets up EGL on the encoder Surface and the screen texture. The watermark is uploaded here,
     * because the caller recycles it as soon as the capture has started.
     */
    public boolean init(int width, int height, Surface encoderInput, Bitmap watermark) {
        this.width = width;
        this.height = height;
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (eglDisplay == null || eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            Logger.error(TAG, "eglInitialize failed");
            return false;
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
            Logger.error(TAG, "eglChooseConfig failed");
            return false;
        }
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], encoderInput,
                new int[]{EGL14.EGL_NONE}, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            Logger.error(TAG, "egl context or surface failed");
            return false;
        }
        oesProgram = createProgram(FRAGMENT_SHADER_OES);
        bitmapProgram = createProgram(FRAGMENT_SHADER_2D);
        if (oesProgram == 0 || bitmapProgram == 0) {
            return false;
        }
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        Matrix.setIdentityM(bitmapMatrix, 0);
        Matrix.translateM(bitmapMatrix, 0, 0f, 1f, 0f);
        Matrix.scaleM(bitmapMatrix, 0, 1f, -1f, 1f);

        textureId = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        if (watermark != null && !watermark.isRecycled()) {
            watermarkTexture = createTexture(GLES20.GL_TEXTURE_2D);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, watermark, 0);
            watermarkWidth = Math.min(watermark.getWidth(), width);
            watermarkHeight = Math.min(watermark.getHeight(), height);
        }
        return GLES20.glGetError() == GLES20.GL_NO_ERROR;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Draws one frame: the privacy image while one is set, otherwise the screen texture with the
     * given transform; then the watermark in the top left corner. ptsNs becomes the frame's
     * presentation time.
     */
    public void drawFrame(float[] stMatrix, long ptsNs) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (overlayShown) {
            drawQuad(bitmapProgram, GLES20.GL_TEXTURE_2D, overlayTexture, bitmapMatrix);
        } else {
            drawQuad(oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, stMatrix);
        }
        if (watermarkTexture != 0) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glViewport(0, height - watermarkHeight, watermarkWidth, watermarkHeight);
            drawQuad(bitmapProgram, GLES20.GL_TEXTURE_2D, watermarkTexture, bitmapMatrix);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        String path;
        synchronized (this) {
            path = capturePath;
            capturePath = null;
        }
        if (path != null) {
            saveFrame(path);
        }
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, ptsNs);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Shows bmp instead of the screen from the next frame on. The bitmap is copied into a texture
     * at once, so the caller may recycle it afterwards.
     */
    public void setOverlay(Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) {
            return;
        }
        if (overlayTexture == 0) {
            overlayTexture = createTexture(GLES20.GL_TEXTURE_2D);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        overlayShown = true;
    }

    public void clearOverlay() {
        overlayShown = false;
    }

    /**
     * Asks for the next drawn frame, width x height pixels, to be saved as a PNG file at path.
     */
    public void drawText(String path, int width, int height) {
        synchronized (this) {
            this.capturePath = path;
        }
    }

    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY && eglDisplay != null) {
            if (eglContext != EGL14.EGL_NO_CONTEXT && eglContext != null) {
                int[] textures = {textureId, watermarkTexture, overlayTexture};
                GLES20.glDeleteTextures(textures.length, textures, 0);
                GLES20.glDeleteProgram(oesProgram);
                GLES20.glDeleteProgram(bitmapProgram);
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            if (eglSurface != EGL14.EGL_NO_SURFACE && eglSurface != null) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        textureId = watermarkTexture = overlayTexture = 0;
        overlayShown = false;
    }

    private void drawQuad(int program, int target, int texture, float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindTexture(target, 0);
    }

    private void saveFrame(String path) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        // GL rows start at the bottom.
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.preScale(1f, -1f);
        Bitmap frame = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Logger.error(TAG, "save frame failed " + e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
            bitmap.recycle();
            frame.recycle();
        }
    }

    private static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Logger.error(TAG, "shader compile failed " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static int createProgram(String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Logger.error(TAG, "program link failed " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
