package com.drabeza.playkids.account.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.drabeza.playkids.account.data.model.ButtonColor;

import java.util.Arrays;

/**
 * Util class that have useful methods to work with UI elements
 *
 */
public class UiUtil {

    /**
     * Return the top status bar height
     *
     * @param context Application Context
     * @return the Status bar height
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own dimension by name; 0 is returned if this build lacks it.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Method to configure the FabColor
     *
     * @param fab Responsible for fab button layout
     * @param buttonColor Color structure with the attributes
     */
    public static void configFabColor(FloatingActionButton fab, ButtonColor buttonColor){
        // A single empty state set matches every state, so the fab uses the default color whether
        // pressed, disabled or focused.
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[0]},
                new int[]{
                        getColorFromString(buttonColor.getDefaultColor())
                });
        fab.setBackgroundTintList(colorStateList);
    }

    /**
     * Method to configure the Button color
     *
     * @param view Responsible for a button layout
     * @param buttonColor Color structure with button attributes
     */
    @SuppressWarnings("deprecation")
    public static void configViewSelector(View view, ButtonColor buttonColor){
        // RippleDrawable exists only from Lollipop on. There the ripple shows the pressed
        // feedback, so the state list has no plain pressed entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = new ColorStateList(new int[][]{new int[0]},
                    new int[]{
                            getColorFromString(buttonColor.getSelectedColor())
                    });
            // StateListDrawable uses the first entry that matches in the order added. The empty
            // set must stay last as the fallback, and a focused view shows the selected color even
            // when disabled.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(getColorFromString(buttonColor.getSelectedColor())));
            states.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_enabled}, new ColorDrawable(getColorFromString(buttonColor.getDisabledColor())));
            states.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(getColorFromString(buttonColor.getDisabledColor())));
            states.addState(new int[]{}, new ColorDrawable(getColorFromString(buttonColor.getDefaultColor())));
            RippleDrawable ripple = new RippleDrawable(colorStateList, states, getRippleMask(getColorFromString(buttonColor.getSelectedColor())));
            view.setBackground(ripple);
        } else {
            StateListDrawable states = new StateListDrawable();
            // Pressed comes first, so a pressed view shows the selected color before the focused
            // or disabled entries are checked.
            states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getColorFromString(buttonColor.getSelectedColor())));
            states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(getColorFromString(buttonColor.getSelectedColor())));
            states.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_enabled}, new ColorDrawable(getColorFromString(buttonColor.getDisabledColor())));
            states.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(getColorFromString(buttonColor.getDisabledColor())));
            states.addState(new int[]{}, new ColorDrawable(getColorFromString(buttonColor.getDefaultColor())));

            // setBackground appeared in API 16; older versions need the deprecated
            // setBackgroundDrawable, hence the suppressed warning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(states);
            else
                view.setBackgroundDrawable(states);
        }

        // Text color and image apply only to Button instances; other views get just the
        // background.
        if(view instanceof Button){
            ((Button) view).setTextColor(getColorFromString(buttonColor.getTextColor()));

            if(!TextUtils.isEmpty(buttonColor.getImage())){
                // The literal text "null", in any case, counts as no image.
                // Drawable.createFromPath returns null for a file it cannot decode, which leaves
                // the left drawable empty.
                if(!buttonColor.getImage().toLowerCase().equals("null")){
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(Drawable.createFromPath(buttonColor.getImage()), null, null, null);
                }
            }
        }

    }

    /**
     * Method to configure the Link Button color
     *
     * @param view Responsible for a button layout
     * @param buttonColor Color structure with button attributes
     */
    @SuppressWarnings("deprecation")
    public static void configLinkedButtonSelector(View view, ButtonColor buttonColor){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = new ColorStateList(new int[][]{new int[0]},
                    new int[]{
                            getColorFromString(buttonColor.getSelectedColor())
                    });
            StateListDrawable states = new StateListDrawable();
            // Link buttons only show the default color at rest plus the ripple; they have no
            // disabled or focused states.
            states.addState(new int[]{}, new ColorDrawable(getColorFromString(buttonColor.getDefaultColor())));
            RippleDrawable ripple = new RippleDrawable(colorStateList, states, getRippleMask(getColorFromString(buttonColor.getSelectedColor())));
            view.setBackground(ripple);
        } else {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getColorFromString(buttonColor.getSelectedColor())));
            states.addState(new int[]{}, new ColorDrawable(getColorFromString(buttonColor.getDefaultColor())));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(states);
            else
                view.setBackgroundDrawable(states);
        }

        if(view instanceof Button){
            ((Button) view).setTextColor(getColorFromString(buttonColor.getTextColor()));

            if(!TextUtils.isEmpty(buttonColor.getImage())){
                if(!buttonColor.getImage().toLowerCase().equals("null")){
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(Drawable.createFromPath(buttonColor.getImage()), null, null, null);
                }
            }
        }

    }


    /**
     * Builds a rounded mask drawable used to bound the ripple effect
     *
     * @param color color of the mask paint
     * @return the mask drawable
     */
    private static Drawable getRippleMask(int color) {
        // RoundRectShape takes an x and a y radius for each of the four corners, hence eight
        // values, all 3 px. Null inset and inner radii give a solid shape.
        float[] outerRadii = new float[8];
        Arrays.fill(outerRadii, 3);

        RoundRectShape r = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(r);
        shapeDrawable.getPaint().setColor(color);

        return shapeDrawable;
    }

    /**
     * Return an integer representing the color code stored on string parameter
     *
     * @param colorString String containing the hexadecimal code parsed for android color int
     * @return color integer value for color
     */
    public static int getColorFromString(String colorString){
        // An empty or null string gives 0, fully transparent. A string Color.parseColor rejects
        // gives opaque black instead, so the two failures look different on screen.
        int color = 0;
        if(TextUtils.isEmpty(colorString)){
            return color;
        } else {
            try {
                color = Color.parseColor(colorString);

            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                String errMsg = e.getMessage() != null ? e.getMessage() : "IllegalArgumentException";
                Log.e(UiUtil.class.getSimpleName(), errMsg);
                color = Color.BLACK;
            }
            return  color;
        }
    }

    /**
     * Method that access the application resource folder and return a object Drawable relative to
     * string
     *
     * @param drawableName String containing the name of desired resource
     * @param context Application Context
     * @return the drawable relative to string parameter
     */
    public static Drawable getLocalDrawable(String drawableName, Context context){
        Drawable drawable = null;
        // getIdentifier returns 0 when no drawable has that name, and the method then returns
        // null.
        int resourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());

        if (resourceId > 0){
            drawable =  ContextCompat.getDrawable(context,resourceId);
        }

        return drawable;
    }


}
