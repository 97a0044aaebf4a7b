/*
 * Builds pages of channels for four grid layouts of 1, 4, 9 and 16 cells for a fixed channel
 * count, and moves between those pages. The constructor sizes the drawing area from the rotation,
 * then builds only the layouts that the channel count selects. The navigation methods write the
 * chosen divide, page id, video bit mask and audio bit mask into the shared preference, then post
 * a message to the activity, usually only when the video mask changed. The lookup methods read the
 * same preference to return the current page's views.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.os.Message;
import android.util.Log;

public class Visuals {

	public static final String TAG = "__Visuals__";
	/**
	 * Pages for each layout, indexed by the visual id kept in the preference; an array stays null
	 * when the constructor did not build that layout.
	 */
	protected Visual[] m1x1Visual;
	protected Visual[] m2x2Visual;
	protected Visual[] m3x3Visual;
	protected Visual[] m4x4Visual;
	int mChannels;
	protected DisplayActivity mContext;
	/**
	 * Shared state read and written by every navigation method: divide, visual id, video and audio
	 * channel bit masks.
	 */
	protected Preference mPreference;			

	/**
	 * The screenWidth argument is not read, and height is overwritten in both supported rotations.
	 */
	Visuals(Context context, GLPanel surfaceView, int channels, int rotate, int screenWidth, int height){	
		int top = 0;
		int left = 0;
		int width = 0;
		mContext = (DisplayActivity)context;
		mChannels = channels;
		mPreference = mContext.getPreference();
		switch(rotate)
		{
		// Keeps a 4:3 area across the full surface width, e.g. width 800 gives height 600.
		case 1:
			width = surfaceView.getWidth();
			height = (width*3)/4;
			left = 0;
			top = 0;
			break;
		// Because height is the surface height, width works out to the surface width, so left is
		// 0.
		case 2:
			height = surfaceView.getHeight();
			width = (surfaceView.getWidth() * height)/surfaceView.getHeight();
			left = (surfaceView.getWidth() - width)/2;
			top = 0;
			break;			
		// Returns before any layout is built, so every page array stays null and getVisual returns
		// null.
		default:
			Log.i(TAG, "unsupport rotation");
			return;
		}

		// 1 channel builds only 1x1, 4 builds 1x1 and 2x2, 8 and 9 add 3x3, and 10, 16, 20, 24, 25
		// and 32 build all four; any other count builds nothing.
		switch (channels) {
		case 32:
			Initialize32Channels(left, top, width, height);
			break;
		case 1:
			Initialize1Channels(left, top, width, height);
			break;
		case 4:
			Initialize4Channels(left, top, width, height);
			break;
		case 20:
		case 25:
		case 24:
			Initialize20Channels(left, top, width, height);
			break;
		case 16:
			Initialize16Channels(left, top, width, height);
			break;
		case 10:
			Initialize10Channels(left, top, width, height);
			break;
		case 8:
		case 9:
			Initialize8Channels(left, top, width, height);
			break;
		default:
			break;
		}		
	}

	protected void Init1x1(int left, int top, int width, int height){	

		// One page per channel, with offset i passed to each Visual.
		m1x1Visual = new Visual[mChannels];
		for(int i=0;i<m1x1Visual.length;i++){
			m1x1Visual[i] = new Visual(i, 1, 1, left, top, width, height, 1, mChannels);
		}
	}

	protected void Initialize1Channels(int left, int top, int width, int height) {
		Init1x1(left, top, width, height);
	}

	protected void Init2x2(int left, int top, int width, int height){	

		// Rounds up so a partial last page still exists, e.g. 10 channels give 3 pages at offsets
		// 0, 4 and 8.
		m2x2Visual = new Visual[(int) Math.ceil(mChannels/4.0)];
		for(int i=0;i<m2x2Visual.length;i++){
			m2x2Visual[i] = new Visual(i*4, 4, 2, left, top, width, height, 4, mChannels);
		}		
	}

	protected void Initialize4Channels(int left, int top, int width, int height) {
		Init1x1(left, top, width, height);
		Init2x2(left, top, width, height);

	}

	protected void Init3x3(int left, int top, int width, int height) {
		int bias = 0;
		// Page count rounds up, e.g. 20 channels give 3 pages.
		m3x3Visual = new Visual[(int) Math.ceil(mChannels/9.0)];
		for(int i=0; i<m3x3Visual.length;i++)
		{
			switch(mChannels)
			{
			case 8:

				// With 8 channels ceil(8/9) is 1, so only page 0 is built, passing 8 where the
				// other cases pass 9.
				m3x3Visual[i] = new Visual(i*8, 9, 3, left, top, width, height, 8, mChannels);
				break;
			case 9:
				m3x3Visual[i] = new Visual(i*9, 9, 3, left, top, width, height, 9, mChannels);
				break;
			case 20:
				// Pulls the last page back so it is full: for 20 channels the offsets are 0, 9,
				// then 18 becomes 20-9 = 11.
				bias = i*9;
				if(mChannels-bias<9)
					bias = mChannels-9;
				m3x3Visual[i] = new Visual(bias, 9, 3, left, top, width, height, 9, mChannels);
				break;
			case 32:
			case 24:	
			case 25:
				bias = i*9;
				if(mChannels-bias<9)
					bias = mChannels-9;
				m3x3Visual[i] = new Visual(bias, 9, 3, left, top, width, height, 9, mChannels);
				break;
			case 16:
				// For 16 channels the second offset 9 becomes 16-9 = 7, so the two pages overlap
				// on channels 7 and 8.
				bias = i*9;
				if(mChannels-bias<9)
					bias = mChannels-9;
				m3x3Visual[i] = new Visual(bias, 9, 3, left, top, width, height, 9, mChannels);
				break;
			case 10:
				// No clamping here, so with 10 channels the second page starts at 9.
				m3x3Visual[i] = new Visual(i*9, 9, 3, left, top, width, height, 9, mChannels);
				break;
			}	 			
		}

	}

	protected void Initialize8Channels(int left, int top, int width, int height) {
		Init1x1(left, top, width, height);
		Init2x2(left, top, width, height);
		Init3x3(left, top, width, height);

	}

	protected void Init4x4(int left, int top, int width, int height){	

		// Uses the shorter Visual constructor; 20 or 32 channels give 2 pages at offsets 0 and 16.
		m4x4Visual = new Visual[(int) Math.ceil(mChannels/16.0)];
		for(int i=0;i<m4x4Visual.length;i++){
			m4x4Visual[i] = new Visual(i*16, 16, 4, left , top, width, height);
		}		
	}

	protected void Initialize10Channels(int left, int top, int width, int height) {
		Init1x1(left, top, width, height);
		Init2x2(left, top, width, height);
		Init3x3(left, top, width, height);
		Init4x4(left, top, width, height);

	}

	protected void Initialize16Channels(int left, int top, int width, int height) {
		Init1x1(left, top, width, height);
		Init2x2(left, top, width, height);
		Init3x3(left, top, width, height);
		Init4x4(left, top, width, height);

	}


	protected void Initialize20Channels(int left, int top, int width, int height) {
		Init1x1(left, top, width, height);
		Init2x2(left, top, width, height);
		Init3x3(left, top, width, height);
		Init4x4(left, top, width, height);
	}

	protected void Initialize32Channels(int left, int top, int width, int height) {
		Init1x1(left, top, width, height);
		Init2x2(left, top, width, height);
		Init3x3(left, top, width, height);
		Init4x4(left, top, width, height);
	}

	/**
	 * Unlike the other no-argument variants, this posts the message even when the video mask did
	 * not change.
	 */
	public void next1x1Visual(){
		nextVisual(mPreference.getDivide(), 1);
		sendMessageForNextVisual();
	}

	public void next2x2Visual(){
		Log.d(TAG, "[next2x2Visual]");
		try
		{
			int chBits = mPreference.getVideoChbits();
			// Switches to or advances within the 2x2 layout, depending on the divide stored before
			// the call.
			nextVisual(mPreference.getDivide(), 4);			
			if(chBits == mPreference.getVideoChbits())
			{
				Log.d(TAG, "[next2x2Visual] =__=");
				return;
			}
			sendMessageForNextVisual();
		}
		catch(java.lang.OutOfMemoryError e)
		{
			// An out-of-memory error is only logged; the preference may already hold the new page.
			Log.e(TAG, "Entering OutOfMemory Error");
		}
	}

	public void next3x3Visual(){
		int chBits = mPreference.getVideoChbits();
		nextVisual(mPreference.getDivide(), 9);
		if(chBits == mPreference.getVideoChbits())
			return;
		sendMessageForNextVisual();
	}

	public void next4x4Visual(){

		int chBits = mPreference.getVideoChbits();
		nextVisual(mPreference.getDivide(), 16);
		if(chBits == mPreference.getVideoChbits())
			return;
		sendMessageForNextVisual();

	}

	/**
	 * Out-of-range ids wrap: past the end goes to page 0, below 0 goes to the last page.
	 */
	public void next1x1Visual(int id){
		int chBits = mPreference.getVideoChbits();
		if(id >= m1x1Visual.length){
			id = 0;
		}
		else if(id < 0){
			id = m1x1Visual.length-1;
		}
		mPreference.setDivide(1);
		mPreference.setVideoChbits(this.getvideoChbits(1, id));
		// A single-channel page carries audio, so the audio mask equals the video mask.
		mPreference.setAudioChBits(mPreference.getVideoChbits());
		mPreference.setVisualID(id);
		// The preference is already updated here, so an early return still leaves the new page
		// selected.
		if(chBits == mPreference.getVideoChbits())
			return;
		// A page whose first cell has a negative channel is empty, so no message is posted for it.
		if((m1x1Visual[mPreference.getVisualID()].Views()[0]).Channel() < 0)
		{
			return;
		}
		sendMessageForNextVisual();
	}

	public void next2x2Visual(int id){
		int chBits = mPreference.getVideoChbits();
		if(id >= m2x2Visual.length){
			id = 0;
		}
		else if(id < 0){
			id = m2x2Visual.length - 1;
		}
		mPreference.setDivide(4);
		mPreference.setVideoChbits(this.getvideoChbits(4, id));
		// Layouts with several cells carry no audio.
		mPreference.setAudioChBits(0);
		mPreference.setVisualID(id);
		if(chBits == mPreference.getVideoChbits())
			return;
		sendMessageForNextVisual();
	}

	public void next3x3Visual(int id){
		int chBits = mPreference.getVideoChbits();
		if(id >= m3x3Visual.length){
			id = 0;
		}
		else if(id < 0){
			id = m3x3Visual.length - 1;
		}
		mPreference.setDivide(9);
		mPreference.setVideoChbits(this.getvideoChbits(9, id));
		mPreference.setAudioChBits(0);
		mPreference.setVisualID(id);
		if(chBits == mPreference.getVideoChbits())
			return;
		sendMessageForNextVisual();
	}

	public void next4x4Visual(int id){
		int chBits = mPreference.getVideoChbits();
		if(id >= m4x4Visual.length){
			id = 0;
		}
		else if(id < 0){
			id = m4x4Visual.length - 1;
		}
		mPreference.setDivide(16);
		mPreference.setVideoChbits(this.getvideoChbits(16, id));
		mPreference.setAudioChBits(0);
		mPreference.setVisualID(id);
		if(chBits == mPreference.getVideoChbits())
			return;
		sendMessageForNextVisual();
	}

	/**
	 * When the divide changes, picks the new layout's page holding the old page's first channel;
	 * otherwise advances to the next page of the same layout. Example: going from 1x1 page 5 to
	 * 2x2 with 10 channels finds the page covering 4 to 7, id 1.
	 */
	protected void nextVisual(int preDivide, int currentDivide){
		synchronized(this)
		{
			int id = mPreference.getVisualID();		

			Visual[] preVisuals = null;
			Visual[] currentVisuals = null;

			// Any unknown divide falls back to the 4x4 pages.
			switch(currentDivide){
			case 1:
				currentVisuals = m1x1Visual;
				break;
			case 4:
				currentVisuals = m2x2Visual;
				break;
			case 9:
				currentVisuals = m3x3Visual;
				break;
			case 16:
				currentVisuals = m4x4Visual;
				break;
			default:
				currentVisuals = m4x4Visual;
			}

			switch(preDivide){
			case 1:
				preVisuals = m1x1Visual;
				break;
			case 4:
				preVisuals = m2x2Visual;
				break;
			case 9:
				preVisuals = m3x3Visual;
				break;
			case 16:
				preVisuals = m4x4Visual;
				break;
			default:
				preVisuals = m4x4Visual;
			}		

			if(preDivide != currentDivide){
				// find the page of the new layout that holds the first channel of the old page
				int ch = preVisuals[id].Views()[0].Channel();
				for(int i=0;i<currentVisuals.length;i++){		
					// Scans backward for the last cell with a non-negative channel so trailing
					// empty cells do not set max; if none is found the full length is kept.
					int chNumber = currentVisuals[i].Views().length;
					for(int j = chNumber-1;j>=0;j--){			
						if(currentVisuals[i].Views()[j].Channel() >=0){
							chNumber = j+1;
							break;
						}
					}

					int min = currentVisuals[i].Views()[0].Channel();
					int max = currentVisuals[i].Views()[chNumber-1].Channel();

					if(ch >= min && ch <= max){	
						id = i;
						break;
					}

					// No page covered the channel, so the first page is used.
					if(i == currentVisuals.length-1)
						id = 0;
				}
			}
			else{												
				// Wraps over the page count, e.g. 20 channels in 4x4 step 0, 1, 0; with 8 channels
				// in 3x3 the id stays 0.
				id = (id+1)%(int) Math.ceil(mChannels/(double)preDivide);

				if(id >= currentVisuals.length)
					id = 0;
			}
			mPreference.setDivide(currentDivide);
			mPreference.setVideoChbits(this.getvideoChbits(currentDivide, id));		
			// Only the single-channel layout carries audio.
			mPreference.setAudioChBits(currentDivide == 1 ? mPreference.getVideoChbits() : 0);
			mPreference.setVisualID(id);
		}
	}

	protected void sendMessageForNextVisual() {
		// Message.obtain takes a message from the platform's pool instead of allocating one.
		Message msg = Message.obtain();
		msg.what = DisplayActivity.MSG_NEXT_VISUAL;
		msg.arg1 = mPreference.getVideoChbits();
		// arg2 holds the same audio mask that nextVisual stores for the current divide.
		msg.arg2 = mPreference.getDivide() == 1 ? mPreference.getVideoChbits() : 0;
		mContext.getEvent().sendMessage(msg);
	}

	/**
	 * Sets bit n for each channel n shown on the page, e.g. a 2x2 page with channels 4 to 7 gives
	 * 0xF0 = 240. Channel 31 sets the sign bit.
	 */
	public int getvideoChbits(int divide, int id){

		synchronized(this)
		{
			View[] views = getView(divide, id);
			if(null == views){	
				Log.e(TAG, "-_-");
			}
			int n = 0;   
			for(int i=0; i< views.length;i++){
				// Cells past the channel count end the scan, so later cells add no bits.
				if(views[i].Channel() >= mChannels)  break;
				// A cell with a negative channel is empty and sets no bit.
				if(views[i].Channel() < 0)  continue;
				n = n | 1<<views[i].Channel();        		
			}  	    

			return n;
		}
	}

	/**
	 * An out-of-range visual id falls back to page 0; an empty array or an unknown divide returns
	 * null.
	 */
	public View[] getView(){
		synchronized(this)
		{
			View[] views = null;
			switch(mPreference.getDivide()){
			case 1:
				if(mPreference.getVisualID()<m1x1Visual.length)
					views = m1x1Visual[mPreference.getVisualID()].Views();
				else if(m1x1Visual.length > 0)
					views = m1x1Visual[0].Views();
				else
					return null;
				break;
			case 4:
				if(mPreference.getVisualID() < m2x2Visual.length)
					views = m2x2Visual[mPreference.getVisualID()].Views();
				else if(m2x2Visual.length>0)
					views = m2x2Visual[0].Views();
				else
					return null;
				break;
			case 9:
				if(mPreference.getVisualID() < m3x3Visual.length)
					views = m3x3Visual[mPreference.getVisualID()].Views();
				else if(m3x3Visual.length>0)
					views = m3x3Visual[0].Views();
				else
					return null;
				break;
			case 16:
				if(mPreference.getVisualID() < m4x4Visual.length)
					views = m4x4Visual[mPreference.getVisualID()].Views();
				else if(m4x4Visual.length>0)
					views = m4x4Visual[0].Views();
				else
					return null;
				break;
			default:
				Log.e(TAG, "getView is null, divide=" + mPreference.getDivide());
				return null;
			}
			return views;
		}
	}	

	/**
	 * No range check: id must be a valid index into an already built layout, and an unknown divide
	 * logs and returns null.
	 */
	public View[] getView(int divide, int id){
		synchronized(this)
		{
			View[] views = null;
			if(divide == 1)
				views = m1x1Visual[id].Views();
			else if(divide == 4)
				views = m2x2Visual[id].Views();
			else if(divide == 9)
				views = m3x3Visual[id].Views();
			else if(divide == 16)
				views = m4x4Visual[id].Views();
			else
				Log.e(TAG, "getView is null, divide=" + divide + ", visualID="+id);
			return views;
		}
	}

	/**
	 * The loop body runs only once, either returning or breaking. Divides 8 and 9 both map to the
	 * 3x3 pages, and an index outside a built layout throws inside the try.
	 */
	public Visual getVisual(){
		synchronized(this)
		{
			Visual visual = null;

			try {
				// the visuals of the current divide; a layout the constructor did not build gives null,
				// since the arrays are set only there
				while (true) {
					if (1 == mPreference.getDivide() && null != m1x1Visual) {
						return m1x1Visual[mPreference.getVisualID()];
					} else if (4 == mPreference.getDivide()
							&& null != m2x2Visual) {
						return m2x2Visual[mPreference.getVisualID()];
					} else if (8 == mPreference.getDivide()
							&& null != m3x3Visual) {
						return m3x3Visual[mPreference.getVisualID()];
					} else if (9 == mPreference.getDivide()
							&& null != m3x3Visual) {
						return m3x3Visual[mPreference.getVisualID()];
					} else if (16 == mPreference.getDivide()
							&& null != m4x4Visual) {
						return m4x4Visual[mPreference.getVisualID()];
					} else {
						break;
					}
				}
			} catch (Exception e) {
				// The exception is only logged, and null is returned.
				Log.e(TAG, "getVisual is null, divide=" + mPreference.getDivide());
			}
			return visual;
		}
	}

	public int getChannels(){
		return mChannels;
	}

}
