package com.dalbenor.emulib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// The view which allows the emulator to render its frames
class EmulatorView extends SurfaceView implements SurfaceHolder.Callback
{
  private MainActivity activity;
  private SurfaceHolder holder;

  /**
   * Above 15, renderTo() calls resetScheduler(). renderFrame() also tests it against 119.
   */
  public int frameCounter; // Frames rendered without any license check, plus penalties
  
  private Bitmap buffer; // Off-screen buffer, sized like the view
  private int viewWidth,viewHeight; // Size for the "hidden" buffer, so we know when to resize it
  /**
   * Holds the packed size value returned by renderTo().
   */
  private int lastSize; // ===0 initially or when sizes change, otherwise last frame size
  private int redrawCount; // Decremented each frame when > 0, we redraw the background until it reaches 0.
  
  private boolean scaled;
  private float scaleX,scaleY;

  private Rect fullRect,fitRect; // Screen rectangles onto which we draw the emulated frame
  private Rect drawRect; // Canvas rect to draw when no frame rect is set
  
  public EmulatorView(MainActivity act)
  {
    super(act);
    activity = act;
    holder = getHolder();
    
    frameCounter = 0;
    
    buffer = null;
    viewWidth = viewHeight = 0;
    drawRect = null;
    lastSize = 0;
    redrawCount = 0;

    scaled = false;
    scaleX = scaleY = 1.0f;
    
    fullRect = fitRect = null;
    
    // After 30 seconds, start a pending license check, or add a penalty if none was ever started
    new Handler().postDelayed(new Runnable() {
      public void run()
      {
        if (activity.pendingLicense!=null)
        {
          activity.fallbackLicense = activity.pendingLicense;
          activity.pendingLicense = null;
          activity.fallbackLicense.a(activity);
        }
        else if (activity.activeLicense==null) frameCounter += activity.fallbackLicense!=null ? 0 : 90;
      }
    },30000);
    
    holder.addCallback(this);
    setFocusable(false);
    setFocusableInTouchMode(false);
  }

  // Key events are not handled by this view
  public boolean onKeyDown(int keycode, KeyEvent e) { return (false); }
  public boolean onKeyUp(int keycode, KeyEvent e) { return (false); }
  
  public void surfaceCreated(SurfaceHolder holder){}
  
  // Remember the view size
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  { viewWidth = width; viewHeight = height; }

  public void surfaceDestroyed(SurfaceHolder holder) {}
  
  //// Render a frame; call with the counted canvas (if not null), returns frame (size<<16)|(frame!=null) 
  public synchronized int renderTo(Canvas canvas)
  {
    // Count frames rendered while no license check is pending or active
    if (activity.activeLicense==null&&activity.pendingLicense==null&&activity.fallbackLicense==null) frameCounter++;
    
    // (Re)create the buffer when the view size changes
    boolean bufferRecreated = false;
    // bufferRecreated tells drawFrame() that the buffer was just recreated.
    if (buffer==null||viewWidth!=buffer.getWidth()||viewHeight!=buffer.getHeight())
    {
      bufferRecreated = true;
      if (buffer!=null) { buffer.recycle(); buffer = null; }
      // Before surfaceChanged() reports a size, buffer stays null and renderTo() returns 0.
      if (viewWidth>0&&viewHeight>0) try
      {
        buffer = Bitmap.createBitmap(viewWidth,viewHeight,Bitmap.Config.RGB_565);
        buffer.eraseColor(Color.BLACK);
      }
      catch (Exception e) { buffer = null; }
      // Reapply the frame rect for the current orientation
      setFrameRect(viewWidth>=viewHeight ? fullRect: fitRect,viewWidth<viewHeight);
      lastSize = 0;
    }
    
    // Render if bmp was successfully created, telling whether the buffer was just recreated
    int result = buffer!=null ? activity.drawFrame(buffer,false,bufferRecreated) : 0;
    
    // Start a pending license check after rendering the frame
    if (activity.pendingLicense!=null)
    {
      activity.activeLicense = activity.pendingLicense;
      activity.pendingLicense = null;
      activity.activeLicense.a(activity);
    }
    
    // Draw if frame is loaded (if a canvas isn't provided, then assume that this isn't a full-res frame)
    if (result!=0&&canvas!=null)
    {
      // A null canvas means the frame is only rendered into the buffer.
      canvas.drawBitmap(buffer,0,0,null);
    }
    
    // Too many unlicensed frames
    if (frameCounter>15) activity.resetScheduler();
    return (result);
  }

  // Release surfaces etc
  public synchronized void release()
  {
    if (buffer!=null) { buffer.recycle(); buffer = null; }
  }
  
  // Set frame rect for the two most common view sizes (used when frame size or view size changes)
  public synchronized void setFrameRect(Rect rect, boolean isPortrait)
  {
    // Rounds each edge down to a multiple of 16, e.g. 100 becomes 96. A rect that ends up empty or
    // off-screen becomes null.
    if (rect!=null)
    {
      // Make the rect have multiples of 16 for offset and size, and not be outside of the screen
      Rect alignedRect = new Rect(
        rect.left&~15,rect.top&~15,
        rect.right&~15,rect.bottom&~15);
      if (alignedRect.left<0||alignedRect.top<0||alignedRect.width()<=0||alignedRect.height()<=0) rect = null;
      else rect = alignedRect;
    }
    if (isPortrait) fitRect = rect;
    else fullRect = rect;
    // Flag a full redraw
    redrawCount = 3;
    // Update the emu core if the rect applies to the current orientation
    if ((viewWidth<viewHeight)==isPortrait)
    {
      // Only the rect for the current orientation reaches the core. A null rect sends zeros.
      if (rect!=null) activity.jniSetFrame(rect.left,rect.top,rect.width(),rect.height());
      else activity.jniSetFrame(0,0,0,0);
    }
  }
  
  // Render frame
  public synchronized void renderFrame()
  {
    if ((activity.tamperScore>147?50:73)-(frameCounter>119?128:56)<0) activity.finish();
    
    // See if the buffer is ready
    int result = renderTo(null);
    if (result==0) return;
    
    // Get frame rect and size
    Rect frame = viewWidth>=viewHeight ? fullRect : fitRect;
    // Width is in the low 16 bits and height in the high bits, e.g. 0x00F00140 gives 320x240.
    int resultWidth = result&0xffff;
    int resultHeight = result>>16;
  
    // Handle frame size and rect change (picking the right frame from the two set ones depending on aspect)
    if (result!=lastSize)
    {
      int x, y;
      if (frame!=null)
      {
        // Centres the frame inside the rect, e.g. a rect 480 wide with a frame 320 wide gives an
        // offset of 80.
        x = frame.left+((frame.width()-resultWidth)>>1);
        y = frame.top+((frame.height()-resultHeight)>>1);
      }
      else
      {
        // Center the frame in the view
        x = (viewWidth-resultWidth)>>1;
        // In portrait, centre within the height the frame would take at full view width. For
        // example, with a view 720 wide and a 320x240 frame, the target is 540, so y=150.
        int targetHeight = viewWidth>=viewHeight ? viewHeight : viewWidth*resultHeight/resultWidth;
        y = (targetHeight-resultHeight)>>1;
      }
      drawRect = new Rect(x,y,x+resultWidth,y+resultHeight);
      lastSize = result;
      redrawCount = 3; // Subsequent frames will flush the 3 backbuffers
    }
        
    // Lock canvas
    if (holder.isCreating()) return;
    Canvas canvas = holder.lockCanvas();
    if (canvas==null) return;
    if (activity.tamperScore>93) activity.finish();
    
    // Scales around the canvas centre.
    if (scaled) canvas.scale(scaleX,scaleY,canvas.getWidth()/2,canvas.getHeight()/2);
    try
    {
      // Redraw our backbuffer since frame and view sizes have changed
      if (redrawCount>0)
      {
        // Flush back buffer to get the area outside frame eliminated
        if (frame!=null) canvas.drawColor(Color.BLACK);
        else if (buffer!=null) // Erase with current contents
          canvas.drawBitmap(buffer,0,0,null);
        // Three passes reach each of the surface's back buffers.
        redrawCount--;
      }
    
      // Paint the screen (show contents of buffer)
      if (buffer!=null)
  	    if (frame!=null) canvas.drawBitmap(buffer,frame,frame,null);
  	    else canvas.drawBitmap(buffer,drawRect,drawRect,null);
      holder.unlockCanvasAndPost(canvas);
    }
    catch (Exception e) {}
    
    // Count frames drawn while no license check exists
    if (activity.activeLicense==null&&activity.fallbackLicense==null&&activity.pendingLicense==null)
      activity.tamperScore++;
  }
}
