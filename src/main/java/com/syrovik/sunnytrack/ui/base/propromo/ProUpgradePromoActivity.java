/*
 * Shows a promotional screen: a carousel pages through six screenshot drawables, and both purchase
 * buttons share one click handler that calls ViewUtils.openPlayStore. The activity itself is the
 * click listener for both buttons.
 */
package com.syrovik.sunnytrack.ui.base.propromo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.util.ViewUtils;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

public class ProUpgradePromoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * One carousel page per entry; the page count is taken from this array's length.
     */
    private static final int[] SCREENSHOTS = {
            R.drawable.screenshot1,
            R.drawable.screenshot2,
            R.drawable.screenshot5b,
            R.drawable.screenshot6,
            R.drawable.screenshot7,
            R.drawable.screenshot8
    };

    @Override
    public void onClick(View view) {
        ViewUtils.openPlayStore(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_upgrade_promo);
        final CarouselView carouselView = findViewById(R.id.cvCarouselView);
        carouselView.setPageCount(SCREENSHOTS.length);
        carouselView.setImageListener(new ImageListener() {
            @Override
            public void setImage(int i, ImageView imageView) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageResource(SCREENSHOTS[i]);
                // Bottom padding of twice the carousel's radius leaves room beneath the image,
                // scaled to that radius.
                imageView.setPadding(0, 0, 0, (int)carouselView.getRadius() * 2);
            }
        });

        Button buyProButton = findViewById(R.id.btGetPro1);
        Button buyPro2Button = findViewById(R.id.btGetPro2);
        buyProButton.setOnClickListener(this);
        buyPro2Button.setOnClickListener(this);
    }
}
