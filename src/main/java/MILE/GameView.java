/*
 * A MIDP GameCanvas that drives the game on its own thread: keyPressed and keyReleased record raw
 * key flags, and each frame updateKeys turns them into filtered, combined and just-pressed states.
 * After that, render hands the canvas to Game.paintCanvas and flushes it, and updateSound starts
 * at most one queued effect. Drawing helpers rely on the static graphics field that render sets,
 * and they offset sprites by the static camera that setBounds and updateCamera maintain. Music
 * lives in its own Slot, loaded by playMusic, started by startMusic, and paused or resumed by
 * hideNotify and showNotify.
 */
package MILE;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

public final class GameView extends GameCanvas implements Runnable {

	private volatile Thread thread=null;
		
	Game screen=new Game();
		
		/**
		 * stopped ends the outer loop in run and frameDone ends the inner one; fps sets the frame
		 * period as 1000/fps integer milliseconds, 111 ms at 9.
		 */
		int stopped		=0;
		int frameDone	=0;
	int fps			=9;
	int frameCount;
	/**
	 * Seed for the linear congruential generator in nextRandom.
	 */
	int seed=564356;

	// an instance is created while the class initializes
	static {
		new GameView();
	}

	static Graphics graphics; 	// our Graphics instance		
	
	static int screenWidth	=132;
	static int screenHeight	=176;
	/**
	 * originX and originY are added to every camera-relative sprite position in drawSprite.
	 */
	static int originX		=0;
	static int originY		=0;
	/**
	 * World edges set by setBounds; updateCamera clamps the camera between min and max minus the
	 * camera size.
	 */
	static int maxX			=0;
	static int minX			=0;
	/**
	 * Copied from screenWidth when the class initializes, so later changes to screenWidth don't
	 * reach it.
	 */
	static int cameraWidth	=screenWidth;
	static int maxY			=0;
	static int minY			=0;
	static int cameraHeight	=screenHeight;
	static int cameraX		=0;
	static int cameraY		=0;
				
	/**
	 * Frames of camera jitter left; updateCamera adds a random offset while it is positive and
	 * decrements it once per call.
	 */
	int shakeTime	=0;
	
	/**
	 * Running estimate of image memory at 4 bytes per pixel, raised by loadImage and createSprite
	 * and lowered by freeImage.
	 */
	int imageBytes	=00; 
	int step	=16;
	int slow	=0;
	int spare	=0;

	/**
	 * Effect slot waiting to start, or -1 for none; playSound writes it and updateSound consumes
	 * it.
	 */
	int queuedSound	=-1;
	/**
	 * While nonzero, updateSound counts frames in soundTimer instead of starting sounds.
	 */
	int soundBusy	=0;
	int soundTimer	=0;
	int soundEnabled	=1;
	int musicEnabled	=1;
	int musicPaused	=0;	// the tune was playing when the canvas was hidden

	Slot music;
		
	/**
	 * Written by the key event methods, then read once per frame by updateKeys on the game thread.
	 */
	static int[]	rawKeys			= new int[29];    // raw keystate values set by key events    
		static int[]	lastKeys		= new int[29];   // last keystate values    
		/**
		 * Indexes 18 to 28 hold combined or mirrored keys built in updateKeys.
		 */
		static int[]	keyStates		= new int[29];   // filtered keystate values    
		static int[]	pressedKeys		= new int[29];   // keys that went down since the last update
   
    public GameView(){
    	super(false);	//arg determines if key events are suppresed
    }

	// The following methods controls the Thread related things of this MIDlet.
    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    public final void stop() {
        // Only the reference is cleared; run keeps looping until stopped is set.
        thread = null;
    }

    public final void pause() {
    	Thread.yield();
    }
	// called to indicate to the Canvas that it is now visible
    public final synchronized void showNotify() {
    	// Music resumes only if hideNotify found it playing; stop in MMAPI pauses, so start
    	// continues from the same point.
    	if(musicPaused!=0) startMusic();
    	musicPaused=0;
    }
	// called to indicate to the Canvas that it is no longer visible
    public final synchronized void hideNotify() {
    	soundBusy=0;
    	// Checked before stopMusic, because afterwards the player is no longer STARTED.
    	if((music!=null)&&(music.player!=null)&&(music.player.getState()==javax.microedition.media.Player.STARTED)) musicPaused=1;
    	stopMusic();
    	// The effect slots can be unset before loadSounds has run; the exception is ignored.
    	try{
    		screen.slots[1].player.stop();
    		screen.slots[2].player.stop();
    	}catch(Exception e){}
   		// Releases that arrive while hidden may be missed, so all raw keys are cleared to avoid
   		// keys stuck down.
   		clearKeys();
   	}
	/* Main loop: updates keys, renders and plays queued sounds at the frame rate
     */
    	public final void run(){
		Graphics g;

		// Get graphics			
		g = getGraphics();

		long time	=0;
		int update	=1;
			
			while(stopped==0){
				
			// Repeated on each pass of the outer loop, so the canvas is set up again after
			// Game.updateCanvas returns.
			setFullScreenMode(true);
			sizeChanged(screenWidth, screenHeight);
			
			screen.attachCanvas(this);
	
				frameDone=0;
			while( frameDone==0 ){
				long now=System.currentTimeMillis();

				if(isShown()){
					// Update and render
					if( now-time>(1000/fps) ){						
						// update keys
						updateKeys();
						// time is taken before rendering, so render cost counts against the frame
						// period.
						time=now;
						render(g);
						Thread.yield();
							updateSound();		
							frameCount++;
						update=1;
					}else{
						if( update==1 ){
	   						update=0;	
						}
					}
				}
			}
			Game.updateCanvas(this);
		}
		// Reached only after stopped becomes nonzero.
		MILEENTRY.shutdown();
	}

    /** Renders everything to the given graphics object */
    final void render(Graphics g) {	
    	// Must be set before paintCanvas, since every static draw helper draws through this field.
    	GameView.graphics=g;
    	Game.paintCanvas(this);    	
		flushGraphics();
    }
    
    final int nextRandom(){
    	// int overflow wraps, so seed can go negative; Java division and remainder keep the sign,
    	// so the result ranges from -32767 to 32767.
    	seed=seed*1103515245+12345;
    	return (seed/65536)%32768;
    }
    final int abs(int a){
		// Integer.MIN_VALUE stays negative after negation.
		if(a<0) a=-a;
		return a;
	}
	
	/**
	 * ww and hh are stored as the far edges; with setBounds(0,0,400,300) and a 132 by 176 camera,
	 * cameraX stays within 0..268 and cameraY within 0..124.
	 */
	final void setBounds(int x,int y,int ww,int hh){
		minX=x;
		minY=y;
		maxX=ww;
		maxY=hh;
	}
	/**
	 * The parameter slow hides the field of the same name; 1 snaps to the target, 2 moves in fixed
	 * steps, and any other value halves the gap each call.
	 */
	final void updateCamera(int centerX,int centerY,int slow){
		int newX=0;
		int newY=0;

		// update camera x
		newX=centerX-(cameraWidth>>1);
					
		if (slow==1) cameraX=newX;
		else if (slow==2){
			if (abs(newX-cameraX)>8) {
				// Steps of 16 pixels start only when the target is more than 8 away, so it stops
				// within one step of the target.
				if (newX>cameraX) cameraX=cameraX+16;
				else cameraX=cameraX-16;
			}
		}else cameraX=(cameraX+newX)>>1;
		if (shakeTime>0){
				// nextRandom()%3-2 lies in -4..0, so the camera moves right by 0 to 4 pixels;
				// shaking comes before the clamp, so an edge can cancel it.
				cameraX-=(nextRandom()%3-2);
		}
		// Max is clamped before min, so in a world narrower than the camera, e.g. maxX 100 and
		// width 132, cameraX goes to -32 and then to minX.
		if(cameraX>maxX-cameraWidth) cameraX=maxX-cameraWidth;
		if (cameraX<minX) cameraX=minX;

			
		// update camera Y
		newY=centerY-(cameraHeight>>1);

		if (slow==1) cameraY=newY;
		else if (slow==2){
			if (abs(newY-cameraY)>8) {
				if (newY>cameraY) cameraY=cameraY+12;
				else cameraY=cameraY-12;
			}
		}else cameraY=(cameraY+newY)>>1;
		if (shakeTime>0){
				// nextRandom()%4-3 lies in -6..0, shifting the camera down by 0 to 6 pixels.
				cameraY-=(nextRandom()%4-3);
		}
		if (cameraY>maxY-cameraHeight) cameraY=maxY-cameraHeight;
		if (cameraY<minY) cameraY=minY;
			
		if(shakeTime>0) --shakeTime;
	}
	
    /** Loads an image from resources **/
    	public final SpriteImage loadImage(SpriteImage image,String path){	
    		if(!path.endsWith(".png")) path=path+".png";
    		
    		try {
				image=new SpriteImage();
    			image.image = Image.createImage(path);
    		} catch (Exception e) {
    			System.out.println("Failed to load image: "+path);
    			e.printStackTrace();
    			return null;
    		}    		    			

    		image.width=image.image.getWidth();
    		image.height=image.image.getHeight();

    		System.out.println("Loaded: "+path+".png "+image.width+"*"+image.height);
    		// A 16 by 16 image adds 1024 bytes to the estimate.
    		imageBytes+=(image.width*image.height)*4;
    		System.out.println("Total Image space used: "+imageBytes+" bytes ("+(imageBytes/2)+")");

			logMemory(0);
    		return image;
    	}
    	
    	/**
    	 * Creates a blank mutable image, the only kind copyRegion can draw into, with the same
    	 * accounting as loadImage.
    	 */
    	public final SpriteImage createSprite(SpriteImage image,int w,int h){
    		try {
    			image=new SpriteImage();    			
    			image.image= Image.createImage(w,h);
    		} catch (Exception e) {
    			System.out.println("Failed to create sprite "+w+"*"+h);
    			e.printStackTrace();
    			return null;
    		}
    		image.width=image.image.getWidth();
    		image.height=image.image.getHeight();
    		
    		imageBytes+=(image.width*image.height)*4;
    		System.out.println("Total Image space used: "+imageBytes+" bytes ("+(imageBytes/2)+")");    		
    		
    		return image;
    	}
    	
    	/**
    	 * Returns null so callers can write x=freeImage(x); the pixel count subtracted matches
    	 * what loading added.
    	 */
    	public final SpriteImage freeImage(SpriteImage image){
    		if (image!=null){
	    		if (image.image!=null){
	   				imageBytes-=(image.width*image.height)*4;
	   				System.out.println("Total Image space used: "+imageBytes+" bytes ("+(imageBytes/2)+")");
	   				image.image=null;
	   			}
	   			image = null;
   			}
   			System.gc();
   			return image;
    	}
	
	final void drawSprite(SpriteImage image,int x,int y,int w,int h,int sx,int sy,int flip){
		// Converts world coordinates to screen coordinates by subtracting the camera.
		drawClipped(image,originX+x-cameraX,originY+y-cameraY,w,h,sx,sy,flip);
    }

	public static final void drawClipped(SpriteImage image,int x,int y,int w,int h,int sx,int sy,int flip){
		int drawFlip=0;		
		int offScreen=1;
		if (image==null) return;
    	
		if (image.image==null) return;    	
			// Bit 0 gives transform 2 (mirror), bit 1 gives 1 (mirror plus 180 degrees); both give
			// 3, a 180 degree rotation.
			if((flip&1)==1) drawFlip=2; //mirror horizontal
			if((flip&2)==2) drawFlip|=1; //flip vertical
						
			// check if sprite is in view
			if (x>=0&&x<screenWidth&&y>=0&&y<screenHeight) offScreen=0;
			if (x+w>=0&&x+w<screenWidth&&y+h>=0&&y+h<screenHeight) offScreen=0;
			if (x>=0&&x<screenWidth&&y+h>=0&&y+h<screenHeight) offScreen=0;
			if (x+w>=0&&x+w<screenWidth&&y>=0&&y<screenHeight) offScreen=0;
			// Drawing goes ahead whenever the rectangle overlaps the screen, e.g. x=-10 with w=16
			// gives x+w=6, which is on screen.
			if (x<screenWidth&&x+w>=0&&y<screenHeight&&y+h>=0) offScreen=0; // or it spans the screen
			if (offScreen==1) return;
	
			// A source region running past the image edge is skipped silently, since drawRegion
			// would throw.
			if ((sx+w)>image.width) return;
			if ((sy+h)>image.height) return;
	
		graphics.drawRegion
			(image.image,
			sx,sy,
			w,h,
			drawFlip,
			x,y,
			Graphics.TOP|Graphics.LEFT);	

    }
	
	//draw whole image to screen
		public static final void drawImage(SpriteImage image,int x,int y)
		{
			// Draws at screen coordinates with no camera offset, flip or visibility test.
			if (image==null) return;
	    	
			if (image.image==null) return;
			
			graphics.drawRegion(image.image,
				0,0,
				image.width,image.height,
				0,
				x,y,
				Graphics.TOP|Graphics.LEFT);
	    }
	
	public final void fillScreenRect(int x,int y,int w,int h,int color){
		// The clip is reset to the full screen first and left that way for later drawing.
		graphics.setClip(0,0,screenWidth,screenHeight);
		graphics.setColor(color);
		graphics.fillRect(x,y,w,h);
	}
	
	final void copyRegion(SpriteImage src,SpriteImage dest,int x,int y,int w,int h,int x2,int y2){		
		// dest must be mutable, because getGraphics on an immutable image throws
		// IllegalStateException.
		Graphics gc = dest.image.getGraphics();
		gc.drawRegion(src.image,x,y,w,h,0,x2,y2,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Draws one frame outside the timed loop, without updating keys or sound.
	 */
	public final void redraw(){
		Graphics gc = getGraphics();
		render(gc);
		Thread.yield();
	}
	
	final void loadSounds(){
		screen.slots[1]=loadSound(1,"/shot.wav");
		screen.slots[2]=loadSound(2,"/explode.wav");
		playMusic("/tune2.mid");
	}
	
	/**
	 * Index 0 is opened as MIDI and any other index as WAV; the slot is stored and returned even
	 * when creating the player fails.
	 */
	final Slot loadSound(int index,String sound){
		screen.slots[index]=new Slot();
		InputStream is=null;
		try{
				is=getClass().getResourceAsStream(sound);
			if ((index==0)){
				screen.slots[index].player= Manager.createPlayer(is,"audio/x-mid"); 
			}else	screen.slots[index].player= Manager.createPlayer(is,"audio/x-wav");
			screen.slots[index].player.realize();
			// Realizing and prefetching here keeps the later start call fast.
			screen.slots[index].player.prefetch();
			is.close();
		}catch(Exception e)	{
			System.out.println("CreateSound Error: "+e.getMessage());
			try{is.close();}catch(Exception x){}
		}
		return screen.slots[index];
	}
	
	final void stopSound(int index){
		try{
			if (index==0){stopMusic();}
			else{
				screen.slots[index].player.stop();
				// A closed player can't be started again, so the slot needs loadSound before it
				// plays again.
				screen.slots[index].player.close();
			}
		}catch(Exception e){}
	}
	
	final void playSound(int sound,int option){
		// Id 0 starts music and then also queues slot 0, which updateSound starts only if that
		// slot is non-null; ids 2 and 3 map to slots 1 and 2, and other ids are ignored.
		switch(sound){
			case 0: startMusic(); break;
			case 2: sound=1; break;
			case 3: sound=2; break;
			default: return;
		}
		if (soundEnabled!=0) {
			// A later call in the same frame replaces the earlier queued sound.
			queuedSound=sound;
		}
	}
	
	final void updateSound(){
		if (soundBusy!=0){
			soundTimer++;
			// After 11 busy frames, about 1.2 s at 9 fps, both effects are stopped and the queue
			// is dropped.
			if(soundTimer>10){
				soundBusy=0;
				queuedSound=-1;
				try{
					screen.slots[1].player.stop();
					screen.slots[2].player.stop();
				}catch(Exception e){}
			}
		}else{
			if (soundEnabled!=0){
				if (queuedSound!=-1) {
					try{
						if (screen.slots[queuedSound]!=null) {
							screen.slots[queuedSound].player.realize();
							screen.slots[queuedSound].player.start();
							System.out.println("Player sound: "+queuedSound);
						}
						queuedSound=-1;
					}catch(Exception e){}
				}
			}
			soundTimer=0;
		}
	}

	final void playMusic(String name){
		// With music disabled the current tune is left as it is.
		if (musicEnabled==0)return;
		if((music!=null)&&(music.player!=null)){
			try{
				music.player.stop();
				music.player.close();
			}catch(Exception e){}
			music.player=null;
		}
		music=null;
		music= new Slot();

		InputStream is=null;
		try{
			is = getClass().getResourceAsStream(name); 
			music.player = Manager.createPlayer(is,"audio/midi");
			
			music.player.realize();
			// The tune is rewound but not started; startMusic does that.
			music.player.setMediaTime(0);
			is.close();
		}catch(Exception e){
			System.out.println("PlayTune: "+e.getMessage());
			try{is.close();}catch(Exception x){}
		}
	}

	final void startMusic(){
		if (soundEnabled==0) return;
		if(musicEnabled==0)return;
		// Stopping first allows setLoopCount, which a started player rejects; -1 loops forever.
		stopMusic();
		if(music==null) return;
		if(music.player==null) return;
		try{
			music.player.prefetch();
			music.player.setLoopCount(-1);
			music.player.start();
			System.out.println("Tune started");
		}catch(Exception e){
			return;
		}
	}

	final void stopMusic(){
		if((music!=null)&&(music.player!=null)){
		try{
			music.player.stop();
			System.out.println("stopped tune");
		}catch(Exception e){ 
			return;
		}
		}
	}
   
   /** Update keys **/    	 
    final void updateKeys()    {        
    	// The return value is not used.
    	getKeyStates();
    	// store old LastStates    	
    	for(int i=0;i<29;i++) lastKeys[i]=keyStates[i];
    	// lastKeys is rebuilt from the previous keyStates with the same combinations as below, so
    	// both arrays are compared slot by slot.
    	lastKeys[19]= keyStates[0] | keyStates[5];
    	lastKeys[20]= keyStates[1] | keyStates[11];
   	lastKeys[21]= keyStates[2] | keyStates[7];
   	lastKeys[22]= keyStates[3] | keyStates[9];    	
    	lastKeys[23]=keyStates[8]|keyStates[18]| keyStates[16];
   	lastKeys[18]=keyStates[8]|keyStates[18];    	
    	lastKeys[25]= keyStates[11];
    	lastKeys[26]= keyStates[14];
    	lastKeys[24]= keyStates[13];
   	lastKeys[27]= keyStates[4];
   	lastKeys[28]= keyStates[6];
   	
   	// store new keyStates
    	for(int i=0;i<29;i++) keyStates[i]=rawKeys[i];   	
 	// Slots 19 to 22 each OR one of the codes -59 to -62 with NUM2, NUM8, NUM4 or NUM6.
 	keyStates[19]=rawKeys[0] | rawKeys[5];
   	keyStates[20]=rawKeys[1] | rawKeys[11];
    keyStates[21]=rawKeys[2] | rawKeys[7];
   	keyStates[22]=rawKeys[3] | rawKeys[9];
   	// Slot 23 combines NUM5, code -26 and code -1; slot 18 is overwritten to add NUM5 to code -26.
   	keyStates[23]=rawKeys[8]|rawKeys[18]| rawKeys[16];
   	keyStates[18]=rawKeys[8]|rawKeys[18];   	
   	keyStates[25]=rawKeys[11];
   	keyStates[26]=rawKeys[14];   	
   	keyStates[24]=rawKeys[13];
   	keyStates[27]=rawKeys[4];
   	keyStates[28]=rawKeys[6];
   	  	
    	// update "just pressed" array
    	for(int i=0;i<29;i++){
    		// Set for one frame only, e.g. NUM5 held: frame 1 gives pressedKeys[8]=1, frame 2
    		// gives 0.
    		if(keyStates[i]!=0 && lastKeys[i]== 0)pressedKeys[i]=1;
    		else pressedKeys[i]=0;
    	}    	
   }
    
    /** Clear all Keystates **/
    public static final void clearKeys(){   	
    	 // Clears raw slots 0 to 23; the next updateKeys carries the zeros into keyStates and
    	 // lastKeys.
    	 rawKeys[0]=0;
    	 rawKeys[1]=0;
    	 rawKeys[2]=0;
    	 rawKeys[3]=0;    	    	
    	 rawKeys[18]=0;
    	 rawKeys[16]=0;
    	 rawKeys[17]=0;    	
    	 rawKeys[4]=0;
    	 rawKeys[5]=0;
    	 rawKeys[6]=0;
    	 rawKeys[7]=0;    	 
    	 rawKeys[8]=0;
    	 rawKeys[9]=0;    	
    	 rawKeys[10]=0;
    	 rawKeys[11]=0;
    	 rawKeys[12]=0;
    	 rawKeys[13]=0; 	 
    	 rawKeys[14]=0;
    	 rawKeys[15]=0;
    	 rawKeys[19]=0;
    	 rawKeys[20]=0;
    	 rawKeys[21]=0;
    	 rawKeys[22]=0;
    	 rawKeys[23]=0;
    	}
	 

   // called by the canvas on key events    		
        protected final synchronized void keyPressed(int keyCode) {
		// Codes not listed are ignored; keyReleased clears the same slots.
		switch(keyCode){
			case -59:
				rawKeys[0] =1;
				break;
			case -60:    		
				rawKeys[1] =1;
				break;
			case -61:
				rawKeys[2] =1;
				break;
			case -62:
				rawKeys[3] =1;
				break;
			case -4:    		
				rawKeys[17]=1;
				break;    			
			case -26:    		
				rawKeys[18]=1;
				break;
			case -1:
				rawKeys[16]=1;
				break;    			
    			case Canvas.KEY_NUM1:    				 
    				rawKeys[4] =1;
    				break;
			case Canvas.KEY_NUM2:    		
				rawKeys[5] =1;
				break;
			case Canvas.KEY_NUM3:    		
				rawKeys[6] =1;
				break;
			case Canvas.KEY_NUM4:    		
				rawKeys[7] =1;
				break;
			case Canvas.KEY_NUM5:    		
				rawKeys[8] =1;
				break;
			case Canvas.KEY_NUM6:
				rawKeys[9] =1;
				break;
			case Canvas.KEY_NUM7:
				rawKeys[10] =1;
				break;
			case Canvas.KEY_NUM8:
				rawKeys[11] =1;
				break;
			case Canvas.KEY_NUM9:
				rawKeys[12] =1;
				break;
			case Canvas.KEY_NUM0:
				rawKeys[13]=1;
				break;
    			case Canvas.KEY_STAR: 
    				rawKeys[14] =1;
    				break;    			 
			case Canvas.KEY_POUND: 
				rawKeys[15] =1;
				break;
			default: 	
				break;
    		}
        }
        
       protected final void keyReleased(int keyCode) {        	     
        switch (keyCode) {    
        
			case -59:
				rawKeys[0]=0;
				break;
			case -60:
				rawKeys[1]=0;
				break;
			case -61:
				rawKeys[2]=0;
				break;
			case -62:
				rawKeys[3]=0;
				break;
			case -4:    		
				rawKeys[17]=0;
				break;
			case -26:    		
				rawKeys[18]=0;
				break;
			case -1:
				rawKeys[16]=0;
				break;    			
    			case Canvas.KEY_NUM1:
				rawKeys[4]=0;
				break;    		
			case Canvas.KEY_NUM2:    		
				rawKeys[5]=0;
				break;    			
			case Canvas.KEY_NUM3:
				rawKeys[6]=0;
				break;
			case Canvas.KEY_NUM4:
				rawKeys[7] = 0;
				break;
			case Canvas.KEY_NUM5: 
				rawKeys[8] = 0;
				break;
			case Canvas.KEY_NUM6: 
				rawKeys[9] = 0;
				break;    	
			case Canvas.KEY_NUM7: 
				rawKeys[10]=0;
				break;
			case Canvas.KEY_NUM8: 
				rawKeys[11]=0;
				break;
			case Canvas.KEY_NUM9: 
				rawKeys[12]=0;
				break;
			case Canvas.KEY_NUM0: 
				rawKeys[13]=0;
				break;
    			case Canvas.KEY_STAR: 
    				rawKeys[14]=0;
    				break;    	    			
			case Canvas.KEY_POUND:
				rawKeys[15] = 0;
				break;
			default: break;
	    }
	}
    
    /** read in a resource file from the JAR **/	    
	 final int readResource(String name,byte[] buffer){        
       int bytesRead=0;
       int totalBytesRead =0;       
       DataInputStream  stream=null;
         try{
           InputStream is =getClass().getResourceAsStream(name);             
         // A missing resource returns 0.
         if(is == null)return 0;         
          stream=new DataInputStream(is);
             do{ 
               // read may return fewer bytes than asked, so it loops until end of stream or a full
               // buffer; longer resources are cut at buffer.length.
               bytesRead=stream.read(buffer,totalBytesRead,buffer.length-totalBytesRead);
               if(bytesRead !=-1) totalBytesRead +=bytesRead;                
             }while (bytesRead !=-1 && totalBytesRead < buffer.length);
          stream.close();
     	 }
    	 catch(Exception e)
    	 {try{stream.close();}catch(Exception x){}
    	 // On error the bytes already read are still reported.
    	 return totalBytesRead;}
    	return totalBytesRead;
   }

	 static final void logMemory(int id){
		 // Collecting first makes freeMemory exclude garbage; id tags the log line.
		 System.gc();    			
		 System.out.println("*** Mem Left ["+id+"]: "+Runtime.getRuntime().freeMemory());
   }
   
}


// EOF
