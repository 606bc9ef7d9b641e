/*
 * Runs the paint loop on its own thread until App.finished is set. Each time Navigator reports the
 * screen visible, not paused and dirty, it takes Navigator.renderLock and renders through the
 * Navigator into the shared buffer image. It then doubles that frame in both directions into
 * bufferPixels, publishes the doubled size in Navigator.bufferWidth and bufferHeight, and clears
 * the dirty flag. Between passes the thread sleeps for a time paced by the last frame. Errors are
 * swallowed so the loop keeps going, and an out-of-memory error first asks Navigator to release
 * memory.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import ru.yandex.metro.App;

public final class RenderThread implements Runnable {
	
	private Navigator display;
	/**
	 * The frame is drawn here at logical size. sourcePixels must hold its width*height pixels, and
	 * bufferPixels four times that.
	 */
	protected static Image buffer;
	protected static int bufferPixels[];
	protected static int sourcePixels[];
	
	public RenderThread(Navigator display) {
		this.display = display;
	}

    public final void run()
    {
    	long frameTime = 0L;
    	long start = 0L;
    	while(!App.finished) {
    	try {
    		if(Navigator.visible && !Navigator.paused && Navigator.dirty) {
	    		synchronized(Navigator.renderLock)
	            {
	                // The logical screen is half the display in each direction, so a display size
	                // change is passed on before drawing.
	                if(display.getWidth() / 2 != Navigator.screenWidth || display.getHeight() / 2 != Navigator.screenHeight)
	                    display.sizeChanged(display.getWidth(), display.getHeight());
	                start = System.currentTimeMillis();
	                if(buffer != null)
	                {
	                    display.render(buffer.getGraphics());
	                    {
	                        int width = buffer.getWidth();
	                        int height = buffer.getHeight();
	                        
	                        int halfWidth = width;
	                        int scaledWidth = width << 1;
	                        int scaledHeight = height << 1;	                        
	                        
	                        buffer.getRGB(sourcePixels, 0, width, 0, 0, width, height);
	                        int row = 0;
	                        int col = 0;
	                        int rowAccum = 0;
	                        int doubleHeight = scaledHeight;
	                        // scale the frame up by two into bufferPixels
	                        while(doubleHeight > 0) 
	                        {
	                        	int colAccum = 0;
	                        	for(int doubleWidth = scaledWidth; doubleWidth > 0; doubleWidth--)
	                            {
	                                // colAccum gains width for each output pixel, and the source
	                                // index advances each time it reaches 2*width, so every source
	                                // pixel is written twice. For a row of width 2 the output
	                                // reads s0, s0, s1, s1.
	                                bufferPixels[col++] = sourcePixels[row];
	                                colAccum += halfWidth;
	                                if(colAccum >= scaledWidth)
	                                {
	                                    colAccum -= scaledWidth;
	                                    row++;
	                                }
	                            }
	
	                            // This steps back to the start of the source row. rowAccum moves
	                            // to the next source row only on every second output row, so each
	                            // row is repeated.
	                            row -= halfWidth;
	                            rowAccum += height;
	                            if(rowAccum >= scaledHeight)
	                            {
	                                rowAccum -= scaledHeight;
	                                row += halfWidth;
	                            }
	                            doubleHeight--;
	                         }
	
	                        Navigator.bufferWidth = scaledWidth;
	                        Navigator.bufferHeight = scaledHeight;
	                        Navigator.dirty = false;
	                    }
	                }
	            }
    		}
	    	
    		// Before the first frame, start is 0, so frameTime is the current clock value and the
    		// sleep below is capped at 150 ms.
    		frameTime = System.currentTimeMillis() - start;
    	} catch(Exception exception) {
    	} catch(OutOfMemoryError error) {
    		Navigator.releaseMemory();
    	} catch(Error error) {
        }
    		
        try {
        	// Sleeps for half the last frame time, bounded to between 50 and 150 ms; frameTime is
        	// measured even when no frame was drawn.
        	Thread.sleep(Math.max(50L, Math.min(frameTime >> 1, 150L)));
        } catch(Exception exception) {}
        
        }
    }
}
