/*
 * Checks three pieces the screens use, each inside a bare Activity with native graphics so bitmaps
 * hold real pixels: Glide's bitmap decoding, AspectRatioImageView's measuring and
 * DetachingRecyclerView's dropping of its adapter. imageView() builds every image view from
 * attributes with both ratios at 0.5 and a 200 x 100 drawable, so the measuring tests differ only
 * in adjust flags, reference ID and parent.
 */
package com.elrerex.juicewrld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The two views and the Glide module, as the screens use them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * A JPEG made from an ARGB bitmap must come back from Glide as ARGB_8888.
     */
    @Test
    public void glideDecodesJpegAsArgb8888() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File jpeg = new File(activity.getCacheDir(), "art.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A blank 40 x 30 bitmap compressed at quality 90; JPEG keeps no alpha.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // One-element array so the anonymous target can store the result.
        final Bitmap[] decoded = new Bitmap[1];
        Glide.with(activity).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = resource;
            }
        });
        // Glide delivers on the main thread, so posted work is run every 10 ms for about 5 s.
        for (int i = 0; i < 500 && decoded[0] == null; i++) {
            Services.idle();
            Thread.sleep(10);
        }
        assertNotNull(decoded[0]);
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }

    @Test
    public void aspectRatioImageViewFitsDrawableInsideScaledReferenceAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout reference = new FrameLayout(activity);
        // This ID lets "@android:id/content" resolve to this frame.
        reference.setId(android.R.id.content);
        // 1000 x 800 is the size the views scale by their 0.5 ratios.
        reference.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
        FrameLayout inner = new FrameLayout(activity);
        // The views go into an inner frame, so the reference is found as an ancestor, not the
        // direct parent.
        reference.addView(inner);
        AspectRatioImageView both = imageView(activity, "height|width", "@android:id/content", inner);
        AspectRatioImageView heightOnly = imageView(activity, "height", "@android:id/content", inner);

        // Width exactly 1000, height at most 800, passed down from the inner frame.
        inner.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));

        // Half of the reference's 1000 x 800 leaves 500 x 400; a 200 x 100 drawable fits it at 500 x 250.
        assertEquals(500, both.getMeasuredWidth());
        assertEquals(250, both.getMeasuredHeight());
        // Only the height follows the 500 wide bound; the width spec passes unchanged.
        assertEquals(250, heightOnly.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithNoReferenceAncestorFitsItsOwnBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        // No ancestor has this ID, so the view falls back to its own measure specs.
        AspectRatioImageView view = imageView(activity, "height|width", "@android:id/list", frame);

        // A 2:1 drawable within 1000 x 800 fills the width, giving 1000 x 500.
        frame.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));

        // The search for the ID climbs past the window's root; the 200 x 100 drawable fills 1000 x 800 at 1000 x 500.
        assertEquals(500, view.getMeasuredHeight());
    }

    private static AspectRatioImageView imageView(Activity activity, String adjust, String reference, ViewGroup parent) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.referenceView, reference)
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
        // The 200 x 100 drawable gives every test the same 2:1 shape.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Added before measuring so the reference search starts from this parent.
        parent.addView(view);
        return view;
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        // Attached to the window so removing it later counts as leaving the window.
        activity.setContentView(list);
        // Runs posted layout work so the list is fully attached first.
        Services.idle();

        ((ViewGroup) list.getParent()).removeView(list);

        // Leaving the window cleared the adapter.
        assertNull(list.getAdapter());
    }
}
