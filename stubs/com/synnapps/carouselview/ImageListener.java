/*
 * Stand-in for ImageListener of the carousel library com.synnapps:carouselview (not served by
 * Maven Central): fills the ImageView of one page of a CarouselView.
 */
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
    void setImage(int position, ImageView imageView);
}
