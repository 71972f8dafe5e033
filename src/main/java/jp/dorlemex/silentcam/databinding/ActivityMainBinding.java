/*
 * Binds the views of the activity_main layout to typed fields, so the activity can reach them
 * without lookups. inflate builds the layout and hands its root to bind. bind looks up each
 * required child by ID in a fixed order and stops at the first absent one by throwing from
 * missing. The root must be a FrameLayout, because bind casts it. The private constructor is
 * reached only after every lookup succeeded, so a binding holds all eleven views.
 */
package jp.dorlemex.silentcam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.dorlemex.silentcam.R;

public final class ActivityMainBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final ImageButton flashButton;
    public final View flashOverlay;
    public final ImageButton flipButton;
    public final View focusRing;
    public final TextView holdHint;
    public final TextView modeLabel;
    public final PreviewView preview;
    public final TextView qualityButton;
    public final TextView screenButton;
    public final ImageButton shutterButton;
    public final TextView statusText;

    private ActivityMainBinding(
            FrameLayout rootView,
            ImageButton flashButton,
            View flashOverlay,
            ImageButton flipButton,
            View focusRing,
            TextView holdHint,
            TextView modeLabel,
            PreviewView preview,
            TextView qualityButton,
            TextView screenButton,
            ImageButton shutterButton,
            TextView statusText) {
        this.rootView = rootView;
        this.flashButton = flashButton;
        this.flashOverlay = flashOverlay;
        this.flipButton = flipButton;
        this.focusRing = focusRing;
        this.holdHint = holdHint;
        this.modeLabel = modeLabel;
        this.preview = preview;
        this.qualityButton = qualityButton;
        this.screenButton = screenButton;
        this.shutterButton = shutterButton;
        this.statusText = statusText;
    }

    @Override
    public FrameLayout getRoot() {
        // Narrowed to FrameLayout, matching the cast in bind, so callers get the concrete root
        // type.
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the layout_ attributes on the XML root are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attach set to false and adds the root by hand, so the returned binding
        // wraps the layout root rather than parent; passing attachToParent true with a null parent
        // throws on addView.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id is reassigned before each lookup so missing can name exactly the ID that failed; only
        // the first absent view in this order is reported.
        int id = R.id.flashButton;
        // findChildViewById searches only below the root, and its generic result is cast to the
        // declared type, so a view of another class fails here with ClassCastException.
        ImageButton flashButton = ViewBindings.findChildViewById(rootView, id);
        if (flashButton == null) return missing(rootView, id);

        id = R.id.flashOverlay;
        View flashOverlay = ViewBindings.findChildViewById(rootView, id);
        if (flashOverlay == null) return missing(rootView, id);

        id = R.id.flipButton;
        ImageButton flipButton = ViewBindings.findChildViewById(rootView, id);
        if (flipButton == null) return missing(rootView, id);

        id = R.id.focusRing;
        View focusRing = ViewBindings.findChildViewById(rootView, id);
        if (focusRing == null) return missing(rootView, id);

        id = R.id.holdHint;
        TextView holdHint = ViewBindings.findChildViewById(rootView, id);
        if (holdHint == null) return missing(rootView, id);

        id = R.id.modeLabel;
        TextView modeLabel = ViewBindings.findChildViewById(rootView, id);
        if (modeLabel == null) return missing(rootView, id);

        id = R.id.preview;
        PreviewView preview = ViewBindings.findChildViewById(rootView, id);
        if (preview == null) return missing(rootView, id);

        id = R.id.qualityButton;
        TextView qualityButton = ViewBindings.findChildViewById(rootView, id);
        if (qualityButton == null) return missing(rootView, id);

        id = R.id.screenButton;
        TextView screenButton = ViewBindings.findChildViewById(rootView, id);
        if (screenButton == null) return missing(rootView, id);

        id = R.id.shutterButton;
        ImageButton shutterButton = ViewBindings.findChildViewById(rootView, id);
        if (shutterButton == null) return missing(rootView, id);

        id = R.id.statusText;
        TextView statusText = ViewBindings.findChildViewById(rootView, id);
        if (statusText == null) return missing(rootView, id);

        // The cast requires the layout's root to be a FrameLayout; any other root type throws
        // ClassCastException.
        return new ActivityMainBinding(
                (FrameLayout) rootView,
                flashButton,
                flashOverlay,
                flipButton,
                focusRing,
                holdHint,
                modeLabel,
                preview,
                qualityButton,
                screenButton,
                shutterButton,
                statusText);
    }

    private static ActivityMainBinding missing(View rootView, int id) {
        // getResourceName turns the numeric ID into a readable name ending in id/flashButton, for
        // example, so the message names the view rather than a number; the method always throws,
        // and its return type only lets callers write return missing(...).
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
