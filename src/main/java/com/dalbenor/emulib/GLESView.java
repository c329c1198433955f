/*
 * Hosts a GLES 2 surface whose content is drawn by native code and by MainActivity.drawFrame. The
 * renderer initialises native GL when the surface is created. On each size change it resizes
 * native GL and moves the output to the portrait or landscape rectangle given to setRect. It draws
 * only when renderAndWait requests a frame, and the renderPending flag, shared with the GL thread,
 * keeps at most one request outstanding.
 */
package com.dalbenor.emulib;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

class GLESView extends GLSurfaceView
{
    private MainActivity activity;
    private Rect portraitRect;
    private Rect landscapeRect;
    private int drawResult;
    private final AtomicBoolean renderPending=new AtomicBoolean();

    private static native void jniInitGLES();
    private static native void jniResizeGLES(int width, int height);
    private static native void jniMoveGLES(int srcx, int srcy, int width, int height);

    public GLESView(MainActivity ma)
    {
        super(ma);
        activity=ma;
        landscapeRect=null;
        portraitRect=null;
        drawResult=0;
        renderPending.set(false);

        setEGLContextClientVersion(2);
        setEGLConfigChooser(false); // no depth buffer
        setRenderer(new GLESRenderer());
        // Frames are drawn only on requestRender, which only renderAndWait issues.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    /** Requests a frame, unless one is already pending, and waits for GL. */
    public void renderAndWait()
    {
        // Only the caller that flips the flag from false to true requests a frame; other calls
        // return at once until onDrawFrame clears it.
        if(renderPending.compareAndSet(false,true))
        {
            requestRender();
            ((EGL10)EGLContext.getEGL()).eglWaitGL();
        }
    }

    private class GLESRenderer implements GLSurfaceView.Renderer
    {
        public GLESRenderer()
        { }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            drawResult=0;
            GLESView.jniResizeGLES(width,height);
            Rect r=null;
            // A square surface counts as landscape. With no rectangle set for the orientation,
            // zeros are passed to the native move.
            if(width>=height)
                r=landscapeRect;
            else
                r=portraitRect;
            if(r!=null)
                GLESView.jniMoveGLES(r.left,r.top,r.width(),r.height());
            else
                GLESView.jniMoveGLES(0,0,0,0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            drawResult=0;
            GLESView.jniInitGLES();
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            drawResult=activity.drawFrame(null, false, false);
            // Cleared only after drawFrame returns, so a new request can be made for the next
            // frame.
            renderPending.set(false);
        }
    }

    /**
     * Takes effect at the next onSurfaceChanged, the only place these rectangles are read.
     */
    public void setRect(Rect r,boolean portrait)
    {
        if(portrait)
            portraitRect=r;
        else
            landscapeRect=r;
    }

    /**
     * Returning false leaves keys unhandled here so they pass on to other handlers.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return false;
	}

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		return false;
	}
}
