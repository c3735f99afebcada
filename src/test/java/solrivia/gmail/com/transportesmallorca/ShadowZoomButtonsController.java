/*
 * Robolectric puts the instance being built into real and calls __constructor__ in place of the
 * constructor. invokeConstructor then runs ZoomButtonsController's own View constructor on that
 * same instance, with the given owner view.
 */
package solrivia.gmail.com.transportesmallorca;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-side fix for a host gap: Robolectric's own shadow skips this constructor, so osmdroid's
 * setBuiltInZoomControls(true) meets null fields. This shadow runs the real constructor.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

    @RealObject
    private ZoomButtonsController real;

    @Implementation
    protected void __constructor__(View ownerView) {
        Shadow.invokeConstructor(ZoomButtonsController.class, real,
                ClassParameter.from(View.class, ownerView));
    }
}
