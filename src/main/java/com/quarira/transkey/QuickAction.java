/*
 * Shows a popup window holding a row of caller-supplied action views beside an anchor view, with
 * an arrow image pointing at the anchor. The constructor inflates a layout through setRootViewId,
 * which finds the action container, two arrows and a content layout and makes the tree the popup's
 * content. show measures the popup, fits it inside the screen width, and places it above the
 * anchor when there is more room above, otherwise below. It then centres the matching arrow on the
 * anchor, picks an animation style and shows the popup through the window inherited from
 * PopupWindows.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quarira.transkey.crypto.SecurityProvider;

/**
 * Popup window, shows action list.
 * 
 */
public class QuickAction extends PopupWindows {
    /**
     * Set in setRootViewId; updateArrow shows one of the two and hides the other, so both must
     * exist in the inflated layout.
     */
    private ImageView arrowDown;
    private ImageView arrowUp;
    private Context context;
    private LayoutInflater inflater;
    private ViewGroup actionContainer;
    private View rootView;
    private LinearLayout contentLayout;
    /**
     * Holds one of the ANIM_ constants; applyAnimStyle has no default case, so any other value
     * leaves the popup's animation style unchanged.
     */
    private int animStyle;
    
    /** Animation style that grows from left */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    /** Animation style that grows from right (button width) */
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    /** Animation style that grows from center */
    public static final int ANIM_GROW_FROM_CENTER = 3;
    /** Reflect animation style */
    public static final int ANIM_REFLECT = 4;
    /** Animation style chosen automatically from the arrow position */
    public static final int ANIM_AUTO = 5;
    /**
     * Values for show's checkAnchor argument: only ANCHOR_IN_WINDOW uses the anchor's position
     * within its window, and every other value uses its position on the screen.
     */
    public static final int ANCHOR_IN_SCREEN = 0;
    public static final int ANCHOR_IN_WINDOW = 1;
    
    /**
     * Constructor
     * 
     * @param context Context
     */
    public QuickAction(Context context) {
        super(context);
        this.context = context;
        // setRootViewId needs the inflater, so it is obtained before that call.
        inflater = (LayoutInflater) context.getSystemService(CipherBase.decodeString((Object) ""));
        // Inflates the default layout at once, so the container and arrows exist before any item
        // is added or show is called.
        setRootViewId(context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName()));
        animStyle = ANIM_AUTO;
    }
    
    /**
     * Set root view.
     * 
     * @param id Layout resource id
     */
    public void setRootViewId(int id) {
        // Each call inflates a fresh tree and repoints every view field at it; items added to the
        // previous container are not carried over.
        rootView = (ViewGroup) inflater.inflate(id, null);
        actionContainer = (ViewGroup) rootView.findViewById(context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName()));
        arrowDown = (ImageView) rootView.findViewById(context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName()));
        arrowUp = (ImageView) rootView.findViewById(context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName()));
        contentLayout = (LinearLayout) rootView.findViewById(context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName()));
        setContentView(rootView);
    }
    
    public void addActionItem(View view) {
        actionContainer.addView(view);
    }
    public void removeAllActionItem() { actionContainer.removeAllViews(); }
    
    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }
    
  //(버튼의 위나 아래)에 화살표 표시
    private void updateArrow(int checkAnchored, int requestedX) {
        int arrowUpId = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
        View showArrow = (checkAnchored == arrowUpId) ? arrowUp : arrowDown;
        View hideArrow = (checkAnchored == arrowUpId) ? arrowDown : arrowUp;
        
        int arrowWidth = arrowUp.getMeasuredWidth();
        
        showArrow.setVisibility(View.VISIBLE);
        
        //leftMargin은 화살표 시작위치를 시작점으로 부터 조절하는 거임
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        
        param.leftMargin = requestedX - arrowWidth / 2;
        
        hideArrow.setVisibility(View.INVISIBLE);
    }
    
    /**
     * 애니메이션 스타일 설정
     * 화면 폭 / 앵커 중심 x좌표 / 팝업이 앵커 위에 있는지 여부
     */
    private void applyAnimStyle(int screenWidth, int requestedX, boolean onTop) {
        // Here requestedX is the anchor centre in screen terms, not relative to the popup. Each
        // case looks up two style resources and uses the first when the popup sits above the
        // anchor, the second when below.
        int arrowPos = requestedX - arrowUp.getMeasuredWidth() / 2;
        //애니메이션 스타일에 해당하지 않는 값이면 아무것도 하지 않음
        switch (animStyle) {
	        case ANIM_GROW_FROM_LEFT:
	        	int topStyle = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
				int bottomStyle = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
	            super.popupWindow.setAnimationStyle((onTop) ? topStyle : bottomStyle);
	            break;
	        case ANIM_GROW_FROM_RIGHT:
	            int topStyle2 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
	            int bottomStyle2 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
        		super.popupWindow.setAnimationStyle((onTop) ? topStyle2 : bottomStyle2);
	            break;
	            
	        case ANIM_GROW_FROM_CENTER:
	        	int topStyle3 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
				int bottomStyle3 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());		
	            super.popupWindow.setAnimationStyle((onTop) ? topStyle3 : bottomStyle3);
	            break;
	        case ANIM_REFLECT:
	        	int topStyle4 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
				int bottomStyle4 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
	          	super.popupWindow.setAnimationStyle((onTop) ? topStyle4 : bottomStyle4);
	            break;
	        // Quarter bounds use integer division: with screenWidth 1080 they are 270 and 810, so
	        // an anchor centre of 300 and a 40 px arrow give arrowPos 280, which takes the middle
	        // branch.
	        case ANIM_AUTO:
	        	// 폭의 1/4 보다 작은 경우
	        	if (arrowPos <= screenWidth / 4) {
	        		int topStyle5 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
					int bottomStyle5 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
	        		super.popupWindow.setAnimationStyle((onTop) ? topStyle5 : bottomStyle5);
	        	}

	            // 1/4보다 크고 3/4보다 작은 경우.
	            else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
	            	int topStyle5 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
					int bottomStyle5 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
	            	super.popupWindow.setAnimationStyle((onTop) ? topStyle5 : bottomStyle5);
	            } else {
	            	int topStyle5 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
					int bottomStyle5 = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
	            	super.popupWindow.setAnimationStyle((onTop) ? topStyle5 : bottomStyle5);
	            }

	            break;
        }
    }
    
    /**
     * Calls show2 first, then works out the position. xPos and onTop must be settled before the
     * arrow and animation steps, which both depend on them.
     */
    public void show (View anchor, int checkAnchor, int width) {
    	show2(width);
    	
    	int xPos, yPos;
    	
        int[] location = new int[2];
        boolean onTop = true;
        if (checkAnchor == ANCHOR_IN_WINDOW)
        	anchor.getLocationInWindow(location);
        else
        	anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Makes the measured width and height valid for the placement below and for the arrow
        // width read later.
        rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        int popupHeight = rootView.getMeasuredHeight();
        int popupWidth = rootView.getMeasuredWidth();
        
        int screenWidth = super.windowManager.getDefaultDisplay().getWidth();
        int screenHeight = super.windowManager.getDefaultDisplay().getHeight();
        
        //X Position을 수행한다.
        if ( ((anchorRect.left + popupWidth) > screenWidth)) {
            // The popup would run past the right edge, so its right edge is aligned with the
            // anchor's: screenWidth 1080, anchor left 900, width 100 and popupWidth 300 give 1200
            // > 1080 and xPos 700.
            xPos =  (anchorRect.left - (popupWidth - anchor.getWidth()));
        } else {
            // A popup narrower than the anchor is centred on it; any other popup starts at the
            // anchor's left edge.
            if (anchor.getWidth() > popupWidth) {
                xPos = anchorRect.centerX() - (popupWidth / 2);    
            } else {
                xPos = anchorRect.left;
            }
        }
        
        //Y Position을 수행한다.
        int dyTop = anchorRect.top;
        int dyBottom = screenHeight - anchorRect.bottom;
        
        // The side with more space wins; equal space puts the popup below.
        onTop = (dyTop > dyBottom) ? true : false;
        if (onTop) {
            if (popupHeight > dyTop) {
                // Too tall for the space above, so the popup is pinned 15 px from the top and may
                // overlap the anchor.
                yPos = 15;
                contentLayout.getLayoutParams();
            } else {
                yPos = anchorRect.top - popupHeight;
            }
        } else {
            // Below the anchor the top edge meets the anchor's bottom edge even when the popup is
            // taller than the space left.
            yPos = anchorRect.bottom;
                        
            if (popupHeight > dyBottom) { 
                contentLayout.getLayoutParams();
            }
        }
        
        if (onTop) {
        	int onTopArrowId = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
			int belowArrowId = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
        	// The arrow offset is relative to the popup: an anchor centre of 950 with xPos 700
        	// gives 250.
        	updateArrow(onTopArrowId, anchorRect.centerX()-xPos); 
        } else {
        	int onTopArrowId = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
			int belowArrowId = context.getResources().getIdentifier(SecurityProvider.decode(""), CipherBase.decodeString((Object) ""), context.getPackageName());
			updateArrow(belowArrowId, anchorRect.centerX()-xPos);
        }
        
        this.applyAnimStyle(screenWidth, anchorRect.centerX(), onTop);
        
        // NO_GRAVITY makes xPos and yPos offsets from the top-left corner.
        super.popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
    
    
    public View getRootView() {
        return this.rootView;
    }
    public boolean isShowing() {
        return super.popupWindow.isShowing();
    }
}
