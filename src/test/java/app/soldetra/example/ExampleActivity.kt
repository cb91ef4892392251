package app.soldetra.example

import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout

import androidx.fragment.app.FragmentActivity

import app.soldetra.library.core.AddToCartResponse
import app.soldetra.library.core.StoryPreviewAnimation
import app.soldetra.library.core.StoryPreviewDisplay
import app.soldetra.library.gallery.GalleryWidget
import app.soldetra.library.gallery.GalleryWidgetConfig

/** An app's part: a host activity that shows a gallery widget and answers its add-to-cart requests. */
class ExampleActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val gallery = GalleryWidget(
            GalleryWidgetConfig(
                company = "acme",
                moduleId = 42,
                product = "shop",
                animations = listOf(StoryPreviewAnimation.AUTOPLAY),
                display = StoryPreviewDisplay.ROUND,
                heightPx = 480
            )
        ) { payload ->
            Log.i("ExampleActivity", "Add to cart: ${payload.variant.id}")
            AddToCartResponse.success()
        }
        // A column of the page keeps the height that the widget's view sets for itself.
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(gallery.createView(this))
        setContentView(page)
    }
}
