/*
 * Stand-in for the side drawer (SlidingMenu) every screen's NavigationMenu builds; no library serves it, so this
 * is a plain FrameLayout that holds the menu layout as a left panel behind the screen's content and slides the
 * content aside to show it. It keeps the short member names the app calls: g(mode), l(touch mode), k(shadow
 * width res), i(shadow drawable res), b(offset res), d(width res), c(fade degree), a(activity, style) to attach,
 * f(layout res) for the menu, f()/f(animate) to toggle, c(animate) to show the content (close the menu).
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Menu on the left (the only side this panel has). */
    public static final int LEFT = 0;
    /** Slide only the activity's content. */
    public static final int SLIDING_CONTENT = 1;

    private static final long SLIDE_MILLIS = 250;

    private final FrameLayout menuPanel;
    private final FrameLayout contentPanel;
    private final Paint fadePaint = new Paint();
    private int mode = LEFT;
    private int touchMode;
    private int shadowWidth;
    private Drawable shadow;
    private int behindOffset;
    private int behindWidth;
    private float fadeDegree;
    private boolean open;

    public SlidingMenu(Context context) {
        super(context);
        menuPanel = new FrameLayout(context);
        contentPanel = new FrameLayout(context);
        // The menu comes first, so activity.findViewById finds the menu's views before the screen's own.
        addView(menuPanel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(contentPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuPanel.setVisibility(View.INVISIBLE);
        // Both panels are opaque: the content covers the menu, and the menu what lies behind it.
        menuPanel.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        android.content.res.TypedArray window = context.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        contentPanel.setBackground(window.getDrawable(0));
        window.recycle();
        fadePaint.setColor(Color.BLACK);
        setWillNotDraw(false);
    }

    /**
     * Sets which side the menu is on (kept as given; the panel is always on the left).
     */
    public void g(int mode) {
        // In the SlidingMenu library, RIGHT puts the menu on the right and LEFT_RIGHT gives one on
        // each side; nothing here reads the stored mode.
        this.mode = mode;
    }

    /**
     * Sets the touch mode for the content (kept as given; the menu opens and closes through calls, and a tap
     * on the content beside an open menu closes it).
     */
    public void l(int touchMode) {
        // In the library, a margin or full-screen touch mode lets a drag on the content pull the
        // menu open; no touch code here reads this value, and nothing opens by dragging.
        this.touchMode = touchMode;
    }

    /**
     * Sets the width of the shadow drawn at the content's edge, from a dimension resource.
     */
    public void k(int dimenRes) {
        shadowWidth = getResources().getDimensionPixelSize(dimenRes);
        invalidate();
    }

    /**
     * Sets the shadow drawn at the content's edge, from a drawable resource.
     */
    public void i(int drawableRes) {
        shadow = getContext().getResources().getDrawable(drawableRes, getContext().getTheme());
        invalidate();
    }

    /**
     * Sets how much of the content stays in view while the menu is open, from a dimension resource.
     */
    public void b(int dimenRes) {
        behindOffset = getResources().getDimensionPixelSize(dimenRes);
        behindWidth = 0;
        updateMenuWidth();
    }

    /**
     * Sets the width of the menu, from a dimension resource.
     */
    public void d(int dimenRes) {
        behindWidth = getResources().getDimensionPixelSize(dimenRes);
        updateMenuWidth();
    }

    /**
     * Sets how dark the menu is while it is still partly hidden (0 to 1).
     */
    public void c(float degree) {
        fadeDegree = degree;
        invalidate();
    }

    /**
     * Puts the drawer into the activity: the activity's current content moves into this layout, which takes
     * its place (the app slides the content only, style SLIDING_CONTENT).
     */
    public void a(Activity activity, int slideStyle) {
        // slideStyle is never read: the library also takes SLIDING_WINDOW, which moves the
        // window's whole decor view including the title bar, while here every style moves only the
        // children of android.R.id.content.
        ViewGroup host = (ViewGroup) activity.findViewById(android.R.id.content);
        while (host.getChildCount() > 0) {
            View child = host.getChildAt(0);
            host.removeViewAt(0);
            contentPanel.addView(child);
        }
        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        updateMenuWidth();
    }

    /**
     * Sets the menu from a layout resource.
     */
    public void f(int layoutRes) {
        menuPanel.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, menuPanel, true);
    }

    /**
     * Opens the menu when it is closed, closes it when it is open (sliding).
     */
    public void f() {
        f(true);
    }

    /**
     * Opens the menu when it is closed, closes it when it is open.
     */
    public void f(boolean animate) {
        if (open) {
            c(animate);
        } else {
            slideTo(true, animate);
        }
    }

    /**
     * Shows the content, closing the menu.
     */
    public void c(boolean animate) {
        slideTo(false, animate);
    }

    /**
     * Tells whether the menu is open.
     */
    public boolean isMenuShowing() {
        return open;
    }

    /**
     * Returns the width the menu takes: the set width, else the screen width less the offset.
     */
    private int menuWidth() {
        if (behindWidth > 0) {
            return behindWidth;
        }
        return Math.max(0, getResources().getDisplayMetrics().widthPixels - behindOffset);
    }

    private void updateMenuWidth() {
        menuPanel.getLayoutParams().width = menuWidth();
        menuPanel.requestLayout();
        if (open) {
            contentPanel.setTranslationX(menuWidth());
        }
    }

    /**
     * Moves the content to show (open) or cover (closed) the menu.
     */
    private void slideTo(boolean toOpen, boolean animate) {
        open = toOpen;
        float target = toOpen ? menuWidth() : 0;
        contentPanel.animate().cancel();
        if (toOpen) {
            menuPanel.setVisibility(View.VISIBLE);
        }
        if (animate) {
            contentPanel.animate().translationX(target).setDuration(SLIDE_MILLIS).setUpdateListener(
                    new android.animation.ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                            invalidate();
                        }
                    }).withEndAction(new Runnable() {
                        public void run() {
                            settle();
                        }
                    }).start();
        } else {
            contentPanel.setTranslationX(target);
            settle();
        }
    }

    /**
     * Hides the menu panel once the content covers it again.
     */
    private void settle() {
        if (!open) {
            menuPanel.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    /**
     * While the menu is open, a touch on the content beside it is taken here and closes the menu on release.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return open && ev.getX() >= contentPanel.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!open) {
            return super.onTouchEvent(ev);
        }
        // Only a release closes the menu here; the library also lets the content be dragged back
        // with the finger to close it.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            c(true);
        }
        return true;
    }

    /**
     * Draws the fade over the partly hidden menu and the shadow at the content's left edge.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float edge = contentPanel.getTranslationX();
        if (edge <= 0) {
            return;
        }
        int width = menuWidth();
        if (fadeDegree > 0 && width > 0) {
            float hidden = 1f - Math.min(1f, edge / width);
            fadePaint.setAlpha((int) (255 * fadeDegree * hidden));
            canvas.drawRect(0, 0, edge, getHeight(), fadePaint);
        }
        if (shadow != null && shadowWidth > 0) {
            shadow.setBounds((int) edge - shadowWidth, 0, (int) edge, getHeight());
            shadow.draw(canvas);
        }
    }
}
