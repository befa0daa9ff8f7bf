/*
 * Robolectric tests for the app's custom views and its Glide setup. The first test builds the
 * audio screen, checks that its root and list are the app's own view classes, draws the root once
 * and then destroys the activity to see the list's adapter cleared. The second test measures two
 * image views through a shared helper, with and without a reference view, and the third test reads
 * the decode format from the Glide singleton.
 */
package com.mivorio.dev455392.app967411;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void screenInflatesTheAppViewsAndTheListDropsItsAdapterWhenTornDown() {
        AppHost host = new AppHost();
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // layout is inflated before the views are looked up.
        ActivityController<Audio526540> controller = Robolectric.buildActivity(Audio526540.class).setup();
        host.settle();
        Activity activity = controller.get();
        View root = activity.findViewById(R.id.root);
        // These checks fail if the layout inflates plain framework classes in place of the app's
        // subclasses.
        assertTrue(root instanceof MaxTextureSizeLinearLayout);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());

        // The first draw reads the canvas limits once and then turns drawing off.
        root.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(root.willNotDraw());

        // The adapter must still be set before this chain runs, so a null afterwards comes from
        // the teardown itself.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioWithinItsReferenceViewShare() {
        // A plain Activity hosts the layout, so only the views added here take part in measuring.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.root);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        activity.setContentView(reference, reference.getLayoutParams());
        AspectRatioImageView view = aspectRatioView(reference, "@id/root");
        // No ancestor is the recycler: its search climbs to the window's root, which is no View.
        AspectRatioImageView unreferenced = aspectRatioView(reference, "@id/recycler");

        // Bounds 400x300, but the reference view's half height caps the content at 150: the 2:1
        // drawable then measures 300x150; without its reference view, 400x200.
        assertEquals(List.of(300, 150, 400, 200), List.of(view.getMeasuredWidth(), view.getMeasuredHeight(),
                unreferenced.getMeasuredWidth(), unreferenced.getMeasuredHeight()));
    }

    /**
     * The 200x100 bitmap gives a 2:1 drawable, and heightRatio 0.5 matches that ratio. The view
     * joins the parent before it is measured, so the reference view can be looked up among its
     * ancestors.
     */
    private static AspectRatioImageView aspectRatioView(FrameLayout parent, String referenceView) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.referenceView, referenceView)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(parent.getContext(), attrs);
        view.setImageDrawable(new BitmapDrawable(parent.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        // AT_MOST specs cap the size at 400x300 without forcing it, which leaves the view free to
        // shrink to the drawable's ratio.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void glideAppliesTheAppModule() throws Exception {
        Glide glide = Glide.get(Robolectric.buildActivity(Activity.class).get().getApplicationContext());
        // Reflection with setAccessible reads the format whatever the method's access level is.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
