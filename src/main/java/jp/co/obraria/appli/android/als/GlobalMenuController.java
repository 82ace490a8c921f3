/*
 * Builds a native Android menu bar that sits over the bottom of the game's GL view, and lets
 * native code show, hide and enable it from any thread. The constructor decodes image assets and
 * scales each one by the ratio of screen width to the frame image's width. It then stacks
 * background, buttons, frame, reload button and event flag in one FrameLayout and adds that layout
 * to the activity. One shared instance lives in currentController. The static methods post their
 * work to the UI thread, showGlobalMenu creates the instance lazily, and the other static methods
 * do nothing until it exists. Button taps call into native code through transitionScene and
 * reloadWebView.
 */
package jp.co.obraria.appli.android.als;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GlobalMenuController {
	
	/**
	 * Per-button overlap in unscaled image pixels, indexed in step with GLOBAL_MENU_BUTTON_NAMES;
	 * after each button the next one starts this far inside its right edge, so the last entry only
	 * moves buttonX past the final button.
	 */
	static final int[] GLOBAL_MENU_ADJUST_WIDTH = new int[] {
		+20,
		+48,
		+48,
		+20,
		0
	};
	
	/**
	 * Child index given to addView for each button; tracing the inserts gives children in the
	 * order 4, 3, 1, 2, 0, and since later children draw on top, button 0 ends up topmost and
	 * button 2 sits over 1 and 3.
	 */
	static final int[] GLOBAL_MENU_Z_ORDER = new int[] {
		0,
		0,
		1,
		0,
		0
	};
	
	/**
	 * Button assets, left to right; a button's position here fixes its tag as
	 * BASE_TAG_GLOBAL_MENU_BUTTON + index + 1, so index 0 gets 1001 and index 4 gets 1005.
	 */
	static final String[] GLOBAL_MENU_BUTTON_NAMES = new String[] {
		"navi_event.png",
		"navi_shop.png",
		"navi_mypage.png",
		"navi_collection.png",
		"navi_gacha.png"
	};
	
	static final String GLOBAL_MENU_FRAME_IMAGE_NAME = "navi_frame.png";
	static final String GLOBAL_MENU_BG_IMAGE_NAME = "navi_bg.png";
	static final String GLOBAL_MENU_DURNING_EVENT_IMAGE_NAME = "navi_event_flag.png";
	static final String GLOBAL_MENU_RELOAD_BUTTON_NAME = "reload.png";
	static final String GLOBAL_MENU_RESOURCE_PATH = "md/globalMenu/";
	
	/**
	 * Shared instance used by every static method; it is only assigned on the UI thread in
	 * showGlobalMenu and never reset by this class, so later calls reuse the same views.
	 */
	static GlobalMenuController currentController;
	
	private FrameLayout m_contentLayout;
	/**
	 * Holds only the five menu buttons, which lets the enable methods walk its children and cast
	 * each to ImageView.
	 */
	private RelativeLayout m_globalMenuLayout;
	private ImageView m_reloadButtonView;
	private ImageView m_durningEventView;
	
	/**
	 * Cleared for 1500 ms after a reload tap so repeated taps in that window are ignored.
	 */
	private boolean isEnableReloadButton;
	
	private static final int BASE_TAG_GLOBAL_MENU_BUTTON = 1000;
	
	/**
	 * Must run on the UI thread, as showGlobalMenu arranges, because it creates views and adds
	 * them to the activity.
	 */
	public GlobalMenuController(int screenWidth, int screenHeight, AppActivity appActivity) {
		
		m_contentLayout = null;
		m_globalMenuLayout = null;
		m_reloadButtonView = null;
		m_durningEventView = null;
		
		isEnableReloadButton = true;
	
		m_contentLayout = new FrameLayout(appActivity);
		
		Bitmap[] buttonBitmaps = new Bitmap[GLOBAL_MENU_BUTTON_NAMES.length];
		for (int i = 0; i < buttonBitmaps.length; i++) {
			String buttonName = GLOBAL_MENU_BUTTON_NAMES[i];
			try {
				buttonBitmaps[i] = UtilityAndroid.decodeAsset(appActivity, GLOBAL_MENU_RESOURCE_PATH + buttonName);
			} catch(IOException e) {
				Log.d("Assets", "Error");
			}
		}
		
		Bitmap frameBitmap = null;
		try {
			frameBitmap = UtilityAndroid.decodeAsset(appActivity, GLOBAL_MENU_RESOURCE_PATH + GLOBAL_MENU_FRAME_IMAGE_NAME);
		} catch(IOException e) {
			Log.d("Assets", "Error");
		}
		
		// Stretches the frame image to the full screen width; every other image size is multiplied
		// by it, e.g. a 640-pixel frame on a 1080-pixel screen gives 1.6875.
		float baseScale = (float)screenWidth / frameBitmap.getWidth();
		
		// Scaled frame height: the bar's height and the line that all buttons share as their
		// bottom edge.
		int translatedFrameHeight = (int)(frameBitmap.getHeight() * baseScale);
		
		Bitmap bgBitmap = null;
		try {
			bgBitmap = UtilityAndroid.decodeAsset(appActivity, GLOBAL_MENU_RESOURCE_PATH + GLOBAL_MENU_BG_IMAGE_NAME);
		} catch(IOException e) {
			Log.d("Assets", "Error");
		}
		// Added first so every later child of the root draws over it.
		ImageView bgView = createGlobalMenuFrame(bgBitmap, screenWidth, baseScale, appActivity);
		m_contentLayout.addView(bgView);
		
		m_globalMenuLayout = new RelativeLayout(appActivity);
		
		int buttonX = 0;
		// Each button is placed at buttonX, and buttonX then moves by the button's scaled width
		// minus its scaled overlap; with scale 2, a 100-pixel first button and overlap 20, the
		// second starts at 200 - 40 = 160.
		for (int i = 0; i < buttonBitmaps.length; i++) {
			Bitmap buttonBitmap = buttonBitmaps[i];
			ImageView buttonView = createGlobalMenuButton(buttonBitmap, baseScale, appActivity);
			buttonView.setTag(BASE_TAG_GLOBAL_MENU_BUTTON + i + 1);
			
			buttonView.setX(buttonX);
			// Y is the frame height minus the scaled button height, so all buttons end on the
			// frame's bottom line and taller ones rise higher.
			buttonView.setY(translatedFrameHeight - (buttonBitmap.getHeight() * baseScale));
	        m_globalMenuLayout.addView(buttonView, GLOBAL_MENU_Z_ORDER[i]);
	        
	        float adjustWidth = GLOBAL_MENU_ADJUST_WIDTH[i] * baseScale;
	        // buttonX is an int, so the compound assignment truncates the float sum at every step.
	        buttonX += (buttonBitmap.getWidth() * baseScale) - adjustWidth;
	    }
		
		FrameLayout.LayoutParams rllp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		m_globalMenuLayout.setLayoutParams(rllp);
		
		m_contentLayout.addView(m_globalMenuLayout);
		
		// Order of addView is the drawing order: the frame covers the button layer, and the reload
		// button and event flag cover the frame.
		ImageView frameView = createGlobalMenuFrame(frameBitmap, screenWidth, baseScale, appActivity);
		m_contentLayout.addView(frameView);
		
		m_reloadButtonView = createReloadButton(screenWidth, baseScale, appActivity);
		m_contentLayout.addView(m_reloadButtonView);
		
		m_durningEventView = createDurningEventView(baseScale, appActivity);
		m_durningEventView.setVisibility(View.GONE);
		
		m_contentLayout.addView(m_durningEventView);
		
		FrameLayout.LayoutParams contentlp = new FrameLayout.LayoutParams(screenWidth, screenHeight - translatedFrameHeight);
		
		// Top margin is the GL view height minus the frame height plus the activity's vertical GL
		// margin; e.g. a 1920-high view, a 180-high frame and margin 0 give 1740, so a bar of
		// frame height ends at 1920.
		int mergin = appActivity.getGlViewSize().y - translatedFrameHeight + appActivity.getGlViewVarticalMargin();
		
		contentlp.setMargins(appActivity.getGlViewHorizontalMargin(), mergin, appActivity.getGlViewHorizontalMargin(), 0);
		
		contentlp.gravity = Gravity.NO_GRAVITY;
		
		appActivity.addContentView(m_contentLayout, contentlp);
	}
	
	/**
	 * Only the first call builds the controller; later calls ignore the size and activity
	 * arguments and just reveal the existing views.
	 */
	public static void showGlobalMenu(final int screenWidth, final int screenHeight, final AppActivity appActivity) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (currentController == null) {
					currentController = new GlobalMenuController(screenWidth, screenHeight, appActivity);
				}
				
				// Raises the root above content views added to the activity after it.
				currentController.m_contentLayout.bringToFront();
				
				currentController.m_contentLayout.setVisibility(View.VISIBLE);
				currentController.m_contentLayout.setEnabled(true);
			}
		});
	}
	
	public static void hideGlobalMenu(AppActivity appActivity) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (currentController == null) {
					return;
				}
				
				// GONE gives the root no layout space and no touches, while its views are kept for
				// the next show.
				currentController.m_contentLayout.setVisibility(View.GONE);
				currentController.m_contentLayout.setEnabled(false);
			}
		});
	}
	
	/**
	 * Applies one enabled flag and one dim level to every menu button; the reload button is not in
	 * this layer, so it is unaffected.
	 */
	public static void changeEnableOfAllButtons(final boolean isEnable) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (currentController == null) {
					return;
				}
				
				RelativeLayout vg = currentController.m_globalMenuLayout;
				
				for (int i = 0; i < vg.getChildCount(); i++) {
					ImageView view = (ImageView)vg.getChildAt(i);
					
					view.setEnabled(isEnable);
					
					if (isEnable) {
						view.setAlpha(1.0f);
					} else {
						view.setAlpha(0.5f);
					}
				}	
			}	
		});
	}
		
	/**
	 * Enables only the button whose position in GLOBAL_MENU_BUTTON_NAMES equals buttonsIndex and
	 * dims the rest, matching by tag so the insertion order of children does not matter;
	 * buttonsIndex 2 matches tag 1003, and any index outside 0 to 4 disables all five.
	 */
	public static void changeEnableOfSpecifiedButtons(final int buttonsIndex) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (currentController == null) {
					return;
				}
				
				RelativeLayout vg = currentController.m_globalMenuLayout;
				
				for (int i = 0; i < vg.getChildCount(); i++) {
					ImageView view = (ImageView)vg.getChildAt(i);
					
					// Tags are set as boxed Integers, so toString followed by parseInt recovers
					// the number.
					int viewTag = Integer.parseInt(view.getTag().toString());
					
					if (viewTag - (BASE_TAG_GLOBAL_MENU_BUTTON + 1) == buttonsIndex) {
						view.setEnabled(true);
						view.setAlpha(1.0f);
					} else {
						view.setEnabled(false);
						view.setAlpha(0.5f);
					}
				}
			}
		});
	}
	
	public static void showIconOfDurningEvent() {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (currentController == null) {
					return;
				}
				
				currentController.m_durningEventView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public static void hideIconOfDurningEvent() {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (currentController == null) {
					return;
				}
				
				currentController.m_durningEventView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Serves both full-width layers, background and frame; scaling by baseScale makes the frame's
	 * width equal screenWidth up to int truncation.
	 */
	private ImageView createGlobalMenuFrame(Bitmap b, int screenWidth, float baseScale, AppActivity appActivity) {
		ImageView frameView = new ImageView(appActivity);
		
		frameView.setImageBitmap(b);
		
		int translatedFrameWidth = (int)(b.getWidth() * baseScale);
		int translatedFrameHeight = (int)(b.getHeight() * baseScale);
		
		FrameLayout.LayoutParams rllp = new FrameLayout.LayoutParams(translatedFrameWidth, translatedFrameHeight);
		rllp.setMargins(0, 0, translatedFrameWidth, translatedFrameHeight);
		frameView.setLayoutParams(rllp);
		
		return frameView;
	}
	
	/**
	 * One menu button: pressing darkens it, and a click sends its tag to native code.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private ImageView createGlobalMenuButton(Bitmap b, float baseScale, AppActivity appActivity) {
		ImageView imageView = new ImageView(appActivity);
		
		imageView.setImageBitmap(b);
		
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView imageView = (ImageView)v;
				
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// ARGB color with alpha 0x88, a translucent black tint shown while
						// pressed; UP and CANCEL remove it.
						imageView.setColorFilter(0x88000000);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						imageView.setColorFilter(null);
						break;
					}
					// Returning false leaves the event to the view's own handling, which still
					// fires the click listener.
					return false;
				}
		});
		
		imageView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The tag is set by the constructor after this method returns but before any
				// click, so it is always 1001 to 1005 here.
				int buttonTag = Integer.parseInt(v.getTag().toString());
				transitionScene(buttonTag);
			}
		});
		
		int translatedFrameWidth = (int)(b.getWidth() * baseScale);
		int translatedFrameHeight = (int)(b.getHeight() * baseScale);
		
		// Layout params only fix the size; position comes from setX and setY in the constructor.
		FrameLayout.LayoutParams rllp = new FrameLayout.LayoutParams(translatedFrameWidth, translatedFrameHeight);
		imageView.setLayoutParams(rllp);
		
		return imageView;
	}
	
	/**
	 * Places the reload button at the root's top-right; if decoding fails the exception skips all
	 * setup and an empty ImageView with no listeners is returned.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private ImageView createReloadButton(int screenWidth, float baseScale, AppActivity appActivity) {
		ImageView imageView = new ImageView(appActivity);
		
		try {
			Bitmap b = UtilityAndroid.decodeAsset(appActivity, GLOBAL_MENU_RESOURCE_PATH + GLOBAL_MENU_RELOAD_BUTTON_NAME);
			
			imageView.setImageBitmap(b);
			
			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageView imageView = (ImageView)v;
					
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							imageView.setColorFilter(0x88000000);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							imageView.setColorFilter(null);
							break;
						}
						return false;
					}
			});
			
			imageView.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					
					//Reload WebView only
					if (isEnableReloadButton) {
						
						// Reload runs, then the button is locked and dimmed; the Handler is built
						// on the UI thread that runs click listeners and re-enables it 1500 ms
						// later.
						reloadWebView();
						
						isEnableReloadButton = false;
						
						// m_reloadButtonView is assigned when this method returns, which is before
						// any click can arrive.
						m_reloadButtonView.setAlpha(0.5f);
						
						Handler handler = new Handler();
						Runnable r = new Runnable() {
						    public void run() {
						    	isEnableReloadButton = true;
						    	m_reloadButtonView.setAlpha(1.0f);
						    }
						};
			
						handler.postDelayed(r, 1500);
					}
				}
			});
			
			int translatedFrameWidth = (int)(b.getWidth() * baseScale);
			int translatedFrameHeight = (int)(b.getHeight() * baseScale);
			
			FrameLayout.LayoutParams rllp = new FrameLayout.LayoutParams(translatedFrameWidth, translatedFrameHeight);
			// A left margin of screen width minus the icon width puts it flush with the right
			// edge, e.g. 1080 - 120 = 960.
			rllp.setMargins(screenWidth - translatedFrameWidth, 0, screenWidth, translatedFrameHeight);
			imageView.setLayoutParams(rllp);
			
		} catch(IOException e) {
			Log.d("Assets", "Error");
		}
		
		return imageView;
	}
	
	private ImageView createDurningEventView(float baseScale, AppActivity appActivity) {
		ImageView imageView = new ImageView(appActivity);
		
		try {
			Bitmap b = UtilityAndroid.decodeAsset(appActivity, GLOBAL_MENU_RESOURCE_PATH + GLOBAL_MENU_DURNING_EVENT_IMAGE_NAME);
			
			imageView.setImageBitmap(b);
			
			int translatedFrameWidth = (int)(b.getWidth() * baseScale);
			int translatedFrameHeight = (int)(b.getHeight() * baseScale);
			
			FrameLayout.LayoutParams rllp = new FrameLayout.LayoutParams(translatedFrameWidth, translatedFrameHeight);
			// Left margin is a fixed 30 pixels with no scaling, while the top margin of 20 is
			// scaled by baseScale.
			rllp.setMargins(30, (int)(20 * baseScale), translatedFrameWidth, translatedFrameHeight);
			imageView.setLayoutParams(rllp);
			
		} catch(IOException e) {
			Log.d("Assets", "Error");
		}
		
		return imageView;
	}
	
	/**
	 * Implemented in native code; receives the clicked button's tag.
	 */
	public static native void transitionScene(int tag);
	public static native void reloadWebView();
}
