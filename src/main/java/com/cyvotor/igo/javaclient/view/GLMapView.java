/*
 * Lets outside callers drive OpenGL ES 2 rendering on this view through direct EGL calls, while
 * keeping GLSurfaceView's own render thread idle. OpenGL_CreateBuffers sets up the display, config
 * and context in the inner Renderer, but only once mCommon reports a valid active surface.
 * OpenGL_CreateSurface then adds on-screen window surfaces or off-screen pbuffers, each under a
 * caller-chosen ID. OpenGL_ChangeHWDisplay picks which one is current, and BeginPaint, EndPaint
 * and OpenGL_SwapBuffers frame each drawing pass; OpenGL_DeleteBuffers tears everything down.
 * Surface lifecycle, touch, key and focus events are handed to the shared CommonMapView in
 * mCommon, which also holds the native Surface objects the EGL window surfaces are built from.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public  class GLMapView extends GLSurfaceView implements IMapView{

    private static final String logname="GLMapView";
    private static final boolean bDrawTest = false;
    /**
     * dumpGLInfo reads this array and attribsToQueryNames with the same index, so both must keep
     * the same length and order; each holds 21 entries.
     */
    private static final int[] attribsToQuery={
        EGL14.EGL_RENDER_BUFFER,
        EGL14.EGL_LEVEL,
        EGL14.EGL_SURFACE_TYPE,
        EGL14.EGL_RED_SIZE,
        EGL14.EGL_GREEN_SIZE,
        EGL14.EGL_BLUE_SIZE,
        EGL14.EGL_ALPHA_SIZE,
        EGL14.EGL_BUFFER_SIZE,
        EGL14.EGL_CONFIG_CAVEAT,
        EGL14.EGL_CONFIG_ID,
        EGL14.EGL_DEPTH_SIZE,
        EGL14.EGL_NATIVE_RENDERABLE,
        EGL14.EGL_NATIVE_VISUAL_TYPE,
        EGL14.EGL_SAMPLE_BUFFERS,
        EGL14.EGL_SAMPLES,
        EGL14.EGL_STENCIL_SIZE,
        EGL14.EGL_RENDERABLE_TYPE,
        EGL14.EGL_TRANSPARENT_TYPE,
        EGL14.EGL_TRANSPARENT_RED_VALUE,
        EGL14.EGL_TRANSPARENT_GREEN_VALUE,
        EGL14.EGL_TRANSPARENT_BLUE_VALUE       
    };
    
    private static final String[] attribsToQueryNames={
        "EGL_RENDER_BUFFER",
        "EGL_LEVEL",
        "EGL_SURFACE_TYPE",
        "EGL_RED_SIZE",
        "EGL_GREEN_SIZE",
        "EGL_BLUE_SIZE",
        "EGL_ALPHA_SIZE",
        "EGL_BUFFER_SIZE",
        "EGL_CONFIG_CAVEAT",
        "EGL_CONFIG_ID",
        "EGL_DEPTH_SIZE",
        "EGL_NATIVE_RENDERABLE",
        "EGL_NATIVE_VISUAL_TYPE",
        "EGL_SAMPLE_BUFFERS",
        "EGL_SAMPLES",
        "EGL_STENCIL_SIZE",
        "EGL_RENDERABLE_TYPE",
        "EGL_TRANSPARENT_TYPE",
        "EGL_TRANSPARENT_RED_VALUE",
        "EGL_TRANSPARENT_GREEN_VALUE",
        "EGL_TRANSPARENT_BLUE_VALUE",        
 };
  
    /**
     * As an inner class it reads GLMapView's mCommon and mOffscreenPresentListener directly. Its
     * GLSurfaceView callbacks are empty, so all EGL work happens in the methods that the OpenGL_*
     * wrappers of the outer class call.
     */
    class Renderer implements GLSurfaceView.Renderer{
        private static final String logname="GLMapView.Renderer";
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLConfig  eglConfig;
    private EGLContext eglContext;
    private GL10 gl;
    private ByteBuffer mColorArray;
    private ShortBuffer mVertexArray;
    private boolean inited = false;
    /**
     * Used as a key in the config specs in initGL, paired with 1 to require the property or -1
     * (EGL_DONT_CARE) to ignore it.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * Key for eglCreateContext; initGL pairs it with 2 to ask for an OpenGL ES 2 context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    
    private static final int INVALID_SURFACE_ID = -1;
    
    /**
     * Holds one entry per surface ID created by createSurface. deleteSurface removes single
     * entries, and deinitGL clears the whole map.
     */
    private SparseArray<EGLSurfaceData> mSurfaceMap = null;
    /**
     * ID of the surface last bound by makeCurrentGL. It stays INVALID_SURFACE_ID until the first
     * surface is created, and deinitGL resets it.
     */
    private int mCurrentSurfaceID;
 
    private boolean mTestInited = false;
    private int mRotation = 0;
        
    Renderer() {
        mSurfaceMap = new SparseArray<EGLSurfaceData>();
        mCurrentSurfaceID = INVALID_SURFACE_ID;      
    }
               
    public EGLSurfaceData getEGLSurfaceData(int nSurfaceID)
    {
        return mSurfaceMap.get(nSurfaceID);
    }
    
    public EGLSurface getSurface(int nSurfaceID) {
        EGLSurfaceData data = getEGLSurfaceData(nSurfaceID);
        if (data == null)
            return null;
        else
            return data.mEGLSurface;    
    }
    
    public EGLSurface getCurrentSurface() {
        return getSurface(mCurrentSurfaceID);
    }
    
    /**
     * Checks only that a context exists; it binds nothing. Drawing goes to whichever surface
     * createSurface or changeHWDisplay last made current.
     */
    public boolean my_beginPaint() throws InterruptedException {
        if (!inited || egl == null) {
            DebugLogger.D2(logname, "my_beginPaint GL not inited");
            return false;
        }
        return true;
    }
    
    //just to make stuffs work, this method needs to be implemented
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        //suppress GLSurfaceView's renderer implementation
    }
    
    //just to make stuffs work, this method needs to be implemented
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        //suppress GLSurfaceView's renderer implementation
    }  
    
    //just to make stuffs work, this method needs to be implemented
    @Override
    public void onDrawFrame(GL10 gl) {
        //suppress GLSurfaceView's renderer implementation
    }
    
    /**
     * Does nothing; frames are presented or read back in swapBuffers instead.
     */
    public void my_endPaint() {
    }

    public void testPaint() {
        drawTest(gl);
    }

    public void stepTest() {
    }

    /**
     * glGetError returns one pending code and clears it. Known codes are logged by name, and any
     * other code is logged in hex, so 1285 becomes "GL error code: 0x505".
     */
    private void GL_Error() {
        int err = gl.glGetError();
        if (err == GL10.GL_NO_ERROR) return;
        String errStr = null;
        switch (err) {
            case GL10.GL_INVALID_ENUM    : errStr = "GL_INVALID_ENUM";         break;
            case GL10.GL_INVALID_VALUE   : errStr = "GL_INVALID_VALUE";        break;
            case GL10.GL_INVALID_OPERATION  : errStr ="GL_INVALID_OPERATION";    break;
            default                      : errStr = String.format("GL error code: 0x%x", err);
        }
        DebugLogger.D2(logname, errStr);
    }
    
    
    /**
     * Only logs; it neither throws nor returns a status, so each caller still checks the EGL
     * return value itself. Calling it right after each EGL call ties the logged error to that
     * call.
     */
    private void EGL_Error() {
        int err = egl.eglGetError();
        if (err == EGL10.EGL_SUCCESS) return;
        String errStr = null;
        switch (err) {
            case EGL10.EGL_NOT_INITIALIZED    : errStr = "EGL_NOT_INITIALIZED";       break;
            case EGL10.EGL_BAD_ACCESS         : errStr = "EGL_BAD_ACCESS";            break;
            case EGL10.EGL_BAD_ALLOC          : errStr = "EGL_BAD_ALLOC";             break;
            case EGL10.EGL_BAD_ATTRIBUTE      : errStr = "EGL_BAD_ATTRIBUTE";         break;
            case EGL10.EGL_BAD_CONFIG         : errStr = "EGL_BAD_CONFIG";            break;
            case EGL10.EGL_BAD_CONTEXT        : errStr = "EGL_BAD_CONTEXT";           break;
            case EGL10.EGL_BAD_CURRENT_SURFACE: errStr = "EGL_BAD_CURRENT_SURFACE";   break;
            case EGL10.EGL_BAD_DISPLAY        : errStr = "EGL_BAD_DISPLAY";           break;
            case EGL10.EGL_BAD_MATCH          : errStr = "EGL_BAD_MATCH";             break;
            case EGL10.EGL_BAD_NATIVE_PIXMAP  : errStr = "EGL_BAD_NATIVE_PIXMAP";     break;
            case EGL10.EGL_BAD_NATIVE_WINDOW  : errStr = "EGL_BAD_NATIVE_WINDOW";     break;
            case EGL10.EGL_BAD_PARAMETER      : errStr = "EGL_BAD_PARAMETER";         break;
            case EGL10.EGL_BAD_SURFACE        : errStr = "EGL_BAD_SURFACE";           break;
            default                           : errStr = String.format("unknown EGL error:0x%x", err);
        }
        DebugLogger.D2(logname, errStr);
    }
    
    /**
     * Returns true only when eglChooseConfig succeeds and finds at least one match; the matches
     * and their count are left in configs and numConfigs for initGL.
     */
    private boolean tryGetEGLConfig(int[] nativeSpec, EGLConfig[] configs,
            int[] numConfigs) {
        if (!egl.eglChooseConfig(eglDisplay, nativeSpec, configs, configs.length,
                numConfigs)) {
            DebugLogger.D2(logname, "initGL: No config present.");
            return false;
        }

        DebugLogger.D3(logname, "initGL:" + numConfigs[0]
                + " config(s) present.");
        return (numConfigs[0]) > 0 ? true : false;
    }
    
    /**
     * Sets up EGL and the context but no surface; a surface must be created afterwards through
     * createSurface before anything can be drawn.
     */
    public boolean createContext() throws InterruptedException
    {
        DebugLogger.D3(logname, "createContext BEGIN");
        if (egl == null)
            egl = (EGL10) EGLContext.getEGL();
        // This local shadows the field of the same name; the field itself is set inside initGL.
        boolean inited = tryInitGL();
        if (!inited) {
            return false;
        }
        initTest(gl);
        return true;
    }
    
    /**
     * Needs a context from createContext, since it uses eglDisplay and eglConfig. A duplicate ID
     * returns false and leaves the existing surface untouched. An on-screen surface wraps
     * mCommon's Surface for nNativeDisplayID, while an off-screen one is a pbuffer of width by
     * height pixels.
     */
    boolean createSurface(int nSurfaceID, int width, int height, boolean isOnScreen, int nNativeDisplayID)
    {
        DebugLogger.D3(logname, "createSurface: id=" + nSurfaceID + " width=" + width + " height=" + height + " onscreen=" + isOnScreen);
        if (getEGLSurfaceData(nSurfaceID) != null)
        {
            DebugLogger.D3(logname, "createSurface: surface with id=" + nSurfaceID + " already exists!");
            return false;
        }
        EGLSurface surface;        
        if (isOnScreen)
        {
            surface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, GLMapView.this.mCommon.getSurfaceData(nNativeDisplayID).mSurface, null); 
        }
        else        
        {
            int[] attribs = {
                    EGL10.EGL_WIDTH, width,
                    EGL10.EGL_HEIGHT, height,
                    EGL10.EGL_NONE
            };
            surface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, attribs);
        }
        EGL_Error();
        // On failure nothing is stored, so the ID stays free for a later attempt.
        if (surface.equals(EGL10.EGL_NO_SURFACE)) {
            DebugLogger.D3(logname, "createSurface: eglCreateWindowSurface returned EGL_NO_SURFACE!");
            return false;
        }
        EGLSurfaceData eglsd = new EGLSurfaceData(width, height, isOnScreen, surface, nNativeDisplayID);
        // Only the first surface added to an empty map is bound automatically and becomes the
        // active display; later surfaces wait for changeHWDisplay. dumpGLInfo runs here because
        // its GL queries need a current surface.
        if (mSurfaceMap.size() == 0)
        {
            makeCurrentGL(eglsd);
            mCurrentSurfaceID = nSurfaceID;
            GLMapView.this.mCommon.setActiveDisplayId(nNativeDisplayID);
            dumpGLInfo(eglsd); 
        }
        // SparseArray.append is fastest for rising keys but also accepts any key order.
        mSurfaceMap.append(nSurfaceID, eglsd);
        
        return true;
    }

    /**
     * If the surface being removed is the current one, it is unbound first. An unknown ID is only
     * logged.
     */
    void deleteSurface(int nSurfaceID)
    {
        DebugLogger.D3(logname, "deleteSurface: id=" + nSurfaceID);
        EGLSurfaceData data = mSurfaceMap.get(nSurfaceID);
        if (data != null)
        {
            deinitSurface(data.mEGLSurface, mCurrentSurfaceID == nSurfaceID);
            mSurfaceMap.delete(nSurfaceID);
        }
        else
        {
            DebugLogger.D2(logname, "deleteSurface: invalid surface ID: " + nSurfaceID);
        }
    }
    
    /**
     * Binds the surface to the context, resizes the viewport to it, and tells mCommon which native
     * display is now active.
     */
    void changeHWDisplay(int nSurfaceID)
    {
        EGLSurfaceData data = getEGLSurfaceData(nSurfaceID);
        if (data == null || data.mEGLSurface == null) {
            DebugLogger.D2(logname, "changeHWDisplay: no surface with ID: " + nSurfaceID);
            return;
        }
        makeCurrentGL(data);
        mCurrentSurfaceID = nSurfaceID;
        GLMapView.this.mCommon.setActiveDisplayId(data.mNativeSurfaceID);
    }
    
    /**
     * On-screen surfaces are presented with eglSwapBuffers. Off-screen surfaces instead have their
     * pixels copied into mScreenBuffer and passed to the listener.
     */
    void swapBuffers(int nSurfaceID)
    {
        EGLSurfaceData data = getEGLSurfaceData(nSurfaceID);
        if (data == null) {
            DebugLogger.D2(logname, "swapBuffers: no surface data for id: " + nSurfaceID);
            return;
        }
        if (data.mOnScreen)
        {
            if (data.mEGLSurface != null) {
                egl.eglSwapBuffers(eglDisplay, data.mEGLSurface);
                EGL_Error();
            } 
            else {
                DebugLogger.D2(logname, "swapBuffers: no surface with ID: " + nSurfaceID);
            }
        }
        else
        {
           // With no listener set, off-screen frames are never read back and the call does
           // nothing.
           if (mOffscreenPresentListener != null)
           {
               // The listener is called only when the native grab reports success, so it never
               // sees a buffer from a failed copy.
               if (GrabSurfaceFast(nSurfaceID, data.mScreenBuffer))
               {
                   mOffscreenPresentListener.onEndPaint(nSurfaceID, data);
               }
               else
               {
                   DebugLogger.D2(logname, "swapBuffers: grab surface failed! Display id: " + nSurfaceID);
               }               
           }
        }
        
    }
    
    /**
     * Any false result or exception from initGL leads to deinitGL, so a half-built display or
     * context is not left behind. Callers therefore see either a fully ready context or a fully
     * reset state.
     */
    private boolean tryInitGL() {
        DebugLogger.D3(logname, "tryInitGL:");
        try {
            boolean result = initGL();
            if (result) {
                DebugLogger.D2(logname, "tryInitGL succeed.");
                return true;
            }
        } catch (Exception e) {
            DebugLogger.D1(logname, "Exception during initGL:", e);
            e.printStackTrace();
        }

        DebugLogger.D2(logname, "tryInitGL failed.");
        deinitGL();
        DebugLogger.D5(logname, "tryInitGL END");
        return false;
    }
    
    /**
     * Repeated calls after success return at once. Otherwise the steps run in a fixed order:
     * display, initialize, choose config, create context, fetch the GL interface; each step
     * depends on the one before.
     */
    private boolean initGL() {
        DebugLogger.D3(logname, "initGL");
        if (inited) return true;
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        EGL_Error();
        if (eglDisplay.equals(EGL10.EGL_NO_DISPLAY)) {
            DebugLogger.D2(logname, "initGL: eglGetDisplay returned EGL_NO_DISPLAY!");
            return false;
        }

        int[] version = new int[2]; // [0]=major,[1]=minor
        // The boolean result is not checked; a failure here only shows up through EGL_Error's log.
        egl.eglInitialize(eglDisplay, version);
        EGL_Error();
        DebugLogger.D3(logname, "EGL: ver = " + version[0] + "." + version[1]);

        boolean forceRecorded = Config.getBool("android", "egl_recordable",
                false);
        // For example, with egl_recordable unset the spec asks for window surfaces only and
        // ignores the recordable property.
        int eglRecorded = forceRecorded ? 1 : -1;
        // surface type: window, plus pbuffer when recordable
        int eglBit = forceRecorded ? (EGL10.EGL_WINDOW_BIT | EGL10.EGL_PBUFFER_BIT)
                : EGL10.EGL_WINDOW_BIT;
        int subSamples = Config.getInt("rawdisplay", "subsamples", 4);
        // A config with subsamples=0 asks for no sample buffers at all. The default of 4 asks for
        // one sample buffer with 4 samples.
        int subSampleBuffers = (subSamples != 0) ? 1 : 0;
        /*
         * 16 bit depth buffer, ES2 renderable; tried in order:
         * RGB888 + 8 bit stencil with and without multisampling,
         * then RGB444 with and without multisampling
         */
        int[][] nativeSpecs = {
                new int[] { EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_SURFACE_TYPE, eglBit,
                        EGL10.EGL_SAMPLE_BUFFERS, subSampleBuffers,
                        EGL10.EGL_SAMPLES, subSamples,
                        EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_STENCIL_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL_RECORDABLE_ANDROID, eglRecorded,
                        EGL10.EGL_NONE,
                },
                new int[] { EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_SURFACE_TYPE, eglBit,
                        EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_STENCIL_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL_RECORDABLE_ANDROID, eglRecorded,
                        EGL10.EGL_NONE,
                },
                new int[] { EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_SURFACE_TYPE, eglBit,
                        EGL10.EGL_SAMPLE_BUFFERS, subSampleBuffers,
                        EGL10.EGL_SAMPLES, subSamples,
                        EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4,
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL_RECORDABLE_ANDROID, eglRecorded,
                        EGL10.EGL_NONE,
                },
                new int[] { EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_SURFACE_TYPE, eglBit,
                        EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4,
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL_RECORDABLE_ANDROID, eglRecorded,
                        EGL10.EGL_NONE,
                }
        };

        // eglChooseConfig stores at most configs.length entries, so at most 100 matching configs
        // are considered.
        EGLConfig[] configs = new EGLConfig[100];
        int[] numConfigs = new int[1];

        boolean success = false;
        // Stops at the first spec that matches anything, and configs holds that spec's matches.
        // For example, if spec 0 (multisampled RGB888) fails and spec 1 matches, the loop runs for
        // ind 0 and 1 only.
        for (int ind = 0; !success && ind < nativeSpecs.length; ++ind) {
            success = tryGetEGLConfig(nativeSpecs[ind], configs, numConfigs);
            if (!success) {
                DebugLogger.D2(logname, "No proper EGL config present! (ConfigSet " + ind + ")");
            }
        }

        if (!success) {
            DebugLogger.D2(logname, "No proper EGL config present!");
            return false;
        }

        int[] creationAttributes = { EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE };

        // Tries the matches in order until one accepts an ES 2 context. eglConfig is left as that
        // config, which later surfaces and dumpGLInfo rely on.
        for (int i = 0; i < numConfigs[0]; i++) {
            eglConfig = configs[i];

            eglContext = egl.eglCreateContext(eglDisplay, eglConfig,
                    EGL10.EGL_NO_CONTEXT, creationAttributes);
            EGL_Error();
            if (!eglContext.equals(EGL10.EGL_NO_CONTEXT)) {
                break;
            }
        }

        // This also covers the case where every candidate config failed, because eglContext then
        // still holds the last failed result.
        if (eglContext.equals(EGL10.EGL_NO_CONTEXT)) {
            DebugLogger.D2(logname, "initGL: eglCreateContext returned EGL_NO_CONTEXT!");
            return false;
        }

        gl = (GL10) eglContext.getGL();
        EGL_Error();

        // Set last, so makeCurrentGL and my_beginPaint accept calls only after every step has
        // succeeded.
        inited = true;

        return true;
    }
    
    /**
     * Diagnostic logging only. It must run with a surface current, since the glGet calls read the
     * bound context.
     */
    private void dumpGLInfo(EGLSurfaceData data) {
        DebugLogger.D3(logname, "initGl D " + eglDisplay + " S " + data.mEGLSurface + " C " + eglContext);
        DebugLogger.D3(logname, "initGL: VENDOR = " + gl.glGetString(GL10.GL_VENDOR));
        DebugLogger.D3(logname, "initGL: RENDERER = " + gl.glGetString(GL10.GL_RENDERER));
        DebugLogger.D3(logname, "initGL: VERSION = " + gl.glGetString(GL10.GL_VERSION));
        DebugLogger.D3(logname, "initGL: EXTENSIONS = " + gl.glGetString(GL10.GL_EXTENSIONS));
        IntBuffer value=IntBuffer.allocate(1);
        gl.glGetIntegerv(GL10.GL_RED_BITS, value);
        DebugLogger.D3(logname, "initGL: RED_BITS = " + value.get(0));
        gl.glGetIntegerv(GL10.GL_GREEN_BITS, value);
        DebugLogger.D3(logname, "initGL: GREEN_BITS = " + value.get(0));
        gl.glGetIntegerv(GL10.GL_BLUE_BITS, value);
        DebugLogger.D3(logname, "initGL: BLUE_BITS = " + value.get(0));
        gl.glGetIntegerv(GL10.GL_ALPHA_BITS, value);
        DebugLogger.D3(logname, "initGL: ALPHA_BITS = " + value.get(0));
        gl.glGetIntegerv(GL10.GL_DEPTH_BITS, value);
        DebugLogger.D3(logname, "initGL: DEPTH_BITS = " + value.get(0));        
        gl.glGetIntegerv(GL10.GL_STENCIL_BITS, value);
        DebugLogger.D3(logname, "initGL: STENCIL_BITS = " + value.get(0));
        int[] intValue=new int[1];
        
        // Runs i from length-1 down to 0, so attributes are logged in reverse order; a value the
        // driver does not report is logged as N/A.
        for(int i=attribsToQuery.length;i-->0;){
            int valname=attribsToQuery[i];
            if(egl.eglGetConfigAttrib(eglDisplay, eglConfig, valname, intValue))
                DebugLogger.D3(logname, "initGL: "+attribsToQueryNames[i]+" = " + intValue[0]);
            else
                DebugLogger.D3(logname, "initGL: "+attribsToQueryNames[i]+" N/A ");
        }
        
        // Sets the viewport to the surface size, which makeCurrentGL also does.
        gl.glViewport(0, 0, data.mWidth, data.mHeight);
    }

    /**
     * Uses the one surface as both draw and read target, refreshes gl from the context, and sizes
     * the viewport to match. Without inited it does nothing, because the context and display are
     * not set up yet.
     */
    private void makeCurrentGL(EGLSurfaceData data) {
        if (!inited) {
            DebugLogger.D2(logname, "makecurrent called without an initGL");
            return;
        }
        egl.eglMakeCurrent(eglDisplay, data.mEGLSurface, data.mEGLSurface, eglContext);
        EGL_Error();
        gl = (GL10) eglContext.getGL();
        gl.glViewport(0, 0, data.mWidth, data.mHeight);
    }
    
    /**
     * Unbinds any surface and context from the calling thread but destroys nothing.
     */
    public void releaseContext()
    {
        if (eglDisplay != null) {            
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            EGL_Error();
        }
    }

    /**
     * Pass destory=true when the surface is the current one. EGL defers destroying a surface while
     * it is still current, so unbinding first lets eglDestroySurface take effect at once.
     */
    public void deinitSurface(EGLSurface surface, boolean destory) {
        DebugLogger.D5(logname, "deinitSurface");
        if (surface != null)
        {
            if (destory) {
                DebugLogger.D5(logname, "DeinitSurface:eglMakeCurrent");
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                EGL_Error();
            }
            DebugLogger.D4(logname, "deinitSurface:eglDestroySurface");
            egl.eglDestroySurface(eglDisplay, surface);
            EGL_Error();
        }
    }
        
    /**
     * inited is cleared before teardown so makeCurrentGL and my_beginPaint refuse to run
     * meanwhile. The context is released and destroyed before eglTerminate, which also ends the
     * surfaces, so they are forgotten. Nulling every field makes the next initGL start again from
     * eglGetDisplay.
     */
    public void deinitGL() {
        DebugLogger.D4(logname, "deinitGL");
        deinitTest();
        inited = false;

        if ((eglDisplay != null) && (!eglDisplay.equals(EGL10.EGL_NO_DISPLAY))) {
            if ((eglContext != null) && (!eglContext.equals(EGL10.EGL_NO_CONTEXT)))
            {
                DebugLogger.D4(logname, "deinitContext:eglDestroyContext");
                releaseContext();
                egl.eglDestroyContext(eglDisplay, eglContext);
                EGL_Error();
            }
            DebugLogger.D4(logname, "deinitContext:eglTerminate");
            egl.eglTerminate(eglDisplay);
        }
        gl = null;
        egl = null;
        eglDisplay = null;
        eglConfig = null;
        eglContext = null;
        mSurfaceMap.clear();
        mCurrentSurfaceID = INVALID_SURFACE_ID;
    }
    
       
    /**
     * Converts an int to 16.16 fixed point, so 3 becomes 196608.
     */
    private int FixedFromInt(int p) {
        return p << 16;
    }
        
    /**
     * The flag makes repeated createContext calls skip test setup after the first.
     */
    private void initTest(GL10 gl) {
        if (mTestInited) return;
        mTestInited = true;
    }

    private void deinitTest() {
        if (!mTestInited) return;
    }

    private void drawTest(GL10 gl) {
    }


}

/**
 * The no-argument lifecycle calls are treated as map 0.
 */
@Override
public void onPause() {
    onPause(0);
}

/**
 * Only map 0 pauses the underlying GLSurfaceView; any other ID is only logged.
 */
public void onPause(int nMapID){
    DebugLogger.D4(logname, "onPause");
    if (nMapID == 0)   
        super.onPause();
}

@Override
public void onResume() {
    onResume(0);
}

/**
 * Mirrors onPause(int): only map 0 resumes the GLSurfaceView.
 */
public void onResume(int nMapID){
    DebugLogger.D4(logname, "onResume");
    if (nMapID == 0)
        super.onResume();
}
    /**
     * Read by Renderer.swapBuffers. While it is null, off-screen surfaces are never grabbed.
     */
    private OffscreenPresentListener mOffscreenPresentListener = null;
    protected CommonMapView mCommon;
    /**
     * Counts completed EndPaint calls since construction or the last OpenGL_DeleteBuffers.
     */
    private int frameCount=0;

    @Override
    public CommonMapView getCommonInterface() {
        return mCommon;
    }

    /**
     * Because super is not called, GLSurfaceView's own surface handling never runs. The holder's
     * Surface goes to mCommon as surface 0 instead.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceCreated(holder.getSurface(), 0);
    }

    public void surfaceCreated(Surface surface, int nSurfaceID) {
        mCommon.surfaceCreated(surface, nSurfaceID);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceChanged(0, format, width, height);
    }

    public void surfaceChanged(int nSurfaceID, int format, int width, int height) {
        mCommon.surfaceChanged(nSurfaceID, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceDestroyed(0);
    }

    /**
     * The EGL surface is destroyed before mCommon learns the native Surface is gone, so the window
     * surface is released while its Surface is still valid.
     */
    public void surfaceDestroyed(int nSurfaceID) {
        if (mRenderer != null)
            mRenderer.deleteSurface(nSurfaceID);
        mCommon.surfaceDestroyed(nSurfaceID);
    }

    /**
     * This wrapper and the ones below return quietly, or return false, when no renderer exists.
     */
    public void OpenGL_ChangeHWDisplay(int nSurfaceID)
    {
        if (mRenderer == null)
            return;
        mRenderer.changeHWDisplay(nSurfaceID);
    }
    
    public void OpenGL_SwapBuffers(int nSurfaceID)
    {
        if (mRenderer == null)
            return;
        mRenderer.swapBuffers(nSurfaceID);
    }
    
    public boolean OpenGL_CreateSurface(int nSurfaceID, int width, int height, boolean isOnScreen, int nNativeDisplayID)
    {
        DebugLogger.D3(logname, "OpenGL_CreateSurface");
        if (mRenderer == null)
            return false;
        return mRenderer.createSurface(nSurfaceID, width, height, isOnScreen, nNativeDisplayID);
    }

    public void OpenGL_DeleteSurface(int nSurfaceID)
    {
        DebugLogger.D3(logname, "OpenGL_DeleteSurface");
        if (mRenderer == null)
            return; 
        mRenderer.deleteSurface(nSurfaceID);
    }
    
    /**
     * Creates the EGL context only while mCommon has an active, valid surface with painting
     * enabled. An interrupt is reported as failure.
     */
    public boolean OpenGL_CreateBuffers() {
        DebugLogger.D3(logname, "OpenGL_CreateBuffers");
        if (mRenderer == null)
            return false;
        if (!isSurfaceValid(mCommon.getActiveSurfaceData())) {
            DebugLogger.D2(logname, "createContext failed - there is no valid surface");
            return false;
        }
        try {
            return mRenderer.createContext();
        } catch (InterruptedException e) {
            return false;
        }
    }
    
    /**
     * Resetting frameCount lets the first-frame event fire again after the next context is
     * created.
     */
    public boolean OpenGL_DeleteBuffers() {
        DebugLogger.D4(logname, "OpenGL_DeleteBuffers");
        if (mRenderer == null)
            return false;
        mRenderer.deinitGL();
        frameCount=0;
        return true;
    }

    /**
     * All three checks must pass: a renderer exists, the active surface is valid, and the EGL
     * context is initialized.
     */
    @Override
    public boolean BeginPaint() {
        if (mRenderer == null) {
            DebugLogger.D2(logname, "No renderer present");
            return false;
        }
        if (!isSurfaceValid(mCommon.getActiveSurfaceData())) {
            DebugLogger.D2(logname, "BeginPaint inactive/invalid");
            return false;
        }
        try {
            return mRenderer.my_beginPaint();
        } catch (InterruptedException e) {
            return false;
        }
        

    }

    /**
     * Exceptions are logged and swallowed, so a failure here does not propagate to the caller.
     */
    @Override
    public void EndPaint() {
        try {
            if (mRenderer == null) {
                DebugLogger.D2(logname, "No renderer present");
                return;
            }
            
            if(!isSurfaceValid(mCommon.getActiveSurfaceData())) {
                DebugLogger.D2(logname, "EndPaint inactive/invalid");
                return;
            }
            mRenderer.my_endPaint();
            
            frameCount++;
            // Fires on the second completed frame rather than the first. Because the test is for
            // equality, it fires only once until frameCount is reset.
            if(frameCount==2){
                NNG.SendFirstFrameEvent();
            }
        } catch (Exception e) {
            DebugLogger.D2(logname, "Exception in GLMapView.EndPaint: " + e.getMessage(), e);
        }
        
    }
    
    /**
     * This view paints through BeginPaint, EndPaint and the OpenGL_* calls, so this path only
     * logs.
     */
    @Override
    public void onPaintCallback(int paramLeft, int paramTop, int paramWidth, int paramHeight,
            int surfaceIndex, int requestId) {
        DebugLogger.D2(logname, "onPaintCallback: should not be called");
    }
    
    /**
     * True only when a renderer exists, the given surface data holds a Surface that reports
     * isValid(), and mCommon's paintTaskActive flag is set.
     */
    public boolean isSurfaceValid(CommonMapView.NativeSurfaceData currentNativeSurfaceData) {
        if (mRenderer == null)
            return false;

        if (currentNativeSurfaceData == null)
            return false;
        else if ((currentNativeSurfaceData.mSurface == null)
                || (currentNativeSurfaceData.mSurface.isValid() == false))
            return false;

        if ((mCommon.paintTaskActive == false) ) {
            return false;
        }

        return true;
    }

    /**
     * setEGLContextClientVersion must come before setRenderer, and setRenderMode after it, because
     * GLSurfaceView creates its thread inside setRenderer. mCommon is built before the renderer,
     * whose surface code depends on it.
     */
    private synchronized void init(){
        setEGLContextClientVersion(2);
        mCommon = new CommonMapView(this);
        mCommon.init();
        mRenderer = new Renderer();
        setRenderer(mRenderer);
        // Since nothing requests a render, the empty Renderer callbacks run rarely, if at all.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public GLMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLMapView(Context context) {
        super(context);
        init();
    }

    /**
     * GLSurfaceView stops its own thread first, then mCommon is notified.
     */
    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mCommon.onDetachedFromWindow();
    }

    /**
     * super is called for its side effects, but the result comes from mCommon.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return mCommon.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mCommon.onKeyUp(keyCode, event);
    }
    
    /**
     * Gives mCommon access to the default View key handling, which the onKeyUp override bypasses;
     * superonKeyDown does the same for key-down.
     */
    @Override
    public boolean superonKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mCommon.onKeyDown(keyCode, event);
    }

    @Override
    public boolean superonKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
  /**
   * View coordinates are returned unchanged, with no scaling or offset.
   */
  @Override
  public PointF mapMousePoints(float x, float y) {
        return new PointF(x, y);
    }

    @Override
    public int get_Width() {
        return getWidth();
    }

    @Override
    public int get_Height() {
        return getHeight();
    }
    
    /**
     * Notifies mCommon, then returns the normal View result.
     */
    @Override
    public View findFocus() {
        mCommon.findFocus();
        return super.findFocus();
    }
    
    private Renderer mRenderer;
    /**
     * Native method called only from swapBuffers for off-screen surfaces. It receives the surface
     * ID and that surface's direct buffer, and a false result means the copy failed.
     */
    private static native boolean GrabSurfaceFast(int index,
            ByteBuffer data);
    
        /**
         * Called after an off-screen surface's pixels have been grabbed into
         * mSurfaceData.mScreenBuffer.
         */
        public interface OffscreenPresentListener {
            void onEndPaint(int nSurfaceID, EGLSurfaceData mSurfaceData);
        }
        
        public void setOffscreenPresentListener(OffscreenPresentListener mOffscreenPresentListener)
        {
            this.mOffscreenPresentListener = mOffscreenPresentListener;
        }
    
    /**
     * One entry of Renderer.mSurfaceMap, holding the EGL surface, its size, whether it is
     * on-screen, and the native display ID passed to mCommon.
     */
    public class EGLSurfaceData {

        EGLSurfaceData(int nWidth, int nHeight, boolean bOnScreen, EGLSurface eglSurface, int nNativeIndex )
        {
            mWidth = nWidth;
            mHeight = nHeight;
            mOnScreen = bOnScreen;
            mEGLSurface = eglSurface;
            mNativeSurfaceID = nNativeIndex;

            if (mOnScreen)
            {
                mScreenBuffer = null;
            }
            else
            {
                // Four bytes per pixel, so an 800x480 pbuffer gets 1,536,000 bytes. The buffer is
                // direct and in native byte order so the native grab can write into it.
                mScreenBuffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
                mScreenBuffer.order(ByteOrder.nativeOrder());
            }            
        }
        
        public int mWidth, mHeight;
        public boolean mOnScreen;
        public EGLSurface mEGLSurface;
        /**
         * The native display ID that changeHWDisplay passes to mCommon.setActiveDisplayId.
         */
        public int mNativeSurfaceID;
        public ByteBuffer mScreenBuffer;
    }

    /**
     * Returns the view itself for callers that hold only the interface type.
     */
    @Override
    public View asView(){
        return this;
    }
}
